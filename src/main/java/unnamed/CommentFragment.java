/*
 * Shows the buyer's feedback on a purchase and sends the seller's review. newInstance keeps the
 * invoice JSON both in a field and as a string argument, and getPurchase rebuilds it from the
 * argument when the field is empty. The send button starts one SetComment request and stays
 * disabled until onTaskFinished. Request events are passed on to the activity when it implements
 * ChatCallback. Success shows a message and closes the screen; a failure shows the server's text
 * or the generic failed text.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import ru.pritelin.R;
import ru.pritelin._Application;

/**
 * The seller's review of a purchase: shows the buyer's feedback from the invoice data and sends the
 * review with {@code SetComment} GET p=invoice id, p=text, reply {@code {retval: 0}} (else desc).
 */
public class CommentFragment extends BaseFragment2 implements ChatCallback, View.OnClickListener {

    public JSONObject invoiceInfo;

    public static CommentFragment newInstance(JSONObject invoiceInfo, Chat chat) {
        CommentFragment f = new CommentFragment();
        Bundle args = new Bundle();
        if (invoiceInfo != null) args.putString("invoiceinfo", invoiceInfo.toString());
        if (chat != null) args.putLong("CHAT_CORR_ID", chat.corrId);
        f.setArguments(args);
        // Set directly so the first getPurchase needs no parsing; after the fragment is recreated
        // the field is null and the argument is parsed instead.
        f.invoiceInfo = invoiceInfo;
        return f;
    }

    public final JSONObject getPurchase() {
        JSONObject purchase = null;
        try {
            // A missing argument parses as "{}", and a parse failure is swallowed, so getPurchase
            // never returns null and callers read fields without checks.
            if (invoiceInfo == null) invoiceInfo = new JSONObject(requireArguments().getString("invoiceinfo", "{}"));
            purchase = invoiceInfo.optJSONObject("purchase");
        } catch (Exception ignored) {
        }
        return (purchase != null) ? purchase : new JSONObject();
    }

    @Override
    public CharSequence getTitle() {
        return getText(R.string.chat_comment_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment_comment, container, false);
        JSONObject purchase = getPurchase();
        ((TextView) view.findViewById(R.id.chat_comment_product)).setText(purchase.optString("name"));
        // optString turns an explicit JSON null into the text "null", so isNull is checked first
        // and the no-feedback text shows instead.
        String feedback = purchase.isNull("feedback") ? "" : purchase.optString("feedback");
        TextView feedbackView = view.findViewById(R.id.chat_comment_feedback);
        if (feedback.length() != 0) feedbackView.setText(feedback);
        else feedbackView.setText(R.string.chat_comment_no_feedback);
        view.findViewById(R.id.chat_comment_send).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        View root = getView();
        if (root == null) return;
        String text = ((EditText) root.findViewById(R.id.chat_comment_text)).getText().toString().trim();
        if (text.length() == 0) return;
        // Uses the purchase's id, else the correspondent id from the arguments, which is 0 when
        // newInstance got no chat.
        long id = getPurchase().optLong("id", requireArguments().getLong("CHAT_CORR_ID"));
        // Blocks a second send while the request runs; onTaskFinished enables the button again
        // after both success and failure.
        v.setEnabled(false);
        new ApiRequest(this, 39).execute((_Application) requireContext().getApplicationContext(),
                "SetComment", new ApiParams(), id, text);
    }

    @Override
    public void onEvent(int id, Object tag) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ChatCallback) ((ChatCallback) activity).onEvent(id, tag);
    }

    @Override
    public void onTaskFinished(int id, boolean ok, Object tag) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ChatCallback) ((ChatCallback) activity).onTaskFinished(id, ok, tag);
        View root = getView();
        if (root != null) root.findViewById(R.id.chat_comment_send).setEnabled(true);
    }

    @Override
    public void onResult(int id, Object result, Object tag) {
        JSONObject reply = (JSONObject) result;
        // A null reply or one without retval counts as -1002 and goes to the failure branch.
        int retval = (reply != null) ? reply.optInt("retval", -1002) : -1002;
        if (retval == 0) {
            showMessage(R.string.chat_comment_sent, false);
            close();
        } else {
            showError(R.string.chat_comment_failed, retval, (reply != null) ? reply.optString("desc") : null, tag);
        }
    }

    @Override
    public void onError(int id, int code, String msg, Object tag) {
        // Code 1 drops msg, so a network failure shows the generic failed text; other errors show
        // msg when it has text.
        showError(R.string.chat_comment_failed, code, (code == 1) ? null : msg, tag);
    }
}
