/*
 * Runs an email-and-password login screen: it checks the two fields, starts a LoginTask and reacts
 * to the task's callbacks. onEvent locks the form and shows a progress bar while the task runs,
 * and hideProgress unlocks it again. onResult checks the server's JSON reply and stores the user
 * id, email and a hashed password in shared preferences, depending on the stay-signed-in checkbox
 * and the session settings. It then either finishes with a result (mode 1) or completes the login.
 * The inherited mode field, read from the "mde" extra, decides whether the checkbox is shown. In
 * mode 0, onError can accept a password that matches a stored hash and finish with an "offline"
 * result.
 */
package ru.pritelin.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;

import ru.pritelin.R;
import ru.pritelin._Application;

import unnamed.AppPrefs;
import unnamed.ChatCallback;
import unnamed.KeyboardUtils;
import unnamed.LoginTask;
import unnamed.StringHasher;
import unnamed.StringTransformer;

public class TextLoginActivity extends LoginActivity
        implements ChatCallback, TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Save action from the menu, set in onCreateOptionsMenu; it is null until the menu exists, so
     * onReset and onEditorAction check it before use.
     */
    public MenuItem saveItem;
    /**
     * Whether the password shows as plain text; togglePasswordVisibility flips it and initViews
     * resets it to false.
     */
    public boolean passwordVisible;
    /**
     * Set from initItemsView; when true, onCreateOptionsMenu hides the save item and onResume
     * skips focusing a field. onReset clears it.
     */
    public boolean hideSaveItem;

    @Override
    public CharSequence getTitleText() {
        return getText(R.string.title_login_w);
    }

    @Override
    public boolean onCodeEntered(String code) {
        saveCode(code);
        setLoggedIn(true);
        completeLogin(false);
        return true;
    }

    @Override
    public void onReset() {
        hideSaveItem = false;
        SharedPreferences prefs = AppPrefs.getPrefs(this);
        // Writes only when the flag is true, so no edit happens when there is nothing to clear.
        if (prefs != null && prefs.getBoolean("d@v6", false)) {
            prefs.edit().putBoolean("d@v6", false).apply();
        }
        if (saveItem != null) {
            saveItem.setVisible(true);
            supportInvalidateOptionsMenu();
        }
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setTitle(getText(R.string.login_w));
        }
    }

    @Override
    public void onEvent(int eventId, Object params) {
        // Locks the form while the login task runs: an indeterminate progress bar, disabled fields
        // and a disabled toggle; eventId and params are not read.
        View rootView = findViewById(R.id.activity_login);
        ProgressBar progressBar = rootView.findViewById(android.R.id.progress);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.email).setEnabled(false);
        rootView.findViewById(R.id.password).setEnabled(false);
        View toggleBtn = rootView.findViewById(R.id.toggle_password);
        toggleBtn.setEnabled(false);
        // While the password is shown, the toggle gets the hidden-password background during the
        // lock; hideProgress restores the shown one.
        if (passwordVisible) {
            setToggleBackground(toggleBtn, false);
        }

        // Mode 1 hides the checkbox in initViews, so it is only touched in other modes.
        if (1 != mode) {
            CheckBox checkbox = findViewById(android.R.id.checkbox);
            checkbox.setEnabled(false);
        }
    }

    @Override
    public void onTaskFinished(int taskId, boolean success, Object object) {
        // Only failures unlock the form here; on success the form stays locked.
        if (!success) {
            hideProgress();
        }
    }

    @Override
    public void onError(int mode, int resultCode, String errorMsg, Object result) {
        // The mode parameter shadows the field, so this.mode is used. In mode 0 with result code 1
        // and a request, a password whose hash matches the stored "ysF1" value finishes with
        // RESULT_OK and "offline" true. A mismatch shows the contact-support dialog. If
        // "onceLoaded" is false, nothing is shown.
        if (this.mode == 0 && 1 == resultCode && result != null) {
            final String[] params = (String[]) result;
            SharedPreferences prefs = AppPrefs.getPrefs(this);
            if (prefs.getBoolean("onceLoaded", false)) {
                String storedPasswordHash = prefs.getString("ysF1", null);
                // Uses the same 17 that onResult passes to saveEncoded when it stores this hash.
                storedPasswordHash = StringTransformer.transform(storedPasswordHash, 17);

                String passwordHash = StringHasher.hash(params[1]);
                if (storedPasswordHash != null && passwordHash != null) {
                    // The lengths are compared first, so regionMatches over the full length
                    // amounts to an exact match.
                    if (passwordHash.length() == storedPasswordHash.length() && passwordHash.regionMatches(0, storedPasswordHash, 0, passwordHash.length())) {
                        Intent intent = new Intent();
                        intent.putExtra("offline", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                }
                // Code 0 makes TextLoginDialogActivity show this text instead of the auth-failed
                // message.
                showError(0, getText(R.string.error_contact_support), false, result);
            }
            return;
        }
        // Other errors show the task's own code and message, and resetProgress false leaves the
        // progress bar as it is.
        showError(resultCode, errorMsg, false, result);
    }

    @Override
    public void onResult(int mode, Object response, Object request) {
        // A null or non-JSON reply is ignored and leaves the form unchanged.
        if (response == null || !(response instanceof JSONObject)) {
            return;
        }

        final JSONObject rquery = (JSONObject) response;
        // A missing "retval" defaults to -1002, so a reply without it counts as an error.
        int retval = rquery.optInt("retval", -1002);
        boolean hasError = 0 != retval;

        if (hasError) {
            String desc = rquery.optString("desc", null);
            // Example: {"retval":-1} with no desc shows the try-later text, and
            // {"retval":3,"desc":"x"} shows "x". Code 2 sends both to the generic branch of
            // TextLoginDialogActivity.showDialogMessage.
            showError(2, TextUtils.isEmpty(desc) && -1 == retval ?
                    getText(R.string.desc_trylater) : desc, true, request);
            return;
        }

        String sid = rquery.optString("sessionID");
        // A zero retval still needs a non-empty "sessionID"; without one, the "desc" text is
        // shown, which may be null.
        if (TextUtils.isEmpty(sid)) {
            String desc = rquery.optString("desc", null);
            showError(2, desc, true, request);
            return;
        }

        final String id = rquery.optString("userID");

        // The request is expected to be the String[] from startLoginTask: index 0 is the email and
        // index 1 the password.
        final String[] params = (String[]) request;
        String email = params[0];
        boolean hasAuth = params.length > 0 && params[1] != null && params[1].length() > 0;
        // With an empty password nothing is stored, and the login completes without a forced push.
        if (!hasAuth) {
            completeLogin(false);
            return;
        }

        final _Application application = (_Application) getApplicationContext();
        final SharedPreferences prefs = AppPrefs.getPrefs(application);

        final boolean staySignedInChecked;
        // Mode 1 hides the checkbox, so it counts as checked there.
        if (1 == this.mode) {
            staySignedInChecked = true;
        } else {
            CheckBox checkbox = findViewById(android.R.id.checkbox);
            staySignedInChecked = checkbox.isChecked();
        }
        final boolean staySignedInUnchecked = !staySignedInChecked;

        // Sign-in is kept when the box is checked or when the session settings ask for it.
        final boolean keepSignedIn = staySignedInChecked || application.getSessionSettings().isKeepSignedIn(application);
        boolean forcePush = false;

        if (!(staySignedInUnchecked || keepSignedIn || prefs.getBoolean(getString(R.string.prefs_remember_me), true))) {
            String hash = StringHasher.hash(email);

            String oldHash = prefs.getString("xnr", null);
            int oldHashLen = oldHash != null ? oldHash.length() : 0;
            // A null email hash, or one that differs from the stored "xnr" value, replaces it,
            // saves the user id and sets forcePush.
            if (hash == null || hash.length() != oldHashLen || !oldHash.regionMatches(0, hash, 0, oldHashLen)) {
                AppPrefs.saveString(prefs, "xnr", hash);
                saveUserId(prefs, id);
                forcePush = true;
            }
        } else {
            // A typed email that differs from the saved one clears the application cache, stores
            // the new id and email and sets forcePush. With no saved email, both are stored
            // without forcePush.
            String oldUser = getSavedEmail();
            if (oldUser != null) {
                int oldUserLen = oldUser.length();
                if (oldUserLen != email.length() || !oldUser.regionMatches(0, email, 0, oldUserLen)) {
                    // another account: drop what was cached for the previous one
                    application.getCache().clear();
                    saveUserId(prefs, id);
                    saveEmail(prefs, email);
                    forcePush = true;
                }
            } else {
                saveUserId(prefs, id);
                saveEmail(prefs, email);
            }
        }

        // Stores the password hash under "ysF1", which onError compares against later; "d@v6" is
        // set only when keepSignedIn holds.
        if (keepSignedIn || staySignedInUnchecked) {
            String passwordHash = StringHasher.hash(params[1]);
            saveEncoded(prefs, passwordHash, "ysF1", 17);
            if (keepSignedIn) {
                AppPrefs.saveBoolean(prefs, "d@v6", true);
            }
            // In mode 1 the screen ends here with RESULT_OK, adding "forcePush" only when it was
            // set, and skips setLoggedIn and completeLogin.
            if (1 == this.mode) {
                if (forcePush) {
                    Intent intent = new Intent();
                    intent.putExtra("forcePush", forcePush);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
                return;
            }
        }

        // Other modes mark the user logged in and complete the login, passing forcePush.
        setLoggedIn(true);

        completeLogin(forcePush);
    }

    /**
     * Checks email first, then password, and shows a snackbar and returns false if one is empty. A
     * true result means only that the login task was started.
     */
    public final boolean submitLogin() {
        EditText emailView = findViewById(R.id.email);
        EditText passwordView = findViewById(R.id.password);
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();

        if (TextUtils.isEmpty(email)) {
            showErrorSnack(getText(R.string.error_field_required), true);
            return false;
        } else if (TextUtils.isEmpty(password)) {
            showErrorSnack(getText(R.string.error_invalid_password), true);
            return false;
        }

        KeyboardUtils.hideKeyboard(this);

        // Lower-cased before both the hash and the task arguments are built, so both use the same
        // text.
        password = password.toLowerCase();
        _Application application = (_Application) getApplicationContext();
        if (!application.isInitialized()) {
            application.setInitialized(true);
        }

        startLoginTask(application, email, password, StringHasher.hash(password), true);
        return true;
    }

    public final void startLoginTask(_Application app, String email, String password, String hash, boolean v2) {
        // withArgs carries {email, password} in the order that onResult and onError expect in
        // their request array; execute gets the application, email, hash and v2 flag.
        new LoginTask(this, 2).withArgs(new String[] {email, password}).
        execute(new Object[] {app, email, hash, v2});
    }

    public final void showError(int resultCode, CharSequence errorMsg, boolean resetProgress, Object params) {
        // Calls onLoginFailed first, hides the progress bar only when resetProgress is true, then
        // shows the dialog; params is not read.
        onLoginFailed();
        if (resetProgress) {
            hideProgress();
        }
        showDialogMessage(resultCode, errorMsg);
    }

    public final void initViews() {
        // Every lookup needs the layout, so this runs from onCreate after setContentView.
        View rootView = findViewById(R.id.activity_login);
        EditText passwordView = rootView.findViewById(R.id.password);
        // Adds the Done action and sends it to onEditorAction, so the keyboard can submit the
        // form.
        passwordView.setImeOptions(passwordView.getImeOptions() | EditorInfo.IME_ACTION_DONE);
        passwordView.setOnEditorActionListener(this);

        SharedPreferences prefs = AppPrefs.getPrefs(this);
        // "Remember me" defaults to true, so the saved email is filled in unless the user turned
        // it off.
        boolean hasLoginPrefs = prefs.getBoolean(getString(R.string.prefs_remember_me), true);

        String email = hasLoginPrefs ? prefs.getString(getString(R.string.email), null) : null;
        if (!TextUtils.isEmpty(email)) {
            EditText emailView = findViewById(R.id.email);
            emailView.setText(email);
        }

        passwordVisible = false;
        View togglePassword = rootView.findViewById(R.id.toggle_password);
        togglePassword.setOnClickListener(this);
        // The tag lets togglePasswordVisibility reach the password field from the clicked button.
        togglePassword.setTag(passwordView);

        if (1 == mode) {
            CheckBox checkbox = findViewById(android.R.id.checkbox);
            checkbox.setVisibility(View.GONE);
        }

        // initItemsView's result decides whether the save item and the initial focus are
        // suppressed.
        hideSaveItem = initItemsView(findViewById(R.id.activity_items));
    }

    @SuppressLint("RestrictedApi")
    public final void hideProgress() {
        // Reverses onEvent: hides the progress bar and re-enables the fields, the toggle and,
        // outside mode 1, the checkbox.
        View rootView = findViewById(R.id.activity_login);
        ProgressBar progressBar = rootView.findViewById(android.R.id.progress);
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        rootView.findViewById(R.id.email).setEnabled(true);
        rootView.findViewById(R.id.password).setEnabled(true);
        View toggleBtn = rootView.findViewById(R.id.toggle_password);
        toggleBtn.setEnabled(true);
        if (passwordVisible) {
            setToggleBackground(toggleBtn, true);
        }

        if (1 != mode) {
            CheckBox checkbox = findViewById(android.R.id.checkbox);
            checkbox.setEnabled(true);
        }

        // Re-creates the options menu, which shows the save item again unless hideSaveItem is set.
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        // Consumes the submit action even when validation fails; the save item is hidden only when
        // a login actually started.
        if (KeyboardUtils.isSubmitAction(actionId, keyEvent)) {
            if (submitLogin() && saveItem != null) {
                saveItem.setVisible(false);
            }
            return true;
        }
        return false;
    }

    public final void applyPasswordVisibility(View toggleBtn, EditText passwordView, boolean visible) {
        // Sets both the toggle background and the text transformation from visible.
        setToggleBackground(toggleBtn, visible);

        if (visible) {
            passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public final void setToggleBackground(View toggleBtn, boolean visible) {
        toggleBtn.setBackgroundResource(visible ? R.drawable.show_password_selector : R.drawable.hide_password_selector);
    }

    public final void saveUserId(SharedPreferences prefs, String userId) {
        saveEncoded(prefs, userId, "xdr", 19);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toggle_password:
                togglePasswordVisibility(v);
                break;
            default:
                break;
        }
    }

    public final void togglePasswordVisibility(View toggleBtn) {
        // Applies the flipped state to the field held in the button's tag, then places the cursor
        // after the last character when there is text.
        passwordVisible = !passwordVisible;
        EditText passwordView = (EditText) toggleBtn.getTag();
        if (passwordVisible) {
            passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        applyPasswordVisibility(toggleBtn, passwordView, passwordVisible);
        int positionX = passwordView.getText().length();
        if (positionX > 0) {
            passwordView.setSelection(positionX);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read from the "mde" extra (default 0) before super.onCreate, so mode is already set
        // while the superclass's onCreate runs.
        mode = getIntent().getIntExtra("mde", 0);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        Toolbar toolbar = getToolbar();
        toolbar.setTitle(getText(R.string.login_w));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        initViews();
    }

    public final void requestInitialFocus() {
        // Focuses the email field when it is empty, otherwise the password field, after 900 ms,
        // and then shows the keyboard; a failing requestFocus is ignored.
        EditText focusView = findViewById(R.id.email);
        if (focusView.getText().length() > 0) {
            focusView = findViewById(R.id.password);
        }
        final EditText target = focusView;
        target.postDelayed(
                () -> {
                    try {
                        target.requestFocus();
                    } catch (Throwable t) {
                        // ignore
                    }
                    KeyboardUtils.showKeyboard(target);
                }, 900L
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        MenuItem item = menu.findItem(R.id.action_save);
        // Kept so that onReset and onEditorAction can show or hide the item later.
        this.saveItem = item;
        if (hideSaveItem) {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard before the activity is torn down.
        KeyboardUtils.hideKeyboard(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the save item is hidden, no field gets focus and no keyboard is shown.
        if (!hideSaveItem) {
            try {
                requestInitialFocus();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_save:
                // Disabled while the input is checked; it is enabled again if submitLogin rejects
                // the input and hidden once a login starts.
                item.setEnabled(false);
                if (submitLogin()) {
                    item.setVisible(false);
                } else {
                    item.setEnabled(true);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
