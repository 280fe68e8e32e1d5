package ru.pritelin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.pritelin.ui.activities.Main;
import unnamed.PinFragment;

/** J15, J16: purchase by code from the drawer's support dialog and the invoice screen it opens. */
public class InvoiceTest extends AppTestBase {

    /** Types the code into the drawer's support dialog and sends it. */
    private void purchaseByCode(Main main, String code) {
        pickDrawerItem(main, R.id.action_support);
        findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(code);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
                if (edit != null) return edit;
            }
        return null;
    }

    /** The value row under the label in the invoice's rows. */
    private static String row(Main main, String label) {
        List<String> texts = screenTexts(main.findViewById(R.id.container));
        return texts.get(texts.indexOf(label) + 1);
    }

    private void refund(Main main) {
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_invoice_retrieve, 0);
        settle();
    }

    @Test
    public void codeTypedInTheSupportDialogOpensItsInvoice() {
        Main main = loginAsSeller().get();
        purchaseByCode(main, "1122334455667788");

        assertTrue(shown(main, "InvoiceDetails"));
        assertTrue(row(main, main.getString(R.string.description_invoice_name)).equals("E-book"));
        assertTrue(row(main, main.getString(R.string.description_invoice_number)).equals("5002"));
        assertTrue(row(main, main.getString(R.string.description_invoice_received)).startsWith("cover.png"));
    }

    @Test
    public void unknownCodeShowsTheServersText() {
        Main main = loginAsSeller().get();
        purchaseByCode(main, "0000000000000000");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(screenTexts(dialog.getWindow().getDecorView()).contains("No invoice with this code"));
        assertFalse(shown(main, "InvoiceDetails"));
    }

    @Test
    public void approvingDeliveryChangesTheStateRow() {
        Main main = loginAsSeller().get();
        purchaseByCode(main, "1122334455667788");
        String state = main.getString(R.string.description_invoice_state);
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
        refund(main);
        assertTrue(shown(main, PinFragment.TAG));
        ((EditText) main.findViewById(R.id.auth_pin_code)).setText("2468");
        main.findViewById(R.id.auth_pin_ok).performClick();
        settle();

        // back on the invoice, which goes on with the return
        assertTrue(shown(main, "InvoiceDetails"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screenTexts(main).contains(main.getString(R.string.description_you_returned_money)));
        assertFalse(main.getToolbar().getMenu().findItem(R.id.action_invoice_retrieve).isEnabled());

        main.onBackPressed();
        settle();
        purchaseByCode(main, "ABCD1234EF567890");
        assertTrue(row(main, main.getString(R.string.description_invoice_status))
                .equals(main.getString(R.string.description_invoice_returned)));

        // another invoice's return goes straight to the confirmation
        main.onBackPressed();
        settle();
        purchaseByCode(main, "1122334455667788");
        refund(main);
        assertFalse(shown(main, PinFragment.TAG));
        assertTrue(ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing());
    }
}
