package com.dranetec.sdk;

/**
 * Two states only; DraneTec maps the SDK's boolean availability onto these.
 */
public enum Availability {
    AVAILABLE, UNAVAILABLE
}
