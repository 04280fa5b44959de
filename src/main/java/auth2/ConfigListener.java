package auth2;

/**
 * Registered with ConfigManager.addListener to follow the selected configuration.
 */
public interface ConfigListener {
}
