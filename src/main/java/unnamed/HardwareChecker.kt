package unnamed

import android.content.Context
import androidx.biometric.BiometricManager

/**
 * Whether the device can show a strong biometric prompt (hardware present and enrolled).
 */
class HardwareChecker private constructor(private val context: Context) {

    fun isAvailable(): Boolean =
        BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    companion object {
        /**
         * Holds the application context, so a kept checker never keeps an activity alive.
         */
        @JvmStatic
        fun from(context: Context) = HardwareChecker(context.applicationContext)
    }
}
