package unnamed;

import org.json.JSONObject;

/** Rows of the other period kinds: the server's label is shown as it comes. */
public class OtherStatisticsLoader implements StatisticsRequest.Loader {

    @Override
    public StatisticsRow load(JSONObject row) {
        // A missing count or sum reads as 0 and a missing date as an empty string.
        return new StatisticsRow(row.optString("date"), row.optInt("count"), StatisticsRequest.formatSum(row.optDouble("sum", 0)));
    }
}
