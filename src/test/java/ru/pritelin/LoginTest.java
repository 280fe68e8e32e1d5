/*
 * Covers the password login that TextLoginActivity runs for Main. It checks a good login, empty
 * fields, the server's refusal text, a later offline login, and an automatic login at restart when
 * the stay-signed-in box was ticked. One test checks RequestBodyWriter alone against a connection
 * whose output stream fails on each write. openTextLogin clicks the first-run button only when
 * Main has started nothing, then opens the login that was started. save types the credentials and
 * then calls settle.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities.TextLoginActivity;
import unnamed.RequestBodyWriter;

/** Password login and the restart with "stay signed in", and the rules they rest on. */
public class LoginTest extends AppTestBase {

    @Test
    public void goodLoginOpensTheChatList() {
        // With no SMS or master code stored, the login goes to the plain login method, not the mobile one.
        for (String mobile : new String[] {"loginmobile", "v2/loginmobile"}) server.fail(mobile);
        Main main = loginAsSeller().get();
        assertNotNull(app.getSession());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(Main.Section.Chats.name()));
        // The chat list shows the test server's chat Guest 7001.
        assertTrue(screenTexts(main).contains("Guest 7001"));
    }

    @Test
    public void anEmptyFieldIsNamedAndNothingIsSent() {
        TextLoginActivity login = openTextLogin(launchMain().get()).get();
        // An empty login is named as required and an empty password gets the invalid-password
        // text; neither finishes the activity or creates a session.
        save(login, "", SELLER_PASSWORD);
        assertTrue(screenTexts(login).contains(login.getString(R.string.error_field_required)));
        save(login, SELLER, "");
        assertTrue(screenTexts(login).contains(login.getString(R.string.error_invalid_password)));
        assertFalse(login.isFinishing());
        assertNull(app.getSession());
    }

    @Test
    public void aWrongPasswordShowsTheServersDesc() {
        TextLoginActivity login = openTextLogin(launchMain().get()).get();
        save(login, SELLER, "wrong");
        // The dialog shows the server's own desc text, and the password field is enabled again.
        assertEquals("Wrong login or password", latestDialogText());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.password).isEnabled());
        assertNull(app.getSession());

        // A quote in the login stays part of the login that the server looks up.
        ShadowDialog.getLatestDialog().dismiss();
        // The quoted login gets the same refusal text as the wrong password above.
        save(login, "o\"brien@example.com", SELLER_PASSWORD);
        assertEquals("Wrong login or password", latestDialogText());
    }

    @Test
    public void aFailedBodyWriteFailsTheRequest() throws Exception {
        // connect and disconnect do nothing, and the output stream throws on the first byte
        // written, so no network is touched.
        HttpURLConnection broken = new HttpURLConnection(new URL(server.url())) {
            @Override
            public OutputStream getOutputStream() {
                return new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        throw new IOException("Connection reset");
                    }
                };
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
        // The IOException from the stream must reach the caller of writeBody.
        assertThrows(IOException.class, () -> new RequestBodyWriter("{}").writeBody(broken));
    }

    @Test
    public void noServerAfterAFirstLoadLogsInOfflineByTheStoredHash() {
        // One online login comes first, and that activity is fully torn down before the server
        // becomes unreachable.
        loginAsSeller().pause().stop().destroy();
        setServerUrl(UNREACHABLE_URL);
        Main main = restartApp().get();
        TextLoginActivity login = openTextLogin(main).get();
        save(login, SELLER, "other");
        // Offline, a wrong password gets the contact-support text, not a server message.
        assertEquals(login.getString(R.string.error_contact_support), latestDialogText());
        save(login, SELLER, SELLER_PASSWORD);
        assertTrue(login.isFinishing());
        // The result intent carries offline=true, and Main still reaches the chat list after it is
        // delivered.
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("offline", false));
        deliverResult(main, login);
        settle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(Main.Section.Chats.name()));
    }

    @Test
    public void staySignedInLogsInAgainByItselfAtTheNextStart() {
        ActivityController<Main> first = launchMain();
        TextLoginActivity login = openTextLogin(first.get()).get();
        ((CheckBox) login.findViewById(android.R.id.checkbox)).setChecked(true);
        save(login, SELLER, SELLER_PASSWORD);
        deliverResult(first.get(), login);
        settle();
        first.pause().stop().destroy();

        Main main = restartApp().get();
        // Main starts no activity at the restart, yet a session exists and the chat list shows.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(app.getSession());
        assertTrue(screenTexts(main).contains("Guest 7001"));
    }

    /** Opens the text login that `from` started (the first-run "Log in" clicked when needed). */
    ActivityController<TextLoginActivity> openTextLogin(Main from) {
        // peekNextStartedActivity leaves the queue as it is, so an activity Main already started
        // is still there for openStartedTextLogin.
        if (shadowOf(from).peekNextStartedActivity() == null) from.findViewById(R.id.auth_pin_ok).performClick();
        return openStartedTextLogin(from);
    }

    void save(TextLoginActivity login, String email, String password) {
        typeLogin(login, email, password);
        settle();
    }
}
