/*
 * Serializable enum of the sources a start can be attributed to.
 */
package com.dranetec.sdk.service.health

import java.io.Serializable

enum class StartTrigger : Serializable {

    BOOT,

    CORE,

    INIT,

    PERMISSIONS

}
