/*
 * Checks the Statistics section of Main, which is opened from the drawer after logging in as
 * seller, and the one-row table that its tab and three header spinners select. Each test opens the
 * section through openSection, changes a spinner through choose or the tab through a click on its
 * view, then settles the queued work before reading the screen. assertRow takes the screen texts
 * that come after the currency spinner's selected text as the table row, so any other text after
 * the row would break the comparison.
 */
package ru.pritelin;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pritelin.ui.activities.Main;

/**
 * The drawer's Statistics, whose table the stand-in computes from its invoices (data.json: received WMR
 * 5002 350.00 on 15.02.2024; received WMZ 5001 10.00 on 02.03.2024; sold WMZ 5003 9.00 on 03.03.2024).
 */
public class StatisticsTest extends AppTestBase {

    @Test
    public void receivedTabShowsTheRowsOfTheInvoices() {
        Main main = loginAsSeller().get();
        openSection(main, R.id.statistics);

        assertEquals(0, tabs(main).getSelectedTabPosition());
        // The spinners are read in view-tree order (period, merchant, currency), so this list also
        // fixes the order that choose's index relies on.
        assertEquals(Arrays.asList("By day", "Sales", "WMR"), spinnerTexts(main));
        assertRow(main, "15.02.2024", "1", "350.00");
    }

    @Test
    public void currencySoldTabAndPeriodReloadTheTable() {
        Main main = loginAsSeller().get();
        openSection(main, R.id.statistics);

        choose(main, 2, "WMZ");
        assertRow(main, "02.03.2024", "1", "10.00");

        // The tab is switched through its view's click, and settle lets the reload finish before
        // the row is read.
        tabs(main).getTabAt(1).view.performClick();
        settle();
        assertRow(main, "03.03.2024", "1", "9.00");

        choose(main, 0, "By month");
        // A new period regroups the rows of the tab that is still selected, so the sold row is now
        // labelled by month.
        assertRow(main, "March 2024", "1", "9.00");
        assertEquals(1, tabs(main).getSelectedTabPosition());
    }

    @Test
    public void choicesAreRestoredOnTheNextVisit() {
        Main main = loginAsSeller().get();
        openSection(main, R.id.statistics);
        tabs(main).getTabAt(1).view.performClick();
        settle();
        choose(main, 2, "WMZ");
        choose(main, 0, "Total");

        // Leaving for Balance and coming back rebuilds the section, so the assertions below can
        // only pass from the saved choices.
        openSection(main, R.id.balance);
        openSection(main, R.id.statistics);

        assertEquals(1, tabs(main).getSelectedTabPosition());
        assertEquals(Arrays.asList("Total", "Sales", "WMZ"), spinnerTexts(main));
        assertRow(main, "Total", "1", "9.00");
    }

    @Test
    public void failedReloadShowsDataError() {
        Main main = loginAsSeller().get();
        openSection(main, R.id.statistics);
        // With the server stopped, the reload that the next period change starts fails.
        server.stop();

        choose(main, 0, "By month");

        assertEquals(main.getString(R.string.data_error), latestDialogText());
    }

    private void openSection(Main main, int itemId) {
        pickDrawerItem(main, itemId);
        // The screen selects its saved tab 100 ms after it is built; the frame's clock only moves when told.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        settle();
    }

    private static TabLayout tabs(Main main) {
        return main.findViewById(R.id.tabs);
    }

    /** Picks the item labelled `label` in the header's spinner number `index` (period, merchant, currency). */
    private void choose(Main main, int index, String label) {
        Spinner spinner = spinners(main).get(index);
        // If no item matches, the selection stays as it was; if several match, the last one wins,
        // because the loop doesn't break.
        for (int i = 0; i < spinner.getCount(); i++)
            if (label.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        settle();
    }

    private static List<String> spinnerTexts(Main main) {
        List<String> texts = new ArrayList<>();
        for (Spinner s : spinners(main)) texts.add(s.getSelectedItem().toString());
        return texts;
    }

    private static List<Spinner> spinners(Main main) {
        List<Spinner> found = new ArrayList<>();
        // The depth-first walk keeps each group's child order, which gives the spinner indexes.
        collectSpinners(main.findViewById(R.id.gw), found);
        return found;
    }

    private static void collectSpinners(View view, List<Spinner> found) {
        if (view instanceof Spinner) found.add((Spinner) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectSpinners(((ViewGroup) view).getChildAt(i), found);
    }

    /** The table shows exactly one data row: date, count and sum. */
    private static void assertRow(Main main, String... cells) {
        List<String> texts = screenTexts(main);
        // indexOf takes the first text equal to the selected currency, for example "WMR", and
        // start points just past it; if that text is missing, start is 0 and the whole screen is
        // compared.
        int start = texts.indexOf(spinnerTexts(main).get(2)) + 1;
        assertEquals(Arrays.asList(cells), texts.subList(start, texts.size()));
    }
}
