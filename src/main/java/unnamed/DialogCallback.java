package unnamed;

import android.view.View;

/**
 * Answers from a dialog or a popup: a confirm dialog's type, yes or no and its parameter; a link
 * tapped in a list row, with the view to anchor the popup menu to.
 */
public interface DialogCallback {

    /**
     * parameter is the value the confirm dialog was opened with.
     */
    void onConfirm(int type, boolean yes, Object parameter);

    void showPopupMenu(View anchor, String url);
}
