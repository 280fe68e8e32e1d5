// Stand-in for the user at the fingerprint sensor, the one act Robolectric's ShadowFingerprintManager has no call for: cancelling the request.
package stubs.keystore;

import android.hardware.fingerprint.FingerprintManager;

import java.lang.reflect.Field;

/**
 * Ends the pending FingerprintManager.authenticate request as the system does when the user cancels it
 * (onAuthenticationError FINGERPRINT_ERROR_USER_CANCELED). Success and a rejected finger come from the shadow
 * itself (authenticationSucceeds, authenticationFails).
 */
public final class FingerprintSensor {

    private FingerprintSensor() {
    }

    /** Returns false when no request is pending. */
    @SuppressWarnings("deprecation")
    public static boolean cancel() throws ReflectiveOperationException {
        Field pending = Class.forName("org.robolectric.shadows.ShadowFingerprintManager").getDeclaredField("pendingCallback");
        pending.setAccessible(true);
        FingerprintManager.AuthenticationCallback callback = (FingerprintManager.AuthenticationCallback) pending.get(null);
        if (callback == null) return false;
        pending.set(null, null);
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED, "Cancelled");
        return true;
    }
}
