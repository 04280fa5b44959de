/*
 * Encrypts and decrypts byte arrays with AES, fetching the key for an alias from the KeySource on
 * every call. Encryption chooses GCM on API 21 and up and CBC below that. It draws a fresh random
 * IV of the matching length and returns an EncryptedData holding the ciphertext, the IV and a mode
 * flag. encodeEncryptionResult packs that into one array with a two-byte header, and the
 * two-argument decrypt parses that layout back. Every decrypt path ends in the four-argument
 * overload, which picks the cipher from the stored flag rather than from the current device.
 */
package com.salesforce.android.encryption;

import android.os.Build;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import static java.lang.System.arraycopy;

/**
 * This class performs simple AES encryption with appropriate checks (e.g. to switch between CBC and GCM modes).
 */
class AESEncrypter implements Encrypter {

    private static final String CBC_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String GCM_TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Layout of an encoded result: byte 0 is the GCM flag (1 or 0), byte 1 is the IV length, then
     * come the IV and then the ciphertext.
     */
    private static final int INDEX_IS_ENCRYPTED_WITH_GCM = 0;
    private static final int INDEX_IV_LENGTH = INDEX_IS_ENCRYPTED_WITH_GCM + 1;
    private static final int NUMBER_OF_HEADER_BYTES = INDEX_IV_LENGTH + 1;

    private static final int CBC_IV_LENGTH = 16;
    /**
     * GCM uses a 12-byte IV and a 128-bit (16-byte) authentication tag, while CBC needs a 16-byte
     * IV, one AES block.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;

    private final KeySource keySource;

    AESEncrypter(KeySource keySource) {
        this.keySource = keySource;
    }

    /**
     * Creates a GCM or CBC parameter spec for the given IV.
     */
    private AlgorithmParameterSpec createParameterSpec(byte[] iv, boolean useGCMIfSupported) {
        // The flag alone decides the spec type, so callers must pair it with the matching
        // transformation, because a Cipher for GCM rejects an IvParameterSpec and a CBC one
        // rejects a GCMParameterSpec.
        return useGCMIfSupported ? new GCMParameterSpec(GCM_TAG_LENGTH, iv) : new IvParameterSpec(iv);
    }

    /**
     * This function takes the encrypted data and packages it into one byte array.
     * This prepares the result of the encrypted for storage.
     *
     * @param encryptedData Data encrypted by AES.
     * @return Encrypted data is encrypted by AES packaged into a byte array.
     */
    static byte[] encodeEncryptionResult(EncryptedData encryptedData) {
        final byte[] iv = encryptedData.getIV();
        final byte[] encrypted = encryptedData.getEncryptedBytes();

        // Example: a 12-byte GCM IV and 20 ciphertext bytes give 2 + 12 + 20 = 34 bytes, with the
        // IV at indexes 2..13 and the ciphertext at 14..33.
        final byte[] finalResult = new byte[NUMBER_OF_HEADER_BYTES + iv.length + encrypted.length];

        finalResult[INDEX_IS_ENCRYPTED_WITH_GCM] = (byte) (encryptedData.isEncryptedWithGCM() ? 1 : 0); //wasGCMUsedForEncryption
        // The length fits in one signed byte, so IV lengths must stay within 0..127 to read back
        // correctly in decrypt; the 12 and 16 used here do.
        finalResult[INDEX_IV_LENGTH] = (byte) iv.length;

        arraycopy(iv, 0, finalResult, NUMBER_OF_HEADER_BYTES, iv.length);
        arraycopy(encrypted, 0, finalResult, NUMBER_OF_HEADER_BYTES + iv.length, encrypted.length);

        return finalResult;
    }

    private byte[] generateIV(int size) {
        // Initialization Vector - This is not secret
        byte[] iv = new byte[size];
        // Each encryption gets a new random IV so that one key never reuses an IV, which GCM in
        // particular depends on.
        new SecureRandom().nextBytes(iv);

        return iv;
    }

