/*
 * Two screens in one fragment, chosen by mode, which setMode sets before the fragment is shown and
 * the saved state carries across recreation. In mode 0 the button starts the text login on the
 * hosting activity, and onActivityResult hands a successful result to Main.handleAuthResult. In
 * any other mode the button checks the typed PIN, saves it in the app prefs, flags the invoice
 * fragment and pops this fragment off the back stack.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ru.pritelin.R;
import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities.TextLoginActivity;

/**
 * Mode 0: the first-run screen inside Main; "Log in" opens the text login (request 1000 through Main), and a
 * login there lets Main go on as after any login. Mode 1: asks for the PIN of money returns, stores it ("c4v8")
 * and goes back to the invoice, which then asks to confirm the return.
 */
public class PinFragment extends Fragment implements View.OnClickListener {

    public static String TAG = "PinFragment";

    /**
     * 0 is the first-run screen and any other value the return-PIN screen; it stays 0 when setMode
     * is never called.
     */
    public int mode;

    public PinFragment() {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default argument keeps the current field when the saved bundle has no "mode" key.
        if (savedInstanceState != null) mode = savedInstanceState.getInt("mode", mode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin, container, false);
        TextView message = view.findViewById(R.id.auth_pin_message);
        EditText code = view.findViewById(R.id.auth_pin_code);
        Button ok = view.findViewById(R.id.auth_pin_ok);

        if (0 == mode) {
            message.setText(R.string.auth_first_run_text);
            // Mode 0 takes no input, so the PIN field is hidden and the button becomes a login
            // button.
            code.setVisibility(View.GONE);
            ok.setText(R.string.login_w);
        } else {
            message.setText(R.string.auth_return_pin_text);
            ok.setText(android.R.string.ok);
        }
        ok.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        // Null once the fragment is detached; the tap is then ignored.
        if (activity == null) return;

        if (0 == mode) {
            // Started on the activity rather than the fragment, so the result for request 1000
            // reaches the activity first.
            activity.startActivityForResult(new Intent(activity, TextLoginActivity.class), 1000);
            return;
        }

        EditText code = getView().findViewById(R.id.auth_pin_code);
        // Trimmed first, so a PIN of only spaces counts as empty and shows the error.
        String pin = code.getText().toString().trim();
        if (TextUtils.isEmpty(pin)) {
            code.setError(getText(R.string.auth_pin_required));
            return;
        }
        KeyboardUtils.hideKeyboard(code);
        // Saved before leaving, so the invoice's confirm step finds it in the prefs.
        AppPrefs.saveString(AppPrefs.getPrefs(activity), "c4v8", pin);

        FragmentManager fm = getParentFragmentManager();
        Fragment invoice = fm.findFragmentByTag("InvoiceDetails");
        // The flag is set before popBackStack so the invoice sees it when it shows again; with no
        // fragment of that type under that tag, only the pop happens.
        if (invoice instanceof InvoiceDetailFragment) ((InvoiceDetailFragment) invoice).setPendingCodeDialog(true);
        fm.popBackStack();
    }

    /** The text login of mode 0 (forwarded by Main). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful request 1000 hosted in Main is handled here; a cancelled login or any
        // other request goes to super.
        if (1000 == requestCode && FragmentActivity.RESULT_OK == resultCode && getActivity() instanceof Main) {
            ((Main) getActivity()).handleAuthResult(data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
