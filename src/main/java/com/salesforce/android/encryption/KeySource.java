/*
 * Supplies secret keys by alias: an AES key, which the encrypter requests on every encrypt and
 * decrypt call, and an HMAC key. It also removes the key stored under an alias and reports a
 * boolean result.
 */
package com.salesforce.android.encryption;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * This interface defines the source for encryption keys.
 */
interface KeySource {

    /**
     * Interface constants are implicitly public static final, so every implementation shares these
     * algorithm names.
     */
    String AES_ALGORITHM = "AES";
    String HMAC_SHA256_ALGORITHM = "HmacSHA256";
    /**
     * 256 bits means 32 bytes of AES key material.
     */
    int AES_KEY_SIZE = 256;

    // get an AES key
    SecretKey getAesKey(String key)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
            IllegalBlockSizeException, NoSuchPaddingException;

    // get an Hmac key
    SecretKey getHmacKey(String key)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
            IllegalBlockSizeException, NoSuchPaddingException;

    // purge the encryption key for the given alias
    boolean purgeKey(String key);
}
