/*
 * Tests an open chat across several behaviours. These are date headers, read marks, sending with a
 * pending state, resending and removing unsent messages, message popups and the copy fallback.
 * They also cover row reuse in MessageListAdapter, and online and typing indicators driven by the
 * server. message searches the adapter's items, pending ones included. rowText reads only rows
 * currently on screen. pullUp reloads the chat with a touch gesture, while poll advances the main
 * looper until a condition holds.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.pritelin.ui.activities.Main;
import unnamed.AppPrefs;
import unnamed.Message;
import unnamed.MessageListAdapter;

/** A chat opened by tapping its row in the chat list. */
public class ChatTest extends AppTestBase {

    /** The shown message (or pending message) with this text. */
    private static Message message(Main main, String text) {
        ListView list = messageList(main);
        // Walks the adapter rather than the children, so off-screen messages are found too.
        // Non-Message items such as date headers are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The first exact text match wins.
            if (item instanceof Message && text.equals(((Message) item).text)) return (Message) item;
        }
        return null;
    }

    /** The texts of the message row that shows text. */
    private static String rowText(Main main, String text) {
        ListView list = messageList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Joins a row's texts with spaces so that part of a row, such as the read mark, can be
            // searched.
            String row = String.join(" ", screenTexts(list.getChildAt(i)));
            if (row.contains(text)) return row;
        }
        return null;
    }

    private void send(Main main, String text) {
        ((EditText) main.findViewById(R.id.editor)).setText(text);
        main.findViewById(R.id.btnSend).performClick();
    }

    private long countOnServer(String corrType, long corrId, String text) {
        return server.chatMessages(corrType, corrId).stream().filter(m -> text.equals(m.get("text"))).count();
    }

    /** Pulls the message list up from its bottom edge, as a finger does, and lets the refresh finish. */
    private void pullUp(Main main) {
        // One second of main-looper time lets earlier work finish before the gesture.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View swipe = main.findViewById(R.id.swipe_container);
        // The touch starts at the horizontal centre, 10 px above the bottom edge.
        float x = swipe.getWidth() / 2f, y = swipe.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        // Down, then moves up by 40 and 250 px, then up at the last point: an upward pull of 250
        // px from near the bottom.
        for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, y - 40}, {MotionEvent.ACTION_MOVE, y - 250}, {MotionEvent.ACTION_UP, y - 250}})
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], x, e[1], 0));
        settle();
    }

    /** Lets the 5 s status poll run until the condition holds. */
    private void poll(BooleanSupplier condition) {
        // At most three rounds of 5 s, 15 s in all, stopping early once the condition holds. It
        // never fails itself, so callers assert afterwards.
        for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            settle();
        }
    }

    @Test
    public void opensWithMessagesUnderDateHeadersAndMarksThemRead() {
        Main main = openChat(1, "buyer@example.net");
        List<String> texts = screenTexts(messageList(main));
        // The first text is the date header of the server's messages.
        assertEquals("2 March 2024", texts.get(0));
        assertTrue(texts.indexOf("I paid for the invoice 5001.\n09:00") < texts.indexOf("The code works, thanks!\n09:30"));
        // The fifth message, at index 4, starts unread on the server.
        assertEquals(false, server.chatMessages("buyer", 5001).get(4).get("viewed"));

        // One second of main-looper time lets the chat report what it has shown as read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> Boolean.TRUE.equals(server.chatMessages("buyer", 5001).get(4).get("viewed")));
        assertEquals(true, server.chatMessages("buyer", 5001).get(4).get("viewed"));
    }

    @Test
    public void sentTextIsPendingThenStoredOnTheServerAndSent() {
        Main main = openChat(1, "buyer@example.net");
        ((EditText) main.findViewById(R.id.editor)).setText("Hello there");
        settle();
        // Typing alone, with no send, must set the seller-typing field on the server.
        assertNotNull(server.chatField("buyer", 5001, "sellerTyping"));

        main.findViewById(R.id.btnSend).performClick();
        // Right after the tap the message is in the list with kind 2 and is not sent yet, and the
        // editor is cleared.
        assertEquals(2, message(main, "Hello there").kind);
        assertEquals("", ((EditText) main.findViewById(R.id.editor)).getText().toString());

        waitFor(() -> message(main, "Hello there").sent);
        // A message sent now adds a "Today" header.
        assertTrue(screenTexts(messageList(main)).contains("Today"));
        assertEquals(1, countOnServer("buyer", 5001, "Hello there"));
        Message sent = message(main, "Hello there");
        assertTrue(sent.sent);
        assertEquals(0, sent.kind);
        // The local message takes the id of the server's newest message, index 5, after the five
        // it had before.
        assertEquals(server.chatMessages("buyer", 5001).get(5).get("id"), sent.id);
    }

    @Test
    public void unsentMessagesCanBeResentOrRemoved() {
        Main main = openChat(1, "buyer@example.net");
        // Both sends fail against this address and stay unsent in the list.
        setServerUrl(UNREACHABLE_URL);
        send(main, "First try");
        settle();
        send(main, "Second try");
        settle();
        assertFalse(message(main, "First try").sent);
        assertFalse(message(main, "Second try").sent);
        // The server is restored before the unsent messages are acted on.
        setServerUrl(server.url());

        tapRow(messageList(main), "Second try");
        tapPopupItem("Remove");
        tapRow(messageList(main), "First try");
        tapPopupItem("Send again");
        waitFor(() -> message(main, "First try") != null && message(main, "First try").sent);
        assertEquals(1, countOnServer("buyer", 5001, "First try"));
        assertTrue(message(main, "First try").sent);
        // The removed message is gone locally, while the resent one is stored exactly once.
        assertNull(message(main, "Second try"));

        pullUp(main);
        // A reload shows that the removed message never reached the server and does not come back.
        assertEquals(0, countOnServer("buyer", 5001, "Second try"));
        assertNull(message(main, "Second try"));
    }

    @Test
    public void popupsShowTheTextAndDeleteADebateMessage() {
        Main main = openChat(1, "buyer@example.net");
        // A tap on an ordinary message opens a dialog with its full text.
        tapRow(messageList(main), "Thank you, the code");
        assertTrue(screenTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Thank you, the code is in the invoice."));
        ShadowDialog.getLatestDialog().dismiss();

        tapRow(messageList(main), "A debate is opened");
        // The debate message's popup offers deletion. It is removed locally and on the server.
        tapPopupItem("Delete message");
        waitFor(() -> message(main, "A debate is opened on the invoice 5001.") == null);
        // Server ids are Longs, so the comparison uses 7L: an Integer 7 would never be equal.
        assertTrue(server.chatMessages("buyer", 5001).stream().noneMatch(m -> m.get("id").equals(7L)));
        assertNull(message(main, "A debate is opened on the invoice 5001."));

        // After a reload the deleted message stays gone.
        pullUp(main);
        assertNull(message(main, "A debate is opened on the invoice 5001."));
    }

    @Test
    public void withoutTheTextDialogATapCopiesTheText() {
        // commit writes the preference synchronously, so it is in place before Main reads it.
        AppPrefs.getPrefs(app).edit().putBoolean(app.getString(R.string.pref_key_enable_dialog), false).commit();
        Main main = openChat(1, "buyer@example.net");
        tapRow(messageList(main), "I paid for");
        android.content.ClipboardManager clip = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("I paid for the invoice 5001.", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Runs the queued UI work that shows the "Text copied" notice.
        ShadowLooper.idleMainLooper();
        assertTrue(screenTexts(main).contains("Text copied"));
    }

    /** A message written at time; own and read ones are read at that time. */
    private static Message item(String text, boolean own, int kind, boolean read, long time) {
        Message m = new Message();
        m.text = text;
        m.own = own;
        m.kind = kind;
        m.read = read;
        m.date = new Date(time);
        // An unread message has no readDate.
        m.readDate = read ? m.date : null;
        return m;
    }

    /** The row of position as the list shows it after from has scrolled away: from's row is reused when their view types match. */
    private static View show(MessageListAdapter adapter, int position, int from, ListView list) {
        // Builds from's row first with no view to reuse.
        View old = adapter.getView(from, null, list);
        // Passes old as the view to reuse only when the view types match, as ListView's recycling
        // does. Otherwise a fresh row is built.
        return adapter.getView(position, adapter.getItemViewType(from) == adapter.getItemViewType(position) ? old : null, list);
    }

    @Test
    public void aReusedRowShowsItsOwnMessageTextAndStyle() {
        Main main = launchMain().get();
        long now = System.currentTimeMillis();
        MessageListAdapter adapter = new MessageListAdapter(main, null, new ArrayList<>(Arrays.asList(
                item("Waiting", true, 2, false, now), item("Read", true, 2, true, now),
                item("Own command", true, 8, false, now), item("Their command", false, 8, false, now))), null, null, false);
        ListView list = new ListView(main);
        // 0 is the date header.
        assertTrue(screenTexts(show(adapter, 2, 1, list)).get(0).startsWith("Read"));
        // Position 4, the other side's command, drawn into the row of the own command must still
        // give its text a background.
        assertNotNull(show(adapter, 4, 3, list).findViewById(android.R.id.text1).getBackground());
    }

    @Test
    public void messagesOfOneLocalDayShareOneDateHeader() {
        TimeZone zone = TimeZone.getDefault();
        // A fixed +03:00 zone makes day boundaries known. The finally block restores the old
        // default for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            // Midnight of 2 March 2024 at +03:00. The two messages fall at 01:00 and 23:00 of that
            // day.
            long day = LocalDate.of(2024, 3, 2).atStartOfDay(ZoneOffset.ofHours(3)).toInstant().toEpochMilli();
            MessageListAdapter adapter = new MessageListAdapter(launchMain().get(), null, new ArrayList<>(Arrays.asList(
                    item("Early", false, 0, false, day + 3600000L), item("Late", false, 0, false, day + 23 * 3600000L))),
                    null, null, false);
            // Two messages plus a single date header give 3 items.
            assertEquals(3, adapter.getCount());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void readMarkOnlineLogoAndTypingRowFollowTheServer() {
        Main main = openChat(0, "Guest 7001");
        send(main, "Hi guest");
        settle();
        // No check mark (U+2713) appears before the visitor has read the message.
        assertFalse(rowText(main, "Hi guest").contains("\u2713"));
        server.readBySender("visitor", 7001);
        pullUp(main);
        waitFor(() -> rowText(main, "Hi guest").contains("\u2713"));
        assertTrue(rowText(main, "Hi guest").contains("\u2713"));

        server.setChat("visitor", 7001, "typing", 1);
        // The typing row is found as a view with android.R.id.progress inside the list.
        poll(() -> messageList(main).findViewById(android.R.id.progress) != null);
        assertNotNull(messageList(main).findViewById(android.R.id.progress));
        // The toolbar logo is shown while the visitor is online.
        assertNotNull(main.getToolbar().getLogo());

        server.setChat("visitor", 7001, "typing", 0);
        server.setChat("visitor", 7001, "online", 0);
        // With typing and online both cleared, the logo and the typing row must go.
        poll(() -> main.getToolbar().getLogo() == null);
        assertNull(messageList(main).findViewById(android.R.id.progress));
        assertNull(main.getToolbar().getLogo());
    }
}
