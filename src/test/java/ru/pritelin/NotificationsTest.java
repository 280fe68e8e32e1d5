/*
 * Exercises the Notifications screen that the drawer opens after a seller login. The list shows
 * each subject and text from the test server, and an empty server list shows the no-new-events
 * text. A link in a notification opens a popup whose copy item fills the clipboard. The last test
 * sends the running Main a new intent of type 1, and the dialog it opens must hold the first
 * notification and not the second.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.pritelin.ui.activities.Main;

/** The Notifications screen, its link popup, and Main's dialog for a type-1 push. */
public class NotificationsTest extends AppTestBase {

    private Main openNotifications() {
        Main main = loginAsSeller().get();
        pickDrawerItem(main, R.id.notifications);
        return main;
    }

    @Test
    public void listShowsEachNotificationsSubjectAndText() {
        Main main = openNotifications();
        // The list fills after the screen opens, so the test waits for the first subject before it
        // reads all the texts.
        waitFor(() -> screenTexts(main).contains("Welcome"));
        List<String> texts = screenTexts(main);
        // texts.toString() as the message puts everything shown on screen into a failure report.
        assertTrue(texts.toString(), texts.contains("Welcome"));
        assertTrue(texts.contains("Your shop is open. See invoice 5001."));
        assertTrue(texts.contains("Payout"));
        assertTrue(texts.contains("Your payout of 100 WMZ is sent."));
    }

    @Test
    public void emptyListShowsNoNewEvents() {
        // Clearing the server's notifications makes it answer with an empty list.
        server.clear("notifications");
        Main main = openNotifications();
        waitFor(() -> screenTexts(main).contains(main.getString(R.string.no_new_events)));
        assertTrue(screenTexts(main).contains(main.getString(R.string.no_new_events)));
    }

    @Test
    public void linksCopyPutsItOnTheClipboard() {
        Main main = openNotifications();
        waitFor(() -> main.findViewById(R.id.notification_text) != null);
        TextView text = main.findViewById(R.id.notification_text);
        // The first clickable span in the first notification text is used; clicking it opens a
        // popup with a copy item.
        ClickableSpan link = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0];
        link.onClick(text);
        settle();

        tapPopupItem(main.getString(R.string.action_copy));
        settle();

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the link's full address as text.
        assertEquals("https://www.storefront.example/inside/purchases_inv_detail.asp?id_i=5001",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(screenTexts(main).contains(main.getString(R.string.copied)));
    }

    @Test
    public void typeOnePushWithAnOriginShowsTheFirstNotificationInTheDialog() {
        ActivityController<Main> controller = loginAsSeller();
        // The count taken before the intent lets the wait tell a new dialog from those shown
        // during login.
        int shown = ShadowDialog.getShownDialogs().size();
        // newIntent hands the intent to the running Main through onNewIntent, as a push with type
        // 1 and a name would arrive.
        controller.newIntent(new Intent(app, Main.class).putExtra("type", "1").putExtra("name", "news"));
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = screenTexts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Welcome"));
        assertTrue(texts.contains("Your shop is open. See invoice 5001."));
        // Payout belongs to the second notification, so its absence shows the dialog holds only
        // the first.
        assertFalse(texts.contains("Payout"));
    }
}
