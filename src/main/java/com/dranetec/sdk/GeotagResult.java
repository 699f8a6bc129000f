package com.dranetec.sdk;

import android.location.Location;

/**
 * Result of {@link DraneTec#addGeotag(Map)} call
 */
public interface GeotagResult {

    /**
     * Result of successful geotagging
     */
    class Success implements GeotagResult {

        private final Location mDeviceLocation;

        /**
         * Package-private, so results come only from the SDK. SuccessWithDeviation is also a
         * Success, so test for it first when branching with instanceof.
         */
        Success(Location deviceLocation) {
            mDeviceLocation = deviceLocation;
        }

        /**
         * Get device location of the geotag.
         *
         * @return device location
         */
        public Location getDeviceLocation() {
            return mDeviceLocation;
        }
    }

    /**
     * Successful geotag whose expected location deviates from the device location.
     *
     * <p>Note: {#getDeviceLocation} will return device location according to {@link Success}
     */
    class SuccessWithDeviation extends Success {
        /**
         * Boxed Integer that may be null; callers must check before unboxing.
         */
        private final Integer mDeviationDistance;

        SuccessWithDeviation(Location deviceLocation, Integer deviationDistance) {
            super(deviceLocation);
            mDeviationDistance = deviationDistance;
        }

        /**
         * Deviation distance of given expected geotag location and current device location
         *
         * @return deviation distance
         */
        public Integer getDeviationDistance() {
            return mDeviationDistance;
        }

    }

    /**
     * Error
     */
    class Error implements GeotagResult {

        /**
         * Type of error
         */
        public enum Reason {
            MISSING_LOCATION_PERMISSION,
            MISSING_ACTIVITY_PERMISSION,
            LOCATION_SERVICE_DISABLED,
            NOT_TRACKING,
            START_HAS_NOT_FINISHED,
            NO_GPS_SIGNAL
        }

        private final Reason mReason;

        /**
         * Each Error carries exactly one Reason; null is not rejected here.
         */
        Error(Reason reason) {
            mReason = reason;
        }

        /**
         * Reason of error
         *
         * @return Error Reason
         */
        public Reason getReason() {
            return mReason;
        }
    }
}
