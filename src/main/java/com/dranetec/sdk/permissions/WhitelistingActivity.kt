/*
 * Shows a brand-specific screen telling the user how to exempt the host app from vendor battery
 * and autostart restrictions, then reports the outcome. onCreate binds the views and passes the
 * detected device brand to setUiFor, which fills in the text for Samsung, Huawei, Xiaomi or
 * OnePlus, strips the screen down for other brands that still need whitelisting, and finishes at
 * once for the rest. The settings button opens a vendor activity when one resolves on the device,
 * otherwise the app details screen. The done button and a returned activity result both go through
 * onWhitelistingFinished, which posts WhitelistingFinishedEvent on the default EventBus for
 * WhitelistingStep and closes the activity.
 */
package com.dranetec.sdk.permissions

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.dranetec.sdk.R
import com.dranetec.sdk.logger.HTLogger
import com.dranetec.sdk.utils.openUrl
import org.greenrobot.eventbus.EventBus

class WhitelistingActivity : Activity() {

    private lateinit var buttonDone: Button
    private lateinit var buttonSettings: Button
    private lateinit var batteryManagerText: TextView
    private lateinit var batteryManagerHeader: TextView
    private lateinit var autostartText: TextView
    private lateinit var autostartHeader: TextView
    private lateinit var settingsTitle: TextView
    private lateinit var autostartSection: View
    private lateinit var batteryManagerSection: View
    private lateinit var lockAppSection: View
    private lateinit var lockAppText: TextView

    /**
     * Lazy so the lookup runs only after the activity is attached to a context, which
     * packageManager needs; the label is passed as a format argument to several instruction
     * strings.
     */
    private val appName: CharSequence by lazy {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        HTLogger.d(TAG, "onCreate")

        setContentView(R.layout.ht_whitelisting_activity)

        // Every lateinit view must be bound here before setUiFor runs, because the setUp methods
        // write to them.
        buttonDone = findViewById(R.id.ht_whitelisting_button_done)
        buttonSettings = findViewById(R.id.ht_whitelisting_button_settings)
        settingsTitle = findViewById(R.id.ht_whitelist_setting_title)
        autostartSection = findViewById(R.id.ht_autostart_section)
        autostartHeader = findViewById(R.id.ht_autostsart_header)
        autostartText = findViewById(R.id.ht_autostart_text)
        batteryManagerSection = findViewById(R.id.ht_battery_manager_section)
        batteryManagerHeader = findViewById(R.id.ht_battery_manager_header)
        batteryManagerText = findViewById(R.id.ht_battery_manager_text)
        lockAppSection = findViewById(R.id.ht_lock_app_section)
        lockAppText = findViewById(R.id.ht_lock_app_text)

        val brand = Brand.ofCurrentDevice
        HTLogger.d(TAG, "Showing hint for brand $brand")
        setUiFor(brand)

    }

    /**
     * The four named brands get full instructions, and other brands in NEED_WHITELISTING get a
     * title only. Any remaining brand reports false, meaning no prompt was shown, and finishes.
     * The help link and done button are still wired afterwards, even after finish was requested.
     */
    private fun setUiFor(brand: Brand) {
        when (brand) {
            Brand.Samsung -> setUpForSamsung()
            Brand.Huawei -> setUpForHuawei()
            Brand.Xiaomi -> setUpForXiaomi()
            Brand.OnePlus -> setUpForOnePlus()
            else ->
                if (WhitelistingStep.NEED_WHITELISTING.contains(brand)) {
                    setUpForOther(brand.name)
                } else {
                    onWhitelistingFinished(false)
                }
        }
        val bDontKillMyApp = findViewById<View>(R.id.ht_bDontkillmyapp)
        // Brands without a help-page suffix hide the link rather than open an incomplete address.
        if (brand.dontKillMyAppSuffix != null) {
            bDontKillMyApp.visibility = View.VISIBLE
            bDontKillMyApp.setOnClickListener {
                openUrl(
                    "https://dontkillmyapp.com/" + brand.dontKillMyAppSuffix + "#user-solution-title"
                )
            }
        } else {
            bDontKillMyApp.visibility = View.GONE
        }

        // The default argument reports promptShown as true.
        buttonDone.setOnClickListener {
            onWhitelistingFinished()
        }
    }

    private fun setUpForHuawei() {
        settingsTitle.text = getString(R.string.ht_whitelist_settings_title_huawei)

        // The app label is passed three times to match the format arguments of this string.
        autostartText.text = getString(R.string.ht_whitelist_setting_auto_start_emui, appName, appName, appName)

        batteryManagerText.text = getString(R.string.ht_whitelist_setting_power_manager_emui, appName)
        lockAppText.text = getString(R.string.ht_whitelist_setting_app_lock_emui, appName)

        setupButtonAction(
            HUAWEI_PACKAGE,
            HUAWEI_COMPONENT
        )
    }

