/*
 * A single shared object that stands for JSON null, so every null in a tree is the same instance.
 */
package com.dranetec.coresdk.android.model

object JsonNull: Json()
