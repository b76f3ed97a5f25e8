/*
 * Keeps SDK settings in the private "config" SharedPreferences file, behind a lazily created
 * singleton. Each setter writes one key with apply, which updates memory at once and saves to disk
 * in the background; each getter supplies a default for a key that was never set.
 */
package com.dranoto.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranoto.sdk.App;

@SuppressWarnings("WeakerAccess")
public class PreferenceStore {

    private SharedPreferences prefs;

    /**
     * The holder class is loaded on the first call, so construction, and the App.getInstance()
     * lookup it needs, wait until then and happen once.
     */
    static PreferenceStore getInstance() {
        return PreferenceStoreHolder.INSTANCE;
    }

    private static class PreferenceStoreHolder {
        private final static PreferenceStore INSTANCE = new PreferenceStore();
    }

    private PreferenceStore() {
        prefs = App.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public void setTermsServiceUrl(String url) {
        prefs.edit().putString("terms_service_url", url).apply();
    }

    public void setPrivacyPolicyUrl(String url) {
        prefs.edit().putString("privacy_policy_url", url).apply();
    }

    public String getTermsServiceUrl() {
        return prefs.getString("terms_service_url", null);
    }

    public String getPrivacyPolicyUrl() {
        return prefs.getString("privacy_policy_url", null);
    }

    public boolean isAgreement() {
        return prefs.getBoolean("agreement", false);
    }

    public void setAgreement(boolean agreement) {
        prefs.edit().putBoolean("agreement", agreement).apply();
    }

    public void setLanguageCode(String languageCode) {
        prefs.edit().putString("language_code", languageCode).apply();
    }

    public String getLanguageCode() {
        return prefs.getString("language_code", null);
    }

    public void setLoginType(int loginType) {
        prefs.edit().putInt("login_type", loginType).apply();
    }

    public int getLoginType() {
        return prefs.getInt("login_type", 0);
    }

    public void setPushReceive(boolean push) {
        prefs.edit().putBoolean("push_receive", push).apply();
    }

    /**
     * Both push options read as true when never saved, unlike agreement, which reads as false, and
     * login type, which reads as 0.
     */
    public boolean isPushReceive() {
        return prefs.getBoolean("push_receive", true);
    }

    public void setPushReceiveNight(boolean pushNight) {
        prefs.edit().putBoolean("push_receive_night", pushNight).apply();
    }

    public boolean isPushReceiveNight() {
        return prefs.getBoolean("push_receive_night", true);
    }

}
