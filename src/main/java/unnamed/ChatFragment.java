/*
 * Shows one chat's messages, sends text and file messages, and polls the other side's online and
 * typing status. onCreateView reads the arguments and builds the list and input bar, and
 * onViewCreated resolves the chat, starts the first message load and starts polling. onResume
 * restarts polling, onStop marks messages viewed on the server, and onDetach stops polling and
 * writes the newest message back as the chat preview. Server replies arrive as ApiRequest,
 * MessagesLoader and ChatStatusTask callbacks keyed by an action number. Each load is handed the
 * shared messages and refs lists, and the loading flag keeps unforced loads from overlapping.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.kbeanie.multipicker.api.FilePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.core.ImagePickerImpl;
import com.kbeanie.multipicker.core.PickerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import ru.pritelin.R;
import ru.pritelin._Application;
import ru.pritelin.ui.activities.Main;
import ru.pritelin.utils.DownloadFileKt;

/**
 * Acts as the callback for its own requests: every ApiRequest or loader it starts carries an
 * action number, and onResult, onError, onEvent and onTaskFinished switch on that number. Some
 * numbers are forwarded to the hosting activity, which must therefore implement ChatCallback.
 */
public class ChatFragment extends BaseFragment2 implements ChatCallback,
        SwipeRefreshLayoutBottom.OnRefreshListener,
        View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        AdapterView.OnItemClickListener,
        MessageActionListener,
        ChatSource {
    /**
     * Set only by newInstance; saveDraft reports the chat to it with the previewChanged,
     * chatChanged and blacklisted flags.
     */
    public ItemCallback chatListener;
    public _Application app;
    /**
     * Current chat; may be null, and is rebuilt from the arguments by loadArguments whenever
     * ChatStatus.isLoaded rejects it.
     */
    public Chat chat;
    /**
     * Set by applyChatType from the chat's corrType; seller switches the options menu to its
     * buyer-facing layout.
     */
    public boolean seller;
    public boolean supportChat;
    /**
     * Mirrored into the arguments bundle as a JSON string by setInvoiceInfo, so loadArguments can
     * parse it back.
     */
    public JSONObject invoiceInfo;
    public JSONObject productData;
    /**
     * -100 means the purchase state is unknown and the menu is left as inflated, -101 means the
     * invoice had no purchase, and other values come from the purchase's "state"; only 1 enables
     * the comment item.
     */
    public int purchaseState = -100;
    public ImagePicker imagePicker;
    public FilePicker filePicker;
    public SwipeRefreshLayoutBottom swipeRefresh;
    public Toolbar toolbar;
    /**
     * Handed to every MessagesLoader and replaced by the loader's list after a reload; outgoing
     * messages are appended in addMessage.
     */
    public ArrayList<Message> messages;
    public ArrayList<Attachment> refs;
    public MessageListAdapter adapter;
    /**
     * True while a MessagesLoader runs; onResult and onError clear it for actions 7 and 8, and
     * only forced loads ignore it.
     */
    public boolean loading = false;
    /**
     * Set by the show*Menu methods just before a popup opens and read by onMenuItemAction when an
     * item is chosen.
     */
    public Message selectedMessage;
    /**
     * Together with typingSent, throttles usertyping requests in sendTyping.
     */
    public long lastTypingTime;
    public boolean typingSent;
    /**
     * Time the invoice was last stored; onMenuAction treats the cached invoice as fresh for 180000
     * ms after this.
     */
    public long invoiceLoadedAt = 0;
    /**
     * Cache for supportsDialog; null until the first call.
     */
    public Boolean sdkSupported = null;
    /**
     * Lets setLogoVisible skip the toolbar when the logo is already in the wanted state.
     */
    public boolean logoShown;
    /**
     * Makes the first polling tick only stamp the time and repost, without asking for status.
     */
    public boolean firstResume = true;
    public boolean viewedSent;
    /**
     * Output file of the capture intent, read back in onActivityResult for request code 1889.
     */
    public File cameraFile;
    /**
     * Milliseconds between polling ticks, and the minimum gap scheduleRefresh keeps since the last
     * tick.
     */
    public int refreshDelay = 5000;
    /**
     * refresh reposts refreshTask on handler; saveDraft removes it and drops handler, which ends
     * the chain.
     */
    public Runnable refreshTask;
    public Handler handler;
    public boolean pollTyping, pollOnlineStatus;
    /**
     * Set by setChat and passed to chatListener in saveDraft.
     */
    public boolean chatChanged;
    public long lastRefreshTime = 0;
    /**
     * refresh does nothing and stops reposting while this is false; onPause clears it, onResume
     * and startRefresh set it.
     */
    public boolean visible = false;
    /**
     * Makes requestViewMessages send setviewmessages only once per fragment instance; onStop sends
     * its own regardless.
     */
    public boolean viewsRequested = false;
    /**
     * Set after a successful blacklist so saveDraft does not write a preview for a chat already
     * deleted locally.
     */
    public boolean blacklisted;
    /**
     * Menu item id remembered while storage permission is requested, rerun by onPermissionsResult.
     */
    public int pendingAction = 0;


    /**
     * Action 8, the refresh load, shows the pull-to-refresh spinner; actions 7, 12 and 20 go to
     * the activity, and others are ignored.
     */
    @Override
    public void onEvent(int action, Object data)
    {
        switch (action)
        {
            case 8:
                SwipeRefreshLayoutBottom sv = swipeRefresh;
                if (sv != null)
                {
                    sv.setRefreshing(true);
                }
                return;

            case 7:
            case 12:
            case 20:
                ChatCallback cb = (ChatCallback) getActivity();
                if (cb != null)
                {
                    cb.onEvent(action, data);
                }
                return;
        }
    }

    /**
     * Actions 12 and 20 reach the activity with their own success flag, action 7 is forwarded with
     * success set to true, and action 8 hides the spinner.
     */
    @Override
    public void onTaskFinished(int action, boolean success, Object data)
    {
        switch (action)
        {
            case 12:
            case 20:
                ChatCallback acb = (ChatCallback) getActivity();
                if (acb != null)
                {
                    acb.onTaskFinished(action, success, data);
                }
                return;

            case 7:
                ChatCallback cb = (ChatCallback) getActivity();
                if (cb != null)
                {
                    cb.onTaskFinished(action, true, data);
                }
                return;

            case 8:
                SwipeRefreshLayoutBottom sv = swipeRefresh;
                if (sv != null)
                {
                    sv.setRefreshing(false);
                }
                return;
        }
    }

    @Override
    public void onInvoiceUpdated(JSONObject invoiceInfo, JSONObject productData)
    {
        // Stamping the time first starts a new 180000 ms cache window for onMenuAction; both
        // setters also store the JSON in the arguments.
        invoiceLoadedAt = System.currentTimeMillis();
        setInvoiceInfo(invoiceInfo);
        setProductData(productData);
    }

    /**
     * Requests product info as action 20; onResult hands the reply to onProductInfo. Nothing is
     * sent when the activity is gone or finishing.
     */
    @Override
    public void openAttachment(long productId)
    {
        Activity activity = getActivity();
        if (activity == null) return;
        if (activity.isFinishing()) return;

        ApiRequest request = new ApiRequest(this, 20);
        request.execute(app, "productinfo", new ApiParams(), productId);
    }

    @Override
    public void onError(int action, int errorType, String errorMessage, Object tag)
    {
        // Error type 1 hides the progress indicator before the action-specific handling.
        if (1 == errorType)
        {
            hideProgress();
        }
        switch (action)
        {
            case 7:
                // Clearing loading lets the next unforced load start; action 8 does the same
                // without telling the activity.
                loading = false;
                ChatCallback acb = (ChatCallback) getActivity();
                if (acb != null)
                {
                    acb.onError(action, errorType, errorMessage, tag);
                }
                break;

            case 8:
                loading = false;
                break;

            case 35:
                // Resetting typingSent lets a later keystroke send usertyping again after a failed
                // attempt.
                typingSent = false;
                break;

            case 11:
                break;

            case 30:
                // An empty server message falls back to the generic error string; otherwise the
                // server text is shown.
                if (TextUtils.isEmpty(errorMessage))
                {
                    showError(R.string.err_unknown_error);
                }
                else
                {
                    showErrorMessage(errorMessage, null);
                }
                break;

            case 38:
                if (TextUtils.isEmpty(errorMessage))
                {
                    showError(R.string.err_delete_message);
                }
                else
                {
                    showErrorMessage(errorMessage, null);
                }
                break;

            default:
                ChatCallback cb = (ChatCallback) getActivity();
                if (cb != null)
                {
                    cb.onError(action, errorType, errorMessage, tag);
                }
                break;
        }
    }


    @Override
    public void onResult(int action, Object result, Object postData)
    {
        switch (action)
        {
            case 7:
            case 8:
                // loading is cleared before refreshList because refreshList may chain another load
                // with action 7, which must not find loading still set.
                loading = false;
                if (result != null)
                {
                    refreshList((MessagesLoader.MessagesResult) result);
                    // The viewed mark is scheduled only after a load that produced a result.
                    scheduleViewMessages();
                }
                break;

            case 35:
                typingSent = false;
                break;

            case 30:
                // onBlacklistResult returns false for a missing reply or a retval other than 0,
                // which shows the generic error.
                if (!onBlacklistResult(result))
                {
                    showError(R.string.err_unknown_error);
                }
                break;

            case 11:
                onViewedResult((JSONObject) result, (Chat) postData);
                break;

            case 20:
                onProductInfo(result, postData);
                break;

            case 37:
                onChatDeleted(action, result, postData);
                break;

            case 12:
                // Action 12 results are the two-element array built by requestPurchase's request
                // override; anything else is dropped.
                if ((result != null) && (result instanceof Object[]))
                {
                    onInvoiceLoaded((Object[]) result, postData);
                }
                break;

            case 33:
                onStatusResult(result);
                break;

            case 38:
                // postData is the message id attached with withArg in deleteDebate; the message
                // leaves the database and the adapter.
                Long id = (Long) postData;
                DbDataAccess.deleteMessageById(app, id);
                adapter.removeMessage(id);
                // The next load starts from this list, so the deleted message leaves it too.
                for (int i = (null != messages) ? messages.size() - 1 : -1; i >= 0; i--)
                {
                    // Walking from the end means a removal only shifts entries already checked, so
                    // every entry with this id is removed.
                    if (id == messages.get(i).id) messages.remove(i);
                }
                break;

            default:
                break;
        }
    }

    /**
     * A missing retval defaults to -1002 and counts as failure. On retval 0 the chat is deleted
     * locally, blacklisted keeps saveDraft from writing its preview back, and onBackPressed leaves
     * the screen.
     */
    public final boolean onBlacklistResult(Object result)
    {
        JSONObject data = (JSONObject) result;
        if (data == null) return false;
        int retval = data.optInt("retval", -1002);
        if (retval != 0) return false;

        Chat chat = this.chat;
        if (null != chat)
        {
            DbDataAccess.deleteChat(app, chat);
        }
        blacklisted = true;
        Activity activity = getActivity();
        if (null != activity)
        {
            activity.onBackPressed();
        }
        return true;
    }

    /**
     * Reply to DeleteGuestChat (action 37): any non-null result counts as success, so the chat is
     * removed locally, Main is told, an info message is shown and the fragment closes.
     */
    public final void onChatDeleted(int action, Object result, Object postData)
    {
        if ((null != chat) && (null != result))
        {
            DbDataAccess.deleteChat(app, chat);
            Main activity = (Main) getActivity();
            if (null != activity)
            {
                activity.onChatUpdated(chat);
            }
            showInfo(getText(R.string.msg_blacklisted), false);
            close();
        }
    }

    /**
     * Only status 1 shows the toolbar logo; any other status, a missing status (read as -1) or a
     * null reply hides it.
     */
    public final void onOnlineStatus(Object result)
    {
        JSONObject data = (JSONObject) result;
        if (data != null)
        {
            int status = data.optInt("status", -1);
            setLogoVisible(1 == status);
        }
        else
        {
            setLogoVisible(false);
        }
    }

    /**
     * Asks for online and/or typing status according to the poll flags; the silent task reports as
     * action 33 to onStatusResult, and any exception is swallowed so a polling tick cannot crash.
     */
    public final void loadChatStatus()
    {
        Chat chat = this.chat;
        _Application app = this.app;
        if ((null != chat) && (null != app))
        {
            try
            {
                ChatStatusTask task = new ChatStatusTask(this, chat,
                        pollOnlineStatus, pollTyping,
                        33);
                task.setSilent(true).execute(app);
            }
            catch (Throwable ignored)
            {
            }
        }

    }

    /**
     * One polling tick: when invisible it returns without reposting, which ends the chain until
     * scheduleRefresh runs again. The first tick after startRefresh skips the status request; each
     * later tick loads status and reposts itself refreshDelay ms later, 5000 by default.
     */
    public void refresh()
    {
        if (!visible) return;
        lastRefreshTime = System.currentTimeMillis();
        if (firstResume)
        {
            firstResume = false;
        }
        else
        {
            loadChatStatus();
        }

        if ((handler != null) && (refreshTask != null))
        {
            handler.postDelayed(refreshTask, refreshDelay);
        }
    }

    public final void onTypingStatus(Object result)
    {
        JSONObject data = (JSONObject) result;
        // A null reply or a missing status (-1) leaves the typing indicator unchanged.
        if (data == null) return;
        int status = data.optInt("status", -1);
        if (-1 == status) return;
        MessageListAdapter adapter = this.adapter;
        if (adapter == null) return;
        // The list is scrolled at once only when setTyping returns true.
        if (adapter.setTyping(1 == status))
        {
            scrollToBottom(getListView(), adapter, 0);
        }
    }

    public final void onViewedResult(JSONObject result, Chat chat)
    {
        // A failed setviewmessages queues the chat in the database so it can be marked viewed
        // later.
        if ((null != result) && (0 == result.optInt("retval", -1002)))
        {
            viewedSent = true;
        }
        else
        {
            if (null != chat)
            {
                DbDataAccess.insertNeedSetViewed(app, chat);
            }
        }
    }

    /**
     * Opens product details only when retval is 0 and the reply holds a productinfo object, and
     * passes the whole reply to the new fragment; otherwise the server's desc or a generic error
     * is shown.
     */
    public final void onProductInfo(Object result, Object postData)
    {
        JSONObject reply = (JSONObject) result;
        if (null == reply) return;
        long retval = reply.optLong("retval", -1L);
        JSONObject product = reply.optJSONObject("productinfo");
        if ((0L == retval) && (null != product))
        {
            openFragment(ProductInfoFragment.newInstance(reply), "ProductInfo");
        }
        else
        {
            String errMessage = reply.optString("desc", null);
            if (TextUtils.isEmpty(errMessage))
            {
                showError(R.string.err_load_product);
            }
            else
            {
                showErrorMessage(errMessage, null);
            }
        }
    }

    /**
     * Sends DeleteGuestChat as action 37 with corrType and corrId; onChatDeleted handles the
     * reply.
     */
    public final void deleteGuestChat()
    {
        Chat chat = this.chat;
        _Application app = this.app;
        if ((null != app) && (null != chat))
        {
            ApiRequest request = new ApiRequest(this, 37);
            request.execute(app, "DeleteGuestChat", new ApiParams(), chat.corrType, chat.corrId);
        }
    }

    /**
     * Keeps the arguments in step with the field so a recreated fragment's loadArguments can parse
     * it back; null removes the key instead of storing a stale value.
     */
    public final void setInvoiceInfo(JSONObject data)
    {
        invoiceInfo = data;
        Bundle b = getArguments();
        if (null != b)
        {
            if (null != data)
            {
                b.putString("invoiceinfo", data.toString());
            }
            else b.remove("invoiceinfo");
        }
    }

    /**
     * result[0] is the purchase reply and result[1] the product content, both built by
     * requestPurchase; tag is the menu item id that asked for them. A null invoice still resets
     * the timestamp and clears the cached invoice.
     */
    public final void onInvoiceLoaded(Object[] result, Object tag)
    {
        if (result == null) return;

        JSONObject invoice = (JSONObject) result[0];
        invoiceLoadedAt = System.currentTimeMillis();
        setInvoiceInfo(invoice);
        if (invoice == null) return;

        setProductData((JSONObject) result[1]);
        // setInvoiceInfo stored the invoice in the field, so this check and the retval read below
        // work on the same object.
        if (invoiceInfo == null) return;

        int retval = invoiceInfo.optInt("retval", -1002);
        Integer menuItem = (Integer) tag;

        if (retval != 0) return;

        // With no purchase, state -101 disables the comment and ticket items on the next menu
        // build and the user is told.
        JSONObject purchase = invoice.optJSONObject("purchase");
        if (purchase == null)
        {
            purchaseState = -101;
            refreshOptionsMenu();
            showMessage(R.string.err_purchase_not_found, true);
            return;
        }

        int state = purchase.optInt("state", 0);
        purchaseState = state;
        // States -100 and 1 fall through to run the requested action; any other state redraws the
        // menu and, for the comment item, stops with a message, -1 for a duplicate review and
        // anything else for an open invoice.
        if ((-100 != state)
                && (1 != state)
                && (null != getActivity()))
        {
            refreshOptionsMenu();
            if (R.id.btnCommentOrCreateDialog == menuItem)
            {
                if (-1 == state)
                {
                    showMessage(R.string.err_duplicate_review, true);
                }
                else showMessage(R.string.err_open_invoice, true);
                return;
            }
        }
        if (menuItem == R.id.btnCommentOrCreateDialog)
            markCommentViewed();
        // invoiceLoadedAt was just set, so onMenuAction takes its cached branch and opens the
        // screen instead of requesting the purchase again; for state 1 and the comment item the
        // comment is first marked viewed.
        onMenuAction(menuItem);
    }

    /**
     * Computed once per instance: above HONEYCOMB the preference decides, defaulting to true;
     * older versions always get false and copy text to the clipboard instead.
     */
    public final boolean supportsDialog(Context context)
    {
        if (null != sdkSupported) return sdkSupported;
        sdkSupported = (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB)
                ? AppPrefs.getPrefs(context).getBoolean(getString(R.string.pref_key_enable_dialog), true)
                : false;
        return sdkSupported;
    }

    public final void setLogoVisible(boolean visible)
    {
        // When the toolbar cannot be found yet, logoShown stays unchanged, so a later call tries
        // again.
        if (visible == logoShown) return;
        if (null == toolbar)
        {
            Main activity = (Main) getActivity();
            if (activity == null) return;
            toolbar = activity.getToolbar();
            if (toolbar == null) return;
        }
        if (visible)
        {
            Toolbar tb = this.toolbar;
            if (null != tb)
            {
                tb.setLogo(R.drawable.ic_logo);
            }
        }
        else
        {
            Toolbar tb = this.toolbar;
            if (null != tb)
            {
                tb.setLogo(null);
            }
        }
        logoShown = visible;
    }

    /**
     * The chat and listener go straight into fields; only the id, corrId and type go into the
     * arguments, where loadArguments reads them back when the chat is not loaded.
     */
    public static ChatFragment newInstance(Chat chat, ItemCallback listener)
    {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        fragment.chatListener = listener;
        fragment.chat = chat;
        if (null != chat)
        {
            args.putLong("CHAT_ID", chat.id);
            args.putLong("CHAT_CORR_ID", chat.corrId);
            if (null != chat.corrType)
            {
                args.putString("CHAT_CORR_TYPE", chat.corrType);
            }
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Seller chats: purchaseState -101 disables comment and ticket, -100 leaves them as inflated,
     * and any other state enables comment only for state 1. Other chats hide comment and ticket
     * and show blacklist only for support chats. Delete is shown only for support chats.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_chat, menu);
        MenuItem itemToCopy = menu.findItem(R.id.btnCopyContact);

        Chat chat = this.chat;
        boolean chatManagementAllowed = (null != chat) && ChatStatus.isSupport(chat.corrType);

        if (seller)
        {
            switch (purchaseState)
            {
                case -101:
                    menu.findItem(R.id.btnCommentOrCreateDialog).setEnabled(false);
                    menu.findItem(R.id.btnCreateTicket).setEnabled(false);
                    break;

                case -100:
                    break;

                default:
                    menu.findItem(R.id.btnCommentOrCreateDialog)
                            .setEnabled(1 == purchaseState);
                    break;
            }
            itemToCopy.setTitle(getText(R.string.copy_buyer_id));
            menu.findItem(R.id.btnAddToBlacklist).setVisible(false);
        }
        else
        {
            itemToCopy.setTitle(getText(R.string.copy_user_name));
            menu.findItem(R.id.btnCommentOrCreateDialog).setVisible(false);
            menu.findItem(R.id.btnCreateTicket).setVisible(false);
            menu.findItem(R.id.btnAddToBlacklist).setVisible(false);
            menu.findItem(R.id.btnAddToBlacklist)
                    .setVisible((null != this.chat) && chatManagementAllowed);
        }
        menu.findItem(R.id.btnDeleteChat).setVisible(chatManagementAllowed);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (onMenuAction(item.getItemId()))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true only for copy, comment and ticket. Comment and ticket use the cached invoice
     * when it is at most 180000 ms old; otherwise requestPurchase runs with the item id as tag,
     * and onInvoiceLoaded calls back here once the invoice arrives.
     */
    public boolean onMenuAction(int menuResId)
    {
        switch (menuResId)
        {
            case R.id.btnAddToBlacklist:
                showBlacklistDialog();
                return false;

            case R.id.btnDeleteChat:
                deleteGuestChat();
                return false;

            case R.id.btnCopyContact:
                copyContact();
                return true;

            case R.id.btnCommentOrCreateDialog:
                // cached invoice data is reused for three minutes
                if ((null != invoiceInfo)
                        && ((System.currentTimeMillis() - invoiceLoadedAt) <= 180000L))
                {
                    openComments();
                }
                else
                {
                    requestPurchase(menuResId);
                }
                return true;

            case R.id.btnCreateTicket:
                if ((null != invoiceInfo)
                        && ((System.currentTimeMillis() - invoiceLoadedAt) <= 180000L))
                {
                    openInvoice();
                }
                else
                {
                    requestPurchase(menuResId);
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * The array comes from ChatStatusTask: index 0 holds the online reply and index 1 the typing
     * reply, and a null slot is skipped.
     */
    public final void onStatusResult(Object result)
    {
        if (null == result) return;
        Object[] data = (Object[]) result;
        if (null != data[0])
        {
            onOnlineStatus(data[0]);
        }

        if (null != data[1])
        {
            onTypingStatus(data[1]);
        }
    }

    /**
     * Overrides the request step of ApiRequest so one action-12 request returns both the purchase
     * and, when needed, the product content as a two-element array for onInvoiceLoaded. The menu
     * item id rides along as the request's tag.
     */
    public void requestPurchase(Object tag)
    {
        Chat chat = this.chat;
        if (chat != null)
        {
            ApiRequest request = new ApiRequest(this, 12)
            {
                @Override
                public Object request(_Application application, String url, String method, BodyWriter data,
                                      RequestCallback listener, int action, Object... args)
                {
                    // A null purchase reply ends the request with null, which onResult's action 12
                    // ignores.
                    Object invoice = super.request(application, url, method, data, listener, action, args);
                    Object content = null;
                    if (invoice == null) return null;
                    JSONObject purchase = ((JSONObject) invoice).optJSONObject("purchase");
                    // product content is loaded too, except for agent invoices
                    if ((purchase != null) && !purchase.optBoolean("agent_invoice"))
                    {
                        // Reuses the call's argument array: slots 1 and 2 become the
                        // GetProductContent method and fresh params, so buildUrl(args) builds the
                        // second URL for a GET with no body.
                        args[1] = "GetProductContent";
                        args[2] = new ApiParams();
                        content = super.request(application, buildUrl(args), "GET", null, listener, action, args);
                    }
                    return new Object[]{invoice, content};
                }
            };
            request.withArg(tag);
            request.execute(app, "purchase/v2", new ApiParams(), chat.corrId);
        }
    }

    /**
     * Sends SetViewComment as action 16, which onResult leaves to its default branch.
     */
    public final void markCommentViewed()
    {
        Chat chat = this.chat;
        if ((null != app) && (null != chat))
        {
            ApiRequest request = new ApiRequest(this, 16);
            request.execute(app, "SetViewComment", new ApiParams(), chat.corrId);
        }
    }

    /**
     * Makes the activity rebuild the menu, so onCreateOptionsMenu reads the current purchaseState.
     */
    public final void refreshOptionsMenu()
    {
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            activity.supportInvalidateOptionsMenu();
        }
    }

    public final void openComments()
    {
        openFragment(CommentFragment.newInstance(invoiceInfo, chat), "CommentFragment");
    }

    public final void openInvoice()
    {
        openFragment(InvoiceDetailFragment.newInstance(invoiceInfo, productData,
                chat, null,
                this, false), "InvoiceDetails");
    }


    /**
     * Only the positive button blacklists; any other choice just closes the dialog.
     */
    private void onBlacklistConfirm(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                addToBlacklist();
                break;
        }
    }

    /**
     * Sends addtoblacklist as action 30; the reply goes to onBlacklistResult, failures to onError.
     */
    public void addToBlacklist()
    {
        Chat chat = this.chat;
        if (chat != null)
        {
            ApiRequest request = new ApiRequest(this, 30);
            request.execute(app, "addtoblacklist", new ApiParams(), chat.corrType, chat.corrId);
        }
    }


    public final void showBlacklistDialog()
    {
        // Without a chat there is nothing to blacklist, so no dialog opens.
        if (null == chat) return;
        Context context = getContext();
        DialogHelper.showConfirmDialog(context, this.getText(R.string.msg_blacklist), this::onBlacklistConfirm);
    }

    /**
     * When the given chat is not loaded, it is rebuilt from the arguments and the field is used
     * instead of the parameter; then its messages are loaded or shown.
     */
    public final Chat prepareChat(Chat chat)
    {
        if (!ChatStatus.isLoaded(chat))
        {
            loadArguments();
            chat = this.chat;
        }
        initMessages(chat);
        return chat;
    }

    /**
     * True when the type allows resend, status or attachments; it picks the input mode in
     * setupInput.
     */
    public final boolean hasSpecialType(String corrType)
    {
        if (ChatStatus.allowsResend(corrType)) return true;
        if (ChatStatus.allowsStatus(corrType)) return true;
        if (ChatStatus.allowsAttachments(corrType)) return true;
        return false;
    }

    public final void updateInputVisibility(boolean supportIsSeller)
    {
        // Reads the fragment's current view, so this runs only after onCreateView.
        View inputArea = getView().findViewById(android.R.id.inputArea);
        if (null == inputArea) return;
        EditText input = inputArea.findViewById(R.id.editor);
        View sendButton = inputArea.findViewById(R.id.btnSend);
        View addButton = inputArea.findViewById(R.id.btnAdd);
        setupInput(supportIsSeller, sendButton, input, addButton);
    }

    /**
     * Special types show the add button and hide send, and InputToggleWatcher swaps the two
     * buttons as text changes. Other types show send, disabled until SendButtonWatcher enables it,
     * and hide add.
     */
    public final void setupInput(boolean isSupport, View sendButton, EditText editor, View addButton)
    {
        if (isSupport)
        {
            if ((null == editor) || (null == sendButton) || (null == addButton)) return;
            if (addButton.getVisibility() != View.VISIBLE)
            {
                addButton.setVisibility(View.VISIBLE);
            }
            if (sendButton.getVisibility() == View.VISIBLE)
            {
                sendButton.setVisibility(View.GONE);
            }

            editor.addTextChangedListener(new InputToggleWatcher(sendButton, addButton));
        }
        else
        {
            if (null != sendButton)
            {
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setEnabled(false);
            }
            if (null != addButton)
            {
                addButton.setVisibility(View.GONE);
            }
            if ((null == editor) || (null == sendButton)) return;
            editor.addTextChangedListener(new SendButtonWatcher(sendButton));
        }
    }


    /**
     * The source is the send button or the editor itself; two levels up must be the view holding
     * R.id.editor. The input is cleared and the keyboard hidden only when sendMessage reports
     * success, and true is returned either way.
     */
    public final boolean sendFromInput(View src)
    {
        src = (View) src.getParent().getParent();
        EditText editor = src.findViewById(R.id.editor);
        Editable e = editor.getText();
        String text = e.toString();
        Message m = new Message();
        prepareOutgoing(m);
        m.text = text;
        if (sendMessage(m))
        {
            e.clear();
            KeyboardUtils.hideKeyboard(editor);
        }
        return true;
    }

    /**
     * Returns false only when the list does not exist yet. The message is stored and shown only
     * when a chat is set, then addMessage appends it and forces a reload, and the list scrolls
     * down after 400 ms.
     */
    public final boolean sendMessage(Message m)
    {
        ListView messagesView = getListView();
        if (messagesView == null) return false;
        MessageListAdapter adapter = getOrCreateAdapter(messagesView);

        Chat chat = this.chat;
        if (null != chat)
        {
            // Stored with value 2, the same number prepareOutgoing gives an outgoing message's
            // kind.
            DbDataAccess.insertMessage(app, chat, m, 2);
            adapter.addMessage(m);
        }
        addMessage(m);
        scrollToBottom(messagesView, adapter, 400);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // app must be set before loadArguments, which reads the chat from the database through it.
        app = (_Application) view.getContext().getApplicationContext();

        loadArguments();

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.accent,
                R.color.accent_d,
                R.color.accent_a,
                R.color.accent_u);
        swipeRefresh.setOnRefreshListener(this);

        ListView lv = view.findViewById(android.R.id.list);
        // Stacking from the bottom keeps the newest messages in view.
        lv.setStackFromBottom(true);
        lv.setClickable(true);
        lv.setLongClickable(false);
        lv.setOnItemClickListener(this);

        // Read after loadArguments so the chat from the arguments decides the input mode.
        boolean supportIsSeller = (null != chat) && hasSpecialType(chat.corrType);

        View inputArea = view.findViewById(android.R.id.inputArea);
        View sendButton = inputArea.findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);

        EditText editor = inputArea.findViewById(R.id.editor);

        editor.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
            {
                // Every text change asks for a typing notice; sendTyping does the throttling.
                if ((text != null) && (null != chat))
                    sendTyping();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        editor.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        View addButton = inputArea.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(this);

        setupInput(supportIsSeller, sendButton, editor, addButton);

        // Group chats show the toolbar logo from the start.
        if ((null != chat) && chat.isGroup)
        {
            setLogoVisible(true);
        }

        return view;
    }

    /**
     * Handles the keyboard's send key; other editor actions return false to the default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            // Like the send button, which is enabled only while there is text to send.
            if (v.getText().toString().trim().length() != 0) sendFromInput(v);
            return true;
        }
        return false;
    }

    /**
     * Run from onDetach. Polling stops first. Then the newest message-type item in the adapter
     * becomes the chat preview if its text differs from the stored one. The listener is told what
     * changed, and a chat that is not stored locally starts a sync.
     */
    public final void saveDraft()
    {

        if ((this.handler != null) && (this.refreshTask != null))
        {
            // Dropping handler as well means a tick already running cannot repost itself.
            this.handler.removeCallbacks(this.refreshTask);
            handler = null;
        }

        MessageListAdapter adapter = this.getAdapter();
        Chat chat = this.chat;
        if (null != adapter)
        {
            adapter.stopLoadingAnimation();
        }

        boolean previewChanged = false;

        // After blacklisting the chat has just been deleted from the database, so its preview is not
        // written back.
        if ((null != adapter) && (null != chat) && !blacklisted)
        {
            Message message = null;
            int count = adapter != null ? adapter.getCount() : 0;
            if (count > 0)
            {
                // Scans from the end for the newest item of type 0, skipping other list items.
                for (int i = count - 1; i >= 0; --i)
                {
                    ListItem item = (ListItem) adapter.getItem(i);
                    if ((item != null) && (0 == item.type))
                    {
                        message = (Message) item;
                        break;
                    }
                }
                if (message != null)
                {
                    // kinds 2 and 8 do not update the chat preview
                    if ((message != null) && (2 != message.kind) && (8 != message.kind))
                    {
                        String text = message.text;
                        String preview = chat.lastMessage;

                        int previewLength = preview != null ? preview.length() : -1;
                        // Example: preview "hi" and text "hi" match in length and content, so
                        // nothing is written; text "hello" differs in length and is written. A
                        // null preview gives length -1 and a null text always writes.
                        if ((null == text) || (previewLength != text.length())
                                || !preview.regionMatches(0, text, 0, previewLength))
                        {
                            chat.lastMessage = text;
                            chat.isAuthor = message.own;
                            chat.setDate(message.date);
                            DbDataAccess.modifyChat(app,
                                    chat.id,
                                    text,
                                    message.own,
                                    true,
                                    message.date);
                            previewChanged = true;
                        }
                    }
                }
            }
        }

        if (null != chat)
        {
            if (null != chatListener)
            {
                chatListener.onItemAction(chat,
                        previewChanged,
                        this.chatChanged,
                        blacklisted);
            }

            // Marked viewed locally on every exit, whatever the server answered.
            chat.isViewed = true;
            // An id of 0 marks a chat not yet stored locally, so a sync with mode 2 is
            // started to fetch it.
            if (0 == chat.id)
            {
                Main activity = (Main) getActivity();
                if ((null != activity) && !activity.isFinishing())
                {
                    activity.startSync(2, this, null, false, false, true);
                }

            }
        }
    }

    /**
     * Redraws the list and scrolls after 1000 ms only when the load brought new messages or
     * rebuilt the list.
     */
    public final void notifyList(MessagesLoader.MessagesResult data)
    {
        MessageListAdapter adapter = getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
            if (data.newCount > 0 || data.reloaded)
            {
                scrollToBottom(getListView(), adapter, 1000);
            }
        }
    }

    /**
     * A finished load, or one with status 1, hides progress, redraws when it has new messages, and
     * ends here unless older messages remain. Reloads and results with older messages replace
     * messages and refs with the loader's lists; then, while hasPrevious is set, another unforced
     * action-7 load follows.
     */
    public final void refreshList(MessagesLoader.MessagesResult data)
    {
        boolean scroll = data.finished || (1 == data.status);
        if (scroll)
        {
            hideProgress();
            if (data.newCount > 0)
            {
                notifyList(data);
            }
            if (!data.hasPrevious) return;
        }

        boolean notify = data.reloaded || data.hasPrevious || data.changed;

        if (data.reloaded || data.hasPrevious)
        {
            messages = data.messages;
            refs = data.refs;
            // The loader may return null; the field keeps that, but the adapter always gets a
            // list.
            ArrayList<Message> messages = (null != data.messages) ? data.messages : new ArrayList<>();

            // When the result belongs to the current chat, showMessages has already redrawn and
            // scrolled, so the extra notify is skipped.
            if (data.chat == chat)
            {
                showMessages(messages, refs);
                notify = false;
            }
            else
            {
                showMessages(messages, refs);
                notify = true;
            }

            if (data.hasPrevious)
                loadMessages(7, true,
                        false,
                        null);
        }

        if (notify)
        {
            notifyList(data);
        }
    }

    /**
     * The first call creates the adapter with these lists, only while the activity is alive; the
     * field is set even when that leaves it null. Later calls swap the adapter's lists, and every
     * call scrolls to the bottom after 1000 ms.
     */
    public final void showMessages(ArrayList<Message> messages, ArrayList<Attachment> refs)
    {
        ListView list = getListView();
        if (list == null) return;
        MessageListAdapter adapter = (MessageListAdapter) list.getAdapter();
        if (adapter == null)
        {
            Activity activity = getActivity();
            if ((activity != null) && !activity.isFinishing())
            {
                adapter = new MessageListAdapter(activity,
                        chat,
                        messages,
                        refs,
                        this,
                        supportsDialog(activity));
                list.setAdapter(adapter);
            }
            this.adapter = adapter;
        }
        else adapter.updateMessages(messages, refs);
        scrollToBottom(list, adapter, 1000);
    }

    /**
     * Creates an empty adapter on demand for sending before any load finished; returns null when
     * detached. The field is not set here, but getAdapter picks the list's adapter up later.
     */
    public final MessageListAdapter getOrCreateAdapter(ListView view)
    {
        MessageListAdapter adapter = (MessageListAdapter) view.getAdapter();
        if (adapter != null) return adapter;
        FragmentActivity activity = getActivity();
        if (activity == null) return null;

        adapter = new MessageListAdapter(activity,
                chat,
                null,
                null,
                this,
                supportsDialog(view.getContext()));
        view.setAdapter(adapter);

        return adapter;
    }

    /**
     * Caches the list's adapter in the field on first use; null before the view exists.
     */
    public final MessageListAdapter getAdapter()
    {
        MessageListAdapter adapter = this.adapter;
        if (null != adapter) return adapter;
        ListView list = getListView();
        if (null == list) return null;
        adapter = (MessageListAdapter) list.getAdapter();
        this.adapter = adapter;
        return adapter;
    }

    public final void initMessages(Chat chat)
    {
        if (null == chat) return;
        // With no messages yet, a forced rebuilding load with action 7 starts; otherwise the kept
        // list is shown at once.
        if ((messages == null) || messages.isEmpty())
        {
            requestLoad(7, true, true, 7);
        }
        else
        {
            showMessages(messages, refs);
        }
        scheduleViewMessages();
    }

    /**
     * Returns false only when a load is running and this one is not forced; refreshMessages warns
     * in that case.
     */
    public boolean requestLoad(int action, boolean rebuild, boolean force, Object tag)
    {
        if (!force && loading) return false;
        loadMessages(action, rebuild, force, tag);
        return true;
    }

    public final boolean loadMessages(final int action,
                                      final boolean rebuild,
                                      final boolean force,
                                      final Object tag)
    {
        _Application app = this.app;
        if (null == app) return false;

        // An unforced call during a load reposts itself every 2000 ms until loading clears, yet
        // still returns true. A forced call starts a new loader even while another runs.
        if (loading && !force)
        {
            View v = getView();
            if (v == null) v = getListView();
            if (v != null)
            {
                v.postDelayed(() -> retryLoad(action, rebuild, force, tag), 2000L);
            }
        }
        else
        {
            Chat chat = this.chat;
            if (null != chat)
            {
                // Set before the loader starts and cleared by onResult or onError for the load's
                // action.
                loading = true;
                MessagesLoader loader = new MessagesLoader(this, app,
                        chat, messages,
                        refs,
                        supportChat,
                        rebuild,
                        action);
                // The tag returns with the result so the caller's request can be told apart.
                if (null != tag)
                    loader.withArg(tag);
                loader.execute(this.app);

            }
        }
        return true;
    }

    private void retryLoad(int action, boolean rebuild, boolean force, Object tag)
    {
        loadMessages(action, rebuild, force, tag);
    }

    /**
     * Switches the fragment to another chat in place: the type flags are reread, the title
     * replaced, the invoice cache cleared and purchaseState reset to -100, then messages are
     * force-reloaded with action 8.
     */
    public void setChat(Chat chat)
    {
        if (null == chat) return;
        chatChanged = true;
        Chat previous = this.chat;
        this.chat = chat;
        applyChatType(chat);
        this.chat.isViewed = true;
        ((Main) getActivity()).swapTitle(getTitle());
        setInvoiceInfo(null);
        int purchaseState = this.purchaseState;
        this.purchaseState = -100;

        MessageListAdapter adapter = getAdapter();
        // The list is emptied and messages and refs cleared before the forced reload, so
        // entries from the previous chat never show in the new one.
        if (adapter != null)
        {
            adapter.updateMessages(new ArrayList<>(), null);
        }
        this.messages = null;
        this.refs = null;
        refreshMessages(true, true);
        // The menu is redrawn only when the previous chat had a known purchase state, since a -100
        // menu already has the inflated defaults.
        if (-100 != purchaseState)
        {
            refreshOptionsMenu();
        }
        Chat current = this.chat;
        boolean supIsSeller = (null != current) && hasSpecialType(current.corrType);
        boolean supWasSeller = (null != previous) && hasSpecialType(previous.corrType);
        // The input bar is rebuilt only when the special-type status changed between the two
        // chats.
        if (supIsSeller != supWasSeller)
        {
            updateInputVisibility(supIsSeller);
        }
    }

    /**
     * Creates and configures the picker once and keeps it, since onActivityResult hands request
     * code 3111 to this same instance's submit. Only the first chosen image is sent.
     */
    public final void pickImage()
    {
        ImagePicker picker = imagePicker;
        if (picker == null)
        {
            picker = new ImagePicker(this);
            configurePicker(picker);
            picker.setImagePickerCallback(new ImagePickerCallback()
            {
                @Override
                public void onImagesChosen(List<ChosenImage> list)
                {
                    if ((list != null) && !list.isEmpty())
                    {
                        sendImageFile(new File(list.get(0).getOriginalPath()));
                    }
                }

                @Override
                public void onError(String error)
                {
                    Log.d("Messages", error);
                }
            });
            imagePicker = picker;
        }
        picker.pickImage();
    }

    public final void takePhoto()
    {
        // The temp file is deleted right after creation so only its path is given to the camera; a
        // null file cancels the capture.
        File cameraFile = FileUtils.createTempFile(getActivity(), "tmpcam", ".jpg");
        this.cameraFile = cameraFile;
        if (cameraFile == null)
        {
            return;
        }
        cameraFile.delete();
        Intent intent = CameraIntents.createCaptureIntent(app, this.cameraFile);

        try
        {
            // onActivityResult picks this capture up by code 1889; a failure to start the camera
            // is only logged.
            startActivityForResult(intent, 1889);
        }
        catch (Throwable th)
        {
            Log.e(getClass().getSimpleName(), th.getMessage(), th);
        }
    }

    /**
     * Like pickImage, but with a file picker whose results come back under request code 7555; the
     * first chosen file is sent through sendImageFile.
     */
    public final void pickFile()
    {
        FilePicker picker = filePicker;
        if (picker == null)
        {
            picker = new FilePicker(this);
            configurePicker(picker);
            picker.setFilePickerCallback(new FilePickerCallback()
            {
                @Override
                public void onFilesChosen(List<ChosenFile> list)
                {
                    if ((list != null) && !list.isEmpty())
                    {
                        sendImageFile(new File(list.get(0).getOriginalPath()));
                    }
                }

                @Override
                public void onError(String error)
                {
                    Log.d("Messages", error);
                }
            });
            filePicker = picker;
        }
        picker.pickFile();

    }

    public void configurePicker(PickerManager config)
    {
        config.setFolderName(MessageActions.getStorageDir(getContext()).getName());
        config.setCacheLocation(200);
    }

    /**
     * Builds an outgoing message with empty text and the absolute path as fileName, shows it when
     * an adapter exists, and appends it through addMessage, which forces a reload. Missing or
     * absent files and a detached fragment are ignored.
     */
    public void sendImageFile(File file)
    {
        if (null == file) return;
        if (!file.exists()) return;
        Activity activity = getActivity();
        if (activity == null) return;
        MessageListAdapter adapter = getChatAdapter();

        Message m = new Message();
        prepareOutgoing(m);
        String filePath = file.getAbsolutePath();
        m.text = "";
        m.fileName = filePath;

        if (adapter != null)
        {
            adapter.addMessage(m);
        }
        addMessage(m);
        if (getListView() != null) scrollToBottom(getListView(), adapter, 1000);
    }

    public final MessageListAdapter getChatAdapter()
    {
        ListView view = getListView();
        return getOrCreateAdapter(view);
    }

    /**
     * Fills the outgoing fields of the given message and returns the same object, which
     * resendSelected relies on. Kind 2 is also what saveDraft skips and openImage treats as a
     * local path.
     */
    public final Message prepareOutgoing(Message m)
    {
        m.kind = 2;
        m.own = true;
        m.isVisible = true;
        Chat chat = this.chat;
        if (null != chat)
        {
            m.corrId = chat.corrId;
            m.corrType = chat.corrType;
        }
        // dated about a year ahead so it sorts after received messages
        long date = new Date().getTime() + 31449600000L;
        m.date = new Date(date);
        return m;
    }

    /**
     * Appends to the shared list when it exists, so the next loader sees the message, then forces
     * a rebuilding load with action 8; the result is loadMessages' return value.
     */
    public final boolean addMessage(Message m)
    {
        if (messages != null)
        {
            messages.add(m);
        }
        return loadMessages(8,
                true,
                true,
                null);
    }


    /**
     * The list lives inside the swipe container, so this is null before onCreateView.
     */
    public final ListView getListView()
    {
        View container = this.swipeRefresh;
        return (container != null) ? (ListView) container.findViewById(android.R.id.list) : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The camera result is used only when the file exists and is not empty. The field is
        // cleared before processing so the file is not used twice.
        if (requestCode == 1889)
        {
            File cameraFile = this.cameraFile;
            if ((cameraFile != null) && cameraFile.exists() && (0L != this.cameraFile.length()))
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    File photo = this.cameraFile;
                    FileOutputStream stream = null;
                    this.cameraFile = null;
                    File compressed;
                    // The photo is decoded and re-encoded as JPEG at quality 70 into a new temp
                    // file, and the original is deleted. If any step throws, the stream is closed
                    // and the original photo is sent instead.
                    try
                    {
                        // re-encode the camera photo as JPEG with quality 70
                        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
                        compressed = FileUtils.createTempFile(getActivity(), "tmpcam", ".jpg");
                        stream = new FileOutputStream(compressed);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                        photo.delete();
                    }
                    catch (Throwable th)
                    {
                        if (stream != null)
                        {
                            StreamUtils.closeQuietly(stream);
                        }
                        sendImageFile(photo);
                        return;
                    }
                    StreamUtils.closeQuietly(stream);
                    sendImageFile(compressed);
                    return;
                }
                // A cancelled capture deletes the file; this path, like a missing file, falls
                // through to the superclass call.
                this.cameraFile.delete();
            }
        }
        else if (requestCode == 3111)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The stored picker receives the result; with no picker, or a result other than
                // OK, nothing happens.
                ImagePickerImpl picker = this.imagePicker;
                if (picker != null)
                {
                    picker.submit(data);
                }
            }
            return;
        }
        else if (requestCode == 7555)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                FilePicker picker = this.filePicker;
                if (picker != null)
                {
                    picker.submit(data);
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnSend:
                sendFromInput(v);
                break;

            case R.id.btnAdd:
                showMessageMenu(v);
                break;
        }
    }

    /**
     * Opens the attachment menu; its items return through onMenuItemClick.
     */
    public final void showMessageMenu(View v)
    {
        PopupMenu menu = createPopup(v, R.menu.chat_add_menu);
        if (menu != null) menu.show();
    }

    @Override
    public void onDetach()
    {
        // saveDraft runs while the activity is still reachable, since it may start a sync through
        // Main.
        saveDraft();
        setLogoVisible(false);
        super.onDetach();
    }

    /**
     * Only message items of type 0 react. Kind 8 opens the delete menu. Own unsent texts and
     * images in chats that allow resend get their action menus, and other texts and images open
     * directly. Other files always get the file menu.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        MessageListAdapter adapter = this.adapter;
        if ((adapter == null) || (position >= adapter.getCount())) return;
        ListItem item = (ListItem) this.adapter.getItem(position);
        if ((item == null) || (0 != item.type)) return;
        Message message = (Message) item;
        if (message.kind == 8)
        {
            showDeleteMenu(view, message);
            return;
        }
        Chat chat = this.chat;
        boolean canResend = ChatStatus.allowsResend(chat != null ? chat.corrType : null);
        if (TextUtils.isEmpty(message.fileName))
        {
            if (canResend && message.own && !message.sent)
            {
                showTextMenu(view, message);
            }
            else
            {
                showMessageText(message);
            }
        }
        else if (ImageUtils.isImage(message.fileName))
        {
            if (canResend && message.own && !message.sent)
            {
                showImageMenu(view, message);
            }
            else
            {
                openImage(message);
            }
        }
        else
        {
            showFileMenu(view, message);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Ends the polling chain at its next tick.
        visible = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An unloaded chat is rebuilt from the arguments; a loaded one whose messages were dropped
        // is loaded again. Either way polling is set up again.
        if (!ChatStatus.isLoaded(chat))
        {
            updateChatState(chat = prepareChat(chat));
        }
        else if (messages == null)
        {
            initMessages(chat);
            updateChatState(chat);
        }
        visible = true;
        // scheduleRefresh runs a tick at once when at least refreshDelay passed since the last
        // one, restarting a chain that stopped while invisible.
        scheduleRefresh();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // setviewmessages is sent on every stop, with the chat attached for onViewedResult.
        Chat chat = this.chat;
        if (chat != null)
        {
            ApiRequest request = new ApiRequest(this, 11);
            request.withArg(chat);
            request.execute(app, "setviewmessages", new ApiParams(), chat.corrId, chat.corrType);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 8 is the one onMenuItemAction uses for the storage permission.
        if ((8 == requestCode)
                && (null != permissions)
                && (null != grantResults))
        {
            onPermissionsResult(permissions, grantResults);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Popup items arrive here and go through the permission check.
        return onMenuItemAction(item.getItemId(), true);
    }

    public void onPermissionsResult(String[] permissions, int[] grantResults)
    {
        // The pending action reruns only when every requested permission was granted. It passes
        // checkPermission false so the permission check is not repeated.
        if ((permissions.length == grantResults.length))
        {
            int allGranted = 0;
            for (int i = 0, l = permissions.length; i < l; i++)
            {
                if (PackageManager.PERMISSION_GRANTED == grantResults[i])
                {
                    allGranted++;
                }
            }
            // Example: two permissions with one denied give 1 of 2 granted, so the pending action
            // is dropped.
            if (allGranted == permissions.length)
            {
                onMenuItemAction(this.pendingAction, false);
            }
        }
    }

    /**
     * With checkPermission true, file, image and camera actions first check storage permission and
     * remember the action for onPermissionsResult. The permission is asked through the activity
     * with request code 8, whose result Main hands to onPermissionsResult.
     */
    public final boolean onMenuItemAction(int menuResId, boolean checkPermission)
    {
        switch (menuResId)
        {
            case R.id.btnFileCamera:
                if (checkPermission && !app.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
                {
                    this.pendingAction = menuResId;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            8);
                }
                else takePhoto();
                return true;

            case R.id.btnFileDoc:
                if (checkPermission && !app.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
                {
                    this.pendingAction = menuResId;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            8);
                }
                else pickFile();
                return true;

            case R.id.btnFileImage:
                if (checkPermission && !app.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
                {
                    this.pendingAction = menuResId;
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            8);
                }
                else pickImage();
                return true;

            // Shows the text and clears the selection; copy_text, save_image and open_file keep
            // selectedMessage set.
            case R.id.show_text:
                if (this.selectedMessage != null)
                {
                    showMessageText(this.selectedMessage);
                    this.selectedMessage = null;
                }
                return true;

            case R.id.delete_message:
                if (this.selectedMessage != null)
                {
                    deleteDebate(this.selectedMessage);
                    this.selectedMessage = null;
                }
                return true;

            case R.id.save_image:
                if (null != this.selectedMessage)
                {
                    // The chat's type is used when a chat is set, else the message's own type.
                    DownloadFileKt.download(this.app, null, this.selectedMessage, null != chat ? chat.corrType : this.selectedMessage.corrType);
                }
                return true;

            // Removes the message locally only; delete_message removes it on the server through
            // deleteDebate.
            case R.id.remove_messasge:
                deleteSelected();
                return true;

            case R.id.resend:
                resendSelected();
                return true;

            case R.id.copy_text:
                if (null != this.selectedMessage)
                {
                    final FragmentActivity act = getActivity();
                    if (null != act)
                    {
                        MessageActions.copy(act, null, selectedMessage, null != chat ? chat.corrType : this.selectedMessage.corrType);
                    }
                }
                return true;

            case R.id.open_image:
                if (null != this.selectedMessage)
                {
                    openImage(this.selectedMessage);
                    this.selectedMessage = null;
                }
                return true;

            case R.id.open_file:
                if (null != this.selectedMessage)
                {
                    final FragmentActivity act = getActivity();
                    if (null != act)
                    {
                        FileOpener.open(act, null, selectedMessage, null != chat ? chat.corrType : this.selectedMessage.corrType);
                    }
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Local removal of the selected message; the server is not contacted.
     */
    public final void deleteSelected()
    {
        if (null != selectedMessage)
        {
            removeMessage(selectedMessage);
            selectedMessage = null;
        }
    }

    public final void resendSelected()
    {
        if (null != selectedMessage)
        {
            removeMessage(selectedMessage);
            // The same message object is reused: its old row is gone, it gets a fresh outgoing
            // date, and rowId 0 makes it insert as a new row.
            Message message = prepareOutgoing(this.selectedMessage);
            message.rowId = 0L;
            sendMessage(message);
            selectedMessage = null;
        }
    }

    /**
     * Sends debates/delete as action 38 with the message id attached; on success onResult removes
     * it from the database, the adapter and messages, and on failure onError shows the server's
     * text or a default error.
     */
    public final void deleteDebate(Message message)
    {
        Chat chat = this.chat;
        if ((null != app) && (null != chat))
        {
            long id = message.id;
            ApiRequest request = new ApiRequest(this, 38);
            request.withArg(id);
            request.execute(app, "debates/delete", new ApiParams(), chat.corrId, id);
        }
    }

    /**
     * Uses the adapter's copy text; empty text does nothing. Where dialogs are supported the text
     * opens in a selectable dialog, otherwise it goes to the clipboard and a notice follows only
     * when the copy succeeded.
     */
    public final void showMessageText(Message message)
    {
        Context context = getContext();
        if (context == null) return;
        String text = adapter.buildCopyText(message);
        if ((text != null) && (text.length() != 0))
        {
            if (supportsDialog(context))
            {
                showTextDialog(context, text);
            }
            else if (ClipboardHelper.copyText(context, text))
            {
                showMessage(R.string.text_copied, false);
            }
        }
    }

    /**
     * Shows the text in a read-only selectable editor. Padding is converted from dp by multiplying
     * by density and adding 0.5 before truncating: at density 2.0 the sides get 48 px, the top 20
     * px (10 dp when there is a title, 20 dp otherwise) and the bottom 0 px.
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public final void showTextDialog(Context context, String text)
    {
        AlertDialog.Builder builder = DialogHelper.createBuilder(context).setCancelable(true);
        View view = ((LayoutInflater) getActivity().getSystemService("layout_inflater"))
                .inflate(R.layout.dialog_text, null);
        EditText editor = view.findViewById(R.id.text);
        editor.setText(text);
        editor.setTextIsSelectable(true);
        float density = DisplayUtils.getDensity(context);
        String title = getString(R.string.message_text);
        builder.setTitle(R.string.message_text);
        editor.setCursorVisible(false);
        editor.setTextColor(Color.BLACK);
        builder.setPositiveButton(R.string.close, null);
        AlertDialog dialog = builder.create();
        int horizontal = (int) (24.0F * density + 0.5F);
        dialog.setView(view, horizontal, (int) (((title != null) && (title.length() != 0) ? 10 : 20) * density + 0.5F), horizontal,
                (int) (density * 0.0F + 0.5F));
        try
        {
            dialog.show();
            // select the first word so the selection actions appear
            editor.postDelayed(() ->
            {
                // Selects up to the first space, or the whole text if there is none; "hello world"
                // selects 0 to 5, then a long click brings up the selection actions.
                int space = text.indexOf(32);
                editor.setSelection(0, space < 0 ? text.length() : space);
                editor.performLongClick();
            }, 100L);
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * When requestLoad refuses an unforced load because another one is running, the spinner stops
     * and a warning is shown.
     */
    public final void refreshMessages(boolean rebuild, boolean force)
    {
        if (!requestLoad(8, rebuild, force, null))
        {
            SwipeRefreshLayoutBottom sv = this.swipeRefresh;
            if (null != sv)
            {
                sv.setRefreshing(false);
            }
            showWarning(getText(R.string.err_already_searching), false);
        }
    }

    /**
     * Pull to refresh is not forced, so it is refused while a load is running.
     */
    @Override
    public void onRefresh()
    {
        refreshMessages(true, false);
    }

    /**
     * Sellers copy the correspondent's numeric corrId, others copy the chat name; the notice is
     * shown only when the copy succeeded.
     */
    public void copyContact()
    {
        Chat chat = this.chat;
        if (null == chat) return;
        String text = seller ? Long.toString(chat.corrId) : chat.name;
        if (ClipboardHelper.copyText(getActivity(), text))
        {
            showMessage(seller ? R.string.buyer_id_copied : R.string.user_name_copied, false);
        }
    }

    @Override
    public CharSequence getTitle()
    {
        Chat chat = this.chat;
        if (null == chat) return "";
        String type = null != chat.corrType ? chat.corrType : "";
        int len = type.length();
        // A type equal to "buyer" shows the buyer label with corrId. For "anonym", the
        // visitor's IP stands in as the name.
        if ((5 == len)
                && type.regionMatches(0, "buyer", 0, len))
        {
            return getString(R.string.buyer_name) + " " + chat.corrId;
        }

        if ((6 == len)
                && "anonym".regionMatches(0, type, 0, len))
        {
            String name = chat.ip;
            if (name != null) return name;
        }

        if (null != chat.name) return chat.name;
        return "";
    }

    /**
     * Sends setviewmessages once, as action 11 with the chat attached; the flag is set only after
     * a request was started, so a call without app or chat can be repeated.
     */
    public void requestViewMessages()
    {
        if (viewsRequested) return;

        final Chat chat = this.chat;
        _Application app = this.app;
        if ((null != app) && (null != chat))
        {
            ApiRequest request = new ApiRequest(this, 11);
            request.withArg(chat);
            request.execute(app, "setviewmessages", new ApiParams(), chat.corrId, chat.corrType);
            viewsRequested = true;
        }
    }

    /**
     * Waits 1000 ms on the swipe container before asking, or asks at once when there is no view
     * yet; requestViewMessages checks the flag again when the delay ends.
     */
    public final void scheduleViewMessages()
    {
        if (viewsRequested) return;
        final View holder = this.swipeRefresh;
        if (null != holder)
        {
            holder.postDelayed(this::requestViewMessages, 1000L);
        }
        else
        {
            this.requestViewMessages();
        }
    }

    /**
     * Remembers the message for onMenuItemAction and opens the file menu anchored on the row.
     */
    public final void showFileMenu(View v, Message message)
    {
        selectedMessage = message;
        PopupMenu menu = createPopup(v, R.menu.image_file);
        if (menu != null) menu.show();
    }

    public final void showImageMenu(View v, Message message)
    {
        selectedMessage = message;
        PopupMenu menu = createPopup(v, R.menu.image_menu);
        if (menu != null) menu.show();
    }

    public final void showTextMenu(View v, Message message)
    {
        selectedMessage = message;
        PopupMenu menu = createPopup(v, R.menu.text_menu);
        if (menu != null) menu.show();
    }

    public final void showDeleteMenu(View v, Message message)
    {
        selectedMessage = message;
        PopupMenu menu = createPopup(v, R.menu.delete_menu);
        if (menu != null) menu.show();
    }

    /**
     * Anchors the popup on the row's icon1 view, else its text1 view, else the row itself; this
     * receives the item clicks.
     */
    public final PopupMenu createPopup(View anchor, int menuResId)
    {
        View icon = anchor.findViewById(android.R.id.icon1);
        if (icon == null)
        {
            icon = anchor.findViewById(android.R.id.text1);
        }
        if (icon == null)
        {
            icon = anchor;
        }
        return PopupFactory.create(getActivity(), icon, this, menuResId, true);
    }

    public final void openImage(Message message)
    {
        String path = (2 == message.kind)
                ? message.fileName
                : "msgfile://" + message.fileName;
        Chat chat = this.chat;
        openFragment(ImagePreviewFragment.newInstance(path, message, (null != chat) ? chat.corrType : message.corrType, getTitle()),
                "ImagePreview");
    }

    public final void removeMessage(Message message)
    {
        MessageListAdapter adapter = getAdapter();
        if (adapter != null)
        {
            adapter.removeItem(message);
        }
        // An unsent message also leaves the database and the loader's list, so it is not sent later.
        if (0 != message.rowId)
        {
            DbDataAccess.deleteMessage(app, message.rowId);
        }
        if (null != messages)
        {
            messages.remove(message);
        }
    }

    public void setChatChanged(boolean value)
    {
        chatChanged = value;
    }

    public void setSupportChat(boolean value)
    {
        supportChat = value;
    }

    /**
     * The last index is read when the posted runnable runs, so messages added during the delay are
     * included.
     */
    public final void scrollToBottom(final ListView view, final MessageListAdapter adapter, int delay)
    {
        if ((view != null) && (adapter != null))
        {
            view.postDelayed(() -> view.setSelection(adapter.getCount() - 1), delay);
        }
    }

    /**
     * Sends at most one usertyping request at a time, and only when more than 3000 ms passed since
     * the last accepted call. Example: a send at t = 0; a keystroke at t = 2000 is dropped without
     * moving lastTypingTime; one at t = 3500 moves it but sends only if typingSent was cleared by
     * a reply.
     */
    public void sendTyping()
    {
        long current = System.currentTimeMillis();
        long delay = current - lastTypingTime;
        if (delay <= 3000L) return;
        lastTypingTime = current;
        if (typingSent) return;
        typingSent = true;
        Chat chat = this.chat;
        if ((null == app) || (null == chat)) return;
        ApiRequest request = new ApiRequest(this, 35);
        request.setSilent(true).execute(app, "usertyping", new ApiParams(), chat.corrType, chat.corrId);
    }

    /**
     * Runs after onCreateView, so the list exists when prepareChat loads or shows messages;
     * polling starts only after the chat is resolved.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Chat chat = this.chat;
        chat = prepareChat(chat);
        this.chat = chat;
        updateChatState(chat);
    }

    public final void updateChatState(Chat chat)
    {
        // corrId 0 means no polling. Support chats poll online and typing status, and types that
        // allow status poll online status only. The flags are only ever set here, never cleared.
        if ((null != chat) && (0 != chat.corrId))
        {
            if (ChatStatus.isSupport(chat.corrType))
            {
                pollTyping = true;
                pollOnlineStatus = true;
            }
            else if (ChatStatus.allowsStatus(chat.corrType))
            {
                pollOnlineStatus = true;
            }
            if (pollTyping || pollOnlineStatus)
            {
                startRefresh();
            }
        }
    }


    /**
     * Sets visible because this runs from onViewCreated, before onResume. The Handler is created
     * once, on the calling thread's looper, and scheduleRefresh then runs the first tick right
     * away because lastRefreshTime starts at 0.
     */
    public final void startRefresh()
    {
        visible = true;
        refreshTask = this::refresh;
        if (handler == null)
        {
            handler = new Handler();
        }
        this.scheduleRefresh();
    }

    /**
     * Runs a tick directly only when at least refreshDelay passed since the last one; otherwise
     * the tick already posted on the handler is left to fire.
     */
    public final void scheduleRefresh()
    {
        long current = System.currentTimeMillis();
        if ((current - lastRefreshTime) >= refreshDelay)
        {
            if (refreshTask != null)
            {
                refreshTask.run();
            }
        }
    }

    /**
     * Returns the chat after rebuilding it from the arguments when it is not loaded; the result
     * may still be null.
     */
    public Chat ensureChat()
    {
        if (!ChatStatus.isLoaded(chat))
        {
            loadArguments();
        }
        return chat;
    }

    public final void loadArguments()
    {
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            // Arguments only fill fields that are still null, so values set in memory win.
            if (invoiceInfo == null)
            {
                invoiceInfo = parseJson(arguments, "invoiceinfo");
            }
            if (productData == null)
            {
                productData = parseJson(arguments, "productdata");
            }

            if (!ChatStatus.isLoaded(chat))
            {
                // The CHAT_ID key holds the chat id set in newInstance. -1 means no chat
                // was given. An unknown id gives a new Chat built from the saved type and corrId,
                // with buyer as the default type.
                long id = arguments.getLong("CHAT_ID", -1);
                if (id >= 0)
                {
                    String type = arguments.getString("CHAT_CORR_TYPE", "buyer");
                    Chat chat = DbDataAccess.getChat(app, id, type);
                    if (chat == null)
                    {
                        chat = new Chat();
                        chat.corrType = type;
                        chat.id = id;
                        chat.corrId = arguments.getLong("CHAT_CORR_ID", 0);
                    }
                    this.chat = chat;
                }
            }
        }
        // Runs even when no chat was found; applyChatType ignores null.
        applyChatType(this.chat);
    }

    /**
     * Failures from ChatStatus are swallowed and the flags keep their previous values. The options
     * menu is only ever enabled here, for seller or support chats.
     */
    public final void applyChatType(Chat chat)
    {
        if (null != chat)
        {
            try
            {
                seller = ChatStatus.isSeller(chat.corrType);
                supportChat = ChatStatus.isSupport(chat.corrType);
            }
            catch (Throwable ignored)
            {
            }
            if (seller || supportChat)
            {
                setHasOptionsMenu(true);
            }
        }
    }

    /**
     * Returns null for a null bundle, a missing key or text that is not valid JSON.
     */
    public final JSONObject parseJson(Bundle args, String key)
    {
        if (args != null)
        {
            try
            {
                String json = args.getString(key);
                if (json != null)
                {
                    return new JSONObject(json);
                }
            }
            catch (Throwable ignored)
            {
            }
        }
        return null;
    }

    /**
     * Same bookkeeping as setInvoiceInfo, under the productdata key.
     */
    public final void setProductData(JSONObject data)
    {
        productData = data;
        Bundle b = getArguments();
        if (null != b)
        {
            if (null != data)
            {
                b.putString("productdata", data.toString());
            }
            else b.remove("productdata");
        }
    }


}
