/*
 * Implements AccountStorage by reading and writing single keys in a DataStore and keeps no copy
 * itself, so each getter returns whatever is stored at call time. Unset keys fall back to fixed
 * defaults: false for validity; null for the auth token, publishable key, device id, push token
 * and push token error; the text {} for metadata; an empty string for the name; and zero for the
 * device info version.
 */
package com.dranetec.sdk.persistence.database;

import com.dranetec.sdk.persistence.DataStore;
import com.dranetec.sdk.repositories.AccountStorage;

public class AccountDataStore implements AccountStorage {

    /**
     * The key strings are public so other code can address the same entries; renaming one leaves
     * previously stored values under the old key.
     */
    public static final String KEY_NAME = "key_name";
    public static final String KEY_META_DATA = "key_meta_data";
    public static final String PUSH_TOKEN = "push_token";
    public static final String PUSH_TOKEN_ERROR = "push_token_error";
    public static final String DEVICE_INFO_VERSION = "device_info_version";
    public static final String IS_ACCOUNT_VALID = "is_account_valid";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String PUBLISHABLE_KEY = "publishable_key";
    public static final String DEVICE_ID_KEY = "device_id";

    private final DataStore dataStore;

    public AccountDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public boolean isValid() {
        return dataStore.getBoolean(IS_ACCOUNT_VALID, false);
    }

    @Override
    public void setValid(boolean valid) {
        dataStore.putBoolean(IS_ACCOUNT_VALID, valid);
    }

    @Override
    public void setAuthToken(String authToken) {
        dataStore.putString(AUTH_TOKEN, authToken);
    }

    @Override
    public String getAuthToken() {
        return dataStore.getString(AUTH_TOKEN, null);
    }

    @Override
    public String getPublishableKey() {
        return dataStore.getString(PUBLISHABLE_KEY, null);
    }

    @Override
    public String getDeviceId() {
        return dataStore.getString(DEVICE_ID_KEY, null);
    }

    @Override
    public void setPublishableKey(String publishableKey) {
        dataStore.putString(PUBLISHABLE_KEY, publishableKey);
    }

    @Override
    public void setDeviceId(String deviceId) {
        dataStore.putString(DEVICE_ID_KEY, deviceId);
    }

    @Override
    public String getMetaData() {
        // Defaults to the text {}, so a caller parsing it as JSON gets an empty object before any
        // metadata has been saved.
        return dataStore.getString(KEY_META_DATA, "{}");
    }

    @Override
    public String getName() {
        return dataStore.getString(KEY_NAME, "");
    }

    @Override
    public String getPushToken() {
        return dataStore.getString(PUSH_TOKEN, null);
    }

    @Override
    public String getPushTokenError() {
        return dataStore.getString(PUSH_TOKEN_ERROR, null);
    }

    @Override
    public void saveMetaData(String metaData) {
        dataStore.putString(KEY_META_DATA, metaData);
    }

    @Override
    public void saveName(String name) {
        dataStore.putString(KEY_NAME, name);
    }

    @Override
    public void savePushToken(String pushToken) {
        dataStore.putString(PUSH_TOKEN, pushToken);
    }

    @Override
    public void setPushTokenError(String error) {
        dataStore.putString(PUSH_TOKEN_ERROR, error);
    }

    @Override
    public void setDeviceDataVersion(int deviceInfoVersion) {
        dataStore.putInt(DEVICE_INFO_VERSION, deviceInfoVersion);
    }

    @Override
    public int getDeviceDataVersion() {
        // Zero is returned both when no version was ever stored and when zero was stored
        // explicitly, so the two cases cannot be told apart.
        return dataStore.getInt(DEVICE_INFO_VERSION, 0);
    }
}
