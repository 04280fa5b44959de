/*
 * Holds one environment's endpoints and client identifiers, and loads named configuration pages
 * into a shared, persisted key/value store. A subclass sets its fields in initialize and then
 * calls this class's initialize, which fills the map of page templates keyed by environment name.
 * loadConfigPage picks the template for the current config name, fills in the page name and parses
 * the result. It then merges the values into the stored configData object and posts an event,
 * after which getConfigValue can read the new values.
 */
package appconfig;

import android.content.Context;
import android.net.Uri;

import app.core.DataStore;
import app.core.JsonData;
import app.data.util.DataUtil;
import app.secure.EventBus;
import app.ui.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class AppConfig {
    private Context context;

    private Uri authUrl;

    private Uri contentUrl;

    private Uri programUrl;

    private Uri imageCdnUrl;

    private Uri paymentUrl;

    private String clientId;

    private String configName;

    private String clientSecret;

    private String participantUdk;

    private String programUdk;

    private String projectId;

    private String settingsKey;

    /**
     * Each subclass returns its own constant.
     */
    public abstract long getEnvironmentId();

    /**
     * Page templates keyed by environment name, filled by populateConfigPages; each contains the
     * CONFIGPAGENAME placeholder.
     */
    private HashMap<String, String> configPageNames;

    private ArrayList<AppConfig> configList;

    public AppConfig() {
        this.configPageNames = new HashMap<>();
        this.configList = new ArrayList<>();
    }

    public String getSettingsKey() {
        return this.settingsKey;
    }

    public String getProgramUdk() {
        return this.programUdk;
    }

    public void setProgramUdk(String programUdk) {
        this.programUdk = programUdk;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void loadAppConfiguration() {
        loadConfigPage("AppConfiguration");
    }

    /**
     * initialize must have run, and the config name must match a template key; otherwise the
     * lookup yields null and the replace call throws. Example: the name Staging with the page
     * AppConfiguration gives "|~ StaticContent.AppConfiguration.Staging.Settings ~|" before
     * parsing.
     */
    public void loadConfigPage(String configPage) {
        String encryptedConfig = this.configPageNames.get(getConfigName());
        String replacementValues = encryptedConfig.replace("CONFIGPAGENAME", configPage);
        JsonData jo = UiUtils.parseNameValues(replacementValues);
        // A null or empty parse leaves the stored data untouched and posts no event.
        if (jo != null && !jo.isEmpty()) {
            // iterate through AppConfig json and store one by one.
            Iterator<String> keyList;
            JsonData appConfig = getConfigData();
            String key;
            // The body reads the next key, and the update clause then copies that key's unwrapped
            // value into the current config data, so matching keys are overwritten and others are
            // kept.
            for (keyList = jo.keys(); keyList.hasNext(); appConfig.putString(key, DataUtil.unwrapValue(jo.getString(key)))) {
                key = keyList.next();
            }
            DataStore appStorage = DataStore.getInstance();

            // This is the same key that getConfigData reads, so later lookups see the merged
            // values.
            appStorage.storeWithPolicy("configData", appConfig, "persist");
            // The event name is the page name plus ConfigAvailable, for example
            // AppConfigurationConfigAvailable.
            EventBus.Companion.getInstance().post(configPage + "ConfigAvailable");
        }
    }

    public Uri getAuthUrl() {
        return this.authUrl;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getClientSecret() {
        return this.clientSecret;
    }

    /**
     * When nothing is stored, the new empty object is not put into the store.
     */
    public JsonData getConfigData() {
        DataStore appStorage = DataStore.getInstance();
        JsonData configData = appStorage.getData("configData");
        return configData != null ? configData : new JsonData();
    }

    public Uri getContentUrl() {
        return this.contentUrl;
    }

    public Uri getProgramUrl() {
        return this.programUrl;
    }

    public Uri getImageCdnUrl() {
        return this.imageCdnUrl;
    }

    public String getConfigName() {
        return this.configName;
    }

    public String getParticipantUdk() {
        return this.participantUdk;
    }

    public Uri getPaymentUrl() {
        return this.paymentUrl;
    }

    /**
     * Each call re-reads the store through getConfigData.
     */
    public String getConfigValue(String key, String defaultValue) {
        if (!getConfigData().has(key)) {
            return defaultValue;
        }
        return getConfigData().getString(key);
    }

    /**
     * Subclasses set their fields first and call this last, because loadConfigPage needs the
     * templates.
     */
    public void initialize(Context context) {
        this.context = context;
        populateConfigPages();
    }

    public void populateConfigPages() {
        this.configPageNames.put("Production", "|~ StaticContent.CONFIGPAGENAME.Production.Settings ~|");
        this.configPageNames.put("Staging", "|~ StaticContent.CONFIGPAGENAME.Staging.Settings ~|");
        this.configPageNames.put("UAT", "|~ StaticContent.CONFIGPAGENAME.Uat.Settings ~|");
        this.configPageNames.put("CI", "|~ StaticContent.CONFIGPAGENAME.Ci.Settings ~|");
        // QA reuses the Staging template.
        this.configPageNames.put("QA", "|~ StaticContent.CONFIGPAGENAME.Staging.Settings ~|");
        this.configPageNames.put("Generic", "|~ StaticContent.CONFIGPAGENAME.Generic.Settings ~|");
    }

    public void setAuthUrl(Uri auUrl) {
        this.authUrl = auUrl;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setContentUrl(Uri conUrl) {
        this.contentUrl = conUrl;
    }

    public void setImageCdnUrl(Uri imgCdnUrl) {
        this.imageCdnUrl = imgCdnUrl;
    }

    public void setProgramUrl(Uri proUrl) {
        this.programUrl = proUrl;
    }

    public void setConfigName(String conName) {
        this.configName = conName;
    }

    public void setParticipantUdk(String conName) {
        this.participantUdk = conName;
    }

    public void setPaymentUrl(Uri payUrl) {
        this.paymentUrl = payUrl;
    }
}
