/*
 * Builds an invoice detail screen from JSON and runs the buyer's actions on that invoice. populate
 * reads invoiceInfo's "purchase" object and productData, then appends rows, buttons and an image
 * to a LinearLayout through the add* helpers. Actions start requests tagged with an event type: 20
 * for product info, 21 for the code request, 22 for approving delivery and 34 for returning money.
 * onResult and onError route the answers by that type to handler methods, which update views that
 * populate kept in fields. The return flow runs startReturn, then confirmReturn, a dialog,
 * submitReturn and finally onReturnMoneyResult. invoiceInfo must be set, from newInstance or the
 * arguments, before populate runs.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pritelin.R;
import ru.pritelin._Application;

/**
 * Serves as the click listener for the buttons and copyable rows it creates, as the ChatCallback
 * that receives request results, and as the listener for its own popup menus.
 */
public class InvoiceDetailFragment extends BaseFragment2 implements View.OnClickListener, ChatCallback, PopupMenu.OnMenuItemClickListener {

    /**
     * populate sets orderId and corrId from the purchase "id". orderId is the invoice id that
     * submitReturn sends. corrId is the correspondent id openMessages uses when no chat is loaded.
     */
    public long orderId;
    public long corrId;
    /**
     * The product id from "itemID". When it is 0, the name row is plain, copyable text instead of
     * a link that requests product info.
     */
    public long itemId;

    /**
     * When true, onCreateOptionsMenu skips inflating the menu, onPrepareOptionsMenu clears it, and
     * populate hides the "rest" row.
     */
    public boolean agentInvoice = false;

    /**
     * The server response that holds a "purchase" object. populate adds nothing while this is
     * null.
     */
    public JSONObject invoiceInfo;
    /**
     * Holds the delivered product; its "productType" selects a text row (1) or a file link row
     * (2).
     */
    public JSONObject productData;
    /**
     * A non-empty value, together with invState 5, makes populate add the approve button.
     * addExtInfo overwrites it with the extInfo "Code" when that is non-empty, and approveDelivery
     * sends it.
     */
    public String code;

    /**
     * The layout that populate fills. refreshInvoice casts its parent to a ScrollView, so the
     * layout file has to keep that nesting.
     */
    public LinearLayout container;
    /**
     * The feedback row. onReturnMoneyResult replaces its text after a successful return.
     */
    public TextView feedbackView;
    /**
     * invStateView is the value TextView of the state row and invStateHintView is that row's
     * header. handleApproveResult hides both when the new state has no label.
     */
    public TextView invStateView;
    public TextView invStateHintView;
    /**
     * The header TextView that addHeader created most recently. populate reads it right after
     * adding the state row, then sets it to null at the end.
     */
    public TextView headerView;
    /**
     * The address for sendEmail, set by showEmailMenu.
     */
    public String email;
    /**
     * selectedText is the hex sequence picked in the phone menu. lastSelected is whatever either
     * menu picked last, and it is what "copy" copies.
     */
    public String selectedText;
    public String lastSelected;
    /**
     * The value view of the code row. Its id makes onClick copy its tag, and showCodeInfo rewrites
     * its text and tag.
     */
    public TextView codeView;

    /**
     * Added only when the code is not yet checked. It is disabled while the pin dialog is open,
     * re-enabled when event 21 finishes or the dialog closes, and hidden by showCodeInfo.
     */
    public Button codeButton;
    /**
     * The approve delivery button. It is disabled on tap and re-enabled when the request fails.
     */
    public Button actionButton;

    public Chat chat;
    /**
     * Receives the new invoice and product data whenever they change. It lives only in this field
     * and is not written to the arguments.
     */
    public ChatSource listener;
    /**
     * Set through setPendingCodeDialog. onViewCreated consumes it once.
     */
    public boolean pendingCodeDialog;
    /**
     * False when payState is 5 or 35, or after invalidateMenu runs. It controls whether the refund
     * menu item is enabled and whether the "no feedback yet" row appears.
     */
    public boolean returnAllowed;
    /**
     * True when the purchase "rating" is 2. confirmReturn uses it to choose between the simple
     * confirmation and the dialog with a radio choice.
     */
    public boolean feedbackPositive;

    @Override
    public CharSequence getTitle() {
        return getText(R.string.data_category__invoice);
    }

    /**
     * Sets the fields directly and also writes them into the arguments Bundle, so a recreated
     * fragment can rebuild them in onCreateView. JSON objects are stored as strings, and the chat
     * is stored as its ids.
     */
    public static InvoiceDetailFragment newInstance(JSONObject invoiceinfo, JSONObject productdata, Chat chat, String code, ChatSource listener, boolean parentIsMaster) {

        InvoiceDetailFragment f = new InvoiceDetailFragment();
        Bundle args = new Bundle();

        if ((f.invoiceInfo = invoiceinfo) != null) {
            args.putString("invoiceinfo", invoiceinfo.toString());
        }

        if ((f.productData = productdata) != null) {
            args.putString("productdata", productdata.toString());
        }

        f.listener = listener;

        // The code goes into the arguments only when it is non-null. onCreateView reads "CODE"
        // back only if the field is still null.
        if ((f.code = code) != null) {
            f.code = code;
            args.putString("CODE", code);
        }

        if ((f.chat = chat) != null) {
            // The chat is stored by its id, correspondent id and type, not as an object.
            // onCreateView reloads it from the database by correspondent id and type.
            args.putLong("CHAT_ID",         chat.id);
            args.putLong("CHAT_CORR_ID",    chat.corrId);

            // When the type is left out, onCreateView falls back to "buyer".
            if (chat.corrType != null) {
                args.putString("CHAT_CORR_TYPE", chat.corrType);
            }
        }

        // Kept in both places. onCreateView overwrites the field from the arguments whenever
        // arguments exist.
        f.parentIsMaster = parentIsMaster;
        args.putBoolean("parentFragmentIsMaster", parentIsMaster);

        f.setArguments(args);

        return f;
    }

    /*
    * ChatCallback
    * */

    @Override
    public void onEvent(int eventType, Object data) {

        // Forwards the event to the hosting activity, which must implement ChatCallback or the
        // cast throws. While the fragment is detached, getActivity is null and the event is
        // dropped.
        ChatCallback c = (ChatCallback) getActivity();
        if (null != c) {
            c.onEvent(eventType, data);
        }
    }

    @Override
    public void onTaskFinished(int eventType, boolean result, Object retObject) {
        Button btn = null;

        // Only event 21, the code request, maps to a button here. That button was disabled when
        // the pin dialog opened, and it is re-enabled before the result is forwarded to the
        // activity.
        switch (eventType) {
            case 21:
                btn = codeButton;
                break;
        }

        if (btn != null) {
            btn.setEnabled(true);
        }

        ChatCallback c = (ChatCallback) getActivity();
        if (null != c) {
            c.onTaskFinished(eventType, result, retObject);
        }
    }

