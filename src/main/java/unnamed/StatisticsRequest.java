package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads the reply of salesstatistics (received) and salesagentstatistics (sold) into a {@link Result}.
 * <p>
 * Request (ApiRequest): {@code /api/salesstatistics?p=<period>&p=<type>&p=<coin>&session=...}, where period is the
 * period_array key ("days", a key starting with 'm' for months, or another kind), type is 30 for days, 11 for months
 * and 12 for the other kind, and coin is the currency key (wmr_currency_array, e.g. "WMR").
 * <p>
 * Reply:
 * <pre>
 * {"retval": 0, "desc": "", "rows": [{"date": "2024-05-01", "count": 3, "sum": 12.5}, ...]}
 * </pre>
 * retval 0 = ok (any other value is a failure, {@code desc} its text); one row per period, in the order shown.
 * {@code date} is "yyyy-MM-dd" for days (type 30), "yyyy-MM" for months (type 11) and a ready label for the other
 * kind (type 12); {@code count} is the number of sales; {@code sum} their total in the requested currency.
 */
public class StatisticsRequest implements RequestCallback {

    /** Turns one server row into a table row for its period kind. */
    public interface Loader {
        StatisticsRow load(JSONObject row);
    }

    public static class Result {
        public int code;
        public ArrayList<StatisticsRow> rows;
    }

    private final Loader loader;

    public StatisticsRequest(Loader loader) {
        this.loader = loader;
    }

    @Override
    public Object onResponse(String reply) throws Exception {
        // A reply that is not a JSON object throws here, and the exception goes to the caller.
        JSONObject json = new JSONObject(reply);
        Result result = new Result();
        // A reply without retval counts as a failure (-1).
        result.code = json.optInt("retval", -1);

        JSONArray items = json.optJSONArray("rows");
        // rows stays null on failure or when the reply has no "rows"; an empty array gives an
        // empty list.
        if (result.code == 0 && items != null) {
            result.rows = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries that are not objects are skipped, so rows can be shorter than the
                // reply's array.
                if (item != null) {
                    result.rows.add(loader.load(item));
                }
            }
        }

        return result;
    }

    /** The text re-formatted from one date pattern to another, or the text itself when it doesn't fit. */
    static String formatDate(String text, String from, String to, Locale locale) {
        try {
            // The text is parsed with Locale.US so its digits read the same in any app language;
            // only the output uses locale. Example: "2024-05-01" from "yyyy-MM-dd" to "dd.MM.yyyy"
            // gives "01.05.2024".
            return new SimpleDateFormat(to, locale).format(new SimpleDateFormat(from, Locale.US).parse(text));
        } catch (Exception ex) {
            return text;
        }
    }

    static String formatSum(double sum) {
        // Locale.US keeps a dot as the decimal separator: 12.5 gives "12.50".
        return String.format(Locale.US, "%.2f", sum);
    }
}
