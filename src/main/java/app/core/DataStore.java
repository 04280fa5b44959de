/*
 * Keeps named JSON data containers in a static in-memory cache backed by a storage policy: default
 * shared preferences (persist), a PreferenceStore (secure), page-scoped cache (page), or cache
 * only. getData checks the cache, then shared preferences, then the secure store, and records
 * which store supplied the data. storeWithPolicy records the first policy seen for a container,
 * updates the cache, and writes to the chosen store. Non-null writes also send a local change
 * broadcast, or queue it while broadcasting is disabled. init must be called with a context before
 * the other methods, since preferences and broadcasts need it; it also refreshes SystemData with
 * device info and launch counters.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.util.DataUtil;
import app.data.util.StringUtils;
import app.secure.AppLog;
import app.ui.UiUtils;

import analytics.LocationProvider;

import auth.PreferenceStore;

import com.quaridor.ccmd.ui.AppActions;
import com.quaridor.coremark.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DataStore {

    private static final String logTag = DataStore.class.getSimpleName();
    private Context context;
    /**
     * Static and shared across the process; a container stored with a null value stays as a key
     * mapped to null, so getData returns null for it without reading storage.
     */
    private static Map<String, JsonData> dataCache = new HashMap<String, JsonData>();
    /**
     * Containers stored with the page policy; clearPageCache evicts them from the cache but keeps
     * them in this set.
     */
    private static HashSet<String> pageKeys = new HashSet<String>();
    /**
     * First policy recorded per container; later calls with a different policy do not change it,
     * and storeData uses it to pick the store.
     */
    private static Map<String, String> storageTypes = new HashMap<String, String>();
    private PreferenceStore preferenceStore;
    /**
     * Makes incrementLoggedInCount count at most one logged-in launch per init.
     */
    private boolean loggedInCounted = false;
    private boolean broadcastEnabled = false;
    /**
     * Container names whose change broadcast was deferred while broadcasting was disabled;
     * enableBroadcast replays them, most recent first.
     */
    private Stack<String> pendingEvents = new Stack<String>();

    private static class SingletonHolder {
        public static final DataStore instance = new DataStore();
    }

    public static DataStore getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Any container name containing Internal_ is skipped, so internal containers are never
     * broadcast.
     */
    private void broadcastChange(Context context, String datacontainer) {
        if (datacontainer.contains("Internal_") || datacontainer.equalsIgnoreCase("Internal_LocalMessageState")) {
            return;
        }
        if (broadcastEnabled) {
            Intent intent = new Intent("com.quaridor.ccmd.data.action.DATA_CHANGED");
            intent.putExtra("dataContainer", datacontainer);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            pendingEvents.push(datacontainer);
        }
    }

    /**
     * Does nothing unless the default launch actions asset is bundled. When nothing usable is
     * persisted under AppLaunchActionsData, it parses the asset and persists it, unless the parsed
     * data is empty.
     */
    private void loadDefaultLaunchActions(Context context) {
        JsonData defaultData;
        if (!DataUtil.Companion.assetExists(context, "Default_App_Launch_Actions.json")) {
            return;
        }
        defaultData = loadPersisted("AppLaunchActionsData");
        if (defaultData == null || defaultData.isEmpty()) {
            defaultData  = new JsonData(StringUtils.readAsset("Default_App_Launch_Actions.json", this.context));
            if (defaultData.isEmpty()) {
                return;
            }
            storeWithPolicy("AppLaunchActionsData", defaultData, "persist");
        }
    }

    /**
     * Fills the fixed device fields only when SystemData does not exist yet; the version, OS
     * release and location fields are refreshed and persisted on every call.
     */
    private void updateSystemData() {
        LocationProvider locationProvider;
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData("{}");
            systemData.putString("os", "android");
            systemData.putString("deviceModel", Build.MODEL);
            systemData.putString("appName", AppActions.getAppLabel(context));
        }
        systemData.putString("appVersion", context.getString(R.string.version_name_string));
        systemData.putString("osVersion", Build.VERSION.RELEASE);
        locationProvider = new LocationProvider(context);
        systemData.putBoolean("locationServices", locationProvider.isLocationModeEnabled(context));
        systemData.putBoolean("locationAuthorization", locationProvider.hasLocationPermission());
        storeWithPolicy("SystemData", systemData, "persist");
    }

    /**
     * A null value is still cached, but only non-null data triggers a change broadcast.
     */
    private void cacheData(String dataContainer, JsonData data) {
        dataCache.put(dataContainer, data);
        if (data != null) {
            broadcastChange(context, dataContainer);
        }
    }

    /**
     * Writes asynchronously via apply; a null value removes the key from shared preferences.
     */
    private void persistData(String dataContainer, JsonData data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (data != null) {
            editor.putString(dataContainer, data.toString());
        } else {
            editor.putString(dataContainer, null);
        }
        editor.apply();
    }

    private void storeSecure(String dataContainer, JsonData data) {
        if (data != null) {
            getPreferenceStore(context).putString(dataContainer, data.toString());
        } else {
            getPreferenceStore(context).putString(dataContainer, null);
        }
    }

    /**
     * Marks a container as changed. A dotted path is cut to its first segment, e.g.
     * User.profile.name becomes User, and null is then stored under the given policy. Because
     * cacheData skips broadcasts for null, the explicit broadcastChange here is what notifies
     * listeners.
     */
    public void recordChange(String dataContainer, String storage) {
        if (dataContainer != null && !dataContainer.isEmpty()) {
            if (dataContainer.contains(".")) {
                dataContainer = dataContainer.substring(0, dataContainer.indexOf("."));
            }
            storeWithPolicy(dataContainer, null, storage);
            broadcastChange(context, dataContainer);
        }
    }



    /**
     * Removes the container only from default shared preferences, synchronously via commit; the
     * cache and the secure store are untouched.
     */
    public void removeStored(String dataContainer) {
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(dataContainer);
        editor.commit();
    }

    public void disableBroadcast() {
        broadcastEnabled = false;
    }

    /**
     * The flag is set before the replay, so each deferred event is sent now rather than queued
     * again.
     */
    public void enableBroadcast() {
        broadcastEnabled = true;

        while(!pendingEvents.isEmpty()) {
            broadcastChange(context, pendingEvents.pop());
        }
    }

    /**
     * Reads the stored launch count as text, treating a missing value as 0, and stores it plus
     * one, so "3" becomes 4. It also records the install time formatted as yyyy-MM-dd HH:mm:ss. If
     * the package lookup fails, the error is logged and the count is still saved.
     */
    public void incrementLaunchCount() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        String currentTotal = systemData.getString("totalAppLaunchCount");
        int totalCount;
        if (TextUtils.isEmpty(currentTotal)) {
            currentTotal = "0";
        }
        totalCount = Integer.parseInt(currentTotal);
        totalCount++;
        systemData.putInt("totalAppLaunchCount", totalCount);
        try {
            String packageName = context.getPackageName();
            PackageManager pck = context.getPackageManager();
            PackageInfo info = pck.getPackageInfo(packageName, 0);
            long firstInstallTime = info.firstInstallTime;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateText = sdf.format(firstInstallTime);
            systemData.putString("appInstallDate", dateText);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error(logTag, "Package Not Fond Exception : " + e.getMessage());
        }

        storeWithPolicy("SystemData", systemData, "persist");
    }

    public void setSystemString(String key, String value) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        systemData.putString(key, value);
        storeWithPolicy("SystemData", systemData, "persist");
    }

    public void setSystemBoolean(String key, boolean value) {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        systemData.putBoolean(key, value);
        storeWithPolicy("SystemData", systemData, "persist");
    }

    public void clearCache() {
        dataCache.clear();
    }

    /**
     * Evicts page-policy containers from the cache only; their keys stay in pageKeys.
     */
    public void  clearPageCache() {
        for(String key : pageKeys) {
            evictCache(key);
        }
    }

    /**
     * Rebuilds the list at folder, a dotted path whose first segment is the root container, so
     * that it follows the order of generatedTypes. Existing items are matched case-insensitively
     * on their matchKey value. An empty type adds a blank placeholder, and an unmatched type adds
     * a new item whose id and name are that type. The result is a copy of the root data with the
     * list replaced, cached without persistence under dataContainer followed by the root name.
     * Returns false when folder, dataContainer or matchKey is empty, generatedTypes is empty, or
     * the root container is missing.
     */
    public boolean updateListItems( String dataContainer, String folder, String matchKey, ArrayList<String> generatedTypes) {
        JsonData rootData, updatedData;
        Map<String, JsonData> originalItems ;
        List<JsonData> originalList,  updatedList;
        if (TextUtils.isEmpty(folder)) {
            return false;
        }
        String root = folder.split("\\.")[0];
        rootData = getData(root);
        if (rootData == null || TextUtils.isEmpty(dataContainer) || TextUtils.isEmpty(matchKey) || generatedTypes.size() == 0) {
            return false;
        }
        updatedList = new ArrayList<JsonData>();
        originalList = rootData.queryList(folder);
        originalItems = new HashMap<String, JsonData>();

        // Items whose matchKey values are equal in upper case collapse to the last one.
        for (JsonData entry : originalList) {
            originalItems.put(entry.getValueAt(matchKey).toUpperCase(), entry);
        }

        // When the original list is empty, updatedList stays empty and the folder is replaced with
        // an empty list.
        if (generatedTypes.size() > 0 && originalList.size() > 0){
            for (String generatedType : generatedTypes) {
                if (originalItems.containsKey(generatedType.toUpperCase())) {
                    updatedList.add(originalItems.get(generatedType.toUpperCase()));
                } else if ( generatedType.equalsIgnoreCase("")){
                    JsonData noItemsFound = new JsonData();
                    noItemsFound.putString("id", "");
                    noItemsFound.putString("image", "");
                    noItemsFound.putString("name", "");
                    updatedList.add(noItemsFound);
                } else {
                    JsonData newItem = new JsonData();
                    newItem.putString("id", generatedType);
                    newItem.putString("image", "");
                    newItem.putString("name", generatedType);
                    updatedList.add(newItem);
                }
            }
        }
        // For example, dataContainer Filtered and folder Catalog.items give the container
        // FilteredCatalog.
        String updatedItemsName = dataContainer+ root;
        updatedData= new JsonData(rootData.toString());
        updatedData.putListAtPath(folder, updatedList);
        storeWithPolicy(updatedItemsName, updatedData, "no");
        return true;
    }

    /**
     * The store that yields data is recorded as the container's policy unless one is already set,
     * and the data found is cached for later calls.
     */
    public JsonData getData(String dataContainer) {

        if(dataCache.containsKey(dataContainer)) {
            return dataCache.get(dataContainer);
        }
        JsonData data = loadPersisted(dataContainer);

        if (!storageTypes.containsKey(dataContainer) && data != null) {
            storageTypes.put(dataContainer, "persist");
        }

        if (data == null) {
            data = loadSecure(dataContainer);
            if (!storageTypes.containsKey(dataContainer) && data != null) {
                storageTypes.put(dataContainer, "secure");
            }
        }

        if (data != null) {
            dataCache.put(dataContainer, data);
            return data;
        }

        return null;
    }

    /**
     * Returns the live cache map itself, so changes made by a caller are seen by every reader.
     */
    public Map<String, JsonData> getCache()  {
        return dataCache;
    }

    /**
     * Resolves a dotted path against its root container after replacing a ${selected} segment with
     * the current index. SessionData roots are read from Internal_SessionData instead;
     * SessionData.token looks up token. A missing container returns an empty string.
     */
    public String getValue(String dc) {
        if (TextUtils.isEmpty(dc)) {
            return "";
        }
        if (dc.contains("${selected}")) {
            dc = SelectionState.getInstance().replaceSelectedSegment(dc);
        }
        JsonData data;
        String dataContainer;
        dataContainer = dc.split("\\.")[0];
        if (dataContainer.startsWith("SessionData")) {
            return getSessionValue(dc.substring(dc.indexOf(".")+1));
        }

        data = getData(dataContainer);
        if (data != null) {
            return data.getValueAt(dc);
        }
        return "";
    }

    /**
     * Returns the list at the path below the root; Orders.items queries items inside the Orders
     * container. Empty input or a missing container gives a new empty list.
     */
    public List<JsonData> getList(String dc) {
        ArrayList<JsonData> arrayList = new ArrayList<JsonData>();
        if (TextUtils.isEmpty(dc)) {
            return arrayList;
        }
        if (dc.contains("${selected}")) {
            dc = SelectionState.getInstance().replaceSelectedSegment(dc);
        }
        JsonData data;
        String dataContainer;
        dataContainer = dc.split("\\.")[0];

        data = getData(dataContainer);
        if (data != null) {
            return data.queryList(dc.replace(dataContainer+".", ""));
        }
        return arrayList;
    }

    /**
     * get json data from the shared preference
     */
    public JsonData loadPersisted(String dataContainer) {
        // The cache is checked first, so a container cached under another policy wins over the
        // copy in preferences.
        if (dataCache.containsKey(dataContainer)) {
            return dataCache.get(dataContainer);
        }
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        JsonData data;
        data = new JsonData(sp.getString(dataContainer, null));
        if (data.toString() != null) {
            dataCache.put(dataContainer, data);
            return data;
        }
        return null;
    }

    /**
     * Returns the projectData object of the given data, falling back to the ContentRepoData
     * container; yields an empty object rather than null when either is missing.
     */
    public JsonData getProjectData(JsonData data) {
        JsonData response = new JsonData();
        if (data == null) {
            data = getData("ContentRepoData");
        }
        if (data != null && data.has("projectData")) {
            response = data.getObject("projectData");
        }
        return response;
    }

    /**
     * Reads from the secure PreferenceStore, defaulting to an empty string where loadPersisted
     * defaults to null.
     */
    public JsonData loadSecure(String dataContainer) {
        if (dataCache.containsKey(dataContainer)) {
            return dataCache.get(dataContainer);
        }
        JsonData data;
        data = new JsonData(getPreferenceStore (context).getString(dataContainer, ""));
        if (data.toString() != null) {
            dataCache.put(dataContainer, data);
            return data;
        }
        return null;
    }

    /**
     * Created on first use with the context passed then; later context arguments are ignored.
     */
    public PreferenceStore getPreferenceStore(Context context) {
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore(context);
        }
        return preferenceStore;
    }

    /**
     * Each session entry is an object with a value and an optional expiry. An expired entry is
     * removed from Internal_SessionData, the container is re-stored without persistence, and an
     * empty string is returned.
     */
    public String getSessionValue(String key) {
        JsonData systemSession = DataStore.getInstance().getData("Internal_SessionData");
        JsonData sessionObject;
        if (systemSession == null) {
            return "";
        } else {
            sessionObject = systemSession.getObject(key);
            if (sessionObject == null) {
                return "";
            }
            if (DataStore.getInstance().isExpired(sessionObject)) {
                systemSession.remove(key);
                DataStore.getInstance().storeWithPolicy(
                        "Internal_SessionData",
                        systemSession,
                        "no"
                );
                return "";
            } else {
                return sessionObject.getString("value");
            }
        }
    }

    /**
     * Adds the current local time as now to the SystemData object without calling any store
     * method; when SystemData is missing, a fresh object is returned.
     */
    public JsonData getNowData() {
        JsonData nowData = getData("SystemData");
        if (nowData == null) {
            nowData = new JsonData();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        String now = sdf.format(date);
        nowData.putString("now", now);
        return nowData;
    }

    public void incrementLoggedInCount() {
        JsonData systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new JsonData();
        }
        String loggedInTotal = systemData.getString("loggedInAppLaunchCount");

        if (TextUtils.isEmpty(loggedInTotal)) {
            loggedInTotal = "0";
        }
        int loggedInCount = Integer.parseInt(loggedInTotal);

        // The count grows only when credentials exist and this is the first call since init.
        if (UiUtils.hasCredentials() && !loggedInCounted) {
            loggedInCount ++;
            loggedInCounted = true;
        }
        systemData.putInt("loggedInAppLaunchCount", loggedInCount);
        storeWithPolicy("SystemData", systemData, "persist");
    }

    /**
     * Order matters: the context must be set before SystemData and the launch counters are
     * written, and clearing the cache first makes them read from storage. Events queued by these
     * writes while broadcasting is disabled are discarded at the end.
     */
    public void init(Context context) {
        this.context = context;
        dataCache.clear();
        loggedInCounted = false;
        updateSystemData();
        incrementLaunchCount();
        incrementLoggedInCount();
        loadDefaultLaunchActions(context);
        pendingEvents.clear();
    }

    /**
     * expiry holds epoch milliseconds as text; an expiry of 1000 counts as expired once the clock
     * reaches 1000 ms. Missing data or a missing expiry means never expired.
     */
    public boolean isExpired(JsonData data) {
        String expiry = (data != null ? data.getString("expiry") : "");

        if (TextUtils.isEmpty(expiry)) return false;

        long expiresAt = Long.parseLong(data.getString("expiry"));
        long now = new Date().getTime();
        return now >= expiresAt;
    }

    /**
     * Uses the container's recorded policy, or no when none is recorded, which caches and
     * broadcasts without writing storage.
     */
    public void storeData(String dataContainer, JsonData data) {
        String storageType = (storageTypes.containsKey(dataContainer) ? storageTypes.get(dataContainer) : "no");
        storeWithPolicy(dataContainer, data, storageType);
    }

    /**
     * Any policy other than secure, persist or page, such as no, only caches and broadcasts.
     */
    public void storeWithPolicy(String dataContainer, JsonData data, String policy) {
        if (!storageTypes.containsKey(dataContainer)) {
            storageTypes.put(dataContainer, policy);
        }
        cacheData(dataContainer, data);

        switch (policy) {
            case "secure":
                storeSecure(dataContainer, data);
                break;
            case "persist":
                persistData(dataContainer, data);
                break;
            case "page":
                pageKeys.add(dataContainer);
                break;
            default:

        }
    }

    /**
     * Caches without broadcasting or writing to storage.
     */
    public void cacheOnly(String dataContainer, JsonData data) {
        if (!storageTypes.containsKey(dataContainer)) {
            storageTypes.put(dataContainer, "no");
        }
        dataCache.put(dataContainer, data);
    }

    public void evictCache(String dataContainer) {
        dataCache.remove(dataContainer);
    }



}
