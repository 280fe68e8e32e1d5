/*
 * Chooses the CipherProvider for a DatabaseType: RxFingerPrint gets RxFingerprintManager,
 * BioMetricPrompt gets BiometricCipherManager, and any other value throws UnknownTypeException.
 */
package unnamed

import android.content.Context

object AuthProviderFactory {
    @JvmStatic
    fun createProvider(
        type: DatabaseType,
        context: Context,
        storage: Storage,
        promptConfig: PromptConfig
    ): CipherProvider = when (type) {
        DatabaseType.RxFingerPrint -> RxFingerprintManager(storage, type)
        DatabaseType.BioMetricPrompt -> BiometricCipherManager(context, promptConfig, storage, type)
        else -> throw UnknownTypeException()
    }
}
