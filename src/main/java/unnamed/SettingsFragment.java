/*
 * Drives the app's preference screen: setupPreferences loads stored values into the auth-mode,
 * database, encryption, polling, file-storage, online, ringtone and notification entries, wires
 * their listeners, and trims the "security_root" category to fit the mode and fingerprint support.
 * The mode field (0, 1 or 2), fingerprintSupported and fingerprintEnabled are shared state that
 * decide which security entries later mode changes add back or remove. Modes 0 and 2 start a login
 * or pin pad activity that onActivityResult finishes. Online changes go out as request 26 and are
 * reverted in onError, and enabling storage may first request permission code 8.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.io.File;

import ru.pritelin.R;
import ru.pritelin._Application;
import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities.PinPadActivity;
import ru.pritelin.ui.activities.TextLoginDialogActivity;
import ru.pritelin.ui.activities._AppCompatActivity;

/**
 * Fragment to show application preferences
 */
public class SettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener
        , ChatCallback {

    /**
     * Current authentication mode, matching the mode list values 0, 1 or 2. setupPreferences loads
     * it, applyMode sets it for modes 0 and 1, and onPinSetResult sets it to 2.
     */
    public int mode;
    /**
     * In-memory fingerprint login flag: loaded in setupPreferences only when fingerprint is
     * supported, updated by onFingerprintChanged, used to restore the checkbox when it is re-added
     * and to decide whether turning push off clears the notifier state key.
     */
    public boolean fingerprintEnabled;

    /**
     * Kept after it is removed from the screen so addPushPreference can put the same instance
     * back; removePushPreference reads its key, so it must be assigned first.
     */
    public Preference pushPreference;

    public ListPreference encryptionPreference;

    public ListPreference databasePreference;

    /**
     * Both are kept while off screen so setExtraPrefs can add the same instances back into
     * "security_root".
     */
    public Preference changePinPreference;
    public Preference pinFingerprintPreference;

    /**
     * Cached answer of isFingerprintSupported, returned by it when the fragment has no context.
     */
    public boolean fingerprintSupported;

    public CheckBoxPreference fingerprintPreference;

    /**
     * Current notification sound; ringtoneUri is also the preselected entry in the picker, and
     * when it is null the picker falls back to the default notification URI.
     */
    public Ringtone ringtone;
    public Uri ringtoneUri;

    public static ErrorResult getDefaultConfig() {
        return null;
    }

    /**
     * Updates the online checkbox without triggering its listener and stores the value.
     */
    public final void revertOnlineSetting(final Boolean enabled) {

        // Called when the online-setting request fails (onError, code 26) with the flag it sent:
        // the checkbox and the stored value both go back to its negation.
        final boolean value = !enabled;

        // Each step has its own try block, so a failure in one, such as a missing preference or no
        // activity, does not stop the stored value from being reverted or the snack bar from
        // showing.
        try {

            final CheckBoxPreference pref = ((CheckBoxPreference) findPreference(getString(R.string.preferenceNotificationsEnabled)));

            final Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
            // The listener is detached around setChecked so reverting the checkbox does not run
            // onOnlineToggled and send another online request.
            pref.setOnPreferenceChangeListener(null);
            pref.setChecked(value);
            pref.setOnPreferenceChangeListener(listener);

        } catch (Throwable ignored) {
        }

        try {
            final SharedPreferences prefs = AppPrefs.getPrefs(getContext());
            AppPrefs.saveBoolean(prefs, getString(R.string.preferenceNotificationsEnabled), value);
        } catch (Throwable ignored) {
        }

        try {
            ((_AppCompatActivity) getActivity()).showErrorSnackById(2131755172, true);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The shared-preferences file name is set before the XML is inflated, so every preference
        // on this screen reads and writes that file rather than the default one.
        final PreferenceManager prefManager = getPreferenceManager();
        prefManager.setSharedPreferencesName("digichat");
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Called after the pin pad returns RESULT_OK. Mode 2 is shown without firing the mode
     * listener, and the PIN-fingerprint preference is added because mode is 2 at this point.
     */
    public final void onPinSetResult(Intent data) {
        mode = 2;
        selectMode("2", mode);
        // Since mode was just set to 2, setExtraPrefs always adds both PIN entries here and then
        // the fingerprint checkbox if supported.
        setExtraPrefs(getPreferenceScreen(), mode == 2);
    }

    /**
     * Starts pin pad dialog.
     */
    public boolean launchPinPad() {

        Activity activity = getActivity();
        if (activity == null) return false;

        Intent i = new Intent(activity, PinPadActivity.class);
        // The host activity's launch extras are copied onto the pin pad intent after "mde", so a
        // same-named extra among them replaces it.
        final Bundle bundle = activity.getIntent().getExtras();

        i.putExtra("mde", 2);
        if (bundle != null) {
            i.putExtras(bundle);
        }

        // Request code 101 routes a RESULT_OK back through onActivityResult to onPinSetResult.
        startActivityForResult(i, 101);
        // Always returns false even after starting the pin pad; applyMode uses this as its
        // success, so the mode list keeps its old value until onPinSetResult selects mode 2.
        return false;
    }

    /**
     * Stores the picked URI under "notification_sound" and in ringtoneUri even if RingtoneManager
     * cannot resolve it; the ringtone field, the summary and the notification clearing follow only
     * when it resolves to a Ringtone.
     */
    public final void onRingtonePicked(Uri value) {
        if (value != null) {

            final Ringtone r = RingtoneManager.getRingtone(getActivity(), value);

            final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

            final String uri = value.toString();
            AppPrefs.saveString(prefs, "notification_sound", uri);

            ringtoneUri = value;

            if (r != null) {
                final FragmentActivity fragmentActivity = getActivity();
                final Preference c = ((PreferenceGroup) getPreferenceScreen()).findPreference(getString(R.string.preferenceRingtone));
                ringtone = r;
                setRingtoneSummary(r, fragmentActivity, c);

                //clear all notifications
                NotificationStore.clearNotifications(fragmentActivity);
            }
        }
    }

    public final void onLoginResult(Intent data) {
        // selectMode sets the list to "0" with entry index 0 without firing onModeChanged; the
        // mode field is not changed here.
        final Preference c = selectMode("0", 0);

        SharedPreferences prefs = c.getSharedPreferences();
        final PreferenceScreen screen = getPreferenceScreen();
        // The push and PIN preferences are removed before the secure keys are cleared, and
        // the fingerprint and encryption entries are removed after.
        removePushPreference(screen);
        removePinPrefs(screen);

        AppPrefs.clearSecureKeys(prefs);

        removeSecurityPrefs(screen);

        // On RESULT_OK without data only the screen trimming and key clearing above happen.
        if (data != null) {
            boolean forcePush = data.getBooleanExtra("forcePush", false);

            // Only a true "forcePush" extra sets the application flag and, when an activity is
            // attached, resets the Main session.
            if (forcePush) {
                final _Application application = (_Application) c.getContext().getApplicationContext();
                application.setForcePush(forcePush);
                final Main main = ((Main) getActivity());
                if (main != null) {
                    main.resetSession();
                }
            }
        }
    }

    /**
     * Removes the fingerprint and encryption entries from "security_root" if present. A missing category,
     * a null field or an entry that is already gone are all no-ops.
     */
    public final void removeSecurityPrefs(PreferenceScreen screen) {
        final PreferenceCategory category = (PreferenceCategory) screen.findPreference("security_root");
        if (category == null) return;

        if (fingerprintPreference != null) {

            // The lookup is by key inside the category, so an entry that is already gone returns
            // null and is not removed again.
            Preference pin = category.findPreference(fingerprintPreference.getKey());
            if (pin != null) {
                category.removePreference(pin);
            }
        }

        if (encryptionPreference != null) {

            Preference encryption = category.findPreference(encryptionPreference.getKey());
            if (encryption != null) {
                category.removePreference(encryption);
            }
        }
    }

    /**
     * Removes the change-PIN and PIN-fingerprint preferences from "security_root". It
     * throws if setupPreferences has not yet assigned those fields.
     */
    public final void removePinPrefs(PreferenceScreen screen) {
        final PreferenceCategory category = (PreferenceCategory) screen.findPreference("security_root");
        if (category == null) return;

        // Each PIN entry is looked up by key first, so calling this twice removes nothing the
        // second time.
        Preference chat = screen.findPreference(changePinPreference.getKey());
        if (chat != null) {
            category.removePreference(chat);
        }

        Preference extra = findPreference(pinFingerprintPreference.getKey());
        if (extra != null) {
            category.removePreference(extra);
        }
    }

    public final void removePushPreference(PreferenceScreen preferenceScreen) {
        // Returns early when the push entry is already off the screen, so repeated calls are
        // no-ops.
        final Preference c = preferenceScreen.findPreference(pushPreference.getKey());

        if (c == null) return;

        final PreferenceCategory category = (PreferenceCategory) preferenceScreen.findPreference("security_root");
        if (category != null) {
            category.removePreference(c);
        }
    }

    /**
     * Initializes the preference screen.
     */
    @Override
    public void setupPreferences(PreferenceScreen preferenceScreen) {

        // Wires every listener, selects the stored mode, and trims the security category to match
        // the mode and fingerprint support. Order matters: the changePinPreference and pinFingerprintPreference
        // fields must be assigned before removePinPrefs, and mode must be set before the mode
        // list is filled.
        initPreferences(preferenceScreen);
        final PreferenceManager manager = getPreferenceManager();

        final SharedPreferences prefs = manager.getSharedPreferences();

        pushPreference = preferenceScreen.findPreference(getString(R.string.preferenceKey));

        // Push toggle changes are handled by onNotificationsChanged; the preference library stores
        // the new value only when that listener returns true.
        pushPreference.setOnPreferenceChangeListener((p, o) -> onNotificationsChanged(p, o));

        Preference p;

        ListPreference lp;

        lp = (ListPreference) preferenceScreen.findPreference(getString(R.string.preferenceDatabaseKey));
        databasePreference = lp;
        if (lp != null) {
            // The database choice is set up only above API 23. On older versions the fingerprint and
            // encryption entries are removed, and the database list is left unpopulated.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                setupDatabases(lp, prefs);
            } else {

                removeSecurityPrefs(preferenceScreen);
            }
        }

        lp = (ListPreference) preferenceScreen.findPreference(getString(R.string.preferenceEncryptionKey));
        encryptionPreference = lp;
        if (lp != null) {
            setupEncryption(lp, prefs);
        }

        // The fingerprint checkbox has the fixed key "pf" rather than a string resource key.
        fingerprintPreference = (CheckBoxPreference) preferenceScreen.findPreference("pf");

        lp = (ListPreference) preferenceScreen.findPreference(getString(R.string.preferenceModeKey));

        // A stored mode of 1 is the default, and it becomes mode 0 when the "d@v6" flag is set. In
        // either case the change-PIN and PIN-fingerprint entries are first taken out of the category.
        final int storedMode = prefs.getInt("yCn9m", 1);

        pinFingerprintPreference = preferenceScreen.findPreference(getString(R.string.preferenceFingerackey));

        changePinPreference = preferenceScreen.findPreference(getString(R.string.preferenceClearkey));

        changePinPreference.setOnPreferenceClickListener(pref -> onPinClicked(pref));

        // Worked cases: stored 2 keeps mode 2; stored 1 without the flag keeps mode 1; stored 1
        // with "d@v6" true gives mode 0; stored 0 stays 0 and, unlike the mode 1 cases, keeps the
        // PIN entries on screen.
        int tempMode = storedMode;
        if (tempMode == 1) {
            removePinPrefs(preferenceScreen);

            if (prefs.getBoolean("d@v6", false)) {
                tempMode = 0;
            }
        }
        mode = tempMode;

        // The push entry remains only in mode 1; modes 0 and 2 take it off the screen.
        if (1 != mode) {
            removePushPreference(preferenceScreen);
        }
        // setupListPreference fills the list from the "value|label" items of R.array.auth_mode and
        // returns the index whose value equals mode as decimal text, or the last index if none
        // does.
        int selected = setupListPreference(lp, mode, R.array.auth_mode);
        lp.setOnPreferenceChangeListener((preference, newValue) -> onModeChanged(preferenceScreen, preference, newValue));
        lp.setValueIndex(selected);

        // Below API 11 the "chat" entry is removed from the top-level screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            p = preferenceScreen.findPreference("chat");
            if (p != null) {
                preferenceScreen.removePreference(p);
            }
        }

        setupIntervals(preferenceScreen, prefs);

        setupStorage(preferenceScreen, prefs);

        p = preferenceScreen.findPreference(getString(R.string.preferenceNotificationsEnabled));

        p.setOnPreferenceChangeListener((c, selectedValue) -> onOnlineToggled(c, selectedValue));

        p = preferenceScreen.findPreference(getString(R.string.preferenceRingtone));

        // A saved sound URI is parsed and resolved first; any failure leaves ringtone and
        // ringtoneUri unchanged.
        final String savedUri = prefs.getString("notification_sound", null);

        if (savedUri != null) {
            try {
                final Uri uri = Uri.parse(savedUri);
                ringtone = RingtoneManager.getRingtone(p.getContext(), uri);

                ringtoneUri = uri;
            } catch (Throwable ignored) {
            }
        }

        p.setOnPreferenceClickListener(this);

        // Without a saved or resolvable sound, the default notification ringtone is used only for
        // the summary; ringtone and ringtoneUri stay null, so the picker later preselects the
        // default URI.
        Ringtone r = ringtone;

        if (r == null) {
            try {
                r = RingtoneManager.getRingtone(p.getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } catch (Throwable ignored) {
            }
        }

        if (r != null) {
            setRingtoneSummary(r, p.getContext(), p);
        }

        // The ringtone and notification-settings entries both route clicks to this fragment's
        // onPreferenceClick, which tells them apart by key.
        preferenceScreen.findPreference(getString(R.string.preferenceSettings)).setOnPreferenceClickListener(this);

        final _Application app = (_Application) preferenceScreen.getContext().getApplicationContext();

        // fingerprintSupported controls whether the fingerprint checkbox is shown and wired. Without
        // fingerprint support the fingerprint and encryption entries are always removed.
        this.fingerprintSupported = isFingerprintSupported();

        if (fingerprintSupported) {

            // On a fresh fragment fingerprintEnabled stays false when fingerprint is unsupported,
            // so onNotificationsChanged then treats fingerprint login as off.
            fingerprintEnabled = AppPrefs.isStoredFlagSet(app, prefs);
            fingerprintPreference.setChecked(fingerprintEnabled);
            fingerprintPreference.setOnPreferenceChangeListener((pref, newValue) -> onFingerprintChanged(pref, newValue));

            // Even with fingerprint support, mode 0 has no fingerprint or encryption entries.
            if (mode == 0) {
                removeSecurityPrefs(preferenceScreen);
            }
        } else {

            removeSecurityPrefs(preferenceScreen);
        }
    }

    /**
     * Builds "<fileStorage text>: <size>", where the size is FileUtils.getSize of dir formatted by
     * FileSizeFormatter; the builder reserves 32 extra characters for the separator and size text.
     */
    public final void setFileSummary(File dir, Preference fp) {
        final CharSequence fileDir = getText(R.string.fileStorage);
        StringBuilder builder = new StringBuilder(fileDir.length() + 32);
        builder.append(fileDir);
        builder.append(':');
        builder.append(' ');


        final String dirSizeText = FileSizeFormatter.format(fp.getContext().getResources(), FileUtils.getSize(dir));

        builder.append(dirSizeText);

        String sizeText = builder.toString();

        fp.setSummary(sizeText);
    }

    public final void showRingtonePicker() {
        openRingtonePicker();
    }

    /**
     * Opens the ringtone picker.
     */
    public void openRingtonePicker() {
        // The current ringtoneUri, or the default notification URI when none is set, is passed as
        // both the default and the existing selection so the picker opens with it marked; the
        // silent choice is not offered.
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        Uri uri = ringtoneUri;
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uri);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        // If the picker cannot be started the error is swallowed and nothing changes; a successful
        // pick returns as request code 6 to onActivityResult.
        try {
            startActivityForResult(i, 6);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Leaves the summary unchanged when the ringtone is null or its title is null or empty.
     */
    public final void setRingtoneSummary(Ringtone r, Context context, Preference fp) {

        if (r != null) {

            final CharSequence title = r.getTitle(context);

            if (title != null && title.length() != 0) {

                fp.setSummary(title);
            }
        }
    }

    /**
     * Adds the change-PIN preference, plus the PIN-fingerprint preference when doAdd is true, and
     * then the fingerprint checkbox if fingerprint login is supported.
     */
    public final void setExtraPrefs(PreferenceScreen screen, boolean doAdd) {

        final PreferenceCategory category = (PreferenceCategory) screen.findPreference("security_root");
        if (category == null) return;

        category.addPreference(changePinPreference);

        if (doAdd) {
            category.addPreference(pinFingerprintPreference);
        }

        addFingerprintPreference(screen);
    }


    public final void addFingerprintPreference(PreferenceScreen screen) {

        // The fingerprint checkbox is re-added only once, and its checked state is restored from
        // fingerprintEnabled with the listener detached so that no fingerprint login change is sent.
        if (fingerprintSupported) {
            final PreferenceCategory category = (PreferenceCategory) screen.findPreference("security_root");
            Preference pin = category.findPreference(fingerprintPreference.getKey());
            if (pin == null) {

                category.addPreference(fingerprintPreference);

                Preference.OnPreferenceChangeListener listener = fingerprintPreference.getOnPreferenceChangeListener();
                fingerprintPreference.setOnPreferenceChangeListener(null);

                fingerprintPreference.setChecked(fingerprintEnabled);

                fingerprintPreference.setOnPreferenceChangeListener(listener);
            }
        }
    }

    public final void addPushPreference(PreferenceScreen screen) {

        final PreferenceCategory category = (PreferenceCategory) screen.findPreference("security_root");
        if (category != null) {
            category.addPreference(pushPreference);
        }
    }


    /**
     * Does nothing when the application setting already equals value, unless force is set.
     * Otherwise it stores the setting, reads the storage directory again, starts a MigrationTask
     * from oldDir to the new directory under code 18 only when their absolute paths differ, and
     * then calls applyChanges.
     */
    public final void setFileStorage(boolean value, _Application application, File oldDir, boolean force) {

        if (!force && application.isFileStorageEnabled() == value) return;

        application.setFileStorageEnabled(value);

        File dir = application.getStorageDir();
        if (!oldDir.getAbsolutePath().equals(dir.getAbsolutePath())) {

            // The host activity must implement ChatCallback, since the migration task reports to
            // it.
            final ChatCallback activity = (ChatCallback) getActivity();
            final MigrationTask task = new MigrationTask(activity, 18);
            task.execute(new Object[]{oldDir, dir});
        }

        application.applyChanges();
    }

    public final void setupStorage(PreferenceScreen ps, SharedPreferences prefs) {

        final ListPreference lp = (ListPreference)
                ps.findPreference(getString(R.string.preferenceFileStorage));

        final _Application application = (_Application) lp.getContext().getApplicationContext();
        boolean enabled = application.isFileStorageEnabled();

        // The storage list is selected by value "1" when file storage is enabled and "0" when it
        // is not.
        final int selected = setupListPreference(lp, enabled ? 1 : 0, R.array.file_storage);

        lp.setValueIndex(selected);
        lp.setOnPreferenceChangeListener((preference, newValue) -> onStorageSwitchChanged(preference, newValue));

        Preference fp = ps.findPreference(getString(R.string.preferenceFileStorageDir));

        setFileSummary(application.getStorageDir(), fp);

        // Clicking the storage-directory entry clears cached data only, while the clear-cache
        // entry also clears the database, through the clearAll flag of clearData.
        fp.setOnPreferenceClickListener(preference -> onClearCache(preference));

        fp = ps.findPreference(getString(R.string.preferenceClearcache));

        fp.setOnPreferenceClickListener(preference -> onClearAllData(preference));
    }

    /**
     * Updates the file storage setting, requesting the write permission first when needed.
     */
    public void setStorageEnabled(Preference preference, boolean enabled) {

        final _Application app = (_Application) preference.getContext().getApplicationContext();

        final File dir = app.getStorageDir();

        // Enabling without the write permission only requests it with code 8 and returns;
        // setFileStorage then runs from onPermissionsGranted. Disabling never asks for the
        // permission.
        if (enabled) {
            boolean granted = app.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!granted) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                return;
            }
        }
        setFileStorage(enabled, app, dir, false);
    }

    private boolean onStorageSwitchChanged(Preference preference, Object newValue) {

        final ListPreference lp = (ListPreference) preference;

        int selected = lp.findIndexOfValue(newValue.toString());
        final CharSequence item = lp.getEntries()[selected];
        lp.setSummary(item);

        final String value = newValue.toString();
        if (value != null) {
            // Only the exact string "1" enables storage: "1" gives true, while "0" or "10" gives
            // false.
            boolean enabled = value != null && 1 == value.length() && '1' == value.charAt(0);
            setStorageEnabled(preference, enabled);
        }

        // Always accepts the change, so the list value is stored even while a permission request
        // is still pending.
        return true;
    }

    public void setOnline(Preference preference, Boolean flag) {
        final _Application app = (_Application) preference.getContext().getApplicationContext();

        int code = 26;
        String apiCall = "setonlinesetting";
        ApiParams params = new ApiParams();

        // This fragment is both the request listener and the ChatCallback whose onError receives a
        // failure with id 26.
        final ChatCallback listener = this;
        final ApiRequest request = new ApiRequest(listener, code);
        final ApiRequest valued = request.withArg(flag);
        // The last parameter sends the flag as 1 or 0. A failure of request code 26 arrives in
        // onError, which reverts the checkbox.
        final Object[] requestParams = {app, apiCall, params, (flag) ? 1 : 0};

        valued.execute(requestParams);
    }

    private boolean onOnlineToggled(Preference p, Object newValue) {
        final Boolean flag = (Boolean) newValue;
        if (flag != null) {
            setOnline(p, flag);
        }
        // Always accepts the toggle, so the checkbox keeps its new value at once and is rolled
        // back only if the request later fails.
        return true;
    }

    /**
     * Works like launchPinPad but with "mde" 1 and request code 100, whose RESULT_OK goes to
     * onLoginResult; it returns without doing anything when detached.
     */
    public void openTextLogin() {

        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        Intent i = new Intent(activity, TextLoginDialogActivity.class);

        Bundle bundle = activity.getIntent().getExtras();

        i.putExtra("mde", 1);
        if (bundle != null) {
            i.putExtras(bundle);
        }

        startActivityForResult(i, 100);
    }

    /**
     * Clears cached data in the background and refreshes the file storage summary afterwards.
     *
     * @param pref     preference whose summary shows the file storage size
     * @param clearAll whether the database is cleared as well
     */
    public final void clearData(Preference pref, final boolean clearAll) {

        new UpgradeTask() {

            @Override
            public void onPreExecute() {
                // Event 17 before and task-finished 17 after bracket the work for the host
                // activity, each sent only while the fragment is still attached.
                final ChatCallback activity = (ChatCallback) SettingsFragment.this.getActivity();
                if (activity != null) {
                    activity.onEvent(17, null);
                }
            }

            @Override
            public Object runInBackground(Object... params) throws Throwable {
                // The base task's background work runs first; when clearAll is set the database is
                // cleared after it, and the base result is what the task returns.
                final Object result = super.runInBackground(params);
                final _Application application = (_Application) params[0];

                if (clearAll) {
                    final AppData db = application.getDatabase();
                    db.clearAll();
                }
                return result;
            }

            @Override
            public void onPostExecute(Object result) {
                final ChatCallback activity = (ChatCallback) SettingsFragment.this.getActivity();
                if (activity != null) {
                    activity.onTaskFinished(17, true, null);
                }

                try {
                    // When file is non-null after the run, the storage summary is recomputed for
                    // that directory; any error while doing so is ignored.
                    final File dir = file;
                    if (dir != null) {
                        updateFileSummary(SettingsFragment.this, dir, pref);
                    }
                } catch (Throwable ignored) {
                }
            }
        }.execute(new Object[]{pref.getContext().getApplicationContext()});
    }

    public final void initPreferences(PreferenceScreen preferenceScreen) {
    }

    private boolean onClearCache(Preference preference) {
        clearData(preference, false);
        return true;
    }

    private boolean onClearAllData(Preference preference) {
        clearData(preference, true);
        return true;
    }

    private boolean onNotificationsChanged(Preference preference, Object selectedValue) {

        if (selectedValue != null) {

            final Boolean value = ((Boolean) selectedValue);

            // The notifier state key is removed only when push is turned off while fingerprint login
            // is also off.
            if (!value && !fingerprintEnabled) {

                String key = preference.getContext().getString(R.string.key_notifier_state);
                AppPrefs.removeStoredKey(preference.getSharedPreferences(), key);
            }
            return true;
        }
        // A null value rejects the change, so the library stores nothing.
        return false;
    }

    private boolean onFingerprintChanged(Preference preference, Object selectedValue) {
        final boolean value = ((Boolean) selectedValue);

        fingerprintEnabled = value;

        // The fingerprint flag is updated in memory before it is sent, so a later addFingerprintPreference
        // restores the new state.
        AccountLoader.setFingerprintEnabled((_Application) preference.getContext().getApplicationContext(), preference, fingerprintEnabled, PushConstants.PUSH_SETTING);

        // Always accepts the change, so the checkbox value is stored whatever the AccountLoader
        // call does with it.
        return true;
    }

    private boolean onPinClicked(Preference preference) {
        launchPinPad();
        return true;
    }

    private boolean onModeChanged(PreferenceScreen screen, Preference preference, Object selectedValue) {
        final String stringValue = selectedValue.toString();
        Integer value = null;
        boolean success = false;
        try {
            // The choice is parsed as a base-10 int; a non-numeric value or applyMode returning
            // false rejects the change, so the list and summary keep the old mode. Example:
            // choosing "2" returns false via launchPinPad, and the list is later set by
            // onPinSetResult.
            value = Integer.parseInt(stringValue, 10);
        } catch (Throwable ignored) {
        }
        if (value != null) {
            success = applyMode(screen, preference, value);
        }

        // Set the summary to reflect the new value.
        if (success) {
            ListPreference listPreference = (ListPreference) preference;
            int idx = listPreference.findIndexOfValue(stringValue);
            CharSequence labels[] = listPreference.getEntries();
            listPreference.setSummary(labels[idx]);
        }

        return success;
    }

    private boolean onIntervalChanged(Preference preference, Object newValue) {
        ListPreference lp = (ListPreference) preference;
        final String stringValue = newValue.toString();

        int selected = lp.findIndexOfValue(stringValue);
        final CharSequence item = lp.getEntries()[selected];
        // The summary is updated before parsing, so a non-numeric value changes only the summary.
        // A numeric value is also stored as an int under the same key and passed to
        // Main.setPollingDelay.
        lp.setSummary(item);

        Integer value = null;
        try {
            value = Integer.parseInt(stringValue, 10);
        } catch (Throwable ignored) {
        }
        if (value != null) {

            int valueInt = value.intValue();

            AppPrefs.saveInt(preference.getSharedPreferences(), getString(R.string.preferenceKeySettings), valueInt);

            ((Main) getActivity()).setPollingDelay(value);
        }

        return true;
    }

    public final void setupEncryption(ListPreference lp, final SharedPreferences prefs) {

        final EncryptionType type = AppPrefs.getEncryptionType(prefs);

        // Stored RSA selects list index 0 and any other type index 1; in the listener index 0 maps
        // back to RSA and every other index to AES, so index 0 of R.array.encryption_types stands
        // for RSA.
        int index = 1;
        if (type == EncryptionType.RSA) {
            index = 0;
        }

        int selected = setupListPreference(lp, index, R.array.encryption_types);

        lp.setOnPreferenceChangeListener((preference, newValue) -> {

            ListPreference listPreference = (ListPreference) preference;
            int idx = listPreference.findIndexOfValue(newValue.toString());
            final CharSequence item = listPreference.getEntries()[idx];
            listPreference.setSummary(item);

            EncryptionType type2;
            if (idx == 0) {
                type2 = EncryptionType.RSA;

            } else {

                type2 = EncryptionType.AES;
            }

            AppPrefs.saveEncryptionType(prefs, type2);

            return true;
        });

        lp.setValueIndex(selected);
    }

    public final void setupDatabases(ListPreference lp, SharedPreferences prefs) {

        // Entries come from every DatabaseType in declaration order, each value being the type's
        // numeric value as text. selected is the index of the stored type, or 0 if none matches;
        // for example, a stored type that is the third constant gives index 2.
        final DatabaseType[] arr = DatabaseType.values();

        int selected = 0;

        int i = 0;
        String[] labels = new String[arr.length];
        String[] values = new String[arr.length];

        final Context context = lp.getContext();

        final DatabaseType type = AppPrefs.getFingerprintType(context);

        for (DatabaseType t : arr) {
            final String text = DatabaseType.getDisplayName(context, t);
            labels[i] = text;
            values[i] = String.valueOf(t.getValue());

            if (type == t) {

                selected = i;
            }
            i++;
        }

        lp.setEntries(labels);
        lp.setEntryValues(values);

        lp.setSummary(labels[selected]);

        lp.setOnPreferenceChangeListener((preference, newValue) -> {

            ListPreference listPreference = (ListPreference) preference;

            String stringValue = newValue.toString();
            int idx = listPreference.findIndexOfValue(stringValue);
            final CharSequence item = listPreference.getEntries()[idx];
            listPreference.setSummary(item);

            Integer value = null;
            try {
                value = Integer.parseInt(stringValue, 10);
            } catch (Throwable ignored) {
            }
            if (value != null) {

                final Context preferenceContext = preference.getContext();

                // An unknown numeric value falls back to RxFingerPrint through fromValue; after
                // saving, the application reloads its database.
                AppPrefs.saveFingerprintType(preferenceContext
                        , DatabaseType.fromValue(value, DatabaseType.RxFingerPrint));

                _Application application = (_Application) preferenceContext.getApplicationContext();
                application.reloadDatabase();
            }

            return true;
        });

        lp.setValueIndex(selected);
    }

    /**
     * Each array item is "value|label": the text before the first '|' becomes the entry value and
     * the text after it the label. The item whose value equals selectedValue as decimal text is
     * selected, otherwise the last index. An item without '|' stops the loop. Example: items
     * "5000|short" and "15000|long" with 15000 give index 1 and summary "long"; with 30000 the
     * last index, 1, is kept.
     */
    public final int setupListPreference(ListPreference lp, int selectedValue, int arrayResourceId) {
        String selected = Integer.toString(selectedValue);
        int selectedLen = selected.length();

        String[] list = getResources().getStringArray(arrayResourceId);

        String listItem = null;

        int selectedItem = list.length - 1;
        int i = 0;

        int index = 0;

        String[] labels = new String[list.length];
        String[] values = new String[list.length];

        for (String item : list) {
            index = item.indexOf('|');
            if (index == -1) {
                break;
            }
            listItem = item.substring(index + 1);
            labels[i] = listItem;

            listItem = item.substring(0, index);
            values[i] = listItem;
            index = listItem.length();
            // Equal length plus regionMatches over that whole length is an exact string match:
            // "15000" matches 15000, "1500" does not.
            if (index == selectedLen && listItem.regionMatches(0, selected, 0, index)) {

                selectedItem = i;
            }

            ++i;
        }

        lp.setEntries(labels);
        lp.setEntryValues(values);

        lp.setSummary(labels[selectedItem]);

        return selectedItem;
    }

    public final void setupIntervals(PreferenceScreen preferenceScreen, SharedPreferences prefs) {
        final String key = getString(R.string.preferenceKeySettings);
        ListPreference lp = (ListPreference) preferenceScreen.findPreference(key);
        final Preference.OnPreferenceChangeListener listener = (preference, newValue) -> onIntervalChanged(preference, newValue);

        // Nothing stored means 15000; a stored value not among the R.array.polling_intervals
        // values selects the last entry.
        int interval = prefs.getInt(key, 15000);

        int selectedItem = setupListPreference(lp, interval, R.array.polling_intervals);

        lp.setOnPreferenceChangeListener(listener);
        lp.setValueIndex(selectedItem);
    }

    /**
     * Returns whether the application can offer fingerprint login; without a context the cached value is returned.
     */
    public final boolean isFingerprintSupported() {

        final Context context = getContext();
        if (context == null) {
            return fingerprintSupported;
        } else {
            final _Application application = (_Application) context.getApplicationContext();
            return application.getNotificationSupport().isSupported(context);
        }
    }

    /**
     * Selects the given mode without triggering the change listener.
     */
    public final ListPreference selectMode(String modeValue, int selectedIndex) {

        // selectedIndex only picks the summary entry and must be modeValue's position in the list;
        // setValue also stores the value, while the detached listener keeps onModeChanged from
        // running.
        final Preference mode = findPreference(getString(R.string.preferenceModeKey));
        final Preference.OnPreferenceChangeListener listener = mode.getOnPreferenceChangeListener();
        mode.setOnPreferenceChangeListener(null);

        ListPreference lp = (ListPreference) mode;
        lp.setValue(modeValue);
        final CharSequence key = lp.getEntries()[selectedIndex];
        lp.setSummary(key);
        mode.setOnPreferenceChangeListener(listener);
        return lp;
    }

    @Override
    public void onError(int id, int code, String msg
            , Object tag) {

        // Only id 26, the online-setting request, is handled; every other error is ignored here.
        switch (id) {

            case 26:

                revertOnlineSetting((Boolean) tag);
                break;
        }
    }

    public boolean applyMode(PreferenceScreen screen, Preference preference, final int value) {
        // Reselecting the current mode returns false, so the list and stored state do not change.
        if (value == mode) {

            return false;
        }

        boolean success = false;

        // Mode 1 shows the push and fingerprint preferences. The field mode is set only after success, so
        // the inner comparison still sees the old mode.
        if (1 == value) {

            if (mode != value) {

                addPushPreference(getPreferenceScreen());

                addFingerprintPreference(getPreferenceScreen());
            } else {

                removeSecurityPrefs(getPreferenceScreen());
            }

            success = true;
        } else if (value == 0) {

            // For mode 0 the login dialog is started and the secure keys are cleared immediately,
            // and mode becomes 0, but success stays false, so the list itself is set to "0" only
            // by onLoginResult.
            openTextLogin();

            AppPrefs.clearSecureKeys(preference.getSharedPreferences());

            mode = value;
        } else {

            // Any value other than 0 and 1 removes the push entry; 2 goes through launchPinPad,
            // which returns false, and any other value is accepted at once without changing the
            // mode field.
            removePushPreference(screen);

            if (2 == value) {

                success = launchPinPad();
            } else {

                success = true;
            }
        }

        if (success) {

            // Switching to mode 1 clears the secure keys and the auth data, and removes the change-PIN
            // and PIN-fingerprint entries.
            if (1 == value) {

                mode = value;

                SharedPreferences prefs = preference.getSharedPreferences();
                AppPrefs.clearSecureKeys(prefs);
                AppPrefs.clearAuthData(false, prefs);

                removePinPrefs(screen);
            }
        }
        return success;
    }

    @Override
    public void onAttach(Activity activity) {
        // On attach the host Main activity is asked to close its drawer.
        super.onAttach(activity);
        ((Main) activity).onDrawerCloseRequested();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are dispatched; a cancelled login, pin pad or picker gets no
        // further handling here, though super still receives every result.
        if (Activity.RESULT_OK == resultCode) {

            switch (requestCode) {

                case 6: {

                    if (data != null) {
                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (uri != null) {
                            onRingtonePicked(uri);
                        }
                    }

                    break;
                }

                // result from login
                case 100:

                    onLoginResult(data);
                    break;
                case 101:
                    onPinSetResult(data);
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        ((Main) getActivity()).resetTitle();
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 8, from setStorageEnabled, is handled, and only when both arrays are
        // present.
        if (requestCode == 8 && permissions != null && grantResults != null) {
            onPermissionsGranted(permissions, grantResults);
        }
    }

    /**
     * Applies the result of the file write permission request.
     *
     * @param permissions  requested permissions
     * @param grantResults results for the requested permissions
     */
    public void onPermissionsGranted(String[] permissions, int[] grantResults) {

        int[] granted = grantResults;
        int totalLength = permissions.length;

        // When the array lengths differ, file storage is turned off. The list index is set to 0
        // (internal) with the listener detached, so no further permission request is made.
        if (totalLength != granted.length) {

            final String key = getString(R.string.preferenceFileStorage);
            final FragmentActivity fragmentActivity = getActivity();
            final ListPreference enabled = (fragmentActivity != null && getPreferenceScreen() != null)
                    ? (ListPreference) getPreferenceScreen().findPreference(key) : null;

            if (enabled != null) {
                final Preference.OnPreferenceChangeListener listener = enabled.getOnPreferenceChangeListener();
                enabled.setOnPreferenceChangeListener(null);
                final int newValue = 0;
                enabled.setValueIndex(newValue);
                enabled.setOnPreferenceChangeListener(listener);
            }
            final Context context = getContext();
            final _Application application = (context != null) ? (_Application) context.getApplicationContext() : null;
            if (application != null) {
                application.setFileStorageEnabled(false);
            }
            return;
        }

        int length = granted.length;
        int i = 0;

        int granted2 = 0;

        // Grants are counted over the permissions length and storage is enabled only if every
        // result is PERMISSION_GRANTED: one permission with GRANTED gives 1 == 1 and enables it,
        // DENIED gives 0 and nothing changes.
        while (i < totalLength) {
            if (granted[i] == PackageManager.PERMISSION_GRANTED) {
                granted2++;
            }
            ++i;
        }

        final boolean success = (granted2 == length);

        if (success) {
            final FragmentActivity activity = getActivity();

            if (activity != null) {

                _Application application = (_Application) activity.getApplication();
                // force bypasses the already-equal check in setFileStorage, and the directory from
                // getStorageDir(false) is the migration source when it differs from the new
                // storage directory.
                setFileStorage(true, application, application.getStorageDir(false), true);
            }
        }
    }

    /**
     * The ChatCallback events, results and task completions are not used by this fragment.
     */
    @Override
    public void onEvent(int code, Object data) {
    }

    @Override
    public void onResult(int code, Object data, Object data2) {
    }

    @Override
    public void onTaskFinished(int code, boolean success, Object data) {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        /**
         * Handles onClick events for preferences
         */

        final String key = preference.getKey();

        if (key == null) {

            return false;
        }

        boolean result = false;

        // A null or empty key is never handled; a key matches when it equals the start of the
        // resource string, over the key's full length.
        final int length = key.length();

        if (length == 0) {

            return false;
        }

        if (getString(R.string.preferenceRingtone).regionMatches(0, key, 0, length)) {

            showRingtonePicker();
            result = true;
        } else if (getString(R.string.preferenceSettings).regionMatches(0, key, 0, length)) {

            try {
                openNotificationSettings();
            } catch (Throwable ignored) {
            }

            result = true;
        }

        return result;
    }

    /**
     * Opens the notification settings screen of this application.
     */
    public final void openNotificationSettings() {
        Intent intent = new Intent();

        // API 26 and later use the public app notification settings action; API 21 to 25 use the
        // same action string with "app_package" and "app_uid" extras; older versions open the app
        // details page for a "package:" URI. Errors when detached are caught by onPreferenceClick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //for Android 5-7
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("app_package", getActivity().getPackageName())
                    .putExtra("app_uid", getActivity().getApplicationInfo().uid);
        } else {
            //for Android 4 . It will open app detail setting

            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));

        }
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fingerprint support is checked again on resume, but only after setupPreferences has
        // run.
        if (fingerprintPreference != null) {

            this.fingerprintSupported = isFingerprintSupported();
        }
    }

    /**
     * Lets the anonymous task in clearData refresh the storage summary through the given fragment.
     */
    public static void updateFileSummary(SettingsFragment fragment, File file, Preference pref) {
        fragment.setFileSummary(file, pref);
    }
}
