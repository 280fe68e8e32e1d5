package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    /** Puts the text on the clipboard; false when there is nothing to copy or no clipboard. */
    public static boolean copyText(Context context, String text) {
        if ((context == null) || (text == null)) return false;
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) return false;
            // The text doubles as the clip label.
            cm.setPrimaryClip(ClipData.newPlainText(text, text));
            return true;
        } catch (Throwable th) {
            return false;
        }
    }
}
