/*
 * Keeps the app's settings in one private SharedPreferences file named "digichat", opened once by
 * getPrefs and cached in the static prefs field, and offers typed helpers to read, write and
 * remove its keys. Helpers taking a Context reach the file through getPrefs, while the rest act on
 * whatever SharedPreferences they are given. Some edits use commit, which writes before returning,
 * and others use apply, which writes in the background. The stored state covers saved credentials,
 * the encryption type, the fingerprint database type and the last version shown in the what's-new
 * notice.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import ru.pritelin.R;

public class AppPrefs {
    /**
     * Null until the first getPrefs call; saveCredentials edits it directly right after calling
     * getPrefs.
     */
    public static SharedPreferences prefs;

    public static void removeKey(SharedPreferences p, String key) {
        p.edit().remove(key).apply();
    }

    public static void removeStoredKey(SharedPreferences p, String key) {
        p.edit().remove(key).apply();
    }

    public static void clearBaudata(Context c) {
        getPrefs(c).edit().remove("baudata").commit();
    }

    public static void clearBaudataPrefs(SharedPreferences p) {
        p.edit().remove("baudata").commit();
    }

    public static void clearSecureKeys(SharedPreferences p) {
        p.edit().remove("yDn1j").remove("yCn9m").apply();
    }

    public static String getBaudata(SharedPreferences p) {
        return p.getString("baudata", "");
    }

    public static void saveEncryptionType(SharedPreferences p, EncryptionType type) {
        p.edit().putString("WqTqd1v9", type == EncryptionType.RSA ? "RSA" : "AES").commit();
    }

    public static EncryptionType getEncryptionType(SharedPreferences p) {
        // Only the exact string "RSA" maps to RSA. A missing key defaults to "RSA", while "AES" or
        // any other stored text yields AES.
        return p.getString("WqTqd1v9", "RSA").equals("RSA") ? EncryptionType.RSA : EncryptionType.AES;
    }

    public static DatabaseType loadFingerprintType(SharedPreferences p) {
        DatabaseType defaultType = DatabaseType.RxFingerPrint;
        // The type is stored as its int value. When nothing is stored, RxFingerPrint's value is
        // read back, and fromValue also gets RxFingerPrint as its fallback.
        return DatabaseType.fromValue(p.getInt("fp_type", defaultType.getValue()), defaultType);
    }

    public static DatabaseType getFingerprintType(Context c) {
        return loadFingerprintType(getPrefs(c));
    }

    public static void saveFingerprintType(Context c, DatabaseType type) {
        saveInt(getPrefs(c), "fp_type", type.getValue());
    }

    public static boolean isStoredFlagSet(Context c, SharedPreferences p) {
        return p.getBoolean(c.getString(R.string.key_login_saved_flag), false);
    }

    public static void setStoredFlag(Context c, SharedPreferences p, boolean flag) {
        saveBoolean(p, c.getString(R.string.key_login_saved_flag), flag);
    }

    /**
     * Opens the file on the first call only, using the Context given then. Later calls return the
     * cached instance whatever Context they pass.
     */
    public static SharedPreferences getPrefs(Context c) {
        SharedPreferences preferences = prefs;
        if (preferences == null) {
            preferences = c.getSharedPreferences("digichat", Context.MODE_PRIVATE);
            prefs = preferences;
        }
        return preferences;
    }

    public static String getStoredLogin(SharedPreferences _prefs, Context context) {
        return _prefs.getString(context.getString(R.string.key_saved_login), "nilog");
    }

    public static void saveCredentials(String baudata, String login, Context context) {
        Context appContext = context.getApplicationContext();
        // Calling getPrefs here also fills the static prefs field that the next line edits.
        boolean clearFlag = getPrefs(appContext).getBoolean("d@v6", false);
        SharedPreferences.Editor editor = prefs.edit();
        // A null or empty baudata removes the stored value instead of saving an empty string, but
        // an empty login leaves the previously saved login untouched.
        if (TextUtils.isEmpty(baudata)) {
            editor.remove("baudata");
        } else {
            editor.putString("baudata", baudata);
        }
        if (!TextUtils.isEmpty(login)) {
            editor.putString(context.getString(R.string.key_saved_login), login);
        }
        // The d@v6 flag is reset only when it was set, so an unset flag stays absent.
        if (clearFlag) {
            editor.putBoolean("d@v6", false);
        }
        editor.commit();
    }

    public static void clearAuthData(boolean encKeys, SharedPreferences p) {
        SharedPreferences.Editor editor = p.edit()
                .remove("d@v6");
        // d@v6 is always removed; ysF1 only when encKeys is true.
        if (encKeys) {
            editor.remove("ysF1");
        }
        editor.apply();
    }

    public static void saveBoolean(SharedPreferences p, String key, boolean value) {
        p.edit().putBoolean(key, value).apply();
    }

    public static void saveInt(SharedPreferences p, String key, int value) {
        p.edit().putInt(key, value).apply();
    }

    public static void saveLong(SharedPreferences p, String key, long value) {
        p.edit().putLong(key, value).apply();
    }

    public static void saveString(SharedPreferences p, String key, String value) {
        p.edit().putString(key, value).apply();
    }

    public static boolean isWhatsNewPending(Context c) {
        SharedPreferences p = getPrefs(c);
        int previousVersion = p.getInt("last_whatsnew_announced_version", 0);
        // If the package lookup throws, -1 stays here and differs from the default 0, so the
        // notice counts as pending. Example: nothing stored and versionCode 12 gives 0 != 12, so
        // true; after saveWhatsNewVersion stores 12, it returns false.
        int currentVersion = -1;
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            currentVersion = pi.versionCode;
        } catch (Throwable e) {
        }
        boolean isNewVersion = previousVersion != currentVersion;
        return isNewVersion;
    }

    public static void saveWhatsNewVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            SharedPreferences p = getPrefs(c);
            // Nothing is stored when the lookup fails, so the notice stays pending.
            saveInt(p, "last_whatsnew_announced_version", pi.versionCode);
        } catch (Throwable e) {
        }
    }

    // Switches between RSA and AES, only when the fingerprint type is RxFingerPrint.
    public static void toggleEncryptionType(Context c) {
        if (c == null) {
            return;
        }
        SharedPreferences p = getPrefs(c);
        DatabaseType fpType = loadFingerprintType(p);
        if (fpType != DatabaseType.RxFingerPrint) {
            return;
        }
        EncryptionType type = getEncryptionType(p);
        // Example: a stored "RSA" (or no value) becomes "AES", and a stored "AES" becomes "RSA".
        EncryptionType newType = type == EncryptionType.RSA ? EncryptionType.AES : EncryptionType.RSA;
        saveEncryptionType(p, newType);
    }
}
