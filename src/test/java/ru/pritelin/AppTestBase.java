package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.fakes.RoboMenuItem;
import android.content.Intent;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities.PinPadActivity;
import ru.pritelin.ui.activities.TextLoginActivity;
import stubserver.StubServer;
import unnamed.AppPrefs;
import unnamed.TabbedMessagesFragment;

/** Runs the app in Robolectric against a fresh server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /** The stand-in's seller account (data.json). */
    protected static final String SELLER = "seller@example.com", SELLER_PASSWORD = "secret";
    /** A server address where nothing answers. */
    protected static final String UNREACHABLE_URL = "http://127.0.0.1:1";

    protected StubServer server;
    protected _Application app;

    /**
     * Each test starts from its own application's (empty) prefs, pointed at its own stand-in. AppPrefs keeps the
     * first prefs it opened in a static field, which outlives the test's application in Robolectric: it is cleared
     * before anything opens them.
     */
    @Before
    public void startServer() throws Exception {
        AppPrefs.prefs = null;
        app = (_Application) RuntimeEnvironment.getApplication();
        server = StubServer.start(0);
        setServerUrl(server.url());
        // Universal Image Loader is a singleton: set it up again with this test's application (and its session).
        ImageLoader loader = ImageLoader.getInstance();
        if (loader.isInited()) loader.destroy();
        app.getImageLoader();
    }

    /** Points the app at this server address (read by each request). */
    protected void setServerUrl(String url) {
        // commit writes before returning, so the first request already reads this address.
        AppPrefs.getPrefs(app).edit().putString("server_url", url).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected ActivityController<Main> launchMain() {
        // setup takes the activity to resumed; settle lets its first requests be answered.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        settle();
        return main;
    }

    /**
     * Logs in as a user does on a fresh install: the first screen's "Log in" opens the text login, the e-mail and
     * password are typed and saved, and its result goes back to Main, which then loads the chat list.
     */
    protected ActivityController<Main> loginWithPassword(String email, String password) {
        ActivityController<Main> main = launchMain();
        // On a fresh install this is the first screen's "Log in" button.
        main.get().findViewById(R.id.auth_pin_ok).performClick();
        ActivityController<TextLoginActivity> login = submitLogin(main.get(), email, password);
        // Main loads the chat list only once it gets the login's result.
        deliverResult(main.get(), login.get());
        settle();
        return main;
    }

    /** Logs in as the stand-in's seller, the way loginWithPassword does. */
    protected ActivityController<Main> loginAsSeller() {
        return loginWithPassword(SELLER, SELLER_PASSWORD);
    }

    /** Opens the text login that `from` started, types the e-mail and password and saves them. */
    protected ActivityController<TextLoginActivity> submitLogin(Activity from, String email, String password) {
        ActivityController<TextLoginActivity> login = openStartedTextLogin(from);
        typeLogin(login.get(), email, password);
        // The login finishes once its save is accepted. This waits at most 10 seconds.
        waitFor(() -> login.get().isFinishing());
        return login;
    }

    /** Opens the text login that `from` started. */
    protected static ActivityController<TextLoginActivity> openStartedTextLogin(Activity from) {
        // Takes the intent off the started queue, so a second call gets the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(TextLoginActivity.class, intent).setup();
    }

    /** Types the e-mail and password into a login screen (text login or its dialog form) and taps Save. */
    protected static void typeLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Save is a menu action, so it is picked through a fake menu item.
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
    }

    /** Hands a finished activity's result back to the activity that started it. */
    protected void deliverResult(Activity starter, Activity finished) {
        Intent started = finished.getIntent();
        // The finished activity's intent is how the starter's request code is found.
        shadowOf(starter).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Runs the main looper until the requests in flight are answered. */
    protected void settle() {
        // Always runs the full 1.5 seconds, whatever is pending.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                // The sleep gives the request threads time, and each idle runs what they posted
                // back.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Runs what was posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Gives up silently after 10 seconds, so callers must check the condition themselves.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts the activity's window shows, in layout order. */
    protected static List<String> screenTexts(Activity activity) {
        return screenTexts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        // Invisible and gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            // An empty field shows its hint instead.
            if (t == null || t.length() == 0) t = ((TextView) view).getHint();
            if (t != null && t.length() > 0) texts.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    protected static void savePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // At least 1 by 1, because createBitmap throws for a zero size, which a view that is not
        // laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts a view (a page, a dialog's window) shows, in layout order. */
    protected static List<String> screenTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The chat list (the "Chats" section). */
    protected static TabbedMessagesFragment chats(Main main) {
        return (TabbedMessagesFragment) main.getSupportFragmentManager().findFragmentByTag("Chats");
    }

    /** Taps the chat list's tab (0 visitors .. 3 support), then the row that shows name; the chat opens. */
    protected void openChatRow(Main main, int tab, String name) {
        TabbedMessagesFragment chats = chats(main);
        chats.tabLayout.getTabView(tab).performClick();
        // Advances the looper clock 300 ms so the tab switch's delayed work runs before the row is
        // looked up.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        tapRow(chats.getPageListView(tab), name);
        settle();
    }

    /** Logs in as the seller and opens the chat that shows name in the chat list's tab. */
    protected Main openChat(int tab, String name) {
        Main main = loginAsSeller().get();
        openChatRow(main, tab, name);
        return main;
    }

    /** The open chat's message list. */
    protected static ListView messageList(Main main) {
        return main.findViewById(R.id.swipe_container).findViewById(android.R.id.list);
    }

    /** Whether the fragment with this tag is on screen. */
    protected static boolean shown(Main main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is added but hidden counts as not shown.
        return f != null && f.isVisible();
    }

    /** The message of the latest dialog while it is showing, else null. */
    protected static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Taps the button (DialogInterface.BUTTON_POSITIVE ...) of the latest alert dialog. */
    protected void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Lets whatever the button started finish.
        settle();
    }

    /**
     * Answers the activity's last permission request, which must ask for the storage permission, with "Allow";
     * returns the request.
     */
    protected ShadowActivity.PermissionsRequest grantStoragePermission(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granted in the app first, so a permission check after the callback agrees with the
        // delivered result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        return request;
    }

    /** Taps the first row of the list that shows text. */
    protected static void tapRow(android.widget.ListView list, String text) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (String.join(" ", screenTexts(list.getChildAt(i))).contains(text)) {
                // Only rows on screen are children, so the adapter position adds the first visible
                // one.
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        // The message lists what the list shows, to make clear why nothing matched.
        throw new AssertionError("No row shows " + text + ": " + screenTexts(list));
    }

    /** Taps the item with this title in the popup menu on screen. */
    protected static void tapPopupItem(String title) {
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // Searches from the newest window back, so the popup on top is searched first.
        for (int w = names.length - 1; w >= 0; w--) {
            android.widget.ListView list = menuList(windows.getRootView(names[w]));
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (title.contentEquals(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        throw new AssertionError("No popup item " + title);
    }

    private static android.widget.ListView menuList(View view) {
        // A list counts as a menu only when it is not empty and holds MenuItems. The search is
        // depth first, and the first match wins.
        if (view instanceof android.widget.ListView && ((android.widget.ListView) view).getCount() > 0
                && ((android.widget.ListView) view).getAdapter().getItem(0) instanceof android.view.MenuItem)
            return (android.widget.ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView list = menuList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Picks the drawer's item (R.id.chats, R.id.settings ...) as the user does; returns it. */
    protected android.view.MenuItem pickDrawerItem(Main main, int itemId) {
        android.view.MenuItem item = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(itemId);
        // Calls the selection directly, so the drawer is never opened.
        main.onNavigationItemSelected(item);
        settle();
        return item;
    }

    /** Taps the PIN pad's digits. */
    protected static void typePin(Activity pad, String pin) {
        int[] digits = {R.id.digitButton0, R.id.digitButton1, R.id.digitButton2, R.id.digitButton3, R.id.digitButton4,
                R.id.digitButton5, R.id.digitButton6, R.id.digitButton7, R.id.digitButton8, R.id.digitButton9};
        // pin must be digits only: '7' taps digitButton7.
        for (char c : pin.toCharArray()) pad.findViewById(digits[c - '0']).performClick();
    }

    /**
     * Logs in as the seller, accepts the "set up a PIN?" prompt and sets pin on the PIN pad it opens (typed twice);
     * returns the logged-in Main.
     */
    protected ActivityController<Main> loginAndSetPin(String pin) {
        ActivityController<Main> main = loginAsSeller();
        // Accepts the PIN set-up prompt shown after login.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The pad must be started with mde 2.
        assertEquals(2, intent.getIntExtra("mde", 0));
        PinPadActivity pad = Robolectric.buildActivity(PinPadActivity.class, intent).setup().get();
        typePin(pad, pin);
        settle();
        // The second entry confirms the first.
        typePin(pad, pin);
        settle();
        // The pad must have finished with RESULT_OK before its result goes to Main.
        assertEquals(PinPadActivity.RESULT_OK, shadowOf(pad).getResultCode());
        deliverResult(main.get(), pad);
        settle();
        return main;
    }

    /** Starts Main again as after a restart of the app's process: nothing of the last login is held in memory. */
    protected ActivityController<Main> restartApp() {
        // Only in-memory state is cleared. Prefs are kept, so a saved login or PIN survives as it
        // would after a real restart.
        app.setLogin(null);
        app.setSessionId(null);
        app.setPasswordHash(null);
        app.setSecret(null);
        app.reloadDatabase();
        return launchMain();
    }
}
