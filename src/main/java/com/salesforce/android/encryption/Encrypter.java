package com.salesforce.android.encryption;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This interface performs the actual encryption pieces.
 */
interface Encrypter {
    // Decrypt data
    byte[] decrypt(String key, EncryptedData encryptedData)
                        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
                    NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
                    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    // Decrypt data
    byte[] decrypt(String key, byte[] encrypted)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
                    NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
                    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    // Decrypt data
    byte[] decrypt(String key, byte[] encrypted, byte[] iv, boolean useGCM)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
                    NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
                    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    // Encrypt data
    EncryptedData encrypt(String key, byte[] decrypted)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
                    NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
                    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    // Encrypt data
    EncryptedData encrypt(String key, byte[] decrypted, byte[] iv)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
                    NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
                    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}
