// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.encryption;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Keys made and kept inside the Android key store (API 23+). An alias that still holds a key made
 * on API 19 (an RSA pair wrapping the key) is served by the fallback source.
 */
class KeySourceV23 implements KeySource {

    private static final String HMAC_ALIAS_SUFFIX = ".hmac";

    private final KeyStoreProvider keyStoreProvider;
    private final KeySourceV19 fallbackKeySource;

    KeySourceV23(KeyStoreProvider keyStoreProvider, KeySourceV19 fallbackKeySource) {
        this.keyStoreProvider = keyStoreProvider;
        this.fallbackKeySource = fallbackKeySource;
    }

    @Override
    public SecretKey getAesKey(String key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyStore keyStore = keyStoreProvider.getKeyStore();
        if (isApi19Key(keyStore, key)) {
            return fallbackKeySource.getAesKey(key);
        }
        if (!keyStore.containsAlias(key)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStoreProvider.getKeyStoreType());
            generator.init(new KeyGenParameterSpec.Builder(key, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM, KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE, KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    // AESEncrypter makes its own IVs
                    .setRandomizedEncryptionRequired(false)
                    .setKeySize(AES_KEY_SIZE)
                    .build());
            return generator.generateKey();
        }
        return getKeyFromKeyStore(keyStore, key);
    }

    @Override
    public SecretKey getHmacKey(String key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyStore keyStore = keyStoreProvider.getKeyStore();
        if (isApi19Key(keyStore, key)) {
            return fallbackKeySource.getHmacKey(key);
        }
        String alias = key + HMAC_ALIAS_SUFFIX;
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, keyStoreProvider.getKeyStoreType());
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).build());
            return generator.generateKey();
        }
        return getKeyFromKeyStore(keyStore, alias);
    }

    @Override
    public boolean purgeKey(String key) {
        try {
            KeyStore keyStore = keyStoreProvider.getKeyStore();
            boolean api19Key = isApi19Key(keyStore, key);
            keyStore.deleteEntry(key + HMAC_ALIAS_SUFFIX);
            if (api19Key) {
                return fallbackKeySource.purgeKey(key);
            }
            keyStore.deleteEntry(key);
            return true;
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            return false;
        }
    }

    protected SecretKey getKeyFromKeyStore(KeyStore keyStore, String keyAlias)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(keyAlias, null)).getSecretKey();
        } catch (UnrecoverableEntryException e) {
            throw new UnrecoverableKeyException(e.getMessage());
        }
    }

    /** A key made on API 19 is an RSA private key entry; this source's keys are secret key entries. */
    protected boolean isApi19Key(KeyStore keyStore, String keyAlias) throws KeyStoreException {
        return keyStore.entryInstanceOf(keyAlias, KeyStore.PrivateKeyEntry.class);
    }
}
