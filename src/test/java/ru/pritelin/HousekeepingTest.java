/*
 * Checks Main's start-up chores against state seeded straight into the database and preferences.
 * Unsent MESSAGES rows are moved to state 8, and a handledVersion behind the current one wipes
 * them. The PIN prompt shows once, and the what's-new dialog appears on a later login. Files in
 * the internal storage folder move to the external one once the storage permission is granted.
 * Each test seeds its state, launches Main, and then reads the tables, the files or the latest
 * dialog.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import ru.pritelin.ui.activities.Main;
import unnamed.AppPrefs;

/** What Main does at start-up besides the login. */
public class HousekeepingTest extends AppTestBase {

    /**
     * Counts MESSAGES rows whose STATE equals state; the number is bound as a string argument, so
     * 2 is passed as "2".
     */
    private long messages(int state) {
        return DatabaseUtils.queryNumEntries(app.getDbHelper().getReadableDatabase(), "MESSAGES", "STATE=?",
                new String[]{String.valueOf(state)});
    }

    @Test
    public void unsentMessagesBecomeFailedAndANewVersionWipesThem() {
        ContentValues row = new ContentValues();
        row.put("ID", 0);
        row.put("CORR_ID", 7001);
        row.put("CORR_TYPE", "visitor");
        row.put("MESSAGE", "pending");
        row.put("DATE_WRITE", 1L);
        // State 2 is the value the first launch must turn into 8.
        row.put("STATE", 2);
        app.getDbHelper().getWritableDatabase().insert("MESSAGES", null, row);
        SharedPreferences prefs = AppPrefs.getPrefs(app);
        // With handledVersion already 1, the first launch only changes the row's state, so the row
        // is still there to count.
        prefs.edit().putInt("handledVersion", 1).commit();

        launchMain();
        assertEquals(0, messages(2));
        assertEquals(1, messages(8));

        // Resetting to 0 makes the next launch wipe; the wipe may end after launchMain returns, so
        // the test waits for it.
        prefs.edit().putInt("handledVersion", 0).commit();
        launchMain();
        waitFor(() -> messages(8) == 0);
        assertEquals(0, messages(8));
        // The launch writes 1 back into handledVersion once the wipe is done.
        assertEquals(1, prefs.getInt("handledVersion", 0));
    }

    @Test
    public void pinPromptOnlyOnceThenWhatsNew() {
        loginAsSeller();
        assertEquals(app.getString(R.string.confirm_setup_pin), latestDialogText());
        ShadowDialog.getLatestDialog().dismiss();

        // With the announced version reset to 0, the second login shows the what's-new text in
        // place of the PIN prompt.
        AppPrefs.getPrefs(app).edit().putInt("last_whatsnew_announced_version", 0).commit();
        Main again = restartApp().get();
        deliverResult(again, submitLogin(again, SELLER, SELLER_PASSWORD).get());
        settle();
        assertEquals(app.getString(R.string.auth_whats_new_text), latestDialogText());
    }

    @Test
    public void storagePermissionAtStartMovesTheFiles() throws Exception {
        AppPrefs.getPrefs(app).edit().putBoolean(app.getString(R.string.use_external_storage), true).commit();
        File internal = app.getStorageDir(false);
        internal.mkdirs();
        Files.writeString(new File(internal, "f.txt").toPath(), "F");

        Main main = loginAsSeller().get();
        // The storage permission asked at start carries request code 6.
        assertEquals(6, grantStoragePermission(main).requestCode);
        File moved = new File(app.getStorageDir(true), "f.txt");
        waitFor(moved::exists);

        assertTrue(moved.exists());
        assertFalse(new File(internal, "f.txt").exists());
        // The PIN prompt still follows once the move is done.
        assertEquals(app.getString(R.string.confirm_setup_pin), latestDialogText());
    }
}
