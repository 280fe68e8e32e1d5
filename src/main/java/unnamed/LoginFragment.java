package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.pritelin.R;
import ru.pritelin.ui.activities.Main;
import ru.pritelin.ui.activities.TextLoginActivity;

/**
 * Shown inside Main when this device holds no login but a login name is known: "Log in" opens the text login
 * with that name filled in (and "mde" = the given mode); a login there lets Main go on as after any login.
 * With otherAccount set, a second button opens it with an empty name.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    public static String TAG = "LoginFragment";

    /**
     * Started from this fragment, so the result comes back to this fragment's onActivityResult.
     */
    public static final int REQUEST_LOGIN = 1;

    public static LoginFragment newInstance(String login, boolean otherAccount, int mode) {
        LoginFragment f = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("login", login);
        args.putBoolean("otherAccount", otherAccount);
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_start, container, false);
        Bundle args = requireArguments();

        TextView message = view.findViewById(R.id.auth_login_message);
        message.setText(getString(R.string.auth_login_as, args.getString("login")));

        view.findViewById(R.id.auth_login_button).setOnClickListener(this);
        View other = view.findViewById(R.id.auth_other_account);
        other.setOnClickListener(this);
        other.setVisibility(args.getBoolean("otherAccount") ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Bundle args = requireArguments();

        // The other-account button saves an empty name, so the text login starts empty.
        String login = v.getId() == R.id.auth_other_account ? "" : args.getString("login");
        // The name reaches the text login only through this preference; the intent carries just
        // the mode.
        AppPrefs.saveString(AppPrefs.getPrefs(activity), getString(R.string.email), login);

        Intent intent = new Intent(activity, TextLoginActivity.class);
        intent.putExtra("mde", args.getInt("mode"));
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login inside Main is handled here; a cancel or any other result goes
        // to the default handling.
        if (REQUEST_LOGIN == requestCode && FragmentActivity.RESULT_OK == resultCode && getActivity() instanceof Main) {
            ((Main) getActivity()).handleAuthResult(data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
