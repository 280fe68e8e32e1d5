/*
 * Shows login errors in an alert dialog: code 1 shows the auth-failed text and adds the detail
 * only in debug mode, and other codes show the given message, or the contact-support text when it
 * is empty.
 */
package ru.pritelin.ui.activities;

import ru.pritelin.R;
import ru.pritelin._Application;

import unnamed.DialogHelper;

public class TextLoginDialogActivity extends TextLoginActivity {

    @Override
    public void showDialogMessage(int mode, final CharSequence errorMsg) {
        final CharSequence msg;
        if (1 == mode) {
            CharSequence err = getText(R.string.error_auth_failed);
            if (_Application.debugMode && errorMsg != null && errorMsg.length() != 0) {
                err = err.toString() + " " + errorMsg;
            }
            msg = err;
        } else {
            msg = errorMsg != null && errorMsg.length() != 0 ?
                    errorMsg : getText(R.string.error_contact_support);
        }
        DialogHelper.showAlert(this, msg, null);
    }
}
