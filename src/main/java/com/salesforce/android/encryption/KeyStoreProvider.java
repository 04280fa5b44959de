package com.salesforce.android.encryption;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Class that abstracts away system attributes which can only be reproduced with true device objects.
 * This allows for classes that depend on KeyStore and its operations to be unit testable.
 */
class KeyStoreProvider {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    KeyStore getKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android key store must be loaded before use. It reads no stream, so null is passed.
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Same type name as getKeyStore uses; callers pass it as the provider name to
     * KeyPairGenerator.
     */
    String getKeyStoreType() {
        return ANDROID_KEY_STORE;
    }
}
