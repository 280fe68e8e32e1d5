/*
 * Keeps a send view enabled only while the edited text has non-blank content, acting in
 * afterTextChanged alone.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * The send button is enabled only while there is text to send.
 */
public class SendButtonWatcher implements TextWatcher {
    public final View send;

    public SendButtonWatcher(View send) {
        this.send = send;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming makes "  " count as empty and disables the button, while " hi" enables it.
        send.setEnabled(s.toString().trim().length() != 0);
    }
}
