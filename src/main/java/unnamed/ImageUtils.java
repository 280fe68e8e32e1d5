/*
 * Recognises pictures by the file extension alone, ignoring letter case and any query string.
 */
package unnamed;

import java.util.Locale;

public class ImageUtils {

    /** Whether the file name or link ends like a picture. */
    public static boolean isImage(String fileName) {
        if (fileName == null) return false;
        String name = fileName.toLowerCase(Locale.US);
        int query = name.indexOf('?');
        // Drops the query, so "a.PNG?x=1" is checked as "a.png".
        if (query >= 0) name = name.substring(0, query);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp");
    }
}
