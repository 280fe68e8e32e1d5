package ru.pritelin.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import ru.pritelin.R;
import ru.pritelin._Application;

import unnamed.AccountLoader;
import unnamed.AppPrefs;
import unnamed.DeviceIds;
import unnamed.StringHasher;
import unnamed.StringTransformer;

/**
 * The base of the login screens (password, PIN). They return to Main: RESULT_OK with the extras
 * "forcePush" and "updateBiometry" (and "offline"), or a cancel.
 */
public class LoginActivity extends _AppCompatActivity {

    /** The "mde" extra the screen was started with. */
    public int mode;

    public CharSequence getTitleText() {
        return getTitle();
    }

    /** A code (PIN) the user entered; true when it was taken. */
    public boolean onCodeEntered(String code) {
        return false;
    }

    /** Back to the start of the screen. */
    public void onReset() {
    }

    /** A failed login: mode 1 = no connection to the server, else the server's text. */
    public void showDialogMessage(int mode, CharSequence msg) {
        // Mode 1 replaces msg with the connection error. A null or empty message falls back to the
        // contact-support text.
        if (1 == mode) msg = getText(R.string.error_connection);
        showDialog(TextUtils.isEmpty(msg) ? getText(R.string.error_contact_support) : msg, null);
    }

    public Toolbar getToolbar() {
        return findViewById(R.id.toolbar);
    }

    /** Shows the form's area; true would mean the form is not needed (no Save item, no focus). */
    public boolean initItemsView(View items) {
        if (items != null) items.setVisibility(View.VISIBLE);
        // Always false, so the form is kept with its Save item and focus.
        return false;
    }

    /**
     * Stores a PIN ("yDn1j", its hash) and the PIN login ("yCn9m" = 2); "stay signed in" is dropped, so the PIN
     * is asked at the next start. With the fingerprint login on, its secret is made again from the new PIN.
     */
    public void saveCode(String code) {
        _Application app = (_Application) getApplication();
        SharedPreferences prefs = AppPrefs.getPrefs(this);
        // apply() writes to disk later, but the values are readable from these preferences at
        // once. That is why load() below already sees the new "yDn1j".
        prefs.edit()
                .putString("yDn1j", StringHasher.hash(code))
                .putInt("yCn9m", 2)
                .remove("d@v6")
                .apply();
        // Only with the fingerprint login on: the new PIN record is encrypted again, so the old
        // secret stops matching.
        if (AppPrefs.isStoredFlagSet(this, prefs)) AccountLoader.load(app, null, true, null);
    }

    /** Marks this device as registered for the account (Main.hasStoredCredentials). */
    public void setLoggedIn(boolean loggedIn) {
        SharedPreferences prefs = AppPrefs.getPrefs(this);
        // Written once. An existing value is kept, and loggedIn false removes nothing.
        if (loggedIn && TextUtils.isEmpty(prefs.getString("rvcWd3y6", null)))
            AppPrefs.saveString(prefs, "rvcWd3y6", StringTransformer.encode(DeviceIds.get(this), 11));
    }

    public void completeLogin(boolean forcePush) {
        _Application app = (_Application) getApplication();
        Intent data = new Intent();
        data.putExtra("forcePush", forcePush);
        // updateBiometry is true only when a session exists at the moment the login completes.
        data.putExtra("updateBiometry", app.getSession() != null);
        setResult(RESULT_OK, data);
        finish();
    }

    public String getSavedEmail() {
        return AppPrefs.getPrefs(this).getString(getString(R.string.email), null);
    }

    /** The e-mail for the form and the login Main sends at a repeated login. */
    public void saveEmail(SharedPreferences prefs, String email) {
        // Both keys get the same e-mail in one edit.
        prefs.edit()
                .putString(getString(R.string.email), email)
                .putString(getString(R.string.key_saved_login), email)
                .apply();
    }

    /** Stores value encoded with StringTransformer; StringTransformer.transform(stored, seed) reads it back. */
    public void saveEncoded(SharedPreferences prefs, String value, String key, int seed) {
        AppPrefs.saveString(prefs, key, StringTransformer.encode(value, seed));
    }

    /** A failed login leaves no session behind. */
    public void onLoginFailed() {
        ((_Application) getApplication()).setSessionId(null);
    }
}
