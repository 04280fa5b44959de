/*
 * Keeps server configurations keyed by environment id and chooses the one in use. init must run
 * first: it stores the application context and test-server flag, creates the listener set and
 * config map, registers and initializes the built-in configs, and only then raises the default id
 * to 2 for test-server builds. getSelectedConfigId resolves the id that getSelectedConfig looks
 * up.
 */
package auth2;

import android.content.Context;
import android.preference.PreferenceManager;

import appconfig.AppConfig;
import appconfig.CiConfig;
import appconfig.GenericConfig;
import appconfig.OverrideConfig;
import appconfig.ProdConfig;
import appconfig.StagingConfig;
import appconfig.UatConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConfigManager {

    private long DefaultConfigId = 1L;
    /**
     * Boxed, so isUseTestServer throws a NullPointerException if called before init sets it.
     */
    private Boolean useTestServer;
    private Context appContext;
    private Long selectedConfigId;
    private Set<ConfigListener> listeners;
    private Map<Long, AppConfig> configsById;

    public static ConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    private void registerDefaultConfigs() {
        // Registers the available configs and initializes each of them
        addConfig(new ProdConfig());
        addConfig(new StagingConfig());
        addConfig(new CiConfig());
        addConfig(new GenericConfig());
        addConfig(new UatConfig());
        addConfig(new OverrideConfig());

        for (AppConfig appConfig : configsById.values()) {
            appConfig.initialize(appContext);
        }
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    public AppConfig getSelectedConfig() {
        // Returns null when no registered config has the selected id.
        return configsById.get(getSelectedConfigId());
    }

    /**
     * Example: without the test server the id is reset to 1 on every call; with it and no stored
     * preference the id becomes 2 and is cached, so later calls skip the preferences.
     */
    protected long getSelectedConfigId() {
        // Without the test server, config 1 is always used
        if (!isUseTestServer()) {
            selectedConfigId = 1L;
        }
        if (selectedConfigId == null) {
            selectedConfigId = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getLong("DpcServerConfigurationController.selectedConfigId", DefaultConfigId);
        }
        return selectedConfigId;
    }

    public void init(Context context, boolean useTestServer) {
        this.appContext = context.getApplicationContext();
        this.useTestServer = useTestServer;
        listeners = new HashSet<>();
        configsById = new HashMap<>();
        registerDefaultConfigs();

        if (useTestServer) {
            this.DefaultConfigId = 2L;
        }

    }

    public boolean isUseTestServer() {
        return useTestServer;
    }

    protected void addConfig(AppConfig appConfig) {
        // A config whose environment id is already present replaces the earlier one.
        configsById.put(appConfig.getEnvironmentId(), appConfig);
    }

    private static class InstanceHolder {
        public static final ConfigManager instance = new ConfigManager();
    }
}
