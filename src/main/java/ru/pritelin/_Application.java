package ru.pritelin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ApiParams;
import unnamed.ApiRequest;
import unnamed.AppData;
import unnamed.AppPrefs;
import unnamed.AuthProviderFactory;
import unnamed.ChatDatabase;
import unnamed.CipherProvider;
import unnamed.DeviceIds;
import unnamed.LogUtilsKt;
import unnamed.PermissionChecker;
import unnamed.PromptConfig;
import unnamed.Storage;

/**
 * The application: the login state of this run (login, password hash, session), the server address, the
 * message database, the image loader, the file storage and the fingerprint provider.
 */
public class _Application extends Application {

    public static boolean debugMode;

    public String login;
    public String passwordHash;
    public String sessionId;
    public Object secret;
    public boolean forcePush;
    public boolean initialized;

    public ChatDatabase dbHelper;
    public AppData database;
    public CipherProvider cipherProvider;
    public ImageLoader imageLoader;

    public final SessionSettings sessionSettings = new SessionSettings();
    public final Cache cache = new Cache();
    public final NotificationSupport notificationSupport = new NotificationSupport();

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken from the manifest's debuggable flag, so a release build runs with it false. It is
        // set before configureLogging, which receives it.
        debugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        LogUtilsKt.configureLogging(this, debugMode);
    }

    /** The server address: the "server_url" setting, by default the address the code names. */
    public String getServerUrl() {
        return AppPrefs.getPrefs(this).getString("server_url", ApiRequest.DEFAULT_SERVER);
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    /** The password hash of the current login (sent again on a repeated login). */
    public String getToken() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    /** The value the fingerprint unlock gave back, passed with a repeated login; null without one. */
    public Object getSecret() {
        return secret;
    }

    public void setSecret(Object secret) {
        this.secret = secret;
    }

    /** The session id of the server; null while not logged in. */
    public String getSession() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setForcePush(boolean forcePush) {
        this.forcePush = forcePush;
    }

    /**
     * Registers this device for the account's notifications on the server: once per login, or again when
     * forcePush is set (another account logged in).
     */
    public void registerPush(String token, Activity activity, Boolean enabled) {
        // Registration needs a token and a session. An empty token is skipped like a null one.
        if (token == null || token.length() == 0 || getSession() == null) return;

        SharedPreferences prefs = AppPrefs.getPrefs(this);
        String registered = prefs.getString("push_login", null);
        // The same login as the one saved under "push_login" is not registered twice unless
        // forcePush is set. A null login never matches, so it is always sent.
        if (!forcePush && login != null && login.equals(registered)) return;

        // forcePush counts for one registration only. "push_login" is written before the request
        // goes out, and the request has no callback, so the next call with this login is skipped
        // whatever the server replied.
        forcePush = false;
        AppPrefs.saveString(prefs, "push_login", login);
        // A null enabled is sent as 0.
        new ApiRequest(null, 0).setSilent(true)
                .execute(this, "registerpush", new ApiParams(), DeviceIds.get(this), Boolean.TRUE.equals(enabled) ? 1 : 0);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public SessionSettings getSessionSettings() {
        return sessionSettings;
    }

    public Cache getCache() {
        return cache;
    }

    public boolean hasPermission(String permission) {
        return PermissionChecker.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //region database

    public synchronized ChatDatabase getDbHelper() {
        // Built on first use under the application's lock, so there is only ever one helper.
        // getDatabase takes the same lock again, which Java allows.
        if (dbHelper == null) dbHelper = new ChatDatabase(this);
        return dbHelper;
    }

    public synchronized AppData getDatabase() {
        if (database == null) database = new AppData(getDbHelper());
        return database;
    }

    /** The fingerprint provider of the type chosen in the settings. */
    public synchronized CipherProvider getCipherProvider() {
        // The fingerprint type is read only when the provider is built. A later change takes
        // effect only after reloadDatabase drops the provider.
        if (cipherProvider == null) {
            cipherProvider = AuthProviderFactory.createProvider(AppPrefs.getFingerprintType(this), this,
                    new Storage(this), new PromptConfig());
        }
        return cipherProvider;
    }

    /** Drops the fingerprint provider after its type changed; the next use makes one of the new type. */
    public synchronized void reloadDatabase() {
        // The old provider is disposed before it is dropped. The next getCipherProvider builds one
        // of the type now set.
        if (cipherProvider != null) cipherProvider.dispose();
        cipherProvider = null;
    }

    public NotificationSupport getNotificationSupport() {
        return notificationSupport;
    }

    //endregion

    //region files

    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
            // The loader is shared by the whole process. MessageFileDownloader is installed only
            // if this call is the one that initialises it.
            if (!imageLoader.isInited()) {
                imageLoader.init(new ImageLoaderConfiguration.Builder(this)
                        .imageDownloader(new MessageFileDownloader(this))
                        .build());
            }
        }
        return imageLoader;
    }

    public int getMaxImageSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Two thirds of the shorter side: 1080×1920 gives 1080*2/3 = 720. Multiplying before
        // dividing keeps the integer result exact.
        return Math.min(dm.widthPixels, dm.heightPixels) * 2 / 3;
    }

    /** The "files on the shared storage" setting, under the key Main.ensureStoragePermission reads. */
    public boolean isFileStorageEnabled() {
        return AppPrefs.getPrefs(this).getBoolean(getString(R.string.use_external_storage), false);
    }

    public void setFileStorageEnabled(boolean enabled) {
        AppPrefs.saveBoolean(AppPrefs.getPrefs(this), getString(R.string.use_external_storage), enabled);
    }

    /** The folder of the received files: the shared storage when external is set, else the app's own. */
    public File getStorageDir(boolean external) {
        // The shared folder is "Pritelin" at the root of external storage; the private one is
        // "files" under getFilesDir.
        if (external) return new File(Environment.getExternalStorageDirectory(), "Pritelin");
        return new File(getFilesDir(), "files");
    }

    public File getStorageDir() {
        return getStorageDir(isFileStorageEnabled());
    }

    /** After the storage setting changed: the new folder is made. */
    public void applyChanges() {
        // An existing folder is left as it is; the result of mkdirs is not looked at.
        getStorageDir().mkdirs();
    }

    //endregion

    /** "Stay signed in" as stored by the login ("d@v6"). */
    public static class SessionSettings {
        public boolean isKeepSignedIn(Context context) {
            return AppPrefs.getPrefs(context).getBoolean("d@v6", false);
        }
    }

    /** What was loaded for the current account: the images in memory and on disk. */
    public class Cache {
        public void clear() {
            // This builds and initialises the loader if nothing has used it yet.
            ImageLoader loader = getImageLoader();
            loader.clearMemoryCache();
            loader.clearDiskCache();
        }
    }

    /** Whether the fingerprint login can be offered on this device. */
    public class NotificationSupport {
        public boolean isSupported(Context context) {
            // The first call builds the cipher provider of the configured type.
            return getCipherProvider().isAvailable(context);
        }
    }

    /** Serves msgfile://<name> (a file of a message) from the server; other addresses as usual. */
    public static class MessageFileDownloader extends BaseImageDownloader {
        public final _Application app;

        public MessageFileDownloader(_Application app) {
            super(app);
            this.app = app;
        }

        @Override
        public InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
            // Everything after the scheme is the name. It becomes one URL-encoded p= argument, and
            // buildUrl adds the session.
            if (imageUri.startsWith("msgfile://")) {
                String name = imageUri.substring("msgfile://".length());
                // A null parser at index 2 is fine: buildUrl never reads that slot.
                String url = new ApiRequest(null, 0).buildUrl(new Object[]{app, "msgfile", null, name});
                // The server URL goes through the library's normal network path, with its timeouts
                // and redirects.
                return getStreamFromNetwork(url, extra);
            }
            return super.getStreamFromOtherSource(imageUri, extra);
        }
    }
}
