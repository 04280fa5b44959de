// Stand-in for the marketing-cloud SDK, which no registry serves; written from its callers in the app.
package com.salesforce.marketingcloud.registration;

import android.content.SharedPreferences;

/**
 * The device's registration: the contact key that names whose inbox the SDK reads. It is changed
 * through edit()...commit(); a blank contact key is refused and the current one kept. The
 * registration is stored on the device.
 */
public class RegistrationManager {

    private static final String CONTACT_KEY = "contact_key";
    private final SharedPreferences store;
    private volatile String contactKey;

    public RegistrationManager(SharedPreferences store) {
        this.store = store;
        this.contactKey = store.getString(CONTACT_KEY, null);
    }

    public String getContactKey() {
        return contactKey;
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        private String newContactKey = contactKey;

        public Editor setContactKey(String contactKey) {
            this.newContactKey = contactKey;
            return this;
        }

        /** Applies the edit; false when the contact key is blank. */
        public boolean commit() {
            if (newContactKey == null || newContactKey.trim().isEmpty()) {
                return false;
            }
            contactKey = newContactKey;
            store.edit().putString(CONTACT_KEY, contactKey).apply();
            return true;
        }
    }
}
