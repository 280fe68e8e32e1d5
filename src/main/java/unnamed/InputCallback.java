package unnamed;

import android.widget.EditText;

/**
 * The answer to DialogHelper.showInputDialog.
 */
public interface InputCallback {
    /** OK was pressed; true closes the dialog, false keeps it open. */
    boolean onSubmit(EditText input);

    /** The dialog has closed, after a submit or a cancel. */
    void onClosed();
}
