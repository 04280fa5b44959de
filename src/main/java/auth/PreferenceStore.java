package auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The "secure" store of DataStore: tokens, the user and the saved login form, kept in their own
 * private preferences file, apart from the default preferences used for "persist".
 */
public class PreferenceStore {

    private static final String FILE_NAME = "ccmd_secure_store";

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
