// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.encryption;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Entry point of the encryption package: AES encryption under a named key kept by the Android key
 * store, with the key source the device's API level calls for. Encrypted bytes carry their mode
 * and IV, so they decrypt on the same device after an OS update.
 */
public final class Encryption {

    private final AESEncrypter encrypter;
    private final KeySource keySource;

    private Encryption(KeySource keySource) {
        this.keySource = keySource;
        this.encrypter = new AESEncrypter(keySource);
    }

    public static Encryption create(Context context) {
        KeyStoreProvider keyStoreProvider = new KeyStoreProvider();
        KeySourceV19 api19KeySource = new KeySourceV19(context, keyStoreProvider);
        KeySource keySource;
        if (Build.VERSION.SDK_INT >= 28) {
            keySource = new KeySourceV28(keyStoreProvider, api19KeySource);
        } else if (Build.VERSION.SDK_INT >= 23) {
            keySource = new KeySourceV23(keyStoreProvider, api19KeySource);
        } else {
            keySource = api19KeySource;
        }
        return new Encryption(keySource);
    }

    public byte[] encrypt(String keyAlias, byte[] plain) throws GeneralSecurityException, IOException {
        return AESEncrypter.encodeEncryptionResult(encrypter.encrypt(keyAlias, plain));
    }

    public byte[] decrypt(String keyAlias, byte[] encrypted) throws GeneralSecurityException, IOException {
        return encrypter.decrypt(keyAlias, encrypted);
    }

    /** Deletes the named key; what was encrypted with it can no longer be read. */
    public boolean purgeKey(String keyAlias) {
        return keySource.purgeKey(keyAlias);
    }
}
