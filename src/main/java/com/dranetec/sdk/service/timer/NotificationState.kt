/*
 * Keeps the notification title, body and icon ids in memory, seeded from the data store at
 * construction. Each setter updates the cached value at once and writes it back on a background
 * coroutine. Getters never wait on storage, and a read right after a set sees the new value even
 * before it is persisted.
 */
package com.dranetec.sdk.service.timer

import com.dranetec.sdk.persistence.DataStore
import com.dranetec.sdk.utils.Util

class NotificationState(private val dataStore: DataStore) {

    private var _title: String? = dataStore.getString("notification_title", null)
    var title: String?
        get() = _title
        set(value) {
            _title = value
            Util.launchInBackground {
                dataStore.putString("notification_title", value)
            }
        }
    private var _body: String? = dataStore.getString("notification_body", null)
    var body: String?
        get() = _body
        set(value) {
            _body = value
            Util.launchInBackground {
                dataStore.putString("notification_body", value)
            }
        }

    /**
     * -1 is the default when no icon id has been stored.
     */
    private var _largeIcon: Int = dataStore.getInt("large_icon_id", -1)
    var largeIcon: Int
        get() = _largeIcon
        set(value) {
            _largeIcon = value
            Util.launchInBackground {
                dataStore.putInt("large_icon_id", value)
            }
        }
    private var _smallIcon: Int = dataStore.getInt("small_icon_id", -1)
    var smallIcon: Int
        get() = _smallIcon
        set(value) {
            _smallIcon = value
            Util.launchInBackground {
                dataStore.putInt("small_icon_id", value)
            }
        }
}
