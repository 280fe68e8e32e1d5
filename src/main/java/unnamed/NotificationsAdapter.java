package unnamed;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pritelin.R;

/**
 * Rows of the notifications list: the subject and the HTML text. A tapped link is handed to the
 * listener's showPopupMenu instead of being opened.
 */
public class NotificationsAdapter extends BaseAdapter {

    public final ArrayList<NotificationItem> items;
    public final DialogCallback listener;
    public final LayoutInflater inflater;

    public NotificationsAdapter(ArrayList<NotificationItem> items, DialogCallback listener, LayoutInflater inflater) {
        this.items = items;
        this.listener = listener;
        this.inflater = inflater;
        // Each item's msg in the caller's list is replaced once here, so getView never rebuilds
        // spans while scrolling.
        for (NotificationItem item : items)
            item.msg = linkify(item.msg);
    }

    /**
     * Replaces the URL spans of the text with spans that call showPopupMenu with the URL.
     */
    public final CharSequence linkify(CharSequence text) {
        // Plain strings have no URL spans and come back unchanged.
        if (!(text instanceof Spanned))
            return text;
        return new LinkifyText(listener::showPopupMenu).replaceUrlSpans(text);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Set only when a row is inflated; recycled rows keep it. Without a movement method
            // the links in the text don't react to taps.
            view = inflater.inflate(R.layout.notification_list_item, parent, false);
            ((TextView) view.findViewById(R.id.notification_text)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        NotificationItem item = items.get(position);
        ((TextView) view.findViewById(R.id.notification_subject)).setText(item.subj);
        ((TextView) view.findViewById(R.id.notification_text)).setText(item.msg);
        return view;
    }
}
