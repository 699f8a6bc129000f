/*
 * Error kinds passed to an availability listener's onError; only UNKNOWN.
 */
package com.dranetec.sdk;

public enum AvailabilityError {
    UNKNOWN
}
