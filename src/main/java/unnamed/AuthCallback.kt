package unnamed

/**
 * Result of CipherProvider.authenticate, delivered on the main thread.
 */
interface AuthCallback {
    /** Prompt look for this request; null uses the provider's default. */
    val promptConfig: PromptConfig?

    fun onSuccess(plain: String)

    /**
     * Ends the request without a secret, like onError.
     */
    fun onCancel()

    fun onError(t: Throwable)
}
