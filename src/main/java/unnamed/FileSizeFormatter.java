/*
 * Picks the largest unit, in steps of 1024, that keeps the number below 1024.
 */
package unnamed;

import android.content.res.Resources;

import ru.pritelin.R;

/** A byte count as a short text: "512 B", "1.5 KB", "2.3 MB", "1.1 GB". */
public final class FileSizeFormatter {

    private FileSizeFormatter() {
    }

    public static String format(Resources res, long bytes) {
        if (bytes < 1024) {
            return res.getString(R.string.file_size_bytes, bytes);
        }

        // For example, 1536 bytes gives a size of 1.5, which is passed to the KB string.
        double size = bytes / 1024.0;
        if (size < 1024) {
            return res.getString(R.string.file_size_kb, size);
        }

        size /= 1024;
        if (size < 1024) {
            return res.getString(R.string.file_size_mb, size);
        }

        // Anything from 1024 MB upward ends here, so very large counts are still shown in GB.
        return res.getString(R.string.file_size_gb, size / 1024);
    }
}
