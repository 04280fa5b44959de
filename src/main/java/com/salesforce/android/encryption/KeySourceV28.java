package com.salesforce.android.encryption;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.crypto.SecretKey;

/**
 * This class provides the encryption key by fetching it from the Android Secure Key Store.
 * This class exists to provide support for API >= 28.
 */
class KeySourceV28 extends KeySourceV23 {
    KeySourceV28(KeyStoreProvider keyStoreProvider, KeySourceV19 fallbackKeySource) {
        super(keyStoreProvider, fallbackKeySource);
    }

    /**
     * This is how you actually get a key.
     */
    @Override
    protected SecretKey getKeyFromKeyStore(KeyStore keyStore, String keyAlias)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Keys in this store have no password, so null is passed. The cast requires the alias to
        // hold a secret key; any other entry throws ClassCastException.
        return (SecretKey) keyStore.getKey(keyAlias, null);
    }

    @Override
    protected boolean isApi19Key(KeyStore keyStore, String keyAlias) throws KeyStoreException {
        // An alias counts as an API 19 key only when the store reports it as a key entry that
        // also carries a certificate, as an RSA key pair does.
        return keyStore.isKeyEntry(keyAlias) && keyStore.getCertificate(keyAlias) != null;
    }
}
