/*
 * Encrypts one string with an RSA key pair kept in the Android Keystore under a per-package alias,
 * stores it Base64-encoded in Storage, and decrypts it only after a BiometricPrompt succeeds.
 * encrypt gets or creates the key pair through getOrCreateKeyEntry, encrypts with the public key,
 * and writes once; it skips the work while a value is already stored. authenticate initialises a
 * decrypt cipher with the private key and hands it to BiometricPrompt as a CryptoObject. On
 * success, the unlocked cipher decrypts the stored bytes on the executor thread, and the result is
 * posted to the UI thread. Errors in encrypt, and failures reported through notifyFailure, write
 * null to storage, so the next encrypt can store a fresh value.
 */
package unnamed

import android.annotation.TargetApi
import android.content.Context
import android.media.MediaCodec
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.security.auth.x500.X500Principal
import kotlin.math.absoluteValue

/**
 * # BiometricCipherManager
 *
 * ## Biometric key operations manager.
 * - Generate Android Keystore RSA keys
 * - Biometric authentication prompt
 */
class BiometricCipherManager(
    context: Context,
    private val defaultPromptConfig: PromptConfig,
    private val storage: Storage,
    private val type: DatabaseType
) : CipherProvider {

    /**
     * Built once from the constructor context; isAvailable combines it with the API-level check.
     */
    private val hardwareChecker = HardwareChecker.from(context)
    /**
     * A single-thread executor created on first use by showPrompt; BiometricPrompt runs its
     * callbacks here, so results are posted back with runOnUiThread.
     */
    private val executor by LazyFactory.createLazy { Executors.newSingleThreadExecutor() }

    /**
     * Gives "RSA/NONE/PKCS1Padding"; encrypt and decrypt share this string so both sides use the
     * padding that the key was generated to allow.
     */
    private val transformation =
        listOf(
            KeyProperties.KEY_ALGORITHM_RSA,
            "NONE",
            KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1
        ).joinToString("/")

    // --- CipherProvider

    override fun getType(): DatabaseType = type


    /**
     * Does nothing when plain is null or empty, biometrics are unavailable, storage is disabled,
     * or a value is already stored, so the first stored value stays until storage is cleared.
     */
    override fun encrypt(context: Context, plain: String?) {
        try {
            // Encode and save the value
            // if it's set and biometrics are supported and it's enabled
            if (!plain.isNullOrEmpty() && isAvailable(context) && storage.isEnabled() && !hasStoredValue()) {

                val keyAlias = getKeyAlias(context)
                // Creates the key pair if the alias is missing; a null entry returns without
                // writing anything.
                val publicKey = getPublicKey(context, getKeyAlias(context)) ?: return

                // On KeyPermanentlyInvalidatedException it deletes the alias and tries init once
                // more; other exceptions reach the catch below.
                val cipher = createEncryptCipher(publicKey, keyAlias) ?: return
                cipher.init(Cipher.ENCRYPT_MODE, publicKey)

                // Encrypt value
                val bytes = plain.toByteArray(charset = Charsets.UTF_8)
                // With a 2048-bit key and PKCS#1 padding, the UTF-8 input may be at most 245 bytes
                // and the output is always 256 bytes, which Base64 turns into 344 characters;
                // longer input throws here.
                val encryptedValue = cipher.doFinal(bytes)

                storeBytes(encryptedValue)
            }
        } catch (e: Exception) {
            logError("Encrypt BiometricPrompt error", e)
            // Clears any stored value, so hasStoredValue turns false after a failed encrypt.
            storage.write(null)
        }
    }

    /**
     * Needs API 23 or higher because key generation and cipher init rely on Marshmallow keystore
     * features.
     */
    override fun isAvailable(context: Context): Boolean {
        return isMarshmallowOrAbove() && hardwareChecker.isAvailable()
    }

    override fun hasStoredValue(): Boolean {
        // An empty string counts the same as no value.
        return !storage.read().isNullOrEmpty()
    }

    override fun dispose() {
        // nothing
    }

    override fun authenticate(context: Context, callback: AuthCallback) {
        try {
            // BiometricPrompt needs a FragmentActivity, so any other Context fails at once.
            val fragmentContext = context as? FragmentActivity

            if (fragmentContext == null) {
                notifyFailure(callback, IllegalArgumentException("Context is not FragmentActivity"))
                return
            }

            val keyAlias = getKeyAlias(context)
            // May generate the key pair as a side effect if the alias does not exist yet.
            val privateKey = getPrivateKey(context, keyAlias)

            // Init in decrypt mode is allowed before authentication; the keystore allows the key's
            // use only after the prompt succeeds, and a key invalidated by new enrollment throws
            // KeyPermanentlyInvalidatedException here, which the catch handles.
            val cipher = createDecryptCipher(privateKey)

            if (cipher == null) {
                notifyFailure(callback, SecurityException("Cipher init error"))
                return
            }

            showPrompt(
                fragmentContext,
                cipher,

                onPromptError = { errorCode, errorMessage ->
                    when (errorCode) {
                        // User or system cancellation and the negative button call onCancel and
                        // leave storage as it is; every other error code goes through
                        // notifyFailure and clears storage.
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                            logError("Encrypt BiometricPrompt cancelled")
                            callback.onCancel()
                        }
                        else -> {
                            // Wraps the prompt's code and message in a Throwable so they fit the
                            // onError callback.
                            notifyFailure(callback, MediaCodec.CryptoException(errorCode, errorMessage))
                        }
                    }
                },

                onFailure = { error ->
                    notifyFailure(callback, error)
                },

                onSuccess = { plainText ->
                    callback.onSuccess(plainText)
                },

                callback.promptConfig ?: defaultPromptConfig
            )
        } catch (t: Throwable) {
            // A block-size error on decrypt, or a key invalidated by a newly enrolled biometric,
            // leads to deleting the key so the next use makes a fresh one; storage is cleared by
            // notifyFailure below.
            if (t is IllegalBlockSizeException ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && t is KeyPermanentlyInvalidatedException)
            ) {
                // The alias is computed again because the one in the try block is out of scope
                // here.
                val keyAlias = getKeyAlias(context)
                deleteKey(keyAlias)
            }

            // Storage is cleared whether or not the key was deleted.
            notifyFailure(callback, t)
        }
    }

    // --- Helper
    private fun createPromptInfo(
        fragmentContext: FragmentActivity,
        promptType: PromptConfig.PromptType,
        promptConfig: PromptConfig
    ): BiometricPrompt.PromptInfo {
        val promptBuilder = BiometricPrompt.PromptInfo.Builder()
        // PromptConfig fills in the builder's texts and options for the given prompt type before
        // build.
        promptConfig.configure(
            fragmentContext,
            promptType,
            promptBuilder
        )

        return promptBuilder.build()
    }

    /**
     * Returns null when no private-key entry can be found or created.
     */
    private fun getPrivateKey(context: Context, keyAlias: String): Key? {
        val entry = getOrCreateKeyEntry(keyAlias, context)

        if (entry === null) return null

        return entry.privateKey
    }

    // --- Provider
    private fun isMarshmallowOrAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    private fun storeBytes(encrypted: ByteArray) {
        // NO_WRAP keeps the encoding on one line; readStoredBytes must decode with the same flag.
        storage.write(Base64.encodeToString(encrypted, Base64.NO_WRAP))
    }

    private fun readStoredBytes(): ByteArray? {
        // Read stored encrypted value
        val encoded = storage.read()

        // Null storage gives null; an empty string decodes to an empty array.
        return if (encoded != null) {
            Base64.decode(encoded, Base64.NO_WRAP)
        } else {
            null
        }
    }

    private fun getPublicKey(context: Context, keyAlias: String): Key? {
        val entry = getOrCreateKeyEntry(keyAlias, context)

        // Comes from the entry's certificate; use of the public key is not gated by user
        // authentication, so encrypt needs no prompt.
        return entry?.certificate?.publicKey
    }

    private fun notifyFailure(callback: AuthCallback, t: Throwable) {
        // Logs first, then clears storage, then calls back, so the callback sees storage already
        // cleared.
        logError("BiometricPrompt fatal error", t)
        storage.write(null)
        callback.onError(t)
    }

    private fun deleteKey(keyAlias: String): Boolean {
        try {
            // Errors are logged and turned into false; no caller reads the result.
            KeyStoreHelper.delete(keyAlias)
            return true
        } catch (t: Throwable) {
            logError("Error deleting : $keyAlias", t)
        }
        return false
    }

    private fun createEncryptCipher(key: Key, keyAlias: String): Cipher? {
        try {
            // Throws on failure rather than returning null.
            return initEncryptCipher(key)
        } catch (e: InvalidKeyException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                e is KeyPermanentlyInvalidatedException
            ) {
                deleteKey(keyAlias)

                return initEncryptCipher(key)
            }

            throw e
        }
    }

    private fun initEncryptCipher(key: Key): Cipher {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher
    }

    private fun createDecryptCipher(key: Key?): Cipher? {
        val cipher = Cipher.getInstance(transformation)
        // Returns the cipher without catching; init errors reach the caller's catch.
        cipher.init(Cipher.DECRYPT_MODE, key)
        return cipher
    }

    private fun getKeyAlias(context: Context): String {
        // One alias per application package, e.g. package "a.b" gives "a.b_BiometricPrompt".
        return "${context.packageName}_BiometricPrompt"
    }

    /**
     * Generates an asymmetric RSA key pair in the Android Keystore.
     * Use of the private key can be bound to user authentication.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun createRsaKeyM(
        keyName: String,
        userAuthenticationRequired: Boolean,
        invalidatedByBiometricEnrollment: Boolean
    ) {
        // The key pair may be used for both encryption and decryption, matching the two cipher
        // modes used above.
        val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            "AndroidKeyStore"
        )

        // Set the alias of the entry in Android KeyStore where the key will appear
        // and the constrains (purposes) in the constructor of the Builder
        val builder = KeyGenParameterSpec.Builder(keyName, purposes).apply {
            // 2048-bit modulus with exponent 65537; PKCS#1 v1.5 padding limits the plaintext to
            // 2048/8 - 11 = 245 bytes.
            setAlgorithmParameterSpec(
                RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4)
            )

            setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)

            // Allows SHA-256/384/512 digests for the key; the PKCS#1 encryption used here does not
            // use them.
            setDigests(
                KeyProperties.DIGEST_SHA256,
                KeyProperties.DIGEST_SHA384,
                KeyProperties.DIGEST_SHA512
            )

            // When true, each private-key use needs a successful biometric or device
            // authentication.
            setUserAuthenticationRequired(userAuthenticationRequired)

            // setInvalidatedByBiometricEnrollment exists only from API 24, so on API 23 the
            // keystore default applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setInvalidatedByBiometricEnrollment(
                    invalidatedByBiometricEnrollment
                )
            }
        }
        keyPairGenerator.initialize(builder.build())
        keyPairGenerator.generateKeyPair()
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun createRsaKeyPreM(context: Context, keyName: String) {
        val nowCal = GregorianCalendar()

        val endCal = GregorianCalendar()
        // The self-signed certificate is valid from now for 30 years.
        endCal.add(Calendar.YEAR, 30)

        // The serial is the absolute alias hash; converting to Long first avoids overflow, since
        // Int.MIN_VALUE has no positive Int counterpart.
        val spec = KeyPairGeneratorSpec.Builder(context)
            .setAlias(keyName)
            .setSubject(X500Principal("CN=$keyName"))
            .setSerialNumber(BigInteger.valueOf(keyName.hashCode().toLong().absoluteValue))
            .setStartDate(nowCal.time)
            .setEndDate(endCal.time)
            .build()
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            "AndroidKeyStore"
        )

        generator.initialize(spec)

        generator.generateKeyPair()
    }

    private fun getOrCreateKeyEntry(keyAlias: String, context: Context): KeyStore.PrivateKeyEntry? {
        // Returns null if no keystore instance is available.
        val keyStore = KeyStore.getInstance("AndroidKeyStore") ?: return null

        // The Android keystore must be loaded, with a null parameter, before any lookup.
        keyStore.load(null)

        if (!keyStore.containsAlias(keyAlias)) {
            // API 23+ keys require user authentication and are invalidated by new enrollment;
            // below API 18 no key is made and the lookup below finds nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                createRsaKeyM(
                    keyAlias,
                    invalidatedByBiometricEnrollment = true,
                    userAuthenticationRequired = true
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                createRsaKeyPreM(context, keyAlias)
            }
        }

        // Returns null if the alias is missing or its entry holds no private key.
        return keyStore.getEntry(keyAlias, null) as? KeyStore.PrivateKeyEntry
    }

    /**
     * Does nothing; all log calls in this class go nowhere until this is filled in.
     */
    private fun logError(error: String, throwable: Throwable? = null) {
        // Hook for logging
    }

    private fun showPrompt(
        fragmentContext: FragmentActivity,
        cipher: Cipher,
        onPromptError: (errorCode: Int, errorMessage: String?) -> Unit,
        onFailure: (t: Throwable) -> Unit,
        onSuccess: (String) -> Unit,
        promptConfig: PromptConfig
    ) {
        // Callbacks run on the executor, not the main thread.
        val biometricPrompt = BiometricPrompt(
            fragmentContext,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)

                    // If the result holds no cipher, neither onSuccess nor onFailure is called.
                    result.cryptoObject?.cipher?.let { cipher ->
                        try {
                            // The cipher is unlocked only for this authentication, so the stored
                            // bytes are read and decrypted here.
                            val cipherText = readStoredBytes()
                            val plainBytes = cipher.doFinal(cipherText)
                            val plainText = String(plainBytes, Charsets.UTF_8)

                            // onSuccess runs on the UI thread with the decrypted text.
                            fragmentContext.runOnUiThread {
                                onSuccess(plainText)
                            }
                        } catch (t: Throwable) {
                            fragmentContext.runOnUiThread {
                                onFailure(t)
                            }
                        }
                    }
                }

                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence
                ) {
                    super.onAuthenticationError(errorCode, errString)
                    logError("Authentication error. $errString ($errorCode)")

                    // Error codes go back to authenticate's onPromptError on the UI thread.
                    fragmentContext.runOnUiThread {
                        onPromptError(errorCode, errString.toString())
                    }
                }
            }
        )

        // The prompt always runs in PromptDecrypt mode, and the cipher travels inside the
        // CryptoObject that unlocks it.
        biometricPrompt.authenticate(
            createPromptInfo(
                fragmentContext,
                PromptConfig.PromptType.PromptDecrypt,
                promptConfig
            ),

            BiometricPrompt.CryptoObject(cipher)
        )
    }
}
