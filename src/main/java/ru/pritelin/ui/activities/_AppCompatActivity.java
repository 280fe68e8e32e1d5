/*
 * Base activity that shows alert dialogs through DialogHelper and coloured Snackbar messages.
 * Error snackbars use white text on red, and success snackbars use white text on 0xFF036CB5; each
 * variant that takes a resource id resolves the text with getText first.
 */
package ru.pritelin.ui.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import unnamed.DialogHelper;

public class _AppCompatActivity extends AppCompatActivity {

    public void showDialog(CharSequence errorMsg, DialogInterface.OnClickListener listener) {
        DialogHelper.showAlert(this, errorMsg, listener);
    }

    public void showCancelableDialog(CharSequence msg, boolean cancelable, DialogInterface.OnClickListener listener) {
        DialogHelper.showCancelable(this, msg, cancelable, listener);
    }

    /**
     * Resolves the string resource, then uses the same red-on-white style as showErrorSnack.
     */
    public void showErrorSnackById(int resId, boolean longDuration) {
        showSnack(getText(resId), longDuration, Color.RED, Color.WHITE);
    }

    /**
     * Show error Snack bar with msg
     *
     * @param msg the message
     */
    public void showErrorSnack(CharSequence msg, boolean longDuration) {
        showSnack(msg, longDuration, Color.RED, Color.WHITE);
    }

    public void showSuccessSnackById(int resId, boolean longDuration) {
        showSnack(getText(resId), longDuration, 0xFF036CB5, Color.WHITE);
    }

    /**
     * Show success Snack bar with msg
     *
     * @param msg the message
     */
    public void showSuccessSnack(CharSequence msg, boolean longDuration) {
        showSnack(msg, longDuration, 0xFF036CB5, Color.WHITE);
    }

    public final void showSnack(CharSequence msg, boolean longDuration, int backgroundColor, int textColor) {
        // Anchors the Snackbar to the content view, with long or short duration set by
        // longDuration. Any Throwable thrown while building or showing it is swallowed, so the
        // message can be lost without notice.
        try {
            View v = findViewById(android.R.id.content);
            Snackbar s = Snackbar.make(v, msg, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
            s.getView().setBackgroundColor(backgroundColor);
            s.setTextColor(textColor);
            s.show();
        } catch (Throwable t) {
            // ignore
        }
    }

}
