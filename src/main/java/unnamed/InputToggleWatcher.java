/*
 * After each edit, swaps two views of the chat input so that exactly one of send and add is
 * visible.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * With text the send button shows, without it the "+" (attach) button does.
 */
public class InputToggleWatcher implements TextWatcher {
    public final View send;
    public final View add;

    public InputToggleWatcher(View send, View add) {
        this.send = send;
        this.add = add;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming means text made only of spaces counts as empty, so "  " shows add and hides
        // send.
        boolean hasText = s.toString().trim().length() != 0;
        // GONE takes the hidden button out of the layout, not just out of sight.
        send.setVisibility(hasText ? View.VISIBLE : View.GONE);
        add.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }
}
