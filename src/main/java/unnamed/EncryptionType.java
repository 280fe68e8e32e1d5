package unnamed;

/**
 * Cipher of the RxFingerPrint provider, stored as "WqTqd1v9".
 */
public enum EncryptionType {
    /**
     * Renaming or reordering constants can break values already stored.
     */
    RSA,
    AES
}
