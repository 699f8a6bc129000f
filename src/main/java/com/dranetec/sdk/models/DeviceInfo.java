/*
 * Gathers a snapshot of host app, device, OS, push and SDK state into one object that Gson writes
 * under the keys in the annotations. getDeviceData fills it from Build, the package manager, the
 * account repository, SDK state and OsApis, stamping recordedAt with the current ISO-8601 time.
 * equals compares every field except recordedAt, whitelistingPromptShown and mOsName, so two
 * snapshots taken at different moments compare equal when nothing else changed. toString renders
 * the same JSON, pretty-printed.
 */
package com.dranetec.sdk.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dranetec.sdk.BuildConfig;
import com.dranetec.sdk.repositories.AccountRepository;
import com.dranetec.sdk.service.SdkServiceState;
import com.dranetec.sdk.utils.OsApis;
import com.dranetec.sdk.utils.StaticUtilsAdapter;
import com.dranetec.sdk.utils.Time;

import java.util.Objects;
import java.util.TimeZone;

public class DeviceInfo {
    @SerializedName("app-name")
    private String appPackageName;

    @SerializedName("app-version-number")
    private int appVersionNumber;

    @SerializedName("app-version-string")
    private String appVersion;

    @SerializedName("device-brand")
    private String deviceManufacturer;
    @SerializedName("device-hardware")
    private String deviceHardware;
    @SerializedName("device-meta")
    private String metaData;
    @SerializedName("device-model")
    private String model;
    @SerializedName("name")
    private String name;
    @SerializedName("network-operator")
    private String networkOperator;

    @SerializedName("os-hardware-identifier")
    private String osDeviceIdentifier;
    /**
     * Defaults to Android, and getDeviceData never sets it.
     */
    @SerializedName("os-name")
    private String mOsName = "Android";
    @SerializedName("os-version")
    private String osVersion;

    @SerializedName("play-services-version")
    private String playServicesVersion;

    @SerializedName("push_token")
    private String pushToken;
    @SerializedName("push_token_error")
    private String pushTokenError;

    @SerializedName("recorded-at")
    private String recordedAt;
    @SerializedName("sdk-version")
    private String sdkVersion;
    @SerializedName("timezone")
    private String timeZone;
    @SerializedName("config")
    private String config;
    /**
     * Boxed so a value can be absent; Gson leaves null fields out of the JSON by default.
     */
    @SerializedName("background_permission_declared")
    Boolean backgroundPermissionRequested;
    @SerializedName("foreground_service_type_removed")
    Boolean foregroundServiceTypeRemoved;
    @SerializedName("whitelisting_prompt_shown")
    Boolean whitelistingPromptShown;

    public static DeviceInfo getDeviceData(final Context context, final SdkServiceState coreSDKState, final OsApis osApis, final AccountRepository accountRepository) {
        DeviceInfo data = new DeviceInfo();
        data.appPackageName = context.getPackageName();
        // This BuildConfig is the one in com.dranetec.sdk, so the number comes from that module's
        // build, while appVersion is read from the installed package.
        data.appVersionNumber = BuildConfig.VERSION_CODE;
        data.appVersion = getAppVersion(context);
        data.deviceManufacturer = Build.MANUFACTURER;
        // On an emulator the hardware name gets a suffix, for example abc becomes abc (Emulator).
        data.deviceHardware = Build.HARDWARE + (StaticUtilsAdapter.sInstance.isEmulator() ? " (Emulator)" : "");
        data.metaData = accountRepository.getDeviceMetaData();
        data.model = Build.MODEL;
        data.name = accountRepository.getDeviceName();
        data.networkOperator = StaticUtilsAdapter.sInstance.getNetworkOperatorName(context);
        data.osDeviceIdentifier = osApis.getHardwareId();
        data.osVersion = Build.VERSION.RELEASE;
        data.playServicesVersion = getPlayServicesVersion(context);
        data.pushToken = accountRepository.getPushToken();
        data.pushTokenError = accountRepository.getPushTokenError();
        // Taken at build time, so every call gives a new timestamp even when all other fields
        // match.
        data.recordedAt = Time.Companion.now().getIso8601();
        data.sdkVersion = BuildConfig.VERSION_NAME;
        data.timeZone = TimeZone.getDefault().getID();
        data.config = coreSDKState.getCurrentConfigId();
        data.backgroundPermissionRequested = osApis.getRequestedBackgroundLocation();
        data.foregroundServiceTypeRemoved = osApis.getForegroundServiceTypeRemoved();
        // A false result becomes null rather than FALSE, so the key is either true or absent.
        data.whitelistingPromptShown = coreSDKState.getWhitelisted() ? Boolean.TRUE : null; /* do not include whitelistingPromptShown if not whitelisted */
        return data;
    }

    /**
     * Returns the installed Google Play services version code as a decimal string, or null after
     * printing the stack trace when that package is not installed.
     */
    private static String getPlayServicesVersion(Context context) {
        try {
            final String googlePackageName = "com.google.android.gms";
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo playServicesPackageInfo = packageManager.getPackageInfo(googlePackageName, 0);
            return Integer.toString(playServicesPackageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the empty string if the app's own package cannot be found, and otherwise versionName
     * as stored.
     */
    private static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;

        try {
            info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return info.versionName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo data = (DeviceInfo) o;
        return appVersionNumber == data.appVersionNumber &&
                Objects.equals(appPackageName, data.appPackageName) &&
                Objects.equals(appVersion, data.appVersion) &&
                Objects.equals(config, data.config) &&
                Objects.equals(deviceManufacturer, data.deviceManufacturer) &&
                Objects.equals(deviceHardware, data.deviceHardware) &&
                Objects.equals(metaData, data.metaData) &&
                Objects.equals(model, data.model) &&
                Objects.equals(name, data.name) &&
                Objects.equals(networkOperator, data.networkOperator) &&
                Objects.equals(osDeviceIdentifier, data.osDeviceIdentifier) &&
                Objects.equals(osVersion, data.osVersion) &&
                Objects.equals(playServicesVersion, data.playServicesVersion) &&
                Objects.equals(pushToken, data.pushToken) &&
                Objects.equals(pushTokenError, data.pushTokenError) &&
                Objects.equals(sdkVersion, data.sdkVersion) &&
                Objects.equals(backgroundPermissionRequested, data.backgroundPermissionRequested) &&
                Objects.equals(foregroundServiceTypeRemoved, data.foregroundServiceTypeRemoved) &&
                Objects.equals(timeZone, data.timeZone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appPackageName, appVersionNumber, appVersion, config, deviceManufacturer,
                deviceHardware, metaData, model, name, networkOperator, osDeviceIdentifier, mOsName, osVersion,
                playServicesVersion, pushToken, pushTokenError, sdkVersion, backgroundPermissionRequested, foregroundServiceTypeRemoved,
                timeZone);
    }

    @Override
    public String toString() {
        // A new Gson is built on each call; output uses the SerializedName keys and leaves out
        // null fields.
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }
}
