package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's message, confirm, link and input dialogs (androidx AlertDialog).
 */
public final class DialogHelper {

    /**
     * Every dialog here, and the What's New one, is made through this one factory.
     */
    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /** A message with OK; it can't be dismissed otherwise, so the listener always runs. */
    public static AlertDialog showAlert(Activity activity, CharSequence message, DialogInterface.OnClickListener listener) {
        return showCancelable(activity, message, false, listener);
    }

    public static AlertDialog showCancelable(Activity activity, CharSequence message, boolean cancelable,
            DialogInterface.OnClickListener listener) {
        // A finishing activity can no longer show a window; the caller gets null and the listener
        // never runs.
        if (activity == null || activity.isFinishing()) return null;
        return createBuilder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /** OK and Cancel; the listener hears both (BUTTON_POSITIVE for OK). */
    public static AlertDialog showConfirmDialog(Context context, CharSequence message, DialogInterface.OnClickListener listener) {
        // Only an Activity can be checked for finishing; any other context is shown as is.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return null;
        return createBuilder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    /** A message whose links (ClickableSpans, e.g. from LinkifyText) can be tapped when linksClickable is set. */
    public static AlertDialog showLinkDialog(Activity activity, CharSequence title, CharSequence message, int iconRes,
            CharSequence ok, DialogInterface.OnClickListener listener, boolean cancelable, boolean linksClickable,
            DialogInterface.OnDismissListener dismissListener) {
        if (activity == null || activity.isFinishing()) return null;
        AlertDialog.Builder builder = createBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(ok, listener);
        // 0 means no icon, since no resource id is 0.
        if (iconRes != 0) builder.setIcon(iconRes);
        if (dismissListener != null) builder.setOnDismissListener(dismissListener);
        AlertDialog dialog = builder.show();
        if (linksClickable) {
            // The message view exists only after show(), so this lookup must come after it.
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null) text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return dialog;
    }

    /**
     * A text field with OK and Cancel. OK passes the field to callback.onSubmit, and the dialog closes when it
     * returns true; callback.onClosed runs whenever the dialog closes.
     */
    public static AlertDialog showInputDialog(Activity activity, CharSequence title, CharSequence message,
            CharSequence text, CharSequence ok, CharSequence cancel, boolean cancelable, final InputCallback callback,
            CharSequence hint) {
        if (activity == null || activity.isFinishing()) return null;
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        if (!TextUtils.isEmpty(text)) input.setText(text);
        if (hint != null) input.setHint(hint);

        // 20 dp of side padding in pixels; at density 2.0 that is 40 px.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        // Both buttons get null listeners here; OK's own click handler is replaced after show() so
        // OK can keep the dialog open.
        final AlertDialog dialog = createBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(input, pad, 0, pad, 0)
                .setCancelable(cancelable)
                .setPositiveButton(ok, null)
                .setNegativeButton(cancel, null)
                .create();
        // Covers every way out (OK, Cancel, back, outside tap), so onClosed runs once for each
        // close.
        dialog.setOnDismissListener(d -> {
            KeyboardUtils.hideKeyboard(input);
            if (callback != null) callback.onClosed();
        });
        dialog.show();
        // set after show, so that a false from onSubmit keeps the dialog open
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((View v) -> {
            // With no callback, OK simply closes.
            if (callback == null || callback.onSubmit(input)) dialog.dismiss();
        });
        input.requestFocus();
        return dialog;
    }
}
