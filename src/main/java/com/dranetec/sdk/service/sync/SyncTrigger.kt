package com.dranetec.sdk.service.sync

/**
 * What asked for a sync. Broadcasts carry the ordinal, so the order of the entries matters.
 */
enum class SyncTrigger {
    APP_CALL,
    APP_START,
    APP_STOP,
    GET_INSTANCE,
    PERIODIC_WHILE_TRACKING,
    PERIODIC_WHILE_TRACKING_ON_LOW_BATTERY
}
