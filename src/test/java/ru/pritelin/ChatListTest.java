/*
 * Tests the seller's chat list in Main against the fake server: four tabs whose pages and badges
 * come from the sync after login. It also covers several other parts of the list. These are
 * removal of locally stored chats older than three months, polling when paused, and
 * pull-to-refresh on tab 0. It also covers counter pushes sent as broadcasts, a chat push
 * delivered as a new intent, and the alert after a failed first sync. badges and openTab read tab
 * state through chats(main), and the tab index also tags each pager page.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import ru.pritelin.ui.activities.Main;
import unnamed.ChatFragment;

/** The chat list (tabs, badges, sync, pull-to-refresh) and push intents. */
public class ChatListTest extends AppTestBase {

    /** The badges of the four tabs ("" where hidden). */
    private static List<String> badges(Main main) {
        // Four slots, one per tab, where index i is tab i.
        String[] out = new String[4];
        for (int i = 0; i < 4; i++) {
            TextView badge = chats(main).tabLayout.getTabView(i).findViewById(R.id.tv_tabCount);
            // A hidden badge is written as "", so expected lists name hidden badges as empty
            // strings.
            out[i] = badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
        }
        return Arrays.asList(out);
    }

    /** Taps the tab and gives the texts of its page. */
    private List<String> openTab(Main main, int tab) {
        chats(main).tabLayout.getTabView(tab).performClick();
        // 300 ms of main-looper time lets the pager finish switching before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Each pager page is a view tagged with its tab index.
        return screenTexts(chats(main).pager.findViewWithTag(tab));
    }

    @Test
    public void loginShowsEachTabsChatsAndBadges() {
        Main main = loginAsSeller().get();
        assertTrue(openTab(main, 0).contains("Guest 7001"));
        assertTrue(openTab(main, 1).contains("Order # 5001\nbuyer@example.net"));
        assertTrue(openTab(main, 2).contains("partner_shop"));
        assertTrue(openTab(main, 3).contains("Support"));
        // Tabs 0 to 2 each show one unread chat, and the support tab's badge is hidden.
        assertEquals(Arrays.asList("1", "1", "1", ""), badges(main));
    }

    @Test
    public void chatsStoredOverThreeMonthsAgoAreDeleted() {
        loginAsSeller();
        SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        // 4 × 2,592,000,000 ms is 120 days, well past the three-month limit.
        long fourMonthsAgo = System.currentTimeMillis() - 4 * 2592000000L;
        // Backdates the stored insertion time of chat 5001 only.
        db.execSQL("UPDATE CHATS SET INSERTED = ? WHERE CORR_ID = ?", new Object[] {fourMonthsAgo, 5001});
        long chats = DatabaseUtils.queryNumEntries(db, "CHATS");

        // Exactly one row, chat 5001, must go. Every other row must stay.
        assertTrue(app.getDbHelper().deleteOldRecords());
        assertEquals(chats - 1, DatabaseUtils.queryNumEntries(db, "CHATS"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "CHATS", "CORR_ID = 5001"));
    }

    @Test
    public void pausedBeforeTheFirstPollMainDoesNotPoll() {
        ActivityController<Main> controller = loginAsSeller();
        controller.pause();
        // Seven seconds of main-looper time after pausing. A Main that paused before its first
        // poll must have nothing of refreshRunnable queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(controller.get().handler.hasCallbacks(controller.get().refreshRunnable));
    }

    @Test
    public void chatAddedOnTheServerAppearsAfterPullToRefresh() throws Exception {
        Main main = loginAsSeller().get();
        server.addChat("visitor", 7002, "Guest 7002", "Hi there");
        // The pager page for tab 0 is the SwipeRefreshLayout itself.
        SwipeRefreshLayout page = (SwipeRefreshLayout) chats(main).pager.findViewWithTag(0);
        assertFalse(screenTexts(page).contains("Guest 7002"));

        long t = SystemClock.uptimeMillis();
        // The finger goes down at y = 50, then moves down in 10 px steps to 850. That is a pull
        // long enough for the layout to start refreshing.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 850; y += 10)
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 850, 0));
        assertTrue(page.isRefreshing());
        // Robolectric draws no frames, so the spinner's animation, at whose end the layout calls its listener, ends here.
        Field spinnerEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        // Reflection is needed because the listener is a private field of SwipeRefreshLayout.
        spinnerEnd.setAccessible(true);
        ((Animation.AnimationListener) spinnerEnd.get(page)).onAnimationEnd(null);
        // The refresh reloads chats from the server, then clears the refreshing state.
        waitFor(() -> !page.isRefreshing());
        settle();

        assertFalse(page.isRefreshing());
        assertTrue(screenTexts(page).contains("Guest 7002"));
        // The new visitor chat raises tab 0's badge from 1 to 2, and the other tabs keep theirs.
        assertEquals(Arrays.asList("2", "1", "1", ""), badges(main));
    }

    @Test
    public void countersPushSetsTheBadgesUnlessItIsOlder() {
        Main main = loginAsSeller().get();
        long time = System.currentTimeMillis();
        // With count "0", tab 1's badge is hidden, while 4, 2 and 7 show on tabs 0, 2 and 3.
        app.sendBroadcast(counters(time, "4", "0", "2", "7"));
        settle();
        assertEquals(Arrays.asList("4", "", "2", "7"), badges(main));

        // A push stamped one second before the last applied one is ignored, so the badges stay as
        // they were.
        app.sendBroadcast(counters(time - 1000, "9", "9", "9", "9"));
        settle();
        assertEquals(Arrays.asList("4", "", "2", "7"), badges(main));
    }

    private Intent counters(long time, String... counts) {
        // The action, default category and package address the push to the app's own receiver.
        // Type "0" marks it as a counters push.
        Intent push = new Intent("ru.pritelin.Notification.Action").addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(app.getPackageName()).putExtra("type", "0").putExtra("time", time);
        for (int i = 0; i < 4; i++)
            push.putExtra("count" + (i + 1), counts[i]);
        return push;
    }

    @Test
    public void chatPushOpensItsTabAndChat() {
        ActivityController<Main> controller = loginAsSeller();
        Main main = controller.get();
        // newIntent hands the push to the running Main, as a tap on a notification would.
        controller.newIntent(new Intent(app, Main.class)
                .putExtra("corrType", "user").putExtra("corrID", "3001").putExtra("name", "partner_shop"));
        // Waits until the partner chat's message has been loaded and shown.
        waitFor(() -> screenTexts(main).contains("Shall we agree on the agent fee?"));

        // corrType "user" selects tab 2, the page that lists "partner_shop".
        assertEquals(2, chats(main).pager.getCurrentItem());
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag("Messages");
        assertNotNull(chat);
        // ensureChat gives the chat bound to the fragment, which must be the pushed corrID.
        assertEquals(3001, chat.ensureChat().corrId);
        assertTrue(screenTexts(main).contains("Shall we agree on the agent fee?"));
    }

    @Test
    public void extrasOfAPushLaunchAreDroppedWhenMainIsDestroyed() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)
                .putExtra("corrType", "user").putExtra("corrID", "3001")).setup();
        // After a full teardown, the intent that launched Main must carry no extras.
        controller.pause().stop().destroy();
        assertNull(controller.get().getIntent().getExtras());
    }

    @Test
    public void failedFirstSyncShowsTheAlertThatEndsTheApp() {
        // Makes the server fail the first chats request.
        server.fail("getchats");
        Main main = loginAsSeller().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(screenTexts(alert.getWindow().getDecorView()).contains(main.getString(R.string.error_first_sync)));
        // The positive button ends the app, so Main must be finishing.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
