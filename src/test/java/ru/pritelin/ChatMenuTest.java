/*
 * Tests an open chat's toolbar menu and the product link inside a message, against the fake
 * server. openFirstChat logs in and opens the top chat of a tab. tap runs a menu item by id, lets
 * the UI settle, and returns whether the menu performed it. The tests cover product info,
 * blacklisting after a confirmation, and the review item for a paid purchase, an already reviewed
 * one, and a missing one.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.pritelin.ui.activities.Main;
import unnamed.MessageListAdapter;

/** An open chat's options menu and the product link in a message. */
public class ChatMenuTest extends AppTestBase {

    /** Logs in and taps the first chat of the tab (0 visitors, 1 buyers). */
    private Main openFirstChat(int tab) {
        Main main = loginAsSeller().get();
        ListView list = chats(main).getPageListView(tab);
        // Clicks the first child at position 0 with id 0, as a tap on the top row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        return main;
    }

    private boolean tap(Main main, int itemId) {
        // Returns false when the menu does not perform the item, which
        // reviewWithoutAPurchaseIsDisabled relies on for a disabled item.
        boolean done = main.getToolbar().getMenu().performIdentifierAction(itemId, 0);
        settle();
        return done;
    }

    /**
     * Depth-first search through view's tree for the first MessageTimeSpan in any TextView with
     * styled text. It returns null when none is found.
     */
    private static MessageListAdapter.MessageTimeSpan findProductLink(View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            MessageListAdapter.MessageTimeSpan[] spans = text.getSpans(0, text.length(), MessageListAdapter.MessageTimeSpan.class);
            // Only the first span of the first matching text counts.
            if (spans.length > 0) return spans[0];
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MessageListAdapter.MessageTimeSpan span = findProductLink(((ViewGroup) view).getChildAt(i));
                if (span != null) return span;
            }
        return null;
    }

    @Test
    public void productLinkInAMessageOpensItsProductInfo() {
        Main main = openFirstChat(0);
        View messages = main.findViewById(R.id.swipe_container);
        // Calls the span's onClick directly rather than sending a touch on its text.
        findProductLink(messages).onClick(messages);
        settle();

        assertTrue(shown(main, "ProductInfo"));
        List<String> texts = screenTexts(main);
        // Passes all the screen texts as the failure message.
        assertTrue(texts.toString(), texts.contains("Game key") && texts.contains("A key for the game."));
    }

    @Test
    public void blacklistingRemovesTheChatFromItsTabAndTheServer() {
        Main main = openFirstChat(0);
        tap(main, R.id.btnAddToBlacklist);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(screenTexts(confirm.getWindow().getDecorView()).contains(main.getString(R.string.msg_blacklist)));
        // Confirming closes the chat, empties it from the visitors tab and deletes it on the
        // server.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertFalse(shown(main, "Messages"));
        assertEquals(0, chats(main).getPageListView(0).getCount());
        assertFalse(screenTexts(main).contains("Guest 7001"));
        assertFalse(server.hasChat("visitor", 7001));
    }

    @Test
    public void reviewOfAPaidPurchaseOpensTheReview() {
        Main main = openFirstChat(1);
        assertTrue(tap(main, R.id.btnCommentOrCreateDialog));

        assertTrue(shown(main, "CommentFragment"));
        assertTrue(screenTexts(main).contains("Game key"));
    }

    @Test
    public void reviewAlreadyWrittenIsRefused() {
        // Sets purchase 5001's state to -1. This test expects that state to count as a review
        // already written.
        server.setPurchase(5001, "state", -1L);
        Main main = openFirstChat(1);
        tap(main, R.id.btnCommentOrCreateDialog);

        assertTrue(shown(main, "Messages"));
        assertTrue(screenTexts(main).contains(main.getString(R.string.err_duplicate_review)));
        // After the refusal the review item stays disabled.
        assertFalse(main.getToolbar().getMenu().findItem(R.id.btnCommentOrCreateDialog).isEnabled());
    }

    @Test
    public void reviewWithoutAPurchaseIsDisabled() {
        // Removes every purchase, so chat 5001 has none.
        server.clear("purchases");
        Main main = openFirstChat(1);
        tap(main, R.id.btnCommentOrCreateDialog);

        assertTrue(screenTexts(main).contains(main.getString(R.string.err_purchase_not_found)));
        Menu menu = main.getToolbar().getMenu();
        assertFalse(menu.findItem(R.id.btnCommentOrCreateDialog).isEnabled());
        // The ticket item is disabled too, as it also needs a purchase.
        assertFalse(menu.findItem(R.id.btnCreateTicket).isEnabled());
        // A disabled item is not performed, so tap returns false and the chat stays open.
        assertFalse(tap(main, R.id.btnCommentOrCreateDialog));
        assertTrue(shown(main, "Messages"));
    }
}
