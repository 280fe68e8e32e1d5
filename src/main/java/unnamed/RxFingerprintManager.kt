/*
 * Keeps one secret encrypted in Storage and gives it back only after a fingerprint. encrypt writes
 * a tagged Base64 string once; authenticate parses it into a cipher set for decryption, hands that
 * cipher to the sensor and finishes the decryption in the success callback. Keys are made lazily
 * in the Android key store under aliases built from the package name. The only shared state is the
 * cancellation signal, which dispose() and each new authenticate() cancel, and failures other than
 * a cancel clear the stored value through fail.
 */
package unnamed

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.RSAKeyGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * The RxFingerPrint provider, on the framework's fingerprint API: the secret is encrypted with a
 * key of the Android key store, RSA or AES as the "WqTqd1v9" setting says, and decrypted after
 * the sensor recognises a finger. Stored as "RSA:<data>" or "AES:<iv>:<data>" (Base64).
 */
@Suppress("DEPRECATION")
class RxFingerprintManager(
    private val storage: Storage,
    private val type: DatabaseType
) : CipherProvider {

    /**
     * The signal of the authentication now listening, or null; cancelling it stops the sensor.
     */
    private var cancellation: CancellationSignal? = null

    override fun getType(): DatabaseType = type

    override fun encrypt(context: Context, plain: String?) {
        try {
            // Nothing is written for an empty secret, without a sensor, while the setting is off,
            // or while a value is stored, so a stored secret must be cleared with write(null)
            // before a new one is kept.
            if (plain.isNullOrEmpty() || !isAvailable(context) || !storage.isEnabled() || hasStoredValue()) return

            val bytes = plain.toByteArray(Charsets.UTF_8)
            // Any encryption type other than RSA falls to AES.
            val value = if (AppPrefs.getEncryptionType(AppPrefs.getPrefs(context)) == EncryptionType.RSA) {
                val cipher = Cipher.getInstance(RSA_TRANSFORMATION)
                // Encrypting with the certificate's public key needs no fingerprint; only the
                // private key is bound to user authentication.
                cipher.init(Cipher.ENCRYPT_MODE, rsaEntry(context).certificate.publicKey)
                "RSA:" + encode(cipher.doFinal(bytes))
            } else {
                val cipher = Cipher.getInstance(AES_TRANSFORMATION)
                // The key store picks the IV during init, so cipher.iv is read after init and
                // stored before the ciphertext.
                cipher.init(Cipher.ENCRYPT_MODE, aesKey(context))
                "AES:" + encode(cipher.iv) + ":" + encode(cipher.doFinal(bytes))
            }
            storage.write(value)
        } catch (e: Exception) {
            // Any failure, from key generation to doFinal, leaves nothing stored.
            storage.write(null)
        }
    }

    override fun isAvailable(context: Context): Boolean {
        // FingerprintManager exists only from Android 6 (API 23).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val manager = context.getSystemService(FingerprintManager::class.java) ?: return false
        // The sensor must exist and at least one finger must be enrolled.
        return manager.isHardwareDetected && manager.hasEnrolledFingerprints()
    }

    override fun hasStoredValue(): Boolean = !storage.read().isNullOrEmpty()

    override fun dispose() {
        cancellation?.cancel()
        cancellation = null
    }

    override fun authenticate(context: Context, callback: AuthCallback) {
        val data: ByteArray
        val cipher: Cipher
        try {
            // NO_WRAP Base64 never contains ':', so the split gives two parts for "RSA:x" and
            // three for "AES:iv:x"; any other shape ends in "Unknown stored value".
            val parts = storage.read()?.split(':') ?: throw IllegalStateException("Nothing stored")
            val manager = context.getSystemService(FingerprintManager::class.java)
                ?: throw IllegalStateException("No fingerprint hardware")
            if (parts[0] == "RSA" && parts.size == 2) {
                cipher = Cipher.getInstance(RSA_TRANSFORMATION)
                // Initialising the auth-bound private key works before any finger is read; it
                // throws KeyPermanentlyInvalidatedException when the key was invalidated, handled
                // in the catch.
                cipher.init(Cipher.DECRYPT_MODE, rsaEntry(context).privateKey)
                data = decode(parts[1])
            } else if (parts[0] == "AES" && parts.size == 3) {
                cipher = Cipher.getInstance(AES_TRANSFORMATION)
                // The IV read from the stored value must be the one used at encryption, or doFinal
                // fails or returns wrong bytes.
                cipher.init(Cipher.DECRYPT_MODE, aesKey(context), IvParameterSpec(decode(parts[1])))
                data = decode(parts[2])
            } else {
                throw IllegalStateException("Unknown stored value")
            }

            // Cancels any earlier listening before the new signal is kept, so at most one
            // authentication runs through this object.
            dispose()
            val signal = CancellationSignal()
            cancellation = signal
            // The handler on the main looper delivers every callback below on the main thread.
            manager.authenticate(
                FingerprintManager.CryptoObject(cipher), signal, 0,
                object : FingerprintManager.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
                        try {
                            // The cipher returned in the result is the one the sensor unlocked;
                            // the captured cipher is used when the result carries none.
                            val plain = (result.cryptoObject?.cipher ?: cipher).doFinal(data)
                            callback.onSuccess(String(plain, Charsets.UTF_8))
                        } catch (t: Throwable) {
                            fail(callback, t)
                        }
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                        // A cancel by the system or the user calls onCancel and keeps the stored
                        // value; any other error code goes through fail and wipes it.
                        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED ||
                            errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED
                        ) {
                            callback.onCancel()
                        } else {
                            fail(callback, SecurityException("Fingerprint error $errorCode: $errString"))
                        }
                    }
                },
                Handler(Looper.getMainLooper())
            )
        } catch (t: Throwable) {
            // A newly enrolled finger invalidates the RSA key for good: it is deleted, so the next
            // encrypt makes a new one.
            if (t is KeyPermanentlyInvalidatedException) {
                // runCatching keeps a failing delete from hiding the original error passed to
                // fail.
                runCatching { KeyStoreHelper.delete("${context.packageName}_RxFingerprint_RSA") }
            }
            fail(callback, t)
        }
    }

    // A failure wipes the stored value, as BiometricCipherManager does.
    private fun fail(callback: AuthCallback, t: Throwable) {
        // Wiping first lets the next encrypt() pass its hasStoredValue check and store afresh.
        storage.write(null)
        callback.onError(t)
    }

    /**
     * The AndroidKeyStore must be loaded, with null, before containsAlias or getEntry.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }

    private fun rsaEntry(context: Context): KeyStore.PrivateKeyEntry {
        val alias = "${context.packageName}_RxFingerprint_RSA"
        val keyStore = keyStore()
        // The key pair is generated only once per alias; later calls reuse it.
        if (!keyStore.containsAlias(alias)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE)
            // 2048-bit keys with exponent F4 (65537); the PKCS1 padding must match
            // RSA_TRANSFORMATION or Cipher.init fails.
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setAlgorithmParameterSpec(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setUserAuthenticationRequired(true)
                    .build()
            )
            generator.generateKeyPair()
        }
        return keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }

    // encrypt() runs without a fingerprint, so the AES key can't demand one; the sensor gates
    // the decryption in authenticate().
    private fun aesKey(context: Context): SecretKey {
        val alias = "${context.packageName}_RxFingerprint_AES"
        val keyStore = keyStore()
        if (!keyStore.containsAlias(alias)) {
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
            // CBC and PKCS7 must match AES_TRANSFORMATION, as key store keys refuse other modes
            // and paddings.
            generator.init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build()
            )
            generator.generateKey()
        }
        return (keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey
    }

    /**
     * NO_WRAP keeps the encoded text on one line, with no line breaks inside the stored value.
     */
    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(text: String) = Base64.decode(text, Base64.NO_WRAP)

    private companion object {
        const val KEY_STORE = "AndroidKeyStore"
        const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
        const val AES_TRANSFORMATION = "AES/CBC/PKCS7Padding"
    }
}
