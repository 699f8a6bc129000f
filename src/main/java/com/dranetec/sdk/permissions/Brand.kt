package com.dranetec.sdk.permissions

import android.os.Build

/**
 * Device makers whose firmware restricts background work. The suffix names the maker's page on
 * dontkillmyapp.com; Other has none.
 */
internal enum class Brand(val dontKillMyAppSuffix: String?) {
    Samsung("samsung"),
    Huawei("huawei"),
    Xiaomi("xiaomi"),
    OnePlus("oneplus"),
    Google("google"),
    Nokia("nokia"),
    Other(null);

    companion object {
        val ofCurrentDevice: Brand
            get() = values().firstOrNull {
                it.name.equals(Build.MANUFACTURER, ignoreCase = true) ||
                        it.name.equals(Build.BRAND, ignoreCase = true)
            } ?: Other
    }
}
