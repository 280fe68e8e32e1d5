package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date format of the server's texts ("dd.MM.yyyy HH:mm:ss"); the database keeps dates as the
 * same text, so format and parse round-trip.
 */
public final class DateFormats {

    /**
     * Locale.US keeps the digits and separators fixed whatever the device locale.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);

    private DateFormats() {
    }

    /**
     * @return the date, or null for a null, empty or unreadable text
     */
    public static Date parse(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }

        try {
            // SimpleDateFormat keeps state between calls; every user of dateFormat must lock on
            // it.
            synchronized (dateFormat) {
                return dateFormat.parse(text);
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
