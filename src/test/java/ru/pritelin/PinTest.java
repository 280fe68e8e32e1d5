package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities.PinPadActivity;
import ru.pritelin.ui.activities.TextLoginActivity;

/** J4: a PIN set at the onboarding prompt unlocks the next start; a wrong PIN; the switch to the password. */
public class PinTest extends AppTestBase {

    @Test
    public void aPinSetAfterLoginUnlocksTheNextStart() {
        Main main = restartWithPin("1234");
        PinPadActivity pad = openPinPad(main);
        type(pad, "1234");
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
        type(pad, "9999");
        assertEquals(pad.getString(R.string.auth_pin_wrong), LoginTest.latestDialogText());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("-1-1-1-1", pad.pinPad.getPin());
        assertFalse(pad.isFinishing());
        type(pad, "1234");
        assertEquals(PinPadActivity.RESULT_OK, shadowOf(pad).getResultCode());
    }

    @Test
    public void usePasswordReachesTheTextLogin() {
        Main main = restartWithPin("1234");
        PinPadActivity pad = openPinPad(main);
        pad.findViewById(R.id.auth_use_password).performClick();
        assertEquals(6, shadowOf(pad).getResultIntent().getIntExtra("mde", 0));
        deliverResult(main, pad);
        ActivityController<TextLoginActivity> login = submitLogin(main, "seller@example.com", "secret");
        deliverResult(main, login.get());
        settle();
        assertTrue(screenTexts(main).contains("Guest 7001"));
    }

    /** Logs in, sets `pin` at the "set up a PIN?" prompt, and starts Main again as after a restart. */
    Main restartWithPin(String pin) {
        ActivityController<Main> first = loginWithPassword("seller@example.com", "secret");
        click(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("mde", 0));
        PinPadActivity pad = Robolectric.buildActivity(PinPadActivity.class, intent).setup().get();
        type(pad, pin);
        type(pad, pin);
        assertEquals(PinPadActivity.RESULT_OK, shadowOf(pad).getResultCode());
        deliverResult(first.get(), pad);
        settle();
        first.pause().stop().destroy();
        app.setSessionId(null);
        app.setPasswordHash(null);
        return launchMain().get();
    }

    PinPadActivity openPinPad(Main main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PinPadActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.hasExtra("mde"));
        assertFalse(main.getSupportActionBar().isShowing());
        return Robolectric.buildActivity(PinPadActivity.class, intent).setup().get();
    }

    void type(PinPadActivity pad, String pin) {
        for (char c : pin.toCharArray())
            pad.findViewById(pad.getResources().getIdentifier("digitButton" + c, "id", pad.getPackageName())).performClick();
        settle();
    }

    void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }
}
