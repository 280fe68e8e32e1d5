package unnamed;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import ru.pritelin._Application;
import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities._AppCompatActivity;

/**
 * Section fragment of Main: shows errors through the activity and ends its loading state.
 */
public class BaseFragment extends Fragment {

    /**
     * Does nothing unless attached to an _AppCompatActivity.
     */
    public void showErrorSnackById(int resId, boolean longDuration) {
        Activity activity = getActivity();
        if (activity instanceof _AppCompatActivity)
            ((_AppCompatActivity) activity).showErrorSnackById(resId, longDuration);
    }

    /**
     * Shows the text of resId in an alert.
     */
    public void showError(int resId) {
        // The progress bar is hidden before the alert appears.
        finishLoading();
        Activity activity = getActivity();
        if (activity instanceof _AppCompatActivity)
            ((_AppCompatActivity) activity).showDialog(activity.getText(resId), null);
    }

    /**
     * Hides Main's progress bar.
     */
    public void finishLoading() {
        Activity activity = getActivity();
        if (activity instanceof Main)
            ((Main) activity).setProgressVisible(false);
    }

    /**
     * A request failed (code 1): the loading ends, and without a session Main logs in again.
     */
    public void handleAuthError() {
        finishLoading();
        Activity activity = getActivity();
        // With a live session only the progress ends; no new login is started.
        if (activity instanceof Main && !((Main) activity).hasSession)
            ((Main) activity).requestLogin((_Application) activity.getApplication());
    }
}
