/*
 * Holds a numeric error code and its message. The one-argument constructor fills the message from
 * a fixed table, and the no-argument one uses code 0, which gets the unknown message.
 */
package com.dranetec.sdk;

import java.util.Objects;

/**
 * Error passed to OnTrackingStateChangeListener.onError and sent with its code and message in
 * tracking broadcasts. Equality covers code and message.
 */
public class TrackingError {
    public final int code;
    public final String message;

    public TrackingError() {
        this(0);
    }

    public TrackingError(int code) {
        this(code, messageFor(code));
    }

    public TrackingError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Codes 1 to 4 have fixed texts; any other code, including 0 and negatives, gives "unknown
     * error".
     */
    private static String messageFor(int code) {
        switch (code) {
            case 1: return "invalid publishable key";
            case 2: return "authorization failed";
            case 3: return "permissions denied";
            case 4: return "location services disabled";
            default: return "unknown error";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // TrackingError.
        if (o == null || getClass() != o.getClass()) return false;
        TrackingError that = (TrackingError) o;
        // Objects.equals lets two null messages compare equal.
        return code == that.code && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message);
    }

    @Override
    public String toString() {
        return "TrackingError{code=" + code + ", message='" + message + "'}";
    }
}
