/*
 * Asks the server for the account's balances once the view exists and shows them in a single text
 * view, one line per currency. onViewCreated puts up the loading text and starts an ApiRequest for
 * "balance". onEvent and onTaskFinished show and hide Main's progress bar around that request.
 * onResult or onError then replaces the loading text.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import ru.pritelin.R;
import ru.pritelin._Application;
import ru.pritelin.ui.activities.Main;

/**
 * The Balance section: the account's balances per currency ("balance").
 */
public class BalanceFragment extends Fragment implements ChatCallback {

    public static final int REQUEST_BALANCE = 40;

    public TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_balance, container, false);
        text = view.findViewById(R.id.auth_balance_text);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        text.setText(R.string.auth_balance_loading);
        _Application app = (_Application) requireContext().getApplicationContext();
        new ApiRequest(this, REQUEST_BALANCE).execute(app, "balance", new ApiParams());
    }

    @Override
    public void onEvent(int id, Object tag) {
        if (getActivity() instanceof Main) ((Main) getActivity()).setProgressVisible(true);
    }

    @Override
    public void onTaskFinished(int id, boolean ok, Object tag) {
        if (getActivity() instanceof Main) ((Main) getActivity()).setProgressVisible(false);
    }

    @Override
    public void onResult(int id, Object result, Object tag) {
        if (text == null || !(result instanceof JSONObject)) return;
        JSONObject reply = (JSONObject) result;
        // A reply without retval counts as -1002, so it fails like any other non-zero value; the
        // server's desc is shown when it has text, else the generic balance error.
        if (0 != reply.optInt("retval", -1002)) {
            String desc = reply.optString("desc");
            text.setText(desc.length() != 0 ? desc : getText(R.string.auth_balance_error));
            return;
        }
        JSONArray list = reply.optJSONArray("balance");
        StringBuilder sb = new StringBuilder();
        // A missing balance array skips the loop and non-object entries are passed over, so the
        // empty text shows when nothing usable came back.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            if (sb.length() != 0) sb.append('\n');
            // Example: {currency: "RUB", amount: 1234.5} gives "RUB  1234.50"; Locale.US keeps the
            // dot as decimal separator, and a missing amount prints 0.00.
            sb.append(String.format(Locale.US, "%s  %.2f", item.optString("currency"), item.optDouble("amount", 0)));
        }
        text.setText(sb.length() != 0 ? sb : getText(R.string.auth_balance_empty));
    }

    @Override
    public void onError(int id, int code, String msg, Object tag) {
        if (text != null) text.setText(R.string.auth_balance_error);
    }
}
