package unnamed;

import org.json.JSONObject;

import java.util.Locale;

import ru.pritelin._Application;

/** Rows per month: "2024-05" is shown as the month's name and year in the app's language. */
public class WmrStatisticsLoader implements StatisticsRequest.Loader {

    private final Locale locale;

    public WmrStatisticsLoader(_Application app) {
        // Read once, so this loader does not see a later language change.
        locale = app.getResources().getConfiguration().locale;
    }

    @Override
    public StatisticsRow load(JSONObject row) {
        // "LLLL" is the stand-alone month name: "2024-05" in English gives "May 2024". Text that
        // cannot be parsed is shown unchanged.
        String date = StatisticsRequest.formatDate(row.optString("date"), "yyyy-MM", "LLLL yyyy", locale);
        return new StatisticsRow(date, row.optInt("count"), StatisticsRequest.formatSum(row.optDouble("sum", 0)));
    }
}
