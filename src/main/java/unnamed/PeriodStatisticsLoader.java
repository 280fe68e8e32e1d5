package unnamed;

import org.json.JSONObject;

import java.util.Locale;

/** Rows per day without sums (merchants whose table has no sum column). */
public class PeriodStatisticsLoader implements StatisticsRequest.Loader {

    @Override
    public StatisticsRow load(JSONObject row) {
        // Reorders year-month-day into day.month.year; Locale.US keeps parsing and digits
        // independent of the device language.
        String date = StatisticsRequest.formatDate(row.optString("date"), "yyyy-MM-dd", "dd.MM.yyyy", Locale.US);
        // A null sum: these rows have no sum column.
        return new StatisticsRow(date, row.optInt("count"), null);
    }
}
