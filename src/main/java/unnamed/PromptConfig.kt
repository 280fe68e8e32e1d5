/*
 * Sets the biometric prompt's title and cancel-button text; the class and configure are open so a
 * subclass can change them.
 */
package unnamed

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import ru.pritelin.R

/**
 * Fills in the texts of the biometric prompt.
 */
open class PromptConfig {

    enum class PromptType {
        PromptDecrypt
    }

    open fun configure(
        activity: FragmentActivity,
        promptType: PromptType,
        builder: BiometricPrompt.PromptInfo.Builder
    ) {
        builder.setTitle(activity.getString(R.string.fp_prompt_title))
        // BiometricPrompt's builder throws on build() without negative button text unless device
        // credentials are allowed.
        builder.setNegativeButtonText(activity.getString(R.string.fp_prompt_cancel))
    }
}