    @Override
    public void onResult(int eventType, Object ret, Object tag) {
        // Routes results by event type. For 21, ret is expected to be an Object[] of {purchase
        // response, product data}, and tag is the Boolean passed on as returnGoods; any other
        // shape of ret is ignored.
        switch (eventType) {
            case 21: {
                if (ret instanceof Object[]) {
                    Object[] o = (Object[]) ret;
                    handleRefundResult((JSONObject)o[0], (JSONObject)o[1], (Boolean) tag);
                }
            } break;

            case 20: {
                handleProductInfo(ret, tag);
            } break;

            case 34: {
                onReturnMoneyResult(ret, tag);
            } break;

            // handleApproveResult returns false for a null result or a non-zero retval. In that
            // case the approve button becomes tappable again.
            case 22: {
                if (!handleApproveResult((JSONObject) ret) && actionButton != null) {
                    actionButton.setEnabled(true);
                }
            } break;
        }
    }

    @Override
    public void onError(int eventType, int errCode, String errDesc, Object tag) {

        // The error reaches this fragment's adjustments, and then the activity, only while an
        // activity is attached. Without one, the approve button stays disabled.
        ChatCallback c = (ChatCallback)getActivity();
        if (null != c) {

            switch (eventType) {

                case 20: { // openProduct

                    // A product info failure with code 2 and no description gets a default message
                    // before it is forwarded.
                    if (errCode == 2 && TextUtils.isEmpty(errDesc)) {
                        errDesc = getString(R.string.description_err_fail_product_info);
                    }
                } break;

                case 22: { // approveDelivery

                    if (null != actionButton) {
                        // сделаем повторно доступной
                        actionButton.setEnabled(true);
                    }

                } break;
            }

            c.onError(eventType, errCode, errDesc, tag);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The flag is cleared before confirmReturn runs, so the dialog appears once per request.
        // confirmReturn does nothing when the saved value is missing or empty.
        if (pendingCodeDialog) {
            pendingCodeDialog = false;

            confirmReturn(AppPrefs.getPrefs(getContext()).getString("c4v8", null));
        }
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fields set by newInstance take priority. Each value is read from the arguments only when
        // its field is null, as happens after the system recreates the fragment.
        View v = inflater.inflate(R.layout.fragment_orders_invoice_details, container, false);

        Bundle b = getArguments();

        if (null != b) {

            if (null == invoiceInfo) {
                invoiceInfo = readJsonArg(b, "invoiceinfo");
            }

            if (null == productData) {
                productData = readJsonArg(b, "productdata");
            }

            if (null == code) {
                code = b.getString("CODE", null);
            }

            // A chat that is not yet loaded is looked up in the database by its saved
            // correspondent id and type.
            if (!ChatStatus.isLoaded(chat)) {

                long ts = b.getLong("CHAT_ID", -1);
                // A CHAT_ID below 0, or a missing one (default -1), means newInstance got no chat,
                // and chat is left as it is.
                if (ts >= 0) {

                    String ct = b.getString("CHAT_CORR_TYPE", "buyer");

                    _Application app = (_Application)inflater.getContext().getApplicationContext();
                    Chat row = DbDataAccess.getChat(app, b.getLong("CHAT_CORR_ID", 0), ct);

                    // With no matching database row, a placeholder Chat is built from the saved
                    // ids, so openMessages and submitReturn still have ids to use.
                    if (row == null) {
                        row = new Chat();

                        row.id = ts;
                        row.corrId = b.getLong("CHAT_CORR_ID", 0);
                        row.corrType = ct;
                    }

                    chat = row;
                }
            }

            parentIsMaster = b.getBoolean("parentFragmentIsMaster", false);
        }

        this.container = v.findViewById(R.id.container);

        // populate runs while the view is created. Any state it needs from the arguments has been
        // restored by this point.
        populate(this.container);

        return v;
    }

    /**
     * Returns true, after adding nothing, when invoiceInfo is null, and false after building the
     * rows. A missing "purchase" object is replaced with an empty one, so every field falls back
     * to its optX default.
     */
    public final boolean populate(LinearLayout c) {

        if (null == invoiceInfo) {
            return true;
        }

        JSONObject purchase = invoiceInfo.optJSONObject("purchase");
        if (null == purchase) {
            purchase = new JSONObject();
        }

        Resources res = c.getResources();

        String sz;

        /* * */

        itemId = purchase.optLong("itemID");

        agentInvoice      = purchase.optBoolean("agent_invoice");
        int payState      = purchase.optInt("payState", -100);

        // For example, payState 5 or 35 disables the return. An absent payState reads as -100 and
        // leaves the return allowed.
        returnAllowed = (5 != payState && 35 != payState);

        CharSequence name = purchase.optString("name", "");

        // Only the non-zero branch links the name. The ClickableSpan needs LinkMovementMethod on
        // the TextView to receive taps, and this row is not copyable.
        if (0 == itemId) {
            addLabeledRow(c, R.string.description_invoice_name, name, true);
        }
        else {
            // spannable
            SpannableString ss = new SpannableString(name);

            ss.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    openProduct(widget);
                                }

                            },
                            0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            addLabeledRow(c, R.string.description_invoice_name, ss, false).setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The amount is followed by a space and the currency, which defaults to "WMR". For
        // example, "150.00" becomes "150.00 WMR".
        sz = purchase.optString("amount", null);
        if (sz != null) {
            sz += " " + purchase.optString("currType", "WMR");
            addLabeledRow(c, R.string.description_invoice_amount, sz, false);
        }

        // A negative lockState shows a red lock notice. Otherwise a positive dayLock shows an
        // orange notice with a plural day count; for example, dayLock 3 passes 3 both as the
        // quantity and as the format argument.
        int lockstate = purchase.optInt("lockState", 0);
        if (lockstate < 0) {
            sz = res.getString(R.string.description_buyer_invoice_vendor_locked);
            SpannableString ss = new SpannableString(sz);
            ss.setSpan(new AbsoluteSizeSpan(16, true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView tv = addValue(c, ss, false, false);
            // These are the LinearLayout.LayoutParams object that addValue passed to addView, so
            // editing it changes that view's margins.
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
            margins.topMargin = DisplayUtils.dpToPxFromRes(res, 1);
            margins.bottomMargin = DisplayUtils.dpToPxFromRes(res, 1);
        }
        else {
            int daylock = purchase.optInt("dayLock", 0);
            if (daylock > 0) {
                sz = res.getString(R.string.description_buyer_invoice_vendor_locked_n, res.getQuantityString(R.plurals.days_generic, daylock, daylock));
                SpannableString ss = new SpannableString(sz);
                ss.setSpan(new AbsoluteSizeSpan(16, true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(0xFFFF8800), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView tv = addValue(c, ss, false, false);
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                margins.topMargin = DisplayUtils.dpToPxFromRes(res, 1);
                margins.bottomMargin = DisplayUtils.dpToPxFromRes(res, 1);
            }
        }

        // -1 is the default for an absent "rest", so the row appears only when the field exists.
        int rest = purchase.optInt("rest", -1);
        if (rest != -1 && !agentInvoice) {
            addLabeledRow(c, R.string.description_invoice_rest, String.valueOf(rest), true);
        }

        sz = purchase.optString("dateInv", null);
        if (sz != null) {

            // When DateFormats.parse returns null, the raw server string is shown as it is.
            // Otherwise the date is shown as day.month.year hours:minutes.
            Date date = DateFormats.parse(sz);
            if (date != null) {
                Locale locale = Locale.getDefault();
                if (null == locale) {
                    locale = Locale.ENGLISH;
                }

                SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", locale);
                sz = fmt.format(date);
            }

            addLabeledRow(c, R.string.description_invoice_date, sz, false);
        }

        if (null != chat) {

            sz = chat.name;
            if (null != sz) {

                String email = null;

                // The first address found in the chat name makes the whole name clickable. The
                // email menu then receives only the matched address, not the full name.
                Pattern p = Patterns.EMAIL_ADDRESS;
                if (null != p) {

                    final Matcher m = p.matcher(sz);
                    if (m.find()) {
                        email = m.group(0);
                    }
                }

                if (null != email && email.length() != 0) {
                    SpannableString ss = new SpannableString(sz);

                    final String EMAIL = email;

                    ss.setSpan(new ClickableSpan() {

                                        @Override
                                        public void onClick(View widget) {
                                            showEmailMenu(widget, EMAIL);
                                        }

                                    },
                                    0, sz.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    addLabeledRow(c, R.string.description_invoice_method, ss, false)
                        .setMovementMethod(LinkMovementMethod.getInstance());
                }
                else {
                    addLabeledRow(c, R.string.description_invoice_method, sz, true);
                }
            }
        }

        // An absent id (-1) leaves orderId and corrId unchanged and skips the options menu.
        final long id = purchase.optLong("id", -1);
        if (id != -1) {
            corrId = orderId = id;
            addLabeledRow(c, R.string.description_invoice_number, Long.toString(id), true);

            if (chat == null) {
                // The chat load is posted instead of run directly. During onCreateView getView is
                // still null, and loadChat returns early in that case.
                c.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleChatLoad(id);
                    }
                }, 1);
            }

            setHasOptionsMenu(true);
        }

        // An absent invState reads as 0, and getStateLabel returns null for anything outside 1 to
        // 5, so no state row appears.
        final int invState = purchase.optInt("invState");

        CharSequence invStateLabel = getStateLabel(invState);
        if (invStateLabel != null && invStateLabel.length() != 0) {
            invStateView = addLabeledRow(c, R.string.description_invoice_state, invStateLabel, false);
            // headerView still holds the header that addLabeledRow just created. Keeping it lets
            // handleApproveResult hide the label together with the value.
            invStateHintView = headerView;
        }

        // A state of -1 shows the "returned" status in place of the feedback.
        if (-1 == purchase.optInt("state", -100)) {
            addLabeledRow(c, R.string.description_invoice_status, res.getText(R.string.description_invoice_returned), false);
        }
        else {
            String feedback = purchase.optString("feedback", null);
            if (feedback != null) {

                int l = feedback.length();
                // Skips an empty feedback and one that is exactly the four characters "null": the
                // length must be 4 and all four characters must match for the skip.
                if (l != 0 && (l != 4 || !"null".regionMatches(0, feedback, 0, 4))) {

                    final int rating = purchase.optInt("rating", 0);

                    SpannableString ss = new SpannableString(feedback);
                    ss.setSpan(new UnderlineSpan(), 0, l, 0);

                    // Rating 2 colours the text and sets feedbackPositive. Any other rating keeps
                    // the default colour and clears the flag.
                    feedbackPositive = rating == 2;
                    if (feedbackPositive) {
                        ss.setSpan(new ForegroundColorSpan(0xFFDE2F0F), 0, ss.length(), 0);
                    }

                    // The row is created empty and then given the underlined span. Its own click
                    // listener opens the comment screen instead of copying.
                    TextView tv = addLabeledRow(c, R.string.description_invoice_status, "", false);
                    tv.setMaxLines(3);

                    tv.setText(ss);
                    tv.setOnClickListener(new View.OnClickListener() {

                                              @Override
                                              public void onClick(View v) {
                                                  onFeedbackClick(v);
                                              }

                                          }
                    );

                    feedbackView = tv;
                }
            }
        }

        // Shown whenever a return is not allowed, including the payState 5 and 35 cases.
        if (!returnAllowed) {
            addLabeledRow(c, R.string.description_invoice_feedback, res.getText(R.string.description_invoice_no_feedback_yet), false);
        }

        // fields
        final JSONArray fields = purchase.optJSONArray("fields");
        if (fields != null) {
            int l = fields.length();
            if (l != 0) {
                // The length is computed once here and passed in, so an empty array adds neither
                // the header nor any rows.
                addFields(c, fields, l);
            }
        }

        // extInfo
        final JSONObject extInfo = purchase.optJSONObject("extInfo");
        if (extInfo != null) {
            // Has to run before hasCode is computed below, because addExtInfo can replace
            // this.code with the code from extInfo.
            addExtInfo(c, extInfo);
        }

        // sz keeps the units value after this block. The product rows below use it to choose their
        // label: "count" when no units row was shown, "received" when it was.
        sz = purchase.optString("units", null);
        if (sz != null && sz.length() != 0) {
            addLabeledRow(c, R.string.description_invoice_count, sz, true);
        }

        // The approve button needs both a non-empty code (the one looked up, or extInfo's, which
        // addExtInfo stored above) and invState 5.
        final boolean hasCode = null != code && code.length() != 0 && invState == 5;

        if (null != productData) {

            int pt = productData.optInt("productType", 0);
            switch (pt) {

                case 1: {
                    // the delivered text, under "received" when the units row is shown (as for a file)
                    String text = productData.optString("text");
                    if (text != null && text.length() != 0) {
                        int le;
                        if (null == sz || sz.length() == 0) {
                            le = R.string.description_invoice_count;
                        }
                        else {
                            le = R.string.description_invoice_received;
                        }
                        addLabeledRow(c, le, text, true);
                    }
                } break;

                case 2: {
                    // fileName
                    // fileLink
                    // fileSize
                    String fileName = productData.optString("fileName", null);
                    String fileLink = productData.optString("fileLink", null);
                    long fileSize = productData.optInt("fileSize", 0);

                    // The file row appears only when a link exists. The visible text is the file
                    // name, or the link itself when there is no name.
                    if (fileLink != null && fileLink.length() != 0) {

                        SpannableStringBuilder ss = new SpannableStringBuilder();
                        if (fileName != null && fileName.length() != 0) {
                            ss.append(fileName);
                        }
                        else {
                            ss.append(fileLink);
                        }

                        // The URLSpan covers only the name. The size appended after it lies
                        // outside the exclusive span and is not part of the link; for example,
                        // 2500000 bytes is formatted by FileSizeFormatter on a new line.
                        ss.setSpan(new URLSpan(fileLink), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (fileSize > 0) {

                            ss.append('\n').append(FileSizeFormatter.format(c.getResources(), fileSize));
                        }

                        int le;
                        if (null == sz || sz.length() == 0) {
                            le = R.string.description_invoice_count;
                        }
                        else {
                            le = R.string.description_invoice_received;
                        }
                        addLabeledRow(c, le, ss, false)
                                .setMovementMethod(LinkMovementMethod.getInstance());

                        // preview only images up to 5 MB
                        if (fileSize <= 5 * 1024 * 1024L && ImageUtils.isImage(fileName != null && fileName.length() != 0 ? fileName : fileLink)) {

                            addImage(c, fileLink);

                        }
                    }
                } break;
            }
        }

        if (hasCode) {
            // Its id routes the tap in onClick to approveDelivery. The 8 dp top margin is
            // converted through DisplayUtils.
            actionButton = addButton(c, res.getText(R.string.description_invoice_return_button_title), R.id.approve_delivery, DisplayUtils.dpToPxFromRes(res, 8));
        }

        // cleanup
        headerView = null;

        return false;
    }

    /*
    * internal
    * */

    private void scheduleChatLoad(final long chatId) {

        // Delegates to loadChat, which also runs the getView check.
        loadChat(chatId);
    }

    /**
     * Needs the view to exist for its context. The purchase id is passed as the correspondent id
     * with a fixed type of "buyer", and a found chat turns on the options menu.
     */
    public void loadChat(long chatid) {

        View v = getView();
        if (v == null) {
            return;
        }

        _Application app = (_Application)v.getContext().getApplicationContext();
        chat = DbDataAccess.getChat(app, chatid, "buyer");

        if (null != chat) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * Replaces the data, notifies the listener and rebuilds every row. The scroll offset is saved
     * first, because removeAllViews empties the content.
     */
    public final void refreshInvoice(JSONObject invoiceInfo, JSONObject productData) {

        this.invoiceInfo = invoiceInfo;
        this.productData = productData;

        if (null != listener) {
            listener.onInvoiceUpdated(invoiceInfo, productData);
        }

        // rebuild the content and keep the scroll position
        final ScrollView scroll = (ScrollView) container.getParent();
        final int scrollX = scroll.getScrollX();
        final int scrollY = scroll.getScrollY();

        container.removeAllViews();
        populate(container);

        // The scroll is posted so that it runs after the new rows are laid out. Scrolling straight
        // after populate would be limited to the size of the content before layout.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.scrollTo(scrollX, scrollY);
            }
        });
    }

    /**
     * Concatenates pin, invoice id in decimal and device id, then hashes the result with
     * StringHasher. For example, "1234", 567 and "abc" give "1234567abc" before hashing.
     */
    public String buildSign(String pincode, long invId, String deviceId) {

        StringBuilder sb = new StringBuilder();

        sb.append(pincode);
        sb.append(invId);
        sb.append(deviceId);

        return StringHasher.hash(sb.toString());
    }

    /**
     * False when the fragment has no activity or the activity is finishing. Callers skip starting
     * requests in either case.
     */
    public final boolean isLifecycleActive() {

        Activity a = getActivity();
        if (a == null) {
            return false;
        }

        if (a.isFinishing()) {
            return false;
        }

        return true;
    }

    private void onFeedbackClick(View widget) {

        // Opens the comment screen with the full invoice response and the current chat, which can
        // be null.
        openFragment(CommentFragment.newInstance(invoiceInfo, chat), "CommentFragment");
    }

    public void openProduct(final View widget) {

        if (!isLifecycleActive()) {
            return;
        }

        // Event 20 is routed by onResult to handleProductInfo and by onError to the product error
        // message.
        new ApiRequest(this, 20).execute(new Object[] {
                widget.getContext().getApplicationContext(), "productinfo", new ApiParams(), itemId
        });
    }

    public void setPendingCodeDialog(boolean pendingCodeDialog) {

        // Takes effect only if onViewCreated runs afterwards. The flag stays set until the next
        // onViewCreated call.
        this.pendingCodeDialog = pendingCodeDialog;
    }

    /**
     * Returns null when the Bundle is null, when the key is missing, or when the string doesn't
     * parse. Parse errors are caught and ignored.
     */
    public final JSONObject readJsonArg(Bundle b, String name) {

        JSONObject v = null;

        if (null != b) {

            try {
                String s = b.getString(name);

                if (null != s) {
                    v = new JSONObject(s);
                }
            }
            catch (Throwable ex) {
            }
        }

        return v;
    }

    /**
     * Returns true when "IsChecked" is non-zero. A non-empty "Code" replaces this.code; an empty
     * one keeps the earlier value.
     */
    public final boolean addExtInfo(LinearLayout c, JSONObject extInfo) {

        Object value   = null;

        final String code = extInfo.optString("Code");
        if (code != null && code.length() != 0) {
            this.code = code;
        }

        int isChecked = extInfo.optInt("IsChecked", 0);

        // buildMaskedCode always returns a builder, so the code row is always added. It is
        // copyable only when a code exists, and its id makes onClick copy the tag.
        value = buildMaskedCode(code, isChecked);

        Resources res = c.getResources();

        if (null != value) {

            codeView = addLabeledRow(c, R.string.description_invoice_code, (CharSequence) value, code != null && code.length() != 0);
            codeView.setTag(code);
            codeView.setId(R.id.action_code_copy);

            // An unchecked code gets a button tagged with the code. onClick passes that tag to
            // showInputDialog.
            if (isChecked == 0) {
                codeButton = addButton(
                    c, res.getText(
                        R.string.description_invoice_return_confirm_button_title), R.id.action_send_for_code, 0);
                codeButton.setTag(code);
            }
        }

        String extInfoText = extInfo.optString("ExtInfo");

        String email = extInfo.optString("Email");
        String phone = extInfo.optString("Phone");

        String icq = extInfo.optString("ICQ");
        String skype = extInfo.optString("Skype");
        String jabber = extInfo.optString("Jabber");

        String msn = extInfo.optString("MSN");
        String whatsApp = extInfo.optString("WhatsApp");

        // optString returns an empty string for missing keys, so the length checks decide which
        // contacts exist.
        boolean hasAContact =
            (email != null && email.length() != 0) || (phone != null && phone.length() != 0) || (icq != null
                && icq.length() != 0) ||
            (skype != null && skype.length() != 0) || (jabber != null && jabber.length() != 0) || (msn
                != null && msn.length() != 0) ||
            (whatsApp != null && whatsApp.length() != 0);

        // The section, with its leading spacer, appears only when there is extra text or at least
        // one contact.
        if (!TextUtils.isEmpty(extInfoText) || hasAContact) {

            addDefaultSpacer(c);

            if (hasAContact) {

                // contacts
                value = res.getText(R.string.description_invoice_contacts);

                // spannable
                SpannableString ss = new SpannableString((CharSequence) value);

                ss.setSpan(new AbsoluteSizeSpan(16, true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(0xFFB8B6B9), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                addValue(c, ss, false, false);

                // Email
                if (email != null && email.length() != 0) {

                    ss = new SpannableString(email);
                    ss.setSpan(new ClickableSpan() {

                                        @Override
                                        public void onClick(View widget) {
                                            showEmailMenu(widget, email);
                                        }

                                    },
                            0, email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    addLabeledRow(c, R.string.description_invoice_contact_email, ss, false).setMovementMethod(LinkMovementMethod.getInstance());
                }

                // Phone
                if (phone != null && phone.length() != 0) {

                    addLabeledRow(c, R.string.description_invoice_contact_phone, phone, true);
                }

                // ICQ
                if (icq != null && icq.length() != 0) {

                    addLabeledRow(c, R.string.description_invoice_contact_icq, icq, true);
                }

                // Skype
                if (skype != null && skype.length() != 0) {

                    addLabeledRow(c, R.string.description_invoice_contact_skype, skype, true);
                }

                // Jabber
                if (jabber != null && jabber.length() != 0) {

                    addLabeledRow(c, R.string.description_invoice_contact_jabber, jabber, true);
                }

                // MSN
                if (msn != null && msn.length() != 0) {

                    addLabeledRow(c, R.string.description_invoice_contact_msn, msn, true);
                }

                // WhatsApp
                if (whatsApp != null && whatsApp.length() != 0) {

                    addLabeledRow(c, R.string.description_invoice_contact_wa, whatsApp, true);
                }
            }

            if (extInfoText != null && extInfoText.length() != 0) {

                int rid;
                // The extra text gets the "additional info" title when it stands alone, and the
                // "extra" title when it follows the contacts.
                if (!hasAContact) {
                    rid = R.string.description_invoice_additional_info;
                }
                else {
                    rid = R.string.description_invoice_extra;
                }

                value = res.getText(rid);

                // spannable
                SpannableString ss = new SpannableString((CharSequence) value);

                ss.setSpan(new AbsoluteSizeSpan(16, true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(0xFFB8B6B9), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                addValue(c, ss, false, false);

                // 16 hex
                Pattern p = Pattern.compile("[A-Fa-f0-9]{16}");

                SpannableStringBuilder ssb = new SpannableStringBuilder(extInfoText);

                int i = 0;
                Matcher m = p.matcher(ssb);

                while (m.find(i)) {

                    final int s = m.start();
                    i = m.end();

                    // [s, m.end()[
                    final String sequence = ssb.subSequence(s, i).toString();

                    ssb.setSpan(new ClickableSpan() {

                                    @Override
                                    public void onClick(View widget) {

                                        showPhoneMenu(widget, sequence);
                                    }
                                },
                                s, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Shown in bold and not copyable; taps go only to the hex spans, through
                // LinkMovementMethod.
                addValue(c, ssb, true, false).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        return isChecked != 0;
    }

    /**
     * Returns the code, or 16 asterisks when it is empty, in bold black, then a space and a grey
     * status: "used" when checked, otherwise "not used" or "outside" depending on whether a code
     * exists. For example, an empty code with IsChecked 0 gives the asterisks followed by the
     * "outside" text.
     */
    public final CharSequence buildMaskedCode(String code, int isChecked) {

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        if (code == null || code.length() == 0) {
            // string
            String sz = "****************";

            ssb.append(sz);
        }
        else {
            ssb.append(code);
        }

        // i is the length of the code part alone, so the grey span starts at the space appended
        // next.
        int i = ssb.length();

        ssb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append(' ');

        if (isChecked == 0) {

            if (code == null || code.length() == 0) {
                ssb.append(getString(R.string.description_invoice_code_outside));
            }
            else {
                ssb.append(getString(R.string.description_invoice_code_not_used));
            }
        }
        else {
            ssb.append(getString(R.string.description_invoice_code_used));
        }

        ssb.setSpan(new ForegroundColorSpan(0xFFB8B6B9), i, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * Adds a header, then one row per array element, skipping elements that are not objects. For
     * example, OptionName "Size", VariantName "L", Price 10, PriceAction "plus" and PriceDesc
     * "RUB" give "Size: L (+ 10.0 RUB)".
     */
    public final void addFields(LinearLayout c, JSONArray jarr, int length) {

        addHeader(c, getText(R.string.description_invoice_fields));

        ForegroundColorSpan tagColor = new ForegroundColorSpan(0xFFB8B6B9);
        ForegroundColorSpan priceColor = new ForegroundColorSpan(Color.BLACK);

        int l = length;
        for (int i = 0; i < l; ++i) {

            JSONObject o = jarr.optJSONObject(i);
            if (null == o) {
                continue;
            }

            Object optName = o.optString("OptionName");
            Object varName = o.optString("VariantName");

            float price = (float) o.optDouble("Price", 0);

            Object priceDesc = o.optString("PriceDesc");
            Object priceAction = o.optString("PriceAction");

            Object value = o.optString("UserData");

            SpannableStringBuilder ss = new SpannableStringBuilder();

            if (null != optName && 0 != ((String) optName).length()) {
                ss.append((String) optName);
            }

            // An empty VariantName falls back to UserData, which then appears after the colon and
            // becomes the tag that is copied.
            if (TextUtils.isEmpty((CharSequence) varName)) {
                varName = value;
            }

            if (null != varName && 0 != ((String) varName).length()) {

                ss.append(':').append(' ');
                ss.append((String) varName);
            }

            // The bracketed price is added only when PriceDesc is non-empty and the price is
            // non-zero. Otherwise the whole text is black.
            if (null == priceDesc || 0 == ((String) priceDesc).length() || 0f == price) {
                ss.setSpan(priceColor, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else {
                ss.append(' ');

                int start = ss.length();
                ss.setSpan(priceColor, 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ss.append('(');

                if (null != priceAction && 0 != ((String) priceAction).length()) {
                    // regionMatches over the whole keyword is a prefix test: any PriceAction that
                    // starts with "minus" gets "-", and one that starts with "plus" gets "+". Any
                    // other value gets no sign.
                    if ("minus".regionMatches(0, (String)priceAction, 0, 5)) {
                        ss.append('-').append(' ');
                    }
                    else if ("plus".regionMatches(0, (String)priceAction, 0, 4)) {
                        ss.append('+').append(' ');
                    }
                }

                ss.append(Float.toString(price));
                ss.append(' ');
                ss.append((String) priceDesc);
                ss.append(')');

                ss.setSpan(tagColor, start, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // spannable
            ss.setSpan(new AbsoluteSizeSpan(18, true), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // varName
            TextView tv = addValue(c, ss, false, true);
            if (null != varName && 0 != ((String) varName).length()) {
                // The row is copyable, and handleTextTap copies this tag before the displayed
                // text, so a tap copies only the variant value.
                tv.setTag(varName);
            }
        }
    }

    /**
     * Every button created here sends clicks to this fragment's onClick, which dispatches on the
     * given id. The side margins are 14 dp.
     */
    public final Button addButton(LinearLayout c, CharSequence value, int id, int topMargin) {

        Context context = c.getContext();

        Button bu = new Button(context);

        bu.setText(value);
        bu.setOnClickListener(this);
        bu.setId(id);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.topMargin = topMargin;

        lp.leftMargin = DisplayUtils.dpToPx(context, 14);
        lp.rightMargin = DisplayUtils.dpToPx(context, 14);

        c.addView(bu, lp);

        return bu;
    }

    public final View addDefaultSpacer(LinearLayout c) {

        return addSpacer(c, 4, 4);
    }

    /**
     * The View's height is WRAP_CONTENT, so it comes from the background drawable's minimum size.
     * top and bottom are margins in dp.
     */
    public final View addSpacer(LinearLayout c, int top, int bottom) {

        Context context = c.getContext();

        View v = new View(context);
        v.setBackgroundResource(R.drawable.focal_painter);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.topMargin = DisplayUtils.dpToPx(context, top);
        lp.bottomMargin = DisplayUtils.dpToPx(context, bottom);

        c.addView(v, lp);

        return v;
    }

    /**
     * Loads the image into an ImageView that fills the width and keeps its aspect ratio. Caching
     * is in memory only, and the bitmap is downsampled by powers of two in RGB_565, which limits
     * memory use.
     */
    public final void addImage(LinearLayout c, String fileLink) {

        Context context = c.getContext();

        ImageView iv = new ImageView(context);
        iv.setId(android.R.id.icon2);

        iv.setMinimumHeight(0);
        iv.setAdjustViewBounds(true);

        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.topMargin = DisplayUtils.dpToPx(context, 6);
        lp.bottomMargin = DisplayUtils.dpToPx(context, 6);

        lp.leftMargin = DisplayUtils.dpToPx(context, 18);
        lp.rightMargin = DisplayUtils.dpToPx(context, 18);

        c.addView(iv, lp);

        // Uses the fragment's own context, so the fragment must be attached when this runs.
        _Application app = (_Application)getContext().getApplicationContext();

        DisplayImageOptions cfg = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        app.getImageLoader().displayImage(fileLink, iv, cfg, null);
    }

    /**
     * Looks up the label text and adds a header row and a value row. The value TextView is
     * returned so callers can add a movement method or a listener.
     */
    public final TextView addLabeledRow(LinearLayout groupRow, int labelResId, CharSequence value,
                                        boolean isCopyText) {

        CharSequence label = getText(labelResId);
        return addHeaderAndRow(groupRow, label, value, isCopyText);
    }

    /*
    * Also stores the header in headerView.
    * */

    public final TextView addHeaderAndRow(LinearLayout c, CharSequence label, CharSequence value,
                                        boolean isCopyText) {

        addHeader(c, label);

        return addValue(c, value, true, isCopyText);
    }

    /**
     * Every call replaces headerView, which populate uses to capture the state row's header.
     */
    public final TextView addHeader(LinearLayout c, CharSequence value) {

        Context context = c.getContext();

        TextView tv = headerView = new TextView(context);

        tv.setTextColor(context.getResources().getColor(R.color.text_headline_color));

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.f);
        tv.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.topMargin = DisplayUtils.dpToPx(context, 6);

        lp.leftMargin   = DisplayUtils.dpToPx(context, 18);
        lp.rightMargin  = DisplayUtils.dpToPx(context, 18);

        tv.setText(value);

        c.addView(tv, lp);

        return tv;
    }

    /**
     * Sets the value TextView clickable every time. A value row that gets this fragment as its
     * click listener also shows a copy icon, and its taps reach handleTextTap through onClick's
     * default branch.
     */
    public final TextView addValue(LinearLayout c, CharSequence value, boolean bold,
                                        boolean isCopyText) {

        Context context = c.getContext();

        TextView tv = new TextView(context);

        tv.setClickable(true);

        if (bold) {

            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.f);
        }

        if (null != value) {
            tv.setText(value);
        }

        if (isCopyText) {

            tv.setOnClickListener(this);
            tv.setCompoundDrawablePadding(DisplayUtils.dpToPx(context, 6));
            tv.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_note_add_grey600_24dp,0);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.leftMargin = DisplayUtils.dpToPx(context, 18);
        lp.rightMargin = DisplayUtils.dpToPx(context, 18);

        c.addView(tv, lp);

        return tv;
    }

    /**
     * Disables the return and asks the activity to rebuild the menu, so onPrepareOptionsMenu greys
     * out and disables the refund item.
     */
    public final void invalidateMenu() {

        returnAllowed = false;

        FragmentActivity a = getActivity();
        if (a != null) {
            a.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns an empty string when no context is available, and null for states outside 1 to 5.
     * Callers treat both as "no label".
     */
    public final CharSequence getStateLabel(int invState) {

        Resources res;
        Context context = getContext();
        if (null == context) {
            if (null != invStateView) {
                context = invStateView.getContext();
            }
        }
        if (null != context) {
            res = context.getResources();
        }
        else {
            return "";
        }

        CharSequence text = null;

        switch (invState) {

            case 1: {
                text = res.getText(R.string.description_invoice_state_paid);
            } break;

            case 2: {
                text = res.getText(R.string.description_invoice_state_payment_pends);
            } break;

            case 3: {
                text = res.getText(R.string.description_invoice_state_over);
            } break;

            case 4: {
                text = res.getText(R.string.description_invoice_state_timeout);
            } break;

            case 5: {
                text = res.getText(R.string.description_invoice_state_delivered);
            } break;
        }

        return text;
    }

    /**
     * Opens the product screen with the whole response only when retval is 0 and "productinfo"
     * exists. A missing retval reads as -1 and shows the error with the server description.
     */
    public final void handleProductInfo(Object ret, Object tag) {

        JSONObject results = (JSONObject)ret;
        if (null == results) {
            return;
        }

        int retval = results.optInt("retval", -1);
        JSONObject info = results.optJSONObject("productinfo");
        if (retval == 0 && null != info) {

            openFragment(ProductInfoFragment.newInstance(results), "ProductInfo");
        }
        else {
            showError(R.string.description_err_fail_product_info, retval, results.optString("desc"), null);
        }
    }

    /**
     * Does nothing for an empty pin. Without positive feedback it asks a yes/no question; with
     * positive feedback it shows a dialog whose radio choice is sent as haveNoProblem.
     */
    public final void confirmReturn(final String pincode) {

        if (TextUtils.isEmpty(pincode)) {
            return;
        }

        if (!feedbackPositive) {

            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onConfirmReturn(pincode, dialog, which);
                }
            };

            DialogHelper.showConfirmDialog(getActivity(), getText(R.string.description_invoice_return_confirm_prompt), l);

            return;
        }

        AlertDialog.Builder db = DialogHelper.createBuilder(getContext());
        db.setCancelable(true);

        Activity activity = getActivity();

        LayoutInflater inflater = activity.getLayoutInflater();
        View customview = inflater.inflate(R.layout.dialog_return_confirm, null /* container*/);

        final RadioButton radio = customview.findViewById(R.id.action_has_no_problem);

        radio.setChecked(true);

        db.setTitle(R.string.description_invoice_return_dialog_title);
        db.setPositiveButton(getText(R.string.description_invoice_return_button_prompt), null);
        db.setNegativeButton(getText(R.string.description_invoice_refused), null);

        final AlertDialog dlg = db.create();

        // Converts dp to pixels with rounding. At density 2.0 this gives 48 px on the sides, 20 px
        // on top and 0 px at the bottom.
        int sideScale = (int)(24 * DisplayUtils.getDensity(getContext()) + 0.5f);
        int topScale  = (int)(10 * DisplayUtils.getDensity(getContext()) + 0.5f);
        int bottomScale = (int)(0 * DisplayUtils.getDensity(getContext()) + 0.5f);
        dlg.setView(customview, sideScale, topScale, 0, bottomScale);

        // The buttons exist only after show, so their listeners are attached afterwards. Because
        // these listeners replace the default ones, the dialog no longer closes itself and each
        // button dismisses it explicitly. Exceptions are caught and ignored.
        try {

            dlg.show();

            Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReturnConfirmed(pincode, radio, dlg, v);
                }
            });

            Button b2 = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
        }
        catch (Throwable ex) {
        }
    }

    private void onReturnConfirmed(String pincode, RadioButton radio, AlertDialog dlg, View v) {

        // Sends 1 when the "no problem" radio is still checked, and 0 otherwise.
        boolean haveNoProblem = radio.isChecked();
        submitReturn(pincode, haveNoProblem ? 1 : 0);
        dlg.dismiss();
    }

    private void onConfirmReturn(String pincode, DialogInterface dialog, int which) {

        // Only the positive answer submits, and the simple dialog always sends haveNoProblem as 1.
        if (which == DialogInterface.BUTTON_POSITIVE) {

            submitReturn(pincode, 1);
        }
    }

    /**
     * Uses orderId when it is positive, and otherwise the chat id. When both are 0 nothing is
     * sent. The request is signed with buildSign over the pin, invoice id and device id, and its
     * result comes back as event 34.
     */
    public void submitReturn(String pincode, int haveNoProblem) {

        if (pincode == null) {
            return;
        }

        // invoice id, or the chat's id as a fallback
        long invId = orderId;
        if (invId <= 0) {
            invId = 0;
        }

        if (0 == invId) {
            if (null != chat) {
                invId = chat.id;
            }
        }

        if (0 == invId) {
            return;
        }

        Context context = getContext();

        String deviceId = DeviceIds.get(context);
        String sign = buildSign(pincode, invId, deviceId);

        ApiRequest r = new ApiRequest(this, 34);
        r.signed = true;

        r.execute(new Object[] {
            getActivity().getApplication(), "returnmoney", new ApiParams(), invId, haveNoProblem, sign
        });
    }

    /**
     * retval defaults to -1002. A retval of 0 with no purchase shows nothing. On success,
     * returnGoods true updates the code in place and notifies the listener, while false rebuilds
     * the whole screen through refreshInvoice.
     */
    public final void handleRefundResult(JSONObject results, JSONObject productData, Boolean returnGoods) {

        if (results != null) {

            boolean hasProduct = false;
            JSONObject purchase = null;

            int retval = results.optInt("retval", -1002);

            if (0 == retval) {
                purchase = results.optJSONObject("purchase");
                hasProduct = purchase != null;
            }

            if (hasProduct) {

                if (returnGoods) {
                    showCodeInfo(purchase);

                    if (null != listener) {
                        listener.onInvoiceUpdated(results, productData);
                    }
                }
                else {

                    refreshInvoice(results, productData);
                }

                showInfo(getText(R.string.description_invoice_return_completed), true);
            }
            else {
                if (retval != 0) {
                    String desc = results.optString("desc");
                    if (TextUtils.isEmpty(desc)) {
                        showErrorText(getText(R.string.description_invoice_return_fail), true);
                    }
                    else {
                        showErrorMessage(desc, null);
                    }
                }
            }
        }
        else {
            showErrorText(getText(R.string.description_invoice_return_fail), true);
        }
    }

    /**
     * The code row is updated only when both the row and extInfo exist. The code button is hidden
     * in every case.
     */
    public final void showCodeInfo(JSONObject purchase) {

        CharSequence masked  = null;
        JSONObject extInfo = purchase.optJSONObject("extInfo");
        if (extInfo != null) {

            String code = extInfo.optString("Code");
            masked = buildMaskedCode(code, extInfo.optInt("IsChecked", 0));

            if (null != codeView && masked != null) {

                codeView.setText(masked);
                codeView.setTag(code);

                if (codeButton != null) {
                    codeButton.setTag(code);
                }
            }
        }

        if (codeButton != null) {
            codeButton.setVisibility(View.GONE);
        }
    }

    public final void approveDelivery(View widget) {

        // Disabled before the request so a second tap can't send it twice. The result handlers
        // re-enable it on failure.
        widget.setEnabled(false);

        if (!isLifecycleActive()) {
            widget.setEnabled(false);
            return;
        }

        // Sends the product id and the current code under event 22.
        new ApiRequest(this, 22).execute(new Object[] {
            widget.getContext().getApplicationContext(), "approvedelivery", new ApiParams(), itemId, code
        });
    }

    /**
     * Returns true only for retval 0. A new state with a label updates the state row; one without
     * a label hides the row and its header.
     */
    public final boolean handleApproveResult(JSONObject result) {

        if (null == result) {
            return false;
        }

        int retval = result.optInt("retval", -1);
        if (retval == 0) {

            CharSequence stateLabel = getStateLabel(result.optInt("state", -1));

            if (stateLabel != null && stateLabel.length() != 0) {

                if (invStateView != null) {
                    invStateView.setText(stateLabel);
                }
            }
            else {
                if (invStateView != null) {
                    invStateView.setVisibility(View.GONE);
                }
                if (invStateHintView != null) {
                    invStateHintView.setVisibility(View.GONE);
                }
            }

            showMessage(R.string.description_invoice_state_changed, true);

            return true;
        }
        else {
            showError(R.string.description_fail_change_invoice_state, retval, result.optString("desc"), null);
        }

        return false;
    }

    public void showEmailMenu(View widget, String email) {

        // Both fields get the address: sendEmail reads email, and "copy" reads lastSelected.
        this.email =
        this.lastSelected   = email;

        Activity a = getActivity();

        // PopupFactory can return null, and then no menu appears.
        PopupMenu m = PopupFactory.create(
                a, widget, this, R.menu.menu_invoice_seller_email, true);
        if (null == m) {
            return;
        }

        m.show();
    }

    public final void sendEmail() {

        // Sends a mailto to the saved address. It starts only when some app resolves the intent,
        // and exceptions are caught and ignored.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));

        Activity a = getActivity();

        try {
            final PackageManager packageManager = a.getPackageManager();
            if (i.resolveActivity(packageManager) != null) {
                this.startActivity(i);
            }
        }
        catch (Throwable ex) {
        }
    }

    public void showPhoneMenu(View widget, String sequence) {

        // The sequence goes to both fields. The code action uses selectedText, and "copy" uses
        // lastSelected.
        selectedText = sequence;
        lastSelected = sequence;

        Activity a = getActivity();

        PopupMenu m = PopupFactory.create(
                a, widget, this, R.menu.menu_invoice_seller_phone, true);
        if (null == m) {
            return;
        }

        m.show();
    }

    /*
    * MenuItem
    * */

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // action_code_copy opens the pin dialog prefilled with the selected sequence, with
        // forceNew true. Every branch returns false.
        int id = item.getItemId();
        switch (id) {

            case R.id.action_code_copy:
                showInputDialog(null, selectedText, true);
                break;

            case R.id.message_copy_text:
                copyText(lastSelected);
                break;

            case R.id.action_seller_email_send:
                sendEmail();
                break;
        }

        return false;
    }

    /**
     * Disables the sender, or the code button when no sender is given, until the dialog closes. An
     * empty pin returns false and sends nothing. With forceNew, null is passed to submitRequest in
     * place of the code.
     */
    public void showInputDialog(final View sender, final String code, final boolean forceNew) {

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }

        final _Application application = (_Application)activity.getApplication();

        View vv = sender;
        if (vv == null) {
            vv = codeButton;
        }

        final View TARGET = vv;

        if (vv != null) {
            vv.setEnabled(false);
        }

        InputCallback cb = new InputCallback() {

            @Override
            public boolean onSubmit(EditText input) {

                String pin = input.getText().toString();
                if (pin.length() > 0) {

                    submitRequest(application, pin, forceNew ? null : code);
                    return true;
                }
                else {
                    return false;
                }
            }

            @Override
            public void onClosed() {
                if (TARGET != null) {
                    TARGET.setEnabled(true);
                }
            }
        };

        DialogHelper.showInputDialog(activity,
                getText(R.string.description_buyer_pin_prompt_title),
                getText(R.string.description_buyer_pin_prompt_text),
                code,
                getText(android.R.string.ok),
                getText(R.string.action_clear),
                true, cb, null
        );
    }

    /**
     * The request is tagged 21, so onTaskFinished re-enables the code button and onResult passes
     * the response to handleRefundResult.
     */
    public void submitRequest(
            _Application application, String pin, String code) {

        PurchaseRequester.requestPurchase(application, this, false, pin, 21);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is inflated only for invoices that are not agent invoices.
        if (!agentInvoice) {
            inflater.inflate(R.menu.menu_invoice_details, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (handleMenuAction(id)) {
            return true;
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The Refund button shows its icon and title (an action view): a tap on it is the item's, and it
        // dims while a refund isn't allowed.
        final MenuItem retrieve = menu.findItem(R.id.action_invoice_retrieve);
        if (retrieve != null) {
            // The item's action view receives the tap itself, so its listener forwards the tap to
            // onOptionsItemSelected. Its enabled state follows returnAllowed.
            retrieve.getActionView().setOnClickListener(v -> onOptionsItemSelected(retrieve));
            retrieve.getActionView().setEnabled(returnAllowed);
        }

        if (!returnAllowed) {

            MenuItem mi = menu.findItem(R.id.action_invoice_retrieve);
            if (mi != null) {

                Drawable unwrappedDrawable = mi.getIcon();
                // mutate gives this item its own drawable state, so the grey tint does not reach
                // other users of the same icon resource.
                Drawable wrappedDrawable = unwrappedDrawable.mutate();

                wrappedDrawable.setColorFilter(0xFFCCCCCC, PorterDuff.Mode.SRC_IN);

                mi.setEnabled(false);
                mi.setIcon(unwrappedDrawable);
            }
        }

        if (agentInvoice) {
            menu.clear();
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the two handled ids and false for any other, so unknown items fall through
     * to the default handling.
     */
    public boolean handleMenuAction(int actionId) {

        switch (actionId) {

            case R.id.action_message: {
                openMessages();
                break;
            }

            case R.id.action_invoice_retrieve: {

                startReturn();
                break;
            }

            default:
                return false;
        }

        return true;
    }

    // return result
    public final void onReturnMoneyResult(Object ret, Object tag) {

        JSONObject results = (JSONObject)ret;
        if (null == results) {
            return;
        }

        int retval = results.optInt("retval", -100);

        if (retval != 0) {

            String desc = results.optString("desc");
            if (-1 == retval) {
                invalidateMenu();
            }
            if (-2 == retval) {

                SpannableString ss;
                if (TextUtils.isEmpty(desc)) {
                    ss = SpannableString.valueOf(getText(R.string.description_err_generic_invoke_return));
                }
                else {
                    ss = SpannableString.valueOf(desc);
                }

                // Linkify
                Linkify.addLinks(ss, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

                showAlert(ss, true, null);
            }
            else {
                showError(0, retval, desc, null);
            }
        }
        else {
            if (null != feedbackView) {
                feedbackView.setText(R.string.description_invoice_returned);
            }

            invalidateMenu();
            showMessage(R.string.description_you_returned_money, true);
        }
    }

    /*
    * PinFragment
    * */

    public final void startReturn() {

        String pin =
                AppPrefs.getPrefs(getContext()).getString(
                    "c4v8", null);

        if (pin != null && pin.length() != 0) {
            confirmReturn(pin);
        }
        else {

            PinFragment f = new PinFragment();
            f.setMode(1);

            openFragment(f, PinFragment.TAG);
        }
    }

    /**
     * Skips null or empty text, and shows the "copied" notice only when ClipboardHelper reports
     * success.
     */
    public void copyText(String text) {

        if (text == null || text.length() == 0) {
            return;
        }

        Activity a = getActivity();

        boolean hasContent = ClipboardHelper.copyText(a, text);

        if (hasContent) {
            showMessage(R.string.description_message_copied, false);
        }
    }

    /*
    * TextView
    * */

    public final void handleTextTap(TextView tv) {

        String sz = null;
        Object tag = tv.getTag();
        if (tag != null && (tag instanceof String)) {

            sz = (String) tag;
            if (sz.length() <= 0) {
                sz = null;
            }
        }

        if (sz == null) {
            sz = tv.getText().toString();
        }

        if (sz != null && sz.length() > 0) {
            copyText(sz);
        }
    }

    @Override
    public void onClick(View v) {

        // Copyable value rows have no matching id, so they reach the default branch, which assumes
        // the view is a TextView.
        int id = v.getId();
        switch (id) {

            case R.id.action_code_copy:
                copyText((String)v.getTag());
                break;

            case R.id.approve_delivery:
                approveDelivery(v);
                break;

            case R.id.action_send_for_code:
                showInputDialog(v, (String)v.getTag(), false);
                break;

            default:
                handleTextTap((TextView) v);
                break;
        }
    }

    /**
     * Without a loaded chat, it opens messages with a placeholder of type "buyer" addressed to the
     * purchase id kept in corrId.
     */
    public final void openMessages() {

        Chat chatData = chat;
        if (null == chatData) {
            chatData = new Chat();
            chatData.corrType = "buyer";
            chatData.corrId = corrId;
        }

        openFragment(ChatFragment.newInstance(chatData, null), "Messages");
    }

}