    private boolean isGCMSupported() {
        // API 21 and up uses GCM, and older devices fall back to CBC.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // Decrypt data
    @Override
    public byte[] decrypt(String key, EncryptedData encryptedData) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decrypt(key, encryptedData.getEncryptedBytes(), encryptedData.getIV(), encryptedData.isEncryptedWithGCM());
    }

    // Encrypt data
    @Override
    public EncryptedData encrypt(String key, byte[] decrypted) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        boolean useGCMIfSupported = isGCMSupported();
        // The IV length matches the mode the three-argument encrypt will pick, because both call
        // isGCMSupported.
        final byte[] iv = generateIV(useGCMIfSupported ? GCM_IV_LENGTH : CBC_IV_LENGTH);

        return encrypt(key, decrypted, iv);
    }

    // Decrypt data
    @Override
    public byte[] decrypt(String key, byte[] encrypted) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The input must hold at least the two header bytes plus the IV length it announces, or
        // the indexing and arraycopy throw. In the earlier example, 34 bytes with IV length 12
        // give dataLength 34 - 12 - 2 = 20.
        final boolean wasGCMEncrypted = encrypted[INDEX_IS_ENCRYPTED_WITH_GCM] != 0;
        final int ivLength = encrypted[INDEX_IV_LENGTH];
        final int dataLength = encrypted.length - ivLength - NUMBER_OF_HEADER_BYTES;

        final byte[] iv = new byte[ivLength];
        final byte[] skEncrypted = new byte[dataLength];

        arraycopy(encrypted, NUMBER_OF_HEADER_BYTES, iv, 0, ivLength);
        arraycopy(encrypted, NUMBER_OF_HEADER_BYTES + ivLength, skEncrypted, 0, dataLength);

        return decrypt(key, skEncrypted, iv, wasGCMEncrypted);
    }

    // Encrypt data
    @Override
    public EncryptedData encrypt(String key, byte[] decrypted, byte[] iv) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The mode follows the device, not the IV, so on devices below API 21 this runs CBC and
        // the supplied IV must then be 16 bytes.
        boolean useGCMIfSupported = isGCMSupported();

        final SecretKey secretKey = keySource.getAesKey(key);

        final Cipher cipher;
        if(useGCMIfSupported) {
            cipher = Cipher.getInstance(GCM_TRANSFORMATION);
        } else {
            cipher = Cipher.getInstance(CBC_TRANSFORMATION);
        }

        // Encrypt the data
        final AlgorithmParameterSpec algorithmParameterSpec = createParameterSpec(iv, useGCMIfSupported);

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, algorithmParameterSpec);
        // In GCM the output is the ciphertext with the 16-byte tag appended, so it is 16 bytes
        // longer than the input. CBC pads the output up to the next 16-byte boundary.
        byte[] encrypted = cipher.doFinal(decrypted);

        // The flag is derived from the spec type, so it matches the cipher that was just used.
        return new EncryptedData(encrypted, iv, algorithmParameterSpec instanceof GCMParameterSpec);
    }

    // Decrypt data
    @Override
    public byte[] decrypt(String key, byte[] encrypted, byte[] iv, boolean wasGCMEncrypted) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final SecretKey secretKey = keySource.getAesKey(key);

        final Cipher cipher;
        // The cipher comes from the stored flag, so CBC data still decrypts on a device that now
        // supports GCM.
        if(wasGCMEncrypted) {
            cipher = Cipher.getInstance(GCM_TRANSFORMATION);
        } else {
            cipher = Cipher.getInstance(CBC_TRANSFORMATION);
        }

        // Decrypt the data
        final AlgorithmParameterSpec iPSpec = createParameterSpec(iv, wasGCMEncrypted);

        cipher.init(Cipher.DECRYPT_MODE, secretKey, iPSpec);
        // In GCM, a wrong key or altered ciphertext fails the tag check here and throws instead of
        // returning bytes.
        return cipher.doFinal(encrypted);
    }
}
