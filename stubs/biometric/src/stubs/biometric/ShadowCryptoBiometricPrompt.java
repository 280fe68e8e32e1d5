// Stand-in for the device's biometric prompt (android.hardware.biometrics.BiometricPrompt), where Robolectric's shadow drops the crypto object: an accepted prompt hands back the one passed to authenticate.
package stubs.biometric;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Robolectric's ShadowBiometricPrompt, except that authenticateCurrentSessionSuccessfully() reports the
 * CryptoObject of the request, as the device does once the user is accepted. Register it with
 * {@code @Config(shadows = ShadowCryptoBiometricPrompt.class)}; drive it with ShadowBiometricPrompt's calls.
 */
@Implements(BiometricPrompt.class)
public class ShadowCryptoBiometricPrompt extends ShadowBiometricPrompt {

    @Implementation
    @Override
    protected void authenticate(final BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            final BiometricPrompt.AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onAuthenticationSucceeded(
                        new BiometricPrompt.AuthenticationResult(crypto, result.getAuthenticationType()));
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthenticationFailed();
            }
        });
    }
}
