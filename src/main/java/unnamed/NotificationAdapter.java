/*
 * Adapter that shows an array of Chat items in a list, each row with an icon, a title, the last
 * message, a time and a separator that shows only for unviewed items. The constructor copies the
 * given list into an array, then applyRole picks icon resources and role flags from a role string.
 * For the buyer role it also prepares the bold span and prefix used in titles. getView inflates
 * rows with a ViewHolder kept in the row's tag, and builds title and date text once per item,
 * caching them on the Chat so later binds reuse them. removeItem and setItems replace the array
 * and notify the list.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pritelin.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NotificationAdapter extends BaseAdapter {

    /**
     * Backing array read by every adapter method; removeItem and setItems replace it as a whole.
     */
    public Chat[] items;

    public final LayoutInflater inflater;

    /**
     * Row views are looked up once at inflation and kept in the row's tag, so recycled rows skip
     * findViewById.
     */
    public final static class ViewHolder {
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView timeView;
        public final View separator;

        public ViewHolder( TextView titleView, TextView subtitleView, TextView timeView, View separator ){
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.timeView = timeView;
            this.separator = separator;
        }
    }

    //-------------------------------------------------------------------------

    public int defaultIconRes;
    /**
     * Icon for group rows; it stays 0 unless applyRole matches the visitor or user role.
     */
    public int altIconRes = 0;

    public NotificationAdapter( Context context, String type, ArrayList<Chat> items ) {
        inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null list gives an empty array, so getCount returns 0 instead of failing.
        if (items != null) this.items = items.toArray(new Chat[items.size()]);
        else {
            this.items = new Chat[]{};
        }

        applyRole(type);

        // isBuyer is only known after applyRole has run. Buyer titles need the bold span and a
        // prefix made of a resource string plus a space.
        if (isBuyer){
            boldSpan = new StyleSpan(Typeface.BOLD);
            prefix = context.getString(2131755016) + " ";
        }
    }

    /**
     * Linear scan that matches on corrId, not on id. It returns the first match, or -1 for no
     * match or an empty or null array.
     */
    public int indexOfId( long id ) {
        if (items == null) return -1;
        int len = items.length;
        if (len == 0) return -1;
        for (int i = 0; i < len; i++){
            if (items[i].corrId == id) return i;
        }
        return -1;
    }
    /**
     * No bounds check is made, so an index outside 0 to getCount()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Chat getItemAt( int i ) {
        return items[i];
    }

    /**
     * Keeps an item unless both its corrId and its corrType equal those of chat; a null type on
     * either side keeps the item. Replaces the array, notifies the list and returns the new array.
     */
    public Chat[] removeItem( final Chat chat ){
        int len = items.length;
        ArrayList<Chat> newItems = new ArrayList<Chat>(len);

        for (Chat item : items){
            // Drop only items with the same id and a non-null matching type
            if ( item.corrId == chat.corrId ){
                String type = item.corrType;
                String otherType = chat.corrType;
                if (type != null && otherType != null){
                    int l = type.length();
                    // Equal length plus a full region match amounts to a case-sensitive equality
                    // test. Example: with equal ids, types "user" and "user" drop the item, while
                    // "user" and "User" keep it.
                    if (otherType.length() == l && otherType.regionMatches(0, type, 0, l)) continue;
                }
            }
            newItems.add(item);
        }

        // Every matching item is dropped, not just the first.
        items = newItems.toArray(new Chat[newItems.size()]);
        notifyDataSetChanged();
        return items;
    }

    /**
     * A null list is ignored: the current array stays and no change is notified.
     */
    public void setItems( ArrayList<Chat> chats ){
        if (chats != null){
            items = chats.toArray(new Chat[chats.size()]);

            notifyDataSetChanged();
        }
    }

    //--------------------------------------------------------------------------

    public final void applyRole(String role) {
        // A null or empty role leaves the icons and both flags as they were, which in a new
        // adapter means false and 0.
        if (role == null) return;
        int l = role.length();
        if (l == 0) return;

        // Checks are exact and case-sensitive. Visitor and buyer return early, and an unknown role
        // changes only the flags it reaches.
        isVisitor = 7 == l && "visitor".regionMatches(0, role, 0, l);
        if (isVisitor) {
            defaultIconRes = 2131230851;
            altIconRes = 2131230852;
            return;
        }

        // isBuyer is not assigned for the visitor role, because that branch returns first.
        isBuyer = 5 == l && "buyer".regionMatches(0, role, 0, l);
        if (isBuyer) {
            defaultIconRes = 2131230816;
            return;
        }

        if ( 4 == l && "user".regionMatches(0, role, 0, l) ) {
            defaultIconRes = 2131230928;
            altIconRes = 2131230929;
        }

        // Admin sets only the default icon. Since "user" has length 4 and "admin" length 5, at
        // most one of these two branches matches.
        if ( 5 == l && "admin".regionMatches(0, role, 0, l) ) {
            defaultIconRes = 2131230805;
        }
    }

    //--------------------------------------------------------------------------

    public boolean isVisitor, isBuyer;

    //--------------------------------------------------------------------------

    public Object boldSpan;
    public String prefix;

    /**
     * Shared scratch Calendar; getView resets it with setTime before each date it formats.
     */
    public Calendar calendar =
            Calendar.getInstance( Locale.getDefault() );

    @Override
    public int getCount() {
        return items.length;
    }
    @Override
    public Object getItem(int position) {
        return items[position];
    }
    @Override
    public long getItemId(int position) {
        // The chat id serves as the stable item id.
        // An out-of-range position gives 0.
        return position < items.length ? items[position].id : 0L;
    }
    /**
     * Ids come from Chat.id, which the list treats as stable across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
    /**
     * Group rows get type 1 and others type 0. The list recycles views only within a type, so a
     * reused row keeps an icon that matches its group state.
     */
    @Override
    public int getItemViewType(int position) {
        return items[position].isGroup ? 1 : 0;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return items.length == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Chat item = items[i];

        ViewHolder holder;
        if (view == null){

            view = inflater.inflate(2131492896, null);

            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            // The icon is set only here, at inflation, and relies on recycling by view type.
            icon.setImageResource( item.isGroup ? altIconRes : defaultIconRes );

            TextView titleView, subtitleView, timeView;
            View separator;
            view.setTag(  holder = new ViewHolder(
                    titleView = (TextView) view.findViewById(android.R.id.text1),
                    subtitleView = (TextView) view.findViewById(android.R.id.text2),
                    timeView = (TextView) view.findViewById(R.id.time),
                    separator = view.findViewById(R.id.separator) ) );

            // Non-buyer titles are bold as a whole, whereas buyer titles bold only the id through
            // boldSpan.
            if (!isBuyer) titleView.setTypeface(null, Typeface.BOLD);

        } else {

            holder = (ViewHolder)view.getTag();
        }

        // The title is built once and cached in item.cachedTitle; later calls reuse it.
        CharSequence titleText = item.cachedTitle;

        if (titleText == null) {
            if (isBuyer){
                SpannableStringBuilder builder = new SpannableStringBuilder();
                titleText = builder;
                builder.append(prefix);

                // Example: with prefix "No. " and corrId 42 the text is "No. 42\n" followed by the
                // name, and the span covers "42\n".
                int start = builder.length();
                builder.append(Long.toString(item.corrId)).append('\n');

                builder.setSpan(boldSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                builder.append(item.name);
            } else {
                if (isVisitor) {
                    String ct = item.corrType;
                    // For visitors, corrType must be non-null, since its length is read here.
                    int l = ct.length();
                    // A correspondent of type visitor is titled by name; any other is titled by
                    // IP.
                    if (7 == l && "visitor".regionMatches(0, ct, 0, l)) titleText = item.name;
                    else {
                        // Falls back to the name when the IP is null or empty.
                        titleText = item.ip;
                        if (titleText == null || titleText.length() == 0)
                            titleText = item.name;
                    }
                } else {
                    titleText = item.name;
                }
            }
            // The cache is not cleared anywhere in this adapter, so later changes to name, ip or
            // corrId do not reach this item's title.
            item.cachedTitle = titleText;
        }

        holder.titleView.setText( titleText );
        holder.subtitleView.setText( item.lastMessage );

        CharSequence dateText = item.cachedDateText;
        // The date text is likewise built once per item and kept in cachedDateText.
        if (dateText == null){
            String rawDate = item.dateText;
            dateText = rawDate;
            // Example: "10:20:30" becomes "10:20". A string with no colon, or whose only colon is
            // at index 0, is kept whole.
            if (rawDate != null && rawDate.length() > 0){
                // Cut off the part after the last ':'
                int lastColon = rawDate.lastIndexOf(':');
                if (lastColon > 0) dateText = rawDate.substring(0, lastColon);
            } else {

                // dd.MM.yyyy HH:mm
                StringBuilder builder = new StringBuilder(0x10);
                // Used when dateText is null or empty; the text is then built from getDate().
                dateText = builder;
                calendar.setTime(item.getDate());
                PaddedNumbers.appendTwoDigits(calendar.get(Calendar.DAY_OF_MONTH), builder);
                builder.append('.');
                // Calendar.MONTH is zero-based, hence the +1.
                PaddedNumbers.appendTwoDigits(calendar.get(Calendar.MONTH) + 1, builder);
                // The year is appended without padding.
                builder.append('.').append(calendar.get(Calendar.YEAR))
                .append(' ');
                PaddedNumbers.appendTwoDigits(calendar.get(Calendar.HOUR_OF_DAY), builder);
                builder.append(':');
                PaddedNumbers.appendTwoDigits(calendar.get(Calendar.MINUTE), builder);
            }

            item.cachedDateText = dateText;
        }

        holder.timeView.setText( dateText );

        // This runs on every bind, so recycled rows always get the visibility of their current
        // item.
        holder.separator.setVisibility(
                item.isViewed ? View.GONE : View.VISIBLE );

        return view;
    }
}
