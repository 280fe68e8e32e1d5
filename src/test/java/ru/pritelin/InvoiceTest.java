/*
 * Drives purchase by code: a code typed into the drawer's support dialog opens the InvoiceDetails
 * screen. Its rows, file link, approval and refund are checked against the test server's answers.
 * find walks view trees depth-first, and row reads a value as the text that follows its label in
 * screenTexts order. The refund test keeps state across calls: the stored key c4v8 must be removed
 * after a failed PIN before the next attempt. After one accepted PIN, another invoice's refund
 * opens its confirmation at once.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Predicate;

import ru.pritelin.ui.activities.Main;
import unnamed.AppPrefs;
import unnamed.PinFragment;

/** Purchase by code from the drawer's support dialog and the invoice screen it opens. */
public class InvoiceTest extends AppTestBase {

    /** Types the code into the drawer's support dialog and sends it. */
    private void purchaseByCode(Main main, String code) {
        // The first EditText found in the dialog's view tree receives the code.
        pickDrawerItem(main, R.id.action_support);
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText(code);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** The first view under view (itself included) that matches. */
    private static View find(View view, Predicate<View> match) {
        // Pre-order search: a view is tested before its children, and children are searched in
        // index order, so the first match wins. A leaf or an empty group that does not match gives
        // null.
        if (match.test(view)) return view;
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups, so the casts never fail.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The value row under the label in the invoice's rows. */
    private static String row(Main main, String label) {
        // If the label is missing, indexOf gives -1, so this returns the first text on screen. A
        // label that is the last text throws IndexOutOfBoundsException.
        List<String> texts = screenTexts(main.findViewById(R.id.container));
        return texts.get(texts.indexOf(label) + 1);
    }

    /** The toolbar's Refund button (its icon and title). */
    private static View refundButton(Main main) {
        // The tests click this action view and check its enabled state, apart from the menu item's
        // own state.
        return main.getToolbar().getMenu().findItem(R.id.action_invoice_retrieve).getActionView();
    }

    private void refund(Main main) {
        // The refund title must be on the toolbar before the click.
        assertTrue(screenTexts(main.getToolbar()).contains(main.getString(R.string.action_invoice_retrieve)));
        refundButton(main).performClick();
        settle();
    }

    /** Types the PIN of money returns into the PIN screen and confirms the return; returns the confirmation. */
    private Dialog refundWithPin(Main main, String pin) {
        refund(main);
        // The PIN screen must cover the invoice; after OK, InvoiceDetails is back on top with the
        // confirmation dialog up.
        assertTrue(shown(main, PinFragment.TAG));
        ((EditText) main.findViewById(R.id.auth_pin_code)).setText(pin);
        main.findViewById(R.id.auth_pin_ok).performClick();
        settle();
        assertTrue(shown(main, "InvoiceDetails"));
        // The dialog is taken before its button is clicked, so a caller can tell it apart from a
        // later confirmation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return confirm;
    }

    @Test
    public void codeTypedInTheSupportDialogOpensItsInvoice() {
        Main main = loginAsSeller().get();
        purchaseByCode(main, "1122334455667788");

        assertTrue(shown(main, "InvoiceDetails"));
        assertTrue(row(main, main.getString(R.string.description_invoice_name)).equals("E-book"));
        assertTrue(row(main, main.getString(R.string.description_invoice_number)).equals("5002"));
        // The received row only has to begin with the file name.
        assertTrue(row(main, main.getString(R.string.description_invoice_received)).startsWith("cover.png"));

        // the delivered file is an address of the server: a tap views it, and its picture is previewed
        TextView file = (TextView) find(main.findViewById(R.id.container),
                v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("cover.png"));
        ((Spanned) file.getText()).getSpans(0, file.length(), URLSpan.class)[0].onClick(file);
        // Clicking the URLSpan starts an ACTION_VIEW activity for the file's address under the
        // test server's /files path.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "/files/cover.png", view.getDataString());
        ImageView preview = main.findViewById(android.R.id.icon2);
        waitFor(() -> preview.getDrawable() != null);
        // The preview loads after the screen opens; 8 is the width the test expects of the served
        // picture.
        assertEquals(8, preview.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void unknownCodeShowsTheServersText() {
        Main main = loginAsSeller().get();
        purchaseByCode(main, "0000000000000000");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The server's own text shows in a dialog, and no invoice screen opens.
        assertTrue(screenTexts(dialog.getWindow().getDecorView()).contains("No invoice with this code"));
        assertFalse(shown(main, "InvoiceDetails"));
    }

    @Test
    public void approvingDeliveryChangesTheStateRow() {
        Main main = loginAsSeller().get();
        purchaseByCode(main, "1122334455667788");
        String state = main.getString(R.string.description_invoice_state);
        // This invoice starts in the delivered state; approving it must turn the state row to over
        // and show the changed-state notice.
        assertTrue(row(main, state).equals(main.getString(R.string.description_invoice_state_delivered)));

        main.findViewById(R.id.approve_delivery).performClick();
        settle();

        assertTrue(row(main, state).equals(main.getString(R.string.description_invoice_state_over)));
        assertTrue(screenTexts(main).contains(main.getString(R.string.description_invoice_state_changed)));
    }

    @Test
    public void refundAsksForThePinOnceAndMarksTheInvoiceReturned() {
        Main main = loginAsSeller().get();
        purchaseByCode(main, "ABCD1234EF567890");

        // a wrong PIN: the server refuses with its text, and the refund stays open (the wrong PIN is stored)
        refundWithPin(main, "1357");
        // The server's refusal text shows, and the refund button stays enabled for another try.
        assertTrue(screenTexts(main).contains("Wrong PIN of money returns"));
        assertTrue(refundButton(main).isEnabled());
        // With c4v8 removed, the next refund asks for the PIN again, which refundWithPin asserts.
        AppPrefs.getPrefs(app).edit().remove("c4v8").commit();

        Dialog confirm = refundWithPin(main, "2468");
        assertTrue(screenTexts(main).contains(main.getString(R.string.description_you_returned_money)));
        // After an accepted return, both the menu item and its action view are disabled.
        assertFalse(main.getToolbar().getMenu().findItem(R.id.action_invoice_retrieve).isEnabled());
        assertFalse(refundButton(main).isEnabled());

        main.onBackPressed();
        settle();
        // Opening the same code again shows the returned status the server now reports.
        purchaseByCode(main, "ABCD1234EF567890");
        assertTrue(row(main, main.getString(R.string.description_invoice_status))
                .equals(main.getString(R.string.description_invoice_returned)));

        // another invoice's return goes straight to the confirmation
        main.onBackPressed();
        settle();
        purchaseByCode(main, "1122334455667788");
        refund(main);
        // Once a PIN has been accepted, the second invoice skips the PIN screen. A showing dialog
        // that is not confirm proves a new confirmation opened.
        assertFalse(shown(main, PinFragment.TAG));
        assertTrue(ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing());
    }
}
