// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.encryption;

/**
 * Cipher text with the IV it was made with, and whether GCM (else CBC) was used.
 */
class EncryptedData {
    private final byte[] encryptedBytes;
    private final byte[] iv;
    private final boolean encryptedWithGCM;

    EncryptedData(byte[] encryptedBytes, byte[] iv, boolean encryptedWithGCM) {
        this.encryptedBytes = encryptedBytes;
        this.iv = iv;
        this.encryptedWithGCM = encryptedWithGCM;
    }

    byte[] getEncryptedBytes() {
        return encryptedBytes;
    }

    byte[] getIV() {
        return iv;
    }

    boolean isEncryptedWithGCM() {
        return encryptedWithGCM;
    }
}
