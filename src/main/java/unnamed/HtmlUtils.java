package unnamed;

import android.os.Build;
import android.text.Html;

public final class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * @return the styled text of the HTML, or an empty text for null
     */
    public static CharSequence fromHtml(String html) {
        if (html == null)
            return "";
        // Before API 24 only the one-argument form exists; LEGACY mode gives the same result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }
}
