/*
 * Describes one SDK health event as a value and hint pair with an optional free-text description,
 * together with the string constants used as values and a lookup from broadcast intent actions to
 * hint strings. Callers pick a constant for value, supply a hint, and can then compare instances:
 * equality and hash code use value and hint only, so the description never affects matching.
 */
package com.dranetec.sdk.models;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The fields are public and final and are set only in the constructors, so an instance cannot
 * change after it is built.
 */
public class HealthData implements EventData {

    public static final String SDK_KILLED_BY_USER = "sdk.killed.by_user";
    public static final String SDK_KILLED_BY_PERMISSIONS_CHANGE = "sdk.killed.by_permissions.location";
    public static final String SDK_KILLED_LOW_MEMORY = "sdk.killed.by_low_memory";
    public static final String SDK_KILLED_UNKNOWN = "sdk.killed.unknown";

    public static final String RESTART_REQUIRED = "restart.required";

    public static final String STATUS_UPDATE = "status.update";
    public static final String OUTAGE_DENIED = "outage.denied";
    public static final String OUTAGE_STOPPED = "outage.stopped";
    public static final String RESUMPTION_SOFTWARE = "resumption.software";

    public static final String RESUMPTION_STARTED = "resumption.started";

    /**
     * The values in this group share the sdk.killed prefix, as do the ANR, freezer and crash
     * values further down, so matching on that prefix catches all of them.
     */
    public static final String SDK_KILLED = "sdk.killed";
    public static final String SDK_KILLED_SIGNALED = "sdk.killed.signaled";
    public static final String SDK_KILLED_EXCESSIVE = "sdk.killed.excessive_resource_usage";
    public static final String SDK_KILLED_EXIT_SELF = "sdk.killed.exit_self";
    public static final String SDK_KILLED_OTHER = "sdk.killed.other";
    public static final String RESTARTED = "sdk.restarted";
    public static final String RESTARTED_BY_REBOOT = "sdk.restarted.by_os_reboot";

    public static final String BATTERY_LOW = "battery.low";
    public static final String BATTERY_BACK_TO_NORMAL = "battery.back_to_normal";
    /**
     * Unlike its neighbours this value holds a %s placeholder, so it is a String.format pattern:
     * formatting it with "on" gives battery.power_saving_mode_on, while passing it unformatted
     * keeps the literal %s.
     */
    public static final String BATTERY_SAVING_MODE = "battery.power_saving_mode_%s";
    public static final String BATTERY_CHARGING = "battery.charging";
    public static final String BATTERY_DISCHARGING = "battery.discharging";
    public static final String BATTERY_POWER_SAVING_MODE_ENABLED = "battery.power_saving_mode_enabled";
    public static final String BATTERY_POWER_SAVING_MODE_DISABLED = "battery.power_saving_mode_disabled";

    public static final String ACTIVITY_PERMISSION_DENIED = "activity.permission_denied";
    public static final String ACTIVITY_PERMISSION_GRANTED = "activity.permission_granted";
    public static final String ACTIVITY_UNAVAILABLE = "activity.unavailable";

    public static final String LOCATION_NOT_MOCKED = "location.not_mocked";
    public static final String LOCATION_MOCKED = "location.mocked";
    public static final String LOCATION_ENABLED = "location.enabled";
    public static final String LOCATION_DISABLED = "location.disabled";
    public static final String LOCATION_DISABLED_BATTERY_SAVER = "location.disabled_battery_saver";
    public static final String LOCATION_AVAILABLE = "location.available";
    public static final String LOCATION_UNAVAILABLE = "location.unavailable";
    public static final String LOCATION_PERMISSION_GRANTED = "location.permission_granted";
    public static final String LOCATION_PERMISSION_WHEN_IN_USE = "location.permission_when_in_use";
    public static final String LOCATION_PERMISSION_WHEN_IN_USE_BACKGROUND = "location.permission_when_in_use_background";
    public static final String LOCATION_PERMISSION_ALWAYS = "location.permission_always";
    public static final String LOCATION_PERMISSION_WHEN_IN_USE_GRANTED = "location.permission_granted_when_in_use";
    public static final String LOCATION_PERMISSION_IMPRECISE = "location.permission_imprecise";
    public static final String LOCATION_PERMISSION_DENIED = "location.permission_denied";

    public static final String OUTAGE_DISABLED = "outage.disabled";
    public static final String OUTAGE_SOFTWARE = "outage.software";
    /**
     * Holds the same string as OUTAGE_STOPPED, so two HealthData built from either constant with
     * the same hint are equal and hash alike.
     */
    public static final String TRACKING_PAUSED = "outage.stopped";
    public static final String RESUMPTION_ENABLED = "resumption.enabled";

    public static final String RESUMPTION_GRANTED = "resumption.granted";

    public static final String SDK_KILLED_ANR = "sdk.killed.anr";
    public static final String SDK_KILLED_FREEZER = "sdk.killed.freezer";

    public static final String APP_CRASHED = "sdk.killed.crash";
    public static final String APP_CRASHED_NATIVE = "sdk.killed.crash_native";
    public static final String APP_CRASHED_DEPENDENCY_DIED = "sdk.killed.crash_dependency_died";
    public static final String SDK_KILLED_USER_STOPPED = "sdk.killed.user_stopped";
    public static final String SDK_KILLED_INITIALIZATION_FAILURE = "sdk.killed.initialization_failure";

    /**
     * Keyed by Intent action strings, with two entries registered in the static block below;
     * HashMap.get returns null for an action that has no entry, and the initial capacity of 4
     * holds both entries without a resize.
     */
    public static final Map<String, String> HINT_FOR_ACTIONS = new HashMap<>(4);

    static {
        HINT_FOR_ACTIONS.put(Intent.ACTION_MY_PACKAGE_REPLACED, "application.updated");
        HINT_FOR_ACTIONS.put(Intent.ACTION_LOCALE_CHANGED, "locale.changed");
    }

    /**
     * Non-null is only an annotation here; the constructors store the argument without checking
     * it.
     */
    @NonNull
    public final String value;
    @NonNull
    public final String hint;
    /**
     * Only the three-argument constructor sets this, and it takes no part in equals, hashCode or
     * toString.
     */
    @Nullable
    public final String description;

    public HealthData(@NonNull String value, @NonNull String hint, @Nullable String description) {
        this.value = value;
        this.hint = hint;
        this.description = description;
    }

    /**
     * Leaves description null, which gives the same equality as the three-argument form with any
     * description.
     */
    public HealthData(@NonNull String value, @NonNull String hint) {
        this.value = value;
        this.hint = hint;
        this.description = null;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls, so a null value or hint that slips past the annotations
        // still hashes without throwing.
        return Objects.hash(value, hint);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class comparison rather than instanceof, so a subclass instance is never equal to
        // a plain HealthData even when its fields match.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HealthData that = (HealthData) obj;
        return Objects.equals(this.value, that.value) && Objects.equals(this.hint, that.hint);
    }

    @Override
    public String toString() {
        // Prints value and hint only; the description is left out.
        return "HealthData{" +
                "value='" + value + '\'' +
                ", hint='" + hint + '\'' +
                '}';
    }
}
