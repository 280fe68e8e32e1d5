/*
 * Base for preference screens: a subclass gets one setupPreferences call with the inflated screen
 * right after onCreate, and text preferences open TextPreferenceDialogFragment instead of the
 * library's own dialog.
 */
package unnamed;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

/**
 * Preference screen base: setupPreferences runs once the screen is built, and an
 * EditTextPreference opens TextPreferenceDialogFragment.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    private static final String DIALOG_TAG = "unnamed.BasePreferenceFragment.DIALOG";

    /**
     * Wires the preferences of the screen inflated by onCreatePreferences.
     */
    public void setupPreferences(PreferenceScreen preferenceScreen) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat.onCreate calls onCreatePreferences.
        super.onCreate(savedInstanceState);
        // The screen is null when onCreatePreferences set none, so setupPreferences runs only for
        // a built screen.
        final PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            setupPreferences(screen);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (!(preference instanceof EditTextPreference)) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        // If a dialog under this tag is already shown, for example after a quick second tap, no
        // second copy is opened.
        if (getParentFragmentManager().findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }
        final TextPreferenceDialogFragment fragment = TextPreferenceDialogFragment.newInstance(preference.getKey());
        fragment.setTargetFragment(this, 0);
        fragment.show(getParentFragmentManager(), DIALOG_TAG);
    }
}
