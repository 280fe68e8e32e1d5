package unnamed;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ru.pritelin.R;
import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities._AppCompatActivity;

/**
 * Base of the chat and invoice screens: title, messages through the activity's snack bars,
 * opening and closing screens.
 */
public class BaseFragment2 extends Fragment {

    /** Opened from the master list rather than from another detail screen. */
    public boolean parentIsMaster;

    /**
     * The title shown before this screen took over; restored in onDetach.
     */
    public CharSequence previousTitle;

    /** The toolbar title while this screen is shown; null keeps the current one. */
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        CharSequence title = getTitle();
        FragmentActivity activity = getActivity();
        if ((title != null) && (activity instanceof Main)) {
            CharSequence old = ((Main) activity).swapTitle(title);
            // Only the first swap is kept, so a later resume cannot replace the original title
            // with this screen's own.
            if (previousTitle == null) previousTitle = old;
        }
    }

    @Override
    public void onDetach() {
        FragmentActivity activity = getActivity();
        // Restored before super.onDetach, while the activity is still reachable.
        if ((previousTitle != null) && (activity instanceof Main)) {
            ((Main) activity).replaceTitle(previousTitle);
        }
        super.onDetach();
    }

    /** Puts the fragment in this screen's place; back returns here. */
    public void openFragment(Fragment fragment, String tag) {
        // A detached fragment has no manager to commit with, so the call is dropped.
        if (!isAdded()) return;
        // replace uses this fragment's container id, so the new screen takes the same slot.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /** Leaves this screen. */
    public void close() {
        if (!isAdded()) return;
        FragmentManager fm = getParentFragmentManager();
        // With history, back out one step; otherwise this screen was added without the back stack
        // and is removed directly.
        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
        else fm.beginTransaction().remove(this).commit();
    }

    public void hideProgress() {
        FragmentActivity activity = getActivity();
        if (activity instanceof Main) ((Main) activity).setProgressVisible(false);
    }

    public void showError(int resId) {
        _AppCompatActivity activity = getHostActivity();
        if (activity != null) activity.showErrorSnackById(resId, true);
    }

    /** The server's text when there is one, else the text resId (or a generic error). */
    public void showError(int resId, long retval, String desc, Object tag) {
        // Server text takes precedence; resId 0 means no own text and falls to err_unknown_error.
        if (!TextUtils.isEmpty(desc)) showErrorMessage(desc, tag);
        else showError(resId != 0 ? resId : R.string.err_unknown_error);
    }

    public void showErrorMessage(String message, Object tag) {
        showErrorText(message, true);
    }

    public void showErrorText(CharSequence message, boolean longDuration) {
        _AppCompatActivity activity = getHostActivity();
        if (activity != null) activity.showErrorSnack(message, longDuration);
    }

    public void showWarning(CharSequence message, boolean longDuration) {
        showErrorText(message, longDuration);
    }

    /**
     * Shown as a success snack, unlike the error helpers.
     */
    public void showMessage(int resId, boolean longDuration) {
        _AppCompatActivity activity = getHostActivity();
        if (activity != null) activity.showSuccessSnackById(resId, longDuration);
    }

    public void showInfo(CharSequence message, boolean longDuration) {
        _AppCompatActivity activity = getHostActivity();
        if (activity != null) activity.showSuccessSnack(message, longDuration);
    }

    /** A dialog with the message and an OK button. */
    public void showAlert(CharSequence message, boolean cancelable, DialogInterface.OnClickListener listener) {
        _AppCompatActivity activity = getHostActivity();
        if (activity != null) activity.showCancelableDialog(message, cancelable, listener);
    }

    /**
     * Null while detached or finishing, so every show helper quietly does nothing then.
     */
    public final _AppCompatActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        if ((activity instanceof _AppCompatActivity) && !activity.isFinishing()) {
            return (_AppCompatActivity) activity;
        }
        return null;
    }
}
