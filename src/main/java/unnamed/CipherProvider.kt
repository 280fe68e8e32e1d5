package unnamed

import android.content.Context

/**
 * A fingerprint provider: keeps a secret encrypted in Storage and gives it back after the user
 * is recognised (AuthProviderFactory makes one per DatabaseType).
 */
interface CipherProvider {
    fun getType(): DatabaseType

    /** Encrypts plain and stores it, when the provider is available and enabled. */
    fun encrypt(context: Context, plain: String?)

    /**
     * When false, encrypt stores nothing.
     */
    fun isAvailable(context: Context): Boolean

    /**
     * Lets callers decide whether authenticate has a secret to return.
     */
    fun hasStoredValue(): Boolean

    fun dispose()

    /** Asks for the fingerprint and hands the decrypted secret to callback. */
    fun authenticate(context: Context, callback: AuthCallback)
}
