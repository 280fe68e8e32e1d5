/*
 * Tests the navigation drawer of a Main logged in before each test. Each item opens a fragment
 * tagged with its section name and sets the action bar title to the item's title. Back returns to
 * the chat list, and the support item asks for a purchase code. Balance shows the accounts'
 * balances from the server, and About shows the app name and version.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.pritelin.ui.activities.Main;

/** The drawer's items open their sections; Balance and About. */
public class DrawerTest extends AppTestBase {
    /**
     * A fresh logged-in Main for each test.
     */
    private Main main;

    @Before
    public void login() {
        main = loginAsSeller().get();
    }

    @Test
    public void eachItemOpensItsSectionWithItsTitle() {
        int[] ids = {R.id.balance, R.id.statistics, R.id.notifications, R.id.settings, R.id.about};
        String[] tags = {"Balance", "Statistics", "Notifications", "Settings", "About"};
        // ids and tags are parallel arrays, and index i pairs an item with the tag of its
        // fragment.
        for (int i = 0; i < ids.length; i++) {
            MenuItem item = pickDrawerItem(main, ids[i]);
            assertTrue(main.getSupportFragmentManager().findFragmentByTag(tags[i]).isVisible());
            assertEquals(item.getTitle().toString(), main.getSupportActionBar().getTitle().toString());
        }
        // the sections replace one another: Back leads to the chat list
        main.onBackPressed();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Chats").isVisible());
        // Only the chat list fragment remains, so the sections replaced one another rather than
        // stacking.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());

        // the support item asks for a purchase code
        pickDrawerItem(main, R.id.action_support);
        // Joins the dialog's texts so that a failure shows all of them.
        String asked = String.join("\n", screenTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(asked, asked.contains(app.getString(R.string.support_dialog_message)));
    }

    @Test
    public void balanceShowsTheAccountsBalances() {
        pickDrawerItem(main, R.id.balance);
        String shown = String.join("\n", screenTexts(main));
        // The expected format is the currency, two spaces, then the amount with two decimals.
        assertTrue(shown, shown.contains("WMZ  125.50"));
        assertTrue(shown, shown.contains("WMR  10400.00"));
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        pickDrawerItem(main, R.id.about);
        String shown = String.join("\n", screenTexts(main));
        assertTrue(shown, shown.contains(app.getString(R.string.app_name) + "\nVersion 1.0"));
    }
}
