package ru.pritelin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.fakes.RoboMenuItem;
import android.content.Intent;
import android.widget.EditText;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities.TextLoginActivity;
import stubserver.StubServer;
import unnamed.AppPrefs;

/** Runs the app in Robolectric against a fresh server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected StubServer server;
    protected _Application app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        app = (_Application) RuntimeEnvironment.getApplication();
        AppPrefs.getPrefs(app).edit().putString("server_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected ActivityController<Main> launchMain() {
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
        main.get().findViewById(R.id.auth_pin_ok).performClick();
        ActivityController<TextLoginActivity> login = submitLogin(main.get(), email, password);
        deliverResult(main.get(), login.get());
        settle();
        return main;
    }

    /** Opens the text login that `from` started, types the e-mail and password and saves them. */
    protected ActivityController<TextLoginActivity> submitLogin(Activity from, String email, String password) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<TextLoginActivity> login = Robolectric.buildActivity(TextLoginActivity.class, intent).setup();
        ((EditText) login.get().findViewById(R.id.email)).setText(email);
        ((EditText) login.get().findViewById(R.id.password)).setText(password);
        login.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor(() -> login.get().isFinishing());
        return login;
    }

    /** Hands a finished activity's result back to the activity that started it. */
    protected void deliverResult(Activity starter, Activity finished) {
        Intent started = finished.getIntent();
        shadowOf(starter).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Runs the main looper until the requests in flight are answered. */
    protected void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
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
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
