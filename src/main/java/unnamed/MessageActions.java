package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.File;

import ru.pritelin.R;
import ru.pritelin._Application;

/**
 * Actions on a chat message's file.
 */
public class MessageActions {

    /** Where chat files are saved: the app's storage folder. */
    public static File getStorageDir(Context context) {
        return ((_Application) context.getApplicationContext()).getStorageDir();
    }

    /**
     * Copies the message's text, or the name of its file, to the clipboard and shows notice (null:
     * text_copied). corrType is the chat's type, as the other file actions take it.
     */
    public static boolean copy(Activity activity, CharSequence notice, Message msg, String corrType) {
        // An empty text falls back to the file name; with neither, nothing is copied and false is
        // returned.
        String text = ((msg.text != null) && (msg.text.length() != 0)) ? msg.text : msg.fileName;
        if ((text == null) || !ClipboardHelper.copyText(activity, text)) return false;
        Toast.makeText(activity, (notice != null) ? notice : activity.getText(R.string.text_copied),
                Toast.LENGTH_SHORT).show();
        return true;
    }
}
