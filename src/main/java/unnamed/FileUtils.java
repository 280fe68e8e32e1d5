package unnamed;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** A new empty file in the app's cache folder (the external one when there is one); null on failure. */
    public static File createTempFile(Context context, String prefix, String suffix) {
        if (context == null) return null;
        try {
            File dir = context.getExternalCacheDir();
            // getExternalCacheDir is null when shared storage is unavailable.
            if (dir == null) dir = context.getCacheDir();
            return File.createTempFile(prefix, suffix, dir);
        } catch (Throwable th) {
            return null;
        }
    }

    /** The size of a file, or of everything under a folder. */
    public static long getSize(File file) {
        if ((file == null) || !file.exists()) return 0;
        if (!file.isDirectory()) return file.length();
        long size = 0;
        // listFiles is null for an unreadable folder, which then counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) size += getSize(child);
        }
        return size;
    }
}
