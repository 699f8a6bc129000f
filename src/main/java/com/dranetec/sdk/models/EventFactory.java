package com.dranetec.sdk.models;

import com.dranetec.sdk.service.health.L1Event;
import com.dranetec.sdk.utils.StaticUtilsAdapter;
import com.dranetec.sdk.utils.Time;

/**
 * Factory for health events
 */
public class EventFactory {
    private static final String TAG = "EventFactory";

    /**
     * @param name name of the health event
     * @param hint useful information for the event
     **/
    public Event getHealthEvent(String name, String hint) {
        // Stamped with the time of the call.
        String recordedAt = Time.Companion.now().getIso8601();
        return getHealthEventForTime(name, recordedAt, hint, null);
    }

    /**
     * Uses the event's own timestamp when it has one, and the current time otherwise.
     */
    public Event getHealthEvent(L1Event l1Event) {
        String recordedAt = Time
                .Companion.now()
                .getIso8601();
        if(l1Event.getTimestamp() != null) {
            recordedAt = l1Event.getTimestamp().getIso8601();
        }
        return getHealthEventForTime(l1Event.getEventName(), recordedAt, l1Event.getHint(), null);
    }

    // Each event gets a fresh id; the last argument is passed on to the health data
    private Event getHealthEventForTime(String name, String recordedAt, String hint, String value) {
        String id = StaticUtilsAdapter.sInstance.getUuid().toString();
        HealthData healthData = new HealthData(name, hint, value);
        return new Event(id, recordedAt, "health", healthData);
    }

    public Event getHealthEventForTime(String name, long timestamp, String hint, String value) {
        String formattedTimestamp = Time.Companion.fromTimestamp(timestamp).getIso8601();
        return getHealthEventForTime(name, formattedTimestamp, hint, value);
    }

    /**
     * Takes hint before timestamp, unlike the four-argument overload, and always passes a null
     * value.
     */
    public Event getHealthEventForTime(String name, String hint, long timestamp) {
        String value = null;
        return getHealthEventForTime(name, timestamp, hint, value);
    }

}
