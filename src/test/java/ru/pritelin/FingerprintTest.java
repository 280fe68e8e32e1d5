/*
 * Tests the "pf" login. After a PIN is set and "pf" is turned on in the settings, the stored
 * "baudata" string must not contain the "yDn1j" value. A restarted app then opens PinPadActivity,
 * which a finger, a biometric prompt or the PIN unlocks. device resets the stub AndroidKeyStore
 * and the fake sensor before each test. pfOnAndRestart and restartAtPinPad build the flow, and
 * assertUnlocked hands the pad's result back to the restarted Main. The tests cover two cipher
 * providers, a key invalidated by a new enrollment, and a cancelled prompt.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;

import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities.PinPadActivity;
import stubs.biometric.ShadowCryptoBiometricPrompt;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.keystore.FingerprintSensor;
import unnamed.AccountLoader;
import unnamed.AppPrefs;
import unnamed.DatabaseType;
import unnamed.SettingsFragment;

/** The fingerprint login ("pf"): the PIN record kept encrypted, and a finger at the PIN pad unlocks. */
public class FingerprintTest extends AppTestBase {
    /**
     * The shadow of FingerprintManager, used to report hardware, one enrolled finger and a
     * successful match.
     */
    private ShadowFingerprintManager sensor;
    /**
     * The Main of the latest restart, which receives the pad's result in assertUnlocked.
     */
    private Main restarted;

    @Before
    public void device() throws Exception {
        // Installed before getInstance so that "AndroidKeyStore" resolves to the stub provider.
        AndroidKeyStoreProvider.install();
        // A fresh device: no keys of an earlier test.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        for (String alias : Collections.list(keys.aliases())) keys.deleteEntry(alias);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One enrolled fingerprint, so the "pf" setting can be turned on.
        sensor.setDefaultFingerprints(1);
    }

    /** Logs in, sets the PIN 1357 from the start prompt, picks the provider and turns "pf" on in the settings, and restarts. */
    private ActivityController<PinPadActivity> pfOnAndRestart(DatabaseType provider) {
        Main main = loginAndSetPin("1357").get();

        pickDrawerItem(main, R.id.settings);
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("Settings");
        ListPreference providers = settings.findPreference(app.getString(R.string.preferenceDatabaseKey));
        String value = String.valueOf(provider.getValue());
        // callChangeListener runs the preference's listener, and the value is stored only if it
        // accepts, as with a user's pick.
        if (providers.callChangeListener(value)) providers.setValue(value);
        CheckBoxPreference pf = settings.findPreference("pf");
        // Clicking the checkbox turns "pf" on, which must leave "baudata" stored.
        pf.performClick();
        assertTrue(pf.isChecked());
        String stored = AppPrefs.getPrefs(app).getString("baudata", null);
        assertNotNull(stored);
        // Falls back to "-" when "yDn1j" is absent.
        assertFalse(stored.contains(AppPrefs.getPrefs(app).getString("yDn1j", "-")));
        return restartAtPinPad();
    }

    /** Restarts the app, which opens the PIN pad; returns it. */
    private ActivityController<PinPadActivity> restartAtPinPad() {
        restarted = restartApp().get();
        // The restarted Main starts the PIN pad, and its intent is reused to build the pad.
        Intent started = shadowOf(restarted).getNextStartedActivity();
        assertEquals(PinPadActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the pad through create, start and resume, so it is listening before the tests
        // act.
        return Robolectric.buildActivity(PinPadActivity.class, started).setup();
    }

    @Test
    public void pfOnRestartUnlockWithAcceptedFingerprint() {
        ActivityController<PinPadActivity> unlock = pfOnAndRestart(DatabaseType.RxFingerPrint);
        // The fake sensor reports a matching finger.
        sensor.authenticationSucceeds();
        settle();
        assertUnlocked(unlock.get());
    }

    @Test
    @Config(shadows = ShadowCryptoBiometricPrompt.class)
    public void biometricPromptProviderUnlocksWithAcceptedPrompt() throws Exception {
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        ActivityController<PinPadActivity> unlock = pfOnAndRestart(DatabaseType.BioMetricPrompt);
        assertEquals(DatabaseType.BioMetricPrompt, app.getCipherProvider().getType());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        PublicKey key = keys.getCertificate(app.getPackageName() + "_BiometricPrompt").getPublicKey();
        // The prompt's key, stored under the package name plus "_BiometricPrompt", is a 2048-bit
        // RSA key.
        assertEquals(2048, ((RSAPublicKey) key).getModulus().bitLength());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The prompt's result arrives later, so the test waits for the pad to finish.
        waitFor(() -> unlock.get().isFinishing());
        assertUnlocked(unlock.get());
    }

    @Test
    @Config(shadows = ShadowCryptoBiometricPrompt.class)
    public void aNewlyEnrolledBiometricLeadsToANewKey() {
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        // The pad is torn down fully before the new enrollment.
        pfOnAndRestart(DatabaseType.BioMetricPrompt).pause().stop().destroy();
        // A new enrollment invalidates the existing key in the stub keystore.
        AndroidKeyStoreProvider.enrollBiometric();

        // The prompt can't start with the invalidated key: the secret is wiped, and the PIN unlocks.
        ActivityController<PinPadActivity> pad = restartAtPinPad();
        assertFalse(app.getCipherProvider().hasStoredValue());
        typePin(pad.get(), "1357");
        assertUnlocked(pad.get());

        // Turned on again, the fingerprint login unlocks with a new key.
        AccountLoader.load(app, null, true, null);
        ActivityController<PinPadActivity> unlock = restartAtPinPad();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> unlock.get().isFinishing());
        assertUnlocked(unlock.get());
    }

    private void assertUnlocked(PinPadActivity pad) {
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // Passes the pad's result code and data to the restarted Main.
        deliverResult(restarted, pad);
        settle();
        // A session exists and the chat list is shown only after the result was handled.
        assertNotNull(app.getSession());
        assertNotNull(restarted.getSupportFragmentManager().findFragmentByTag("Chats"));
    }

    @Test
    public void cancelledPromptLeavesThePin() throws Exception {
        ActivityController<PinPadActivity> unlock = pfOnAndRestart(DatabaseType.RxFingerPrint);
        // The assertion requires that there was a sensor session to cancel.
        assertTrue(FingerprintSensor.cancel());
        settle();
        assertFalse(unlock.get().isFinishing());
        // Cancelling keeps the stored secret, and the pad stays open.
        assertTrue(app.getCipherProvider().hasStoredValue());
        typePin(unlock.get(), "1357");
        // The PIN still unlocks after the cancelled prompt.
        assertEquals(Activity.RESULT_OK, shadowOf(unlock.get()).getResultCode());
    }
}
