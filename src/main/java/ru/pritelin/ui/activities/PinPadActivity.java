package ru.pritelin.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvolia.my.components.buttons.PinPad;

import ru.pritelin.R;
import ru.pritelin._Application;

import unnamed.AppPrefs;
import unnamed.AuthCallback;
import unnamed.CipherProvider;
import unnamed.PinPadEventsListener;
import unnamed.PromptConfig;
import unnamed.StringHasher;

/**
 * The PIN pad. With "mde" = 2 a new PIN is entered twice and stored (RESULT_OK). Otherwise it unlocks: the
 * stored PIN (or, with the fingerprint login on, a finger) returns RESULT_OK, and Main logs in with the stored
 * login. Three wrong PINs drop the PIN and the stored password and cancel with "wrongCode"; "use the password"
 * cancels with "mde" = 6.
 */
public class PinPadActivity extends LoginActivity implements PinPadEventsListener, View.OnClickListener {

    public static final int MAX_WRONG_PINS = 3;

    public PinPad pinPad;
    public TextView prompt;
    /** The first entry of a new PIN, while it is repeated. */
    public String newPin;
    public int wrongPins;
    public boolean fingerprintAsked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so getTitleText and isSetMode give the right answer to
        // anything the super class runs.
        mode = getIntent().getIntExtra("mde", 0);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_pad);
        getToolbar().setTitle(getTitleText());

        prompt = findViewById(R.id.auth_pin_prompt);
        pinPad = findViewById(R.id.auth_pin_pad);
        pinPad.setPinPadEventsListener(this);
        // The pad checks each entry with isValid; a rejected entry goes to onPinRejected.
        pinPad.setPinVerifier(this::isValid);

        View usePassword = findViewById(R.id.auth_use_password);
        usePassword.setOnClickListener(this);
        usePassword.setVisibility(isSetMode() ? View.GONE : View.VISIBLE);

        View fingerprint = findViewById(R.id.auth_fingerprint);
        fingerprint.setOnClickListener(this);
        fingerprint.setVisibility(canUseFingerprint() ? View.VISIBLE : View.GONE);

        // onReset uses prompt and pinPad, so it must come after both are found.
        onReset();
    }

    @Override
    public void onResume() {
        super.onResume();
        // the finger is asked for once by itself; the button asks again
        if (!fingerprintAsked && canUseFingerprint()) {
            fingerprintAsked = true;
            askFingerprint();
        }
    }

    public final boolean isSetMode() {
        return 2 == mode;
    }

    @Override
    public CharSequence getTitleText() {
        return getText(isSetMode() ? R.string.auth_pin_set_title : R.string.auth_pin_title);
    }

    @Override
    public void onReset() {
        newPin = null;
        prompt.setText(isSetMode() ? R.string.auth_pin_new : R.string.auth_pin_enter);
        pinPad.resetPin();
    }

    public final boolean isValid(String pin) {
        // In set mode the first entry always passes, and the second must equal it.
        if (isSetMode()) return newPin == null || newPin.equals(pin);
        String stored = AppPrefs.getPrefs(this).getString("yDn1j", null);
        // In unlock mode the hash is compared with "yDn1j". With no PIN stored, every entry is
        // rejected.
        return stored != null && stored.equals(StringHasher.hash(pin));
    }

    @Override
    public void onPinEntered(String pin) {
        onCodeEntered(pin);
    }

    @Override
    public boolean onCodeEntered(String code) {
        // The code is not compared here; that check belongs to isValid.
        if (!isSetMode()) {
            completeLogin(false);
            return true;
        }
        if (newPin == null) {
            newPin = code;
            prompt.setText(R.string.auth_pin_repeat);
            pinPad.resetPin();
            // false: the first entry is only kept, and nothing is stored yet.
            return false;
        }
        // saveCode also removes "d@v6" and, with the fingerprint login on, encrypts the new record
        // again.
        saveCode(code);
        setResult(RESULT_OK);
        finish();
        return true;
    }

    @Override
    public void onPinRejected() {
        if (isSetMode()) {
            // the repeated PIN differs: start over
            newPin = null;
            prompt.setText(R.string.auth_pin_new);
            return;
        }
        // The count belongs to this screen instance. The third rejection in a row clears the data
        // and closes the screen.
        if (++wrongPins >= MAX_WRONG_PINS) {
            SharedPreferences prefs = AppPrefs.getPrefs(this);
            // The data is cleared before the result is set, so Main already finds the PIN and
            // password gone.
            AppPrefs.clearSecureKeys(prefs);
            AppPrefs.clearAuthData(true, prefs);
            AppPrefs.clearBaudataPrefs(prefs);

            Intent data = new Intent();
            data.putExtra("wrongCode", true);
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }

    @Override
    public void onUsePassword() {
        if (isSetMode()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            // "mde" = 6 asks Main for the password login instead.
            data.putExtra("mde", 6);
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.auth_use_password) onUsePassword();
        else if (v.getId() == R.id.auth_fingerprint) askFingerprint();
    }

    /** Unlock mode with the fingerprint login on ("pf"), a stored secret and a usable sensor. */
    public final boolean canUseFingerprint() {
        // Never while setting a PIN, so the button stays hidden and onResume asks nothing.
        if (isSetMode()) return false;
        try {
            CipherProvider provider = ((_Application) getApplication()).getCipherProvider();
            return AppPrefs.isStoredFlagSet(this, AppPrefs.getPrefs(this)) && provider.hasStoredValue()
                    && provider.isAvailable(this);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The secret the finger unlocks is the stored PIN record; a match unlocks as the right PIN does. */
    public final void askFingerprint() {
        final _Application app = (_Application) getApplication();
        app.getCipherProvider().authenticate(this, new AuthCallback() {
            @Override
            public PromptConfig getPromptConfig() {
                return null;
            }

            @Override
            public void onSuccess(String plain) {
                // The answer can arrive after the screen closed; it is then dropped.
                if (isFinishing()) return;
                String stored = AppPrefs.getPrefs(app).getString("yDn1j", null);
                // A value other than the stored record does nothing. So do cancel and error, which
                // leave the pad for a PIN.
                if (stored != null && stored.equals(plain)) {
                    // Kept so that Main passes it with the repeated login.
                    app.setSecret(plain);
                    completeLogin(false);
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }
}
