/*
 * Checks the PIN unlock of PinPadActivity after a PIN was set at the prompt that follows a first
 * login. The right PIN gives RESULT_OK and restores the session. A wrong PIN shows the wrong-PIN
 * dialog and empties the pad. The use-password button hands over to the text login. Each test
 * restarts Main through restartWithPin, and openPinPad builds the pad from the intent Main
 * started.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities.PinPadActivity;
import ru.pritelin.ui.activities.TextLoginActivity;

/** A PIN set at the onboarding prompt unlocks the next start; a wrong PIN; the switch to the password. */
public class PinTest extends AppTestBase {

    @Test
    public void aPinSetAfterLoginUnlocksTheNextStart() {
        Main main = restartWithPin("1234");
        PinPadActivity pad = openPinPad(main);
        typePin(pad, "1234");
        settle();
        // The result code is read on the pad before the result is delivered to Main, which then
        // shows the chat list.
        assertEquals(PinPadActivity.RESULT_OK, shadowOf(pad).getResultCode());
        deliverResult(main, pad);
        settle();
        assertNotNull(app.getSession());
        assertTrue(screenTexts(main).contains("Guest 7001"));
    }

    @Test
    public void aWrongPinShowsPinDialogAndClearsTheFields() {
        Main main = restartWithPin("1234");
        PinPadActivity pad = openPinPad(main);
        typePin(pad, "9999");
        settle();
        assertEquals(pad.getString(R.string.auth_pin_wrong), latestDialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the dialog each of the four digits reads -1, so a new try starts on an empty pad.
        assertEquals("-1-1-1-1", pad.pinPad.getPin());
        assertFalse(pad.isFinishing());
        // The pad stays open, and the right PIN then succeeds.
        typePin(pad, "1234");
        settle();
        assertEquals(PinPadActivity.RESULT_OK, shadowOf(pad).getResultCode());
    }

    @Test
    public void usePasswordReachesTheTextLogin() {
        Main main = restartWithPin("1234");
        PinPadActivity pad = openPinPad(main);
        pad.findViewById(R.id.auth_use_password).performClick();
        // Choosing the password puts mde 6 on the pad's result.
        assertEquals(6, shadowOf(pad).getResultIntent().getIntExtra("mde", 0));
        deliverResult(main, pad);
        // After that result Main starts the text login, where the password completes the login.
        ActivityController<TextLoginActivity> login = submitLogin(main, SELLER, SELLER_PASSWORD);
        deliverResult(main, login.get());
        settle();
        assertTrue(screenTexts(main).contains("Guest 7001"));
    }

    /** Logs in, sets `pin` at the "set up a PIN?" prompt, and starts Main again as after a restart. */
    Main restartWithPin(String pin) {
        ActivityController<Main> first = loginAndSetPin(pin);
        // Tearing down the first Main lets the next launch run as after a restart.
        first.pause().stop().destroy();
        return restartApp().get();
    }

    PinPadActivity openPinPad(Main main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PinPadActivity.class.getName(), intent.getComponent().getClassName());
        // The unlock pad at start carries no mde extra, unlike the pads Settings opens with mde 2.
        assertFalse(intent.hasExtra("mde"));
        // Main's action bar is hidden while the pad is up.
        assertFalse(main.getSupportActionBar().isShowing());
        return Robolectric.buildActivity(PinPadActivity.class, intent).setup().get();
    }
}
