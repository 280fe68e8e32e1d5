package unnamed;

import ru.pritelin.R;
import ru.pritelin.ui.activities.Main;

/**
 * Tells Main whether turning on the fingerprint login (AccountLoader.load after the consent dialog) worked.
 */
public class DataLoadListener {
    public final Main main;

    public DataLoadListener(Main main) {
        this.main = main;
    }

    /** stored: a secret is kept for the fingerprint login now. */
    public void onDataLoaded(boolean stored) {
        // The result can arrive while Main is closing; no snack is shown then.
        if (main.isFinishing()) return;
        if (stored) main.showSuccessSnackById(R.string.auth_fingerprint_on, true);
        else main.showErrorSnackById(R.string.auth_fingerprint_failed, true);
    }
}