    /**
     * Unlike the other vendors, OnePlus also replaces the section headers; the others keep the
     * layout's default headers.
     */
    private fun setUpForOnePlus() {
        settingsTitle.text = getString(R.string.ht_whitelist_settings_title_oneplus)

        autostartHeader.text = getString(R.string.ht_whitelist_setting_autostart_header_oneplus)
        autostartText.text = getString(R.string.ht_whitelist_setting_auto_start_oneplus, appName)

        batteryManagerHeader.text = getString(R.string.ht_whitelist_setting_battery_manager_header_oneplus)
        batteryManagerText.text = getString(R.string.ht_whitelist_setting_power_manager_oneplus)

        lockAppText.text = getString(R.string.ht_whitelist_setting_app_lock_oneplus, appName)

        setupButtonAction(
            ONEPLUS_PACKAGE,
            ONEPLUS_COMPONENT
        )
    }

    private fun setUpForXiaomi() {
        settingsTitle.text = getString(R.string.ht_whitelist_settings_title_xiaomi)

        autostartText.text = getString(R.string.ht_whitelist_setting_auto_start_miui, appName)

        batteryManagerText.text = getString(R.string.ht_whitelist_setting_power_manager_miui, appName)

        lockAppText.text = getString(R.string.ht_whitelist_setting_app_lock_miui, appName)

        setupButtonAction(
            XIAOMI_PACKAGE,
            XIAOMI_COMPONENT
        )
    }

    private fun setUpForSamsung() {
        settingsTitle.text = getString(R.string.ht_whitelist_settings_title_samsung)

        // Samsung shows only the battery section; the autostart and app-lock sections are hidden.
        autostartSection.visibility = View.GONE

        batteryManagerText.text = getString(R.string.ht_whitelist_setting_power_manager_samsung, appName, appName)

        lockAppSection.visibility = View.GONE

        setupButtonAction(
            SAMSUNG_PACKAGE,
            SAMSUNG_COMPONENT
        )
    }

    private fun setUpForOther(name: String) {
        // The settings button is hidden because there is no known vendor screen, so the user sees
        // only the title, the help link and the done button.
        settingsTitle.text = getString(R.string.ht_whitelist_settings_title_other, name.capitalize())

        autostartSection.visibility = View.GONE
        batteryManagerSection.visibility = View.GONE
        lockAppSection.visibility = View.GONE
        buttonSettings.visibility = View.GONE
    }

    /**
     * Any returned result counts as finishing with promptShown true; the request code is only
     * logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HTLogger.d(TAG, "onActivityResult for code $requestCode")
        onWhitelistingFinished()
    }

    /**
     * The vendor component is resolved once, when the button is set up, not on each click.
     */
    private fun setupButtonAction(componentPackage: String, componentName: String) {
        // A var so that the fallback intent can replace it.
        var intent = Intent()
        intent.component = ComponentName(componentPackage, componentName)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val pm = packageManager
        // An empty list means no activity on this device matched the vendor component.
        val list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        HTLogger.d(TAG, "Resolved handlers $list")

        // Fall back to the app details screen when the vendor screen can't be resolved
        if (list.isEmpty()) {
            intent = getAppSettingsIntent(this)
        }

        buttonSettings.setOnClickListener {
            // startActivity can still throw, for example ActivityNotFoundException or
            // SecurityException. Disabling the button stops repeated taps that would fail the same
            // way.
            try {
                startActivity(intent)
            } catch (t: Throwable) {
                HTLogger.w(TAG, "Failed to navigate to the settings $t")
                Toast.makeText(this, "Can't navigate to whitelisting pp", Toast.LENGTH_LONG).show()
                buttonSettings.isEnabled = false
            }
        }
    }

    private fun onWhitelistingFinished(showedPrompt: Boolean = true) {
        HTLogger.d(TAG, "onWhitelistingFinished")
        // The default subscriber thread mode delivers the event synchronously inside post, so
        // WhitelistingStep records the result before finish runs.
        EventBus.getDefault().post(WhitelistingFinishedEvent(showedPrompt))
        finish()
    }

    companion object {
        const val TAG = "WhitelistingAct"

        const val HUAWEI_PACKAGE = "com.huawei.systemmanager"
        const val HUAWEI_COMPONENT =
            "com.huawei.systemmanager.optimize.process.ProtectActivity"

        const val ONEPLUS_PACKAGE = "com.oneplus.security"
        const val ONEPLUS_COMPONENT =
            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"

        const val XIAOMI_PACKAGE = "com.miui.securitycenter"
        const val XIAOMI_COMPONENT =
            "com.miui.permcenter.autostart.AutoStartManagementActivity"

        const val SAMSUNG_PACKAGE = "com.samsung.android.lool"
        const val SAMSUNG_COMPONENT =
            "com.samsung.android.sm.battery.ui.setting.BatterySettingsActivity"

        /**
         * The "package" scheme URI names the host app, so the system opens that app's own details
         * page.
         */
        private fun getAppSettingsIntent(ctx: Context): Intent {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            val uri = Uri.fromParts("package", ctx.packageName, null)
            intent.data = uri
            return intent
        }
    }
}
