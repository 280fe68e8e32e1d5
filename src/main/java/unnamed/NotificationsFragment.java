/*
 * Loads notifications from the server once the view exists, turns each usable JSON entry into a
 * NotificationItem and shows them in a ListView through NotificationsAdapter. The request started
 * in onViewCreated comes back through onResult, which sends id 31 to parseNotifications and shows
 * a not-found error when parsing fails. Event, error, task and confirmation callbacks are passed
 * on to the hosting Main activity. showPopupMenu stores a URL in selectedUrl, and the popup's copy
 * and send actions later read it.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pritelin.R;
import ru.pritelin.ui.activities.Main;

public class NotificationsFragment extends BaseFragment implements ChatCallback, DialogCallback, PopupMenu.OnMenuItemClickListener {
    /**
     * Bound in onCreateView; parseNotifications relies on the view already existing when it sets
     * the adapter.
     */
    public ListView listView;
    /**
     * Set by showPopupMenu just before the menu opens and read by onMenuItemClick; it keeps the
     * last URL until another popup replaces it.
     */
    public String selectedUrl;

    public final void copyToClipboard(String text) {
        // Null or empty text is skipped, and the copied snack appears only when the helper reports
        // success.
        if (!(text == null || text.length() == 0) && ClipboardHelper.copyText(getActivity(), text)) {
            showErrorSnackById(R.string.copied, false);
        }
    }

    /**
     * The request id 31 must match the id checked in onResult, which routes the result to
     * parseNotifications; startId is passed through unchanged, and the first load uses "0".
     */
    public final boolean loadNotifications(String startId) {
        new ApiRequest(this, 31).execute(new Object[]{getActivity().getApplication(), "getnotifications", new ApiParams(), startId});
        return true;
    }

    /**
     * Returns false only when the response or its notifications array is missing, so that onResult
     * can show not-found; an array with no usable entries shows a no-new-events snack, ends
     * loading and returns true.
     */
    public final boolean parseNotifications(JSONObject response) {
        if (response == null)
            return false;
        JSONArray notifications = response.optJSONArray("notifications");
        if (notifications == null)
            return false;
        int length = notifications.length();
        if (length < 1) {
            showErrorSnackById(R.string.no_new_events, true);
            finishLoading();
            return true;
        }
        ArrayList<NotificationItem> items = new ArrayList<>(length);
        for (int i = 0; i < length; i += 1) {
            JSONObject json = notifications.optJSONObject(i);
            if (json != null) {
                // An entry is kept only if it has Text and a non-empty Subj, so
                // {"Text":"<b>Hi</b>","Subj":""} is dropped; NotifID is optional and may be stored
                // as null.
                String value = json.optString("Text", null);
                if (value != null) {
                    CharSequence msg = HtmlUtils.fromHtml(value);
                    value = json.optString("Subj", null);
                    if (!TextUtils.isEmpty(value)) {
                        String id = json.optString("NotifID", null);
                        NotificationItem item = new NotificationItem();
                        item.id = id;
                        item.msg = msg;
                        item.subj = value;
                        items.add(item);
                    }
                }
            }
        }

        // Every entry can be filtered out even when the array was not empty, and that case is
        // handled the same as an empty array.
        if (items.isEmpty()) {
            showErrorSnackById(R.string.no_new_events, true);
            finishLoading();
            return true;
        }
        Activity activity = getActivity();
        // If the fragment was detached while the request ran, the parsed items are dropped but the
        // method still reports success.
        if (activity != null) {
            NotificationsAdapter adapter = new NotificationsAdapter(items, this, activity.getLayoutInflater());
            listView.setAdapter(adapter);
        }
        return true;
    }

    @Override
    public void onEvent(int callbackId, Object object) {
        // The cast assumes the host is Main, and the same holds in onError and onTaskFinished.
        Main main = (Main) getActivity();
        if (main != null) {
            main.onEvent(callbackId, object);
        }
    }

    @Override
    public void onError(int requestId, int errorCode, String errorMessage, Object object) {
        Main main = (Main) getActivity();
        if (main != null) {
            main.onError(requestId, errorCode, errorMessage, object);
        }
    }

    @Override
    public void onTaskFinished(int id, boolean ok, Object tag) {
        Main main = (Main) getActivity();
        if (main != null) {
            main.onTaskFinished(id, ok, tag);
        }
    }

    @Override
    public void onResult(int id, Object result, Object tag) {
        // Results with other ids are ignored here.
        if (31 == id && !parseNotifications((JSONObject) result) )
            showError(R.string.notfound);

    }

    @Override
    public void showPopupMenu(View v, String url) {
        // A null URL opens no menu and leaves the previous selectedUrl in place.
        if (url != null){
            selectedUrl = url;
            PopupMenu menu = PopupFactory.create(getActivity(), v, this, R.menu.item_menu, true);
            if (menu != null)
                menu.show();
        }

    }

    @Override
    public void onConfirm(int type, boolean yes, Object parameter) {
        Activity act = getActivity();
        // A confirmation reaches Main as a finished task, with the dialog type as the task id and
        // the yes or no answer as the success flag.
        if(act != null)
            ((Main)act).onTaskFinished(type, yes, parameter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.simple_list_layout, container, false);
        // The layout must contain a ListView with android.R.id.list, because parseNotifications
        // sets its adapter.
        listView = (ListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.copy:
                copyToClipboard(selectedUrl);
                break;
            case R.id.send:
                ((Main)getActivity()).requestPurchaseByCode(selectedUrl);
                break;
            default:
                break;
        }
        // Returning false leaves the click unconsumed, even after copy or send has run.
        return false;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Loading restarts from start id "0" each time the view is created.
        loadNotifications("0");
    }
}
