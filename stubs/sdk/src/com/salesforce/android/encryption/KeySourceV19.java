// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Keys for devices before API 23, whose key store holds no secret keys: each key is made on the
 * device, wrapped with an RSA key pair kept in the Android key store under the same alias, and
 * the wrapped bytes are kept in shared preferences.
 */
class KeySourceV19 implements KeySource {

    private static final String PREFERENCES = "sf_encryption_keys";
    private static final String AES_PREFIX = "aes.";
    private static final String HMAC_PREFIX = "hmac.";

    private final Context context;
    private final KeyStoreProvider keyStoreProvider;

    KeySourceV19(Context context, KeyStoreProvider keyStoreProvider) {
        this.context = context.getApplicationContext();
        this.keyStoreProvider = keyStoreProvider;
    }

    @Override
    public SecretKey getAesKey(String key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, IllegalBlockSizeException, NoSuchPaddingException {
        return getKey(key, AES_PREFIX, AES_ALGORITHM, AES_KEY_SIZE);
    }

    @Override
    public SecretKey getHmacKey(String key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, IllegalBlockSizeException, NoSuchPaddingException {
        return getKey(key, HMAC_PREFIX, HMAC_SHA256_ALGORITHM, 256);
    }

    @Override
    public boolean purgeKey(String key) {
        preferences().edit().remove(AES_PREFIX + key).remove(HMAC_PREFIX + key).apply();
        try {
            keyStoreProvider.getKeyStore().deleteEntry(key);
            return true;
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            return false;
        }
    }

    private SecretKey getKey(String key, String prefix, String algorithm, int size) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeyWrapper wrapper = new SecretKeyWrapper(context, keyStoreProvider, key);
        String stored = preferences().getString(prefix + key, null);
        if (stored != null) {
            SecretKey wrapped = wrapper.unwrap(Base64.decode(stored, Base64.NO_WRAP));
            return new javax.crypto.spec.SecretKeySpec(wrapped.getEncoded(), algorithm);
        }
        KeyGenerator generator = KeyGenerator.getInstance(algorithm);
        generator.init(size);
        SecretKey secretKey = generator.generateKey();
        preferences().edit().putString(prefix + key, Base64.encodeToString(wrapper.wrap(secretKey), Base64.NO_WRAP)).apply();
        return secretKey;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
