package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import ru.pritelin.R;

/**
 * The What's New dialog of this version.
 */
public class DialogBuilder {

    /** Shows the dialog and marks this version as announced; null when there is nothing to show. */
    public Dialog build(Activity activity) {
        // Saved before the checks below, so this version counts as announced even when the text is
        // empty or the activity is closing.
        AppPrefs.saveWhatsNewVersion(activity);

        CharSequence text = activity.getText(R.string.auth_whats_new_text);
        if (TextUtils.isEmpty(text) || activity.isFinishing()) return null;

        return DialogHelper.createBuilder(activity)
                .setTitle(R.string.auth_whats_new_title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
