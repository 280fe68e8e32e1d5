package unnamed;

import android.content.SharedPreferences;

import androidx.preference.Preference;

import ru.pritelin._Application;

/**
 * Turns the fingerprint login ("pf", AppPrefs' stored flag) on or off. On: the PIN record
 * ("yDn1j") is encrypted by the app's CipherProvider and kept in Storage. Off: the stored value
 * is wiped.
 */
public final class AccountLoader {

    /** From the "pf" checkbox of the settings (source = PushConstants.PUSH_SETTING). */
    public static void setFingerprintEnabled(_Application app, Preference pref, boolean enabled, int source) {
        load(app, pref, enabled, null);
    }

    /** listener (may be null) hears whether a secret is stored now. */
    public static void load(_Application app, Object pref, boolean enabled, DataLoadListener listener) {
        final SharedPreferences prefs = AppPrefs.getPrefs(app);
        final CipherProvider provider = app.getCipherProvider();

        // The flag is written first, then the prefs are cleared, and the encryption comes last.
        AppPrefs.setStoredFlag(app, prefs, enabled);
        AppPrefs.clearBaudataPrefs(prefs);
        if (enabled) {
            // The PIN record is the value that is encrypted, read as it is stored now.
            provider.encrypt(app, prefs.getString("yDn1j", null));
        }

        if (listener != null) {
            // Reported after the encryption, so the listener learns whether a secret really got
            // stored.
            listener.onDataLoaded(provider.hasStoredValue());
        }
    }
}
