/*
 * Opens Settings after a seller login and checks each preference against its effect. The
 * login-mode list starts the PIN pad or the text login and writes or removes the stored keys. The
 * polling interval reaches Main, the online checkbox is reverted on a server error, the file
 * storage choice moves files, and clear-all empties the tables. openSettings runs before each test
 * and fills the main, settings and prefs fields that the helpers share.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities.PinPadActivity;
import ru.pritelin.ui.activities.TextLoginDialogActivity;
import unnamed.AppPrefs;
import unnamed.SettingsFragment;

/** Each settings item does what its code says. */
public class SettingsTest extends AppTestBase {
    private Main main;
    private SettingsFragment settings;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        prefs = AppPrefs.getPrefs(app);
        main = loginAsSeller().get();
        pickDrawerItem(main, R.id.settings);
        settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("Settings");
    }

    /** Taps the list item and picks value in its dialog. */
    private ListPreference pick(int key, String value) {
        ListPreference list = settings.findPreference(app.getString(key));
        list.performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The value's index among the list's entries is used as the child position in the dialog's
        // list view; an unknown value gives -1.
        int index = list.findIndexOfValue(value);
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(index), index, index);
        settle();
        return list;
    }

    private <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each call gets the next
        // activity Main started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void loginModeSwitchesBetweenPinPasswordAndStaySignedIn() {
        ListPreference mode = settings.findPreference(app.getString(R.string.preferenceModeKey));
        // Every test starts in mode 1.
        assertEquals("1", mode.getValue());
        main.getIntent().putExtra("name", "partner_shop"); // Main's extras go along to the login screens

        pick(R.string.preferenceModeKey, "2");
        PinPadActivity pad = started(PinPadActivity.class);
        // Mode 2 opens the pad with mde 2 and the name extra copied from Main's intent.
        assertEquals(2, pad.getIntent().getIntExtra("mde", 0));
        assertEquals("partner_shop", pad.getIntent().getStringExtra("name"));
        // The PIN is typed twice. Only after the result is delivered does the list read 2, with
        // yCn9m holding 2.
        typePin(pad, "2468");
        typePin(pad, "2468");
        deliverResult(main, pad);
        assertEquals("2", mode.getValue());
        assertEquals(2, prefs.getInt("yCn9m", 1));

        // The value under yDn1j is kept so the change that follows can be shown to replace it.
        String pinHash = prefs.getString("yDn1j", null);
        settings.findPreference(app.getString(R.string.preferenceClearkey)).performClick(); // change PIN
        pad = started(PinPadActivity.class);
        typePin(pad, "1111");
        typePin(pad, "1111");
        deliverResult(main, pad);
        assertNotEquals(pinHash, prefs.getString("yDn1j", null));

        pick(R.string.preferenceModeKey, "1");
        assertEquals("1", mode.getValue());
        // Going back to mode 1 removes both yCn9m and yDn1j.
        assertFalse(prefs.contains("yCn9m"));
        assertFalse(prefs.contains("yDn1j"));

        pick(R.string.preferenceModeKey, "0");
        TextLoginDialogActivity login = started(TextLoginDialogActivity.class);
        // Mode 0 opens the dialog login with mde 1 and the name extra; delivering its result sets
        // the list to 0 and d@v6 to true.
        assertEquals(1, login.getIntent().getIntExtra("mde", 0));
        assertEquals("partner_shop", login.getIntent().getStringExtra("name"));
        typeLogin(login, SELLER, SELLER_PASSWORD);
        // The dialog login finishes only after the server answers, so the test waits before it
        // delivers the result.
        waitFor(login::isFinishing);
        deliverResult(main, login);
        assertEquals("0", mode.getValue());
        assertTrue(prefs.getBoolean("d@v6", false));
    }

    @Test
    public void pollingIntervalGoesToMain() {
        pick(R.string.preferenceKeySettings, "5000");
        // The chosen value lands both in main.refreshDelay and in the preference as an int;
        // choosing 0 turns polling off.
        assertEquals(5000, main.refreshDelay);
        assertEquals(5000, prefs.getInt(app.getString(R.string.preferenceKeySettings), 0));
        pick(R.string.preferenceKeySettings, "0");
        assertFalse(main.polling);
    }

    @Test
    public void onlineSettingIsRevertedWithAMessageOnAServerError() {
        CheckBoxPreference online = settings.findPreference(app.getString(R.string.preferenceNotificationsEnabled));
        assertTrue(online.isChecked());
        // With the server unreachable, the click is undone: the box and the stored value stay true
        // and an error text shows.
        setServerUrl(UNREACHABLE_URL);
        online.performClick();
        settle();
        assertTrue(online.isChecked());
        assertTrue(prefs.getBoolean(app.getString(R.string.preferenceNotificationsEnabled), false));
        assertTrue(screenTexts(main).contains(app.getString(R.string.error_online_setting)));
    }

    @Test
    public void fileStorageMoveTakesTheFilesAlong() throws Exception {
        File internal = app.getStorageDir(false);
        internal.mkdirs();
        Files.writeString(new File(internal, "a.txt").toPath(), "A");

        // Value 1 turns file storage on; the move starts after the permission is granted and may
        // end later, hence the wait.
        pick(R.string.preferenceFileStorage, "1");
        grantStoragePermission(main);
        waitFor(() -> new File(app.getStorageDir(true), "a.txt").exists());

        assertTrue(app.isFileStorageEnabled());
        // The file keeps its content in the new folder and is gone from the internal one.
        assertEquals("A", Files.readString(new File(app.getStorageDir(true), "a.txt").toPath()));
        assertFalse(new File(internal, "a.txt").exists());
    }

    @Test
    public void clearAllEmptiesTheDatabase() {
        // The login fills CHATS, so an empty table afterwards proves that clear-all ran.
        assertTrue(count("CHATS") > 0);
        settings.findPreference(app.getString(R.string.preferenceClearcache)).performClick();
        waitFor(() -> count("CHATS") == 0);
        assertEquals(0, count("CHATS"));
        assertEquals(0, count("MESSAGES"));
    }

    private long count(String table) {
        // Counts every row of the table, with no condition.
        return DatabaseUtils.queryNumEntries(app.getDbHelper().getReadableDatabase(), table);
    }
}
