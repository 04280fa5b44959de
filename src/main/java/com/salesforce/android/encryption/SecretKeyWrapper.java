package com.salesforce.android.encryption;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Simple RSA based wrap and unwrap of a secret key.
 */
class SecretKeyWrapper {

    /**
     * Each wrap and unwrap re-initialises this shared instance, so its mode is set right before
     * every use.
     */
    private final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    private final KeyPair keyPair;

    /**
     * Constructor for the wrapper - will auto-generate the KeyPair if the alias is not in the key store.
     */
    SecretKeyWrapper(Context context, KeyStoreProvider keyStoreProvider, String key) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        final KeyStore keyStore = keyStoreProvider.getKeyStore();
        // A pair is generated only for a missing alias. An existing pair is reused, so keys
        // wrapped earlier can still be unwrapped.
        if (!keyStore.containsAlias(key)) {
            // Generate the RSA key pairs
            generateKeyPair(context, keyStoreProvider.getKeyStoreType(), key);
        }
        // Load it if it was already generated
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(key, null);
        // The public key comes from the certificate stored with the entry.
        keyPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry.getPrivateKey());
    }

    /**
     * Generates an asymmetric key pair in the Android Keystore.
     * This key pair will be used in the wrap() and unwrap() functions.
     */
    private static void generateKeyPair(Context context, String androidKeyStoreProviderType, String alias)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        final Calendar startDate = new GregorianCalendar();
        final Calendar endDate = new GregorianCalendar();
        // The self-signed certificate is valid for 100 years from generation. Its serial is always
        // 1, and only the subject differs per alias.
        endDate.add(Calendar.YEAR, 100);
        final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(startDate.getTime())
                .setEndDate(endDate.getTime())
                .build();
        final KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", androidKeyStoreProviderType);
        kpGenerator.initialize(spec);
        // The returned pair is discarded. Generation stores it in the key store under the alias,
        // and the constructor reads it back from there.
        kpGenerator.generateKeyPair();
    }

    /**
     * Unwraps an RSA encrypted AES key.
     */
    SecretKey unwrap(byte[] wrappedKeyBytes) throws InvalidKeyException, NoSuchAlgorithmException {
        cipher.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
        // Unwrapping needs the private key. The result is typed as an AES secret key.
        return (SecretKey) cipher.unwrap(wrappedKeyBytes, "AES", Cipher.SECRET_KEY);
    }

    /**
     * Wraps an AES key using RSA.
     */
    byte[] wrap(SecretKey unwrappedKey) throws InvalidKeyException, IllegalBlockSizeException {
        // Wrapping needs only the public key.
        cipher.init(Cipher.WRAP_MODE, keyPair.getPublic());
        return cipher.wrap(unwrappedKey);
    }

}
