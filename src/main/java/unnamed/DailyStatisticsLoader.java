/*
 * Turns one JSON row of daily statistics into a StatisticsRow: the date rewritten from yyyy-MM-dd
 * to dd.MM.yyyy, the count, and the formatted sum.
 */
package unnamed;

import org.json.JSONObject;

import java.util.Locale;

/** Rows per day with sums: "2024-05-01" is shown as "01.05.2024". */
public class DailyStatisticsLoader implements StatisticsRequest.Loader {

    @Override
    public StatisticsRow load(JSONObject row) {
        String date = StatisticsRequest.formatDate(row.optString("date"), "yyyy-MM-dd", "dd.MM.yyyy", Locale.US);
        return new StatisticsRow(date, row.optInt("count"), StatisticsRequest.formatSum(row.optDouble("sum", 0)));
    }
}
