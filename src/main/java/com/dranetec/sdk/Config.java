package com.dranetec.sdk;

/**
 * Group of settings for the SDK, created with {@link Builder}.
 *
 * @see Builder
 */
public final class Config {

    /**
     * Built once and shared. build() returns the builder's own object, so this instance should not
     * be changed.
     */
    static final Config DEFAULT = new Builder().build();

    boolean shouldAutoStartTracking = true;

    boolean shouldRequestPermissionIfMissing = true;

    /**
     * Empty means no override: the standard API URL is used.
     */
    String baseApiUrl = "";

    private Config() {
        // keep private, use builder instead
    }

    public static final class Builder {

        Config config = new Config();

        /**
         * Enables or disables auto start of tracking.
         * This setting also sets the value for {@link Builder#enableRequestPermissionIfMissing}
         *
         * <p>By default, the value is true.
         *
         * @param should Set this true to enable Autostart Tracking.
         * @return Builder for chaining calls.
         * @see #enableRequestPermissionIfMissing(boolean)
         */
        public Builder enableAutoStartTracking(boolean should) {
            config.shouldAutoStartTracking = should;
            // Auto start also sets the permission flag. Call enableRequestPermissionIfMissing
            // afterwards to give it a different value.
            config.shouldRequestPermissionIfMissing = should;
            return this;
        }

        /**
         * If set to true, Dranetec library will request location permissions from user if necessary,
         * otherwise the responsibility of requesting location permission lies with developer and
         * requesting permission will have to be performed manually.
         *
         * <p>By default, the value is true.</p>
         *
         * @param should Set this true to request missing permissions.
         * @return Builder for chaining calls.
         * @see #enableAutoStartTracking(boolean)
         */
        @Deprecated
        Builder enableRequestPermissionIfMissing(boolean should) {
            config.shouldRequestPermissionIfMissing = should;
            return this;
        }

        /**
         * Set API URL for DraneTec to connect to instead of standard url.
         *
         * <p>By default, the value is empty.</p>
         *
         * @param url Base API url.
         * @return Builder for chaining calls.
         */
        public Builder baseApiUrl(String url) {
            // No validation here; null is stored as given.
            config.baseApiUrl = url;
            return this;
        }

        /**
         * Returns the same Config on every call. Setter calls made after build() therefore also
         * change configs already returned.
         */
        public Config build() {
            return config;
        }
    }

}
