/*
 * Feeds a chat ListView with a flat list of rows: messages (type 0), day headers (type 1) and an
 * optional typing indicator (type 2). setMessages rebuilds the list from messages in their given
 * order, inserting a header wherever the local day changes and giving each message its matching
 * attachment. addMessage, removeItem, removeMessage and setTyping edit the list in place and
 * notify the view. getView builds a row once per view type and links its subviews through view
 * tags; on every call it then binds text, images, times and read receipts by walking those same
 * tag chains. One Calendar, one set of span objects and one looping animation are shared by all
 * rows.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.pritelin.R;
import ru.pritelin._Application;

/**
 * Also acts as the touch listener of text rows, so taps on clickable spans inside message text
 * reach onTouch.
 */
public class MessageListAdapter extends BaseAdapter implements View.OnTouchListener
{

    /**
     * Receives attachment clicks through MessageTimeSpan; it may be null, which the span checks
     * before calling it.
     */
    public final MessageActionListener clickListener;

    public final Context context;

    /**
     * These span objects are shared by every row. Setting one span object twice on the same
     * builder moves its range instead of adding a second one, so each builder sets each of them at
     * most once.
     */
    public final Object        primaryColorSpan = new ForegroundColorSpan(Color.BLACK);
    public final Object        secondaryColorSpan = new ForegroundColorSpan( 0xFF7C7C7C );
    public final LayoutInflater inflater;

    /**
     * Upper bound in pixels for both image dimensions, read once from the application object.
     */
    public final int maxImageSize;

    public final String todayLabel;
    public final String yesterdayLabel;

    /**
     * yesterdayLabel with only its first character lowercased, for use after a date in formatDate.
     */
    public final String yesterdayLabelLower;

    /**
     * A single check-mark character that opens every read-receipt footer.
     */
    public final String readMark;

    /**
     * Passed to the image downloader as extra data with every image request; it is empty when no
     * chat was given.
     */
    public final String chatName;

    /**
     * Rows in display order. setMessages assigns a list on every path, so this is non-null after
     * construction unless it is reassigned from outside.
     */
    public ArrayList<ListItem> items;


    public final Object        tinySizeSpan;
    public final Object        smallSizeSpan;
    public final Object        boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);

    public final Object        rightAlignSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);


    /**
     * Full month names, filled once by the static block in the default locale of that moment.
     */
    public static final String[]      monthNames = new String[12];

    /**
     * Shared by formatTime, formatDate and formatRelativeDate. Each of them resets it, so a value
     * read from it holds only until the next of those calls.
     */
    public final Calendar calendar = Calendar.getInstance( Locale.getDefault() );

    /**
     * Created lazily by bindFileMessage on the first image row, together with the options and
     * listener below, and then reused.
     */
    public ImageLoader imageLoader;
    public DisplayImageOptions      imageOptions;
    public ImageLoadingListener imageListener;


    /**
     * Builds the item list before the labels and spans are assigned. This order works because
     * setMessages reads none of them.
     */
    public MessageListAdapter(final Context context, final Chat chat, final ArrayList<Message> messages, final ArrayList<Attachment> attachments, final MessageActionListener mal, final boolean instantDelivery)
    {
        super();

        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        this.maxImageSize = ((_Application) context.getApplicationContext()).getMaxImageSize();

        setMessages( messages, attachments );

        final Resources res = context.getResources();
        this.smallSizeSpan  = new AbsoluteSizeSpan( DisplayUtils.spToPx( res, 14 ) );
        this.tinySizeSpan  = new AbsoluteSizeSpan( DisplayUtils.spToPxExact( res, 11.200000000000001 ) );

        this.clickListener = mal;

        this.todayLabel = res.getString( 2131755446 );
        this.yesterdayLabel = res.getString( 2131755454 );
        this.readMark = new String(new char[]{'\u2713'});

        // Throws if the yesterday string is empty, since its first character is read.
        this.yesterdayLabelLower = Character.toLowerCase( yesterdayLabel.charAt( 0 ) ) + yesterdayLabel.substring( 1 );

        // A null chat gives an empty name, so the image options never carry a null extra.
        this.chatName = (null != chat) ? chat.name : "";
    }


    /**
     * Stamps a header with the current time when the newest header is not for today (local), then
     * appends the message. Any typing item stays before it.
     */
    public void addMessage(final Message src)
    {
        // The header check uses the time of the call, not the message's own date, so the appended
        // message is filed under the current local day.
        final long newTime = System.currentTimeMillis();

        { // date header
            // Only the newest header is compared. For example, if the list ends with yesterday's
            // header and its messages, a call today appends a new header first.
            if (!hasDateHeader( newTime ))
            {
                final DateHeaderItem item = new DateHeaderItem();
                item.timestamp = newTime;
                item.type = 1;

                items.add( item );
            }
        }

        items.add(src);

        notifyDataSetChanged();
    }


    /**
     * Adds the read-receipt footer view to the row and stores it as root2add's tag.
     * bindTextWithLinks and bindFileMessage read that tag later to fill in the footer text. The
     * layout params are RelativeLayout ones, so the BELOW and ALIGN rules take effect only when
     * rootView is a RelativeLayout.
     */
    public final void addTimeView(final Message message, final ViewGroup rootView, final View wantNext, final View root2add)
    {
        final TextView timeView = new TextView( context );
        timeView.setGravity( Gravity.RIGHT );

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
                );

        timeView.setId( android.R.id.text2 );

        // With a view to follow, the footer sits below it. Without one, it keeps the
        // RelativeLayout default position at the top.
        if (null != wantNext)
            lp.addRule(RelativeLayout.BELOW, wantNext.getId());

        // Own messages put the footer on the right, with the wider 10dp margin on the outer side.
        // Other messages mirror this on the left.
        if (message.own)
        {// own
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            lp.leftMargin = DisplayUtils.dpToPx(context, 4);
            lp.rightMargin = DisplayUtils.dpToPx(context, 10);

        }
        else
        {// from
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            lp.leftMargin = DisplayUtils.dpToPx(context, 10);
            lp.rightMargin = DisplayUtils.dpToPx(context, 4);
        }

        lp.topMargin = DisplayUtils.dpToPx(context, 2);
        lp.bottomMargin = DisplayUtils.dpToPx(context, 4);

        rootView.addView( timeView, lp );

        // This replaces any tag root2add already had; in bindTextMessage, that is the text view's
        // own self-tag.
        if (null != root2add)
            root2add.setTag( timeView );
    }


    /**
     * RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_POWER_OF_2 decodes at a
     * power-of-two subsample. resetViewBeforeLoading clears a recycled ImageView, so it does not
     * show another row's picture while loading. Images are cached both in memory and on disk.
     */
    public final DisplayImageOptions buildImageOptions()
    {
        return new DisplayImageOptions.Builder()
                .extraForDownloader( chatName )
                .resetViewBeforeLoading( true )
                .cacheInMemory( true )
                .cacheOnDisk( true )
                .considerExifParams( true )
                .imageScaleType( ImageScaleType.IN_SAMPLE_POWER_OF_2 )
                .bitmapConfig( Bitmap.Config.RGB_565 )
                .build();
    }


    /**
     * Serves as both content view and root for header rows, so getView tags it with itself.
     */
    public final TextView createDateHeaderView()
    {
        final TextView view = new TextView( this.context );

        view.setGravity( Gravity.CENTER_HORIZONTAL );
        view.setTextSize( 16 );
        view.setTypeface( null, android.graphics.Typeface.BOLD );
        view.setPadding( 0, DisplayUtils.dpToPx(context, 4), 0, DisplayUtils.dpToPx(context, 4) );

        return view;
    }


    /**
     * Row for messages whose isVisible is false. It carries no tag, which is why getView returns
     * before binding such rows.
     */
    public final TextView createEmptyView()
    {
        final TextView view = new TextView( this.context );

        view.setTextColor( 0xFFCE7671 );
        view.setTextSize( 16 );
        view.setMinHeight( DisplayUtils.dpToPx(context, 48) );

        view.setGravity( Gravity.CENTER );

        view.setText( 2131755381 );

        return view;
    }


    /**
     * Returns the hour of day (0–23) and the minute of the message date in the default time zone,
     * joined by a colon; the builder is sized for five characters.
     */
    public final String formatTime(final Message message)
    {
        calendar.setTime( message.date );

        final StringBuilder strb = new StringBuilder( 5 );

        PaddedNumbers.appendTwoDigits( calendar.get( Calendar.HOUR_OF_DAY ), strb );
        strb.append(':');
        PaddedNumbers.appendTwoDigits( calendar.get( Calendar.MINUTE ), strb );

        return strb.toString();
    }


    /**
     * dateDistance is the number of local days back from today. A distance of 0 gives the time
     * alone, and 1 prefixes the lowercased yesterday label and ", ". Any other value, including a
     * negative one, prefixes the day of month, the month name and, unless excludeYear is set, the
     * year. For example, distance 1 at 14:07 gives the label, a comma and space, then 14 and 07
     * around a colon. The StringBuilder itself is returned as the CharSequence.
     */
    public final CharSequence formatDate(final long timeValue, final int dateDistance, final boolean excludeYear)
    {
        final StringBuilder strb = new StringBuilder( (0 == dateDistance) ? 5 : 16 );

        calendar.setTimeInMillis( timeValue );
        if (0 != dateDistance)
        {
            if (1 == dateDistance)
            {
                strb.append( yesterdayLabelLower ).append(',').append(' ');
            }
            else
            {
                final int dayOfMonth = calendar.get( Calendar.DAY_OF_MONTH );
                final int month = calendar.get( Calendar.MONTH );

                PaddedNumbers.appendNumber(dayOfMonth, strb);
                strb.append(' ').append( monthNames[month] );

                if (!excludeYear)
                    strb.append(' ').append( calendar.get( Calendar.YEAR ) );

                strb.append(' ');
            }
        }

        PaddedNumbers.appendTwoDigits( calendar.get( Calendar.HOUR_OF_DAY ), strb );
        strb.append(':');
        PaddedNumbers.appendTwoDigits( calendar.get( Calendar.MINUTE ), strb );

        return strb;
    }


    /**
     * Null-safe, unlike isEmpty and getItemId, which read items directly.
     */
    public int getCount()
    {
        return null != items ? items.size() : 0;
    }


    public Object getItem(int position)
    {
        // Returns null past the end, but a negative position still throws from ArrayList.get.
        return null != items && position < items.size() ? items.get( position ) : null;
    }


    /**
     * Uses the item's hashCode as its id. hasStableIds reports true, so the list view treats these
     * ids as stable across notifyDataSetChanged calls.
     */
    public long getItemId(int position)
    {
        return items.get( position ).hashCode();
    }


    /**
     * Maps each item to one of 18 view types, matching getViewTypeCount. 0 is a date header, 12 the
     * typing indicator and 13 an empty message. 7 to 10 are attachments, 2 to 6 and 17 are text and
     * 11, 14 to 16 commands, each split by own or other and by read with a read date, since a
     * recycled row keeps the styling and read row it was built with. Own messages of kind 2 without
     * a file get 2, or 17 when read. Any new type must stay below 18.
     */
    @Override
    public int getItemViewType(int position)
    {
        final ListItem item = items.get( position );

        final int type = item.type;
        if (1 == type)
            return 0; // date header
        else if (2 == type)
            return 12; // typing indicator

        // Any type other than 1 or 2 is treated as a message, so every such item must be a Message
        // or this cast throws.
        final Message msg = (Message) item;
        if (8 == msg.kind)
        {// command
            if (msg.own)
                return (msg.read && msg.readDate != null) ? 14 : 11;
            else return (msg.read && msg.readDate != null) ? 15 : 16;
        }
        else if (!msg.isVisible)
        {// empty message
            return 13;
        }
        else
        {// plain message
            // An attachment row is chosen by a non-empty fileName, the same test getView uses to
            // pick the layout, so view type and layout agree.
            final boolean hasImage = msg.fileName != null && 0 != msg.fileName.length();

            if (hasImage)
            {
                if (msg.own)
                    return (msg.read && msg.readDate != null) ? 7 : 8;
                else return (msg.read && msg.readDate != null) ? 9 : 10;
            }
            else
            {
                // Incoming messages get 5 or 6 whatever their kind. Incoming kind-2 rows and other
                // incoming text rows therefore recycle each other's views, which getView detects
                // through the self-tag.
                if (msg.own)
                    return (2 == msg.kind) ? ((msg.read && msg.readDate != null) ? 17 : 2) : ((msg.read && msg.readDate != null) ? 3 : 4);
                else return (msg.read && msg.readDate != null) ? 5 : 6;
            }
        }
    }


    /**
     * Every type 0 row is enabled, including invisible messages, while headers and the typing row
     * are not. This matches areAllItemsEnabled returning false.
     */
    @Override
    public boolean isEnabled(final int position)
    {
        // only messages are enabled
        return null != items && position < items.size() && 0 == items.get( position ).type;
    }


    /**
     * A row is built only when no recycled view is given, and it is bound in both cases. The
     * root's tag holds the main content view (image, text, header or progress view), which is how
     * a recycled root is read back at the bind step.
     */
    public View getView(final int position, final View convertView, final ViewGroup container)
    {
        View view, root;

        // inflating corresponding view
        final ListItem listItem = items.get( position );

        // The list passes a convertView of the same view type, so its tag layout matches this item
        // as long as getItemViewType and this branch agree.
        if (null == convertView)
        {
            final int type = listItem.type;
            if (0 == type)
            {
                final Message message = (Message) listItem;

                // An empty row needs no data, so it is returned unbound and untagged.
                if (!message.isVisible)
                    return createEmptyView();

                final boolean hasAttachment = message.fileName != null && 0 != message.fileName.length();
                if (hasAttachment)
                {
                    // Attachment layout: the image view plus the bubble, name, time and shadow
                    // views that bindImageMessage links by tags.
                    root = inflater.inflate( 2131492946, null );
                    view = root.findViewById( R.id.image );

                    // style image
                    bindImageMessage( message, root, (ImageView) view );
                }
                else
                {
                    final int viewId;
                    // Kinds 2 and 8 each get their own layout; every other kind uses the default
                    // text layout.
                    switch (message.kind)
                    {
                        case 2 :  viewId = 2131492945; break;
                        case 8 : viewId = 2131492943; break;
                        default : viewId = 2131492942;
                    }

                    root = inflater.inflate( viewId, null );
                    view = root.findViewById( android.R.id.text1 );

                    // style text
                    bindTextMessage( message, root, (TextView) view, position );
                }
            }
            else if (1 == type)
            {
                view = createDateHeaderView();
                root = view;
            }
            else
            {// typing indicator
                // Typing row: the progress view inside it is used as an ImageView by the animation
                // code.
                root = inflater.inflate( 2131492944, null );
                view = root.findViewById( android.R.id.progress );

                // style image
                bindLoadingView( view );

                root.setTag( view );
            }

            // On every built row, the root's tag is the content view; for the typing row this
            // repeats the identical setTag just above.
            root.setTag( view );
        }
        else
        {
            root = convertView;
            // A recycled root gives back the content view stored at build time.
            view = (View) root.getTag();
        }


        // binding message
        final int type = listItem.type;
        if (0 == type)
        {
            final Message message = (Message) listItem;

            // A recycled empty row is handed back as it is, since it has no tag to bind through.
            if (!message.isVisible)
                return convertView;

            final boolean hasAttachement = message.fileName != null && 0 != message.fileName.length();
            if (hasAttachement)
            {
                // The image view's tag chain leads to the time, progress and label views that this
                // call updates.
                bindFileMessage( view, message, message.fileName, container );
            }
            else
            {
                final TextView textView = (TextView) view;

                if (2 != message.kind)
                {// the view was built for another message kind
                    // bindTextMessage tags a kind-2 text view with itself. Since incoming kind-2
                    // and other incoming messages share view types 5 and 6, a self-tagged view
                    // here was built for a kind-2 row. Calling again with a null convertView
                    // builds the layout this message needs instead.
                    if (textView == textView.getTag())
                        return getView( position, null, container );
                }

                // style text
                bindTextWithLinks( position, textView, message );
            }
        }
        else if (1 == type)
        { // bind date string
            bindDateHeader( (DateHeaderItem) listItem, (TextView) view );
        }
        else
        {// typing indicator
            // The root's tag is the progress view, used here as the animation target.
            startLoadingAnimation( (ImageView) root.getTag() );
        }

        return root;
    }


    public boolean areAllItemsEnabled()
    {
        return false;
    }


    /**
     * Clickable span laid over an attachment's file name in a text row. A click reports the
     * attachment's item id to the listener; onTouch is what calls onClick, because text views get
     * this adapter as their touch listener.
     */
    public static final class MessageTimeSpan extends ClickableSpan
    {
        public final long itemId;
        public final MessageActionListener callback;

        public MessageTimeSpan(final long itemId, final MessageActionListener listener)
        {
            this.itemId = itemId;
            callback = listener;
        }

        @Override
        public void onClick(View widget)
        {
            if (null != callback)
                callback.openAttachment(itemId);
        }
    }


    /**
     * Compares Julian day numbers of the timestamp and of now, each with its own GMT offset, so
     * the step falls at local midnight. For example, 23:50 yesterday and 00:05 today differ by one
     * and give the yesterday label. Other dates, including future ones, give the day and month
     * name, plus the year when it differs from the current year.
     */
    public final CharSequence formatRelativeDate(long timestamp)
    {
        final Time time = new Time();
        time.set( timestamp );

        final int targetJulian = Time.getJulianDay( timestamp, time.gmtoff );

        final long now = System.currentTimeMillis();

        final Time realTime = new Time();
        realTime.set( now );

        final int nowJulian =  Time.getJulianDay( now, realTime.gmtoff );
        final int delta = nowJulian - targetJulian;

        if (0 == delta)
            return todayLabel;

        if (1 == delta)
            return yesterdayLabel;

        calendar.setTimeInMillis( timestamp );
        final StringBuilder strb = new StringBuilder( 16 );

        final int dayOfMonth = calendar.get( Calendar.DAY_OF_MONTH );
        final int month = calendar.get( Calendar.MONTH );

        PaddedNumbers.appendNumber(dayOfMonth, strb);
        strb.append(' ').append( monthNames[month] );

        if (time.year != realTime.year)
            strb.append(' ').append( calendar.get( Calendar.YEAR ) );

        return strb;
    }


    public boolean isEmpty()
    {
        return items.isEmpty();
    }


    public boolean hasStableIds()
    {
        return true;
    }


    public int getViewTypeCount()
    {
        return 18;
    }


    /**
     * Returns true only when typing was switched on; switching it off, or a call that changes
     * nothing, returns false. Turning it off removes the last typing item and stops the shared
     * animation. Turning it on appends a typing item after every message. For example, calling
     * setTyping(true) twice adds one item and returns true, then false.
     */
    public boolean setTyping(final boolean state)
    {
        if (typingActive != state)
        {
            typingActive = state;
            if (!state)
            {
                // Searches from the end, where the typing item was appended. If none is found, the
                // flag is still cleared.
                for (int n = items.size() - 1; n >= 0; --n)
                {
                    if (2 == items.get( n ).type)
                    {
                        stopLoadingAnimation();
                        items.remove( n );
                        break;
                    }
                }
            }
            else
            {
                final ListItem item =new ListItem();
                item.type = 2;
                items.add( item );
            }

            notifyDataSetChanged();

            return state;
        }

        return false;
    }


    /**
     * Maps the touch point into the text layout by removing padding and adding scroll, then looks
     * for a clickable span at that character offset. A DOWN or UP over a link is consumed, and
     * only UP runs its onClick. Touches elsewhere return false, so the list row still gets its own
     * clicks. The view must be a TextView, as it is in bindTextMessage, the only place this
     * listener is set.
     */
    public  boolean onTouch(final View view, final MotionEvent event)
    {
        boolean handled = false;

        final TextView textView = (TextView) view;
        final CharSequence text = textView.getText();

        if (text instanceof Spanned)
        {
            final Spanned buffer = (Spanned) text;
            final int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
            {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= textView.getTotalPaddingLeft();
                y -= textView.getTotalPaddingTop();

                x += textView.getScrollX();
                y += textView.getScrollY();

                Layout layout = textView.getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                // A zero-width query returns the spans covering the offset. When several overlap,
                // only the first is clicked.
                ClickableSpan[] link = buffer.getSpans( offset, offset, ClickableSpan.class );
                handled = link.length != 0;

                if (handled)
                {
                    if (action == MotionEvent.ACTION_UP)
                        link[0].onClick( textView );
                }
            }
        }

        return handled;
    }


    /**
     * Builds the read-receipt text: the check mark and a space in bold, then, if readDate is set,
     * a second space and the read time. When a date header for that day already ends the list,
     * only hour and minute follow. Otherwise formatDate gets the local day distance.
     */
    public final SpannableStringBuilder buildTimeFooter(final Message message)
    {
        final SpannableStringBuilder timeString = new SpannableStringBuilder();


        timeString.append( readMark ).append(' ');
        timeString.setSpan(boldSpan, 0, timeString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (null != message.readDate)
        {
            timeString.append(' ');

            final long messageTime = message.readDate.getTime();

            // For example, a message read today, with today's header closing the list, shows just
            // the time.
            if (hasDateHeader( messageTime ))
                timeString.append( formatDate(messageTime, 0, true) );
            else
            {
                final Time msgDay = new Time();
                msgDay.set( messageTime );

                final int msgJulian = Time.getJulianDay( messageTime, msgDay.gmtoff );
                final long now = System.currentTimeMillis();

                final Time nowDay = new Time();
                nowDay.set( now );

                final int nowJulian = Time.getJulianDay( now, nowDay.gmtoff );

                // Counted in Julian days with each moment's own GMT offset, as in
                // formatRelativeDate. For example, a read two days ago in the same year gives day,
                // month and time without the year.
                final int dateDistance = nowJulian - msgJulian;

                timeString.append( formatDate(messageTime, dateDistance, msgDay.year == nowDay.year) );
            }
        }

        return timeString;
    }


    /**
     * Styles a freshly built attachment row and sets up the tag chain that bindFileMessage and
     * ImageLoadListener walk. The chain runs from the image view to the time view and from the
     * time view to the shadow view. The bubble is tagged with the name view, and for read messages
     * the name view is tagged with the footer from addTimeView. The time view is hidden here, and
     * bindFileMessage decides later when to show it.
     */
    public final void bindImageMessage(final Message message, final View root, final ImageView imageView)
    {
        imageView.setMaxWidth( maxImageSize );
        imageView.setMaxHeight( maxImageSize );

        final View bubble = root.findViewById( R.id.bubble );
        final View timeStamp = bubble.findViewById( R.id.time );
        if (View.GONE != timeStamp.getVisibility())
            timeStamp.setVisibility(View.GONE);

        final View shadow = bubble.findViewById( R.id.shadow );
        // The shadow view is read back as a ProgressBar by bindFileMessage and ImageLoadListener,
        // so the layout must use a ProgressBar there.
        timeStamp.setTag( shadow );
        imageView.setTag( timeStamp );

        // style image
        final TextView name = (TextView) bubble.findViewById( android.R.id.text1 );
        bubble.setTag( name );

        final RelativeLayout.LayoutParams bubblePrms = (RelativeLayout.LayoutParams) bubble.getLayoutParams();
        bubblePrms.bottomMargin = DisplayUtils.dpToPx(context, 4);

        final RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams) timeStamp.getLayoutParams();

        prms.addRule(RelativeLayout.BELOW, name.getId());

        if (message.own)
        {// own
            if (8 == message.kind)
            {// command
                bubble.setBackgroundResource(2131230925);
            }
            else
            {
                bubble.setBackgroundResource(2131230922);
            }

            bubblePrms.leftMargin = DisplayUtils.dpToPx(context, 18);
            bubblePrms.rightMargin = DisplayUtils.dpToPx(context, 0);

            // The margin is added, not assigned, so it builds on the value from the layout. This
            // runs once per built row and never on recycled ones, so the margin does not grow.
            prms.rightMargin += DisplayUtils.dpToPx(context, 10);

            bubblePrms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        else
        {// from

            bubble.setBackgroundResource(2131230924);
            bubblePrms.rightMargin = DisplayUtils.dpToPx(context, 16);
            bubblePrms.leftMargin = DisplayUtils.dpToPx(context, 2);

            bubblePrms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            final View parent = (View) imageView.getParent();
            {
                final int pl = parent.getPaddingLeft();
                final int pt = parent.getPaddingTop();
                final int pr = parent.getPaddingRight();
                final int pb = parent.getPaddingBottom();

                // The image's parent keeps its padding, reduced by 8dp on the right.
                parent.setPadding(pl, pt, pr - DisplayUtils.dpToPx(context, 8), pb);
            }

            {
                final int pl = timeStamp.getPaddingLeft();
                final int pt = timeStamp.getPaddingTop();

                // Incoming rows keep the time view's left and top padding and drop its right and
                // bottom padding.
                timeStamp.setPadding(pl, pt, 0, 0);
            }
        }

        // The footer goes below the bubble and becomes the name view's tag, where bindFileMessage
        // looks for it.
        if (message.read)
        {// read receipt
            if (null != message.readDate)
                addTimeView( message, (ViewGroup) root, bubble, name );
        }
    }


    /**
     * Styles a freshly built text row. For kind 2, the styled bubble is the text view's parent,
     * and the text view is tagged with itself as the mark getView checks. For other kinds, the
     * text view itself is the bubble. Own commands keep the layout's background and alignment and
     * only get padding.
     */
    public final void bindTextMessage(final Message message, final View root, final TextView view, final int position)
    {
        // Lets onTouch route taps to MessageTimeSpan and Linkify links.
        view.setOnTouchListener( this );

        final View focused = 2 == message.kind ? (View) view.getParent() : view;
        if (2 == message.kind)
            view.setTag( view );

        final RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams) focused.getLayoutParams();

        final int pt = DisplayUtils.dpToPx(context, 4);
        final int pb = DisplayUtils.dpToPx(context, 4);

        final int pl, pr;
        if (message.own)
        { // own
            if (8 == message.kind)
            {// command
                pl = DisplayUtils.dpToPx(context, 18);
                pr = DisplayUtils.dpToPx(context, 16);
            }
            else
            {// normal message
                focused.setBackgroundResource(2131230922);

                pl = DisplayUtils.dpToPx(context, 6);
                pr = DisplayUtils.dpToPx(context, 16);

                prms.leftMargin = DisplayUtils.dpToPx(context, 2);
                prms.rightMargin = 0;

                prms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }
        else
        {// comment
            focused.setBackgroundResource(2131230886);
            pl = DisplayUtils.dpToPx(context, 12);
            pr = DisplayUtils.dpToPx(context, 10);

            prms.rightMargin = DisplayUtils.dpToPx(context, 2);
            prms.leftMargin = DisplayUtils.dpToPx(context, 2);

            prms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

        focused.setPadding(pl, pt, pr, pb);

        if (message.read)
        {// read receipt
            // The footer sits below the text view and becomes its tag, which bindTextWithLinks
            // reads to fill in the footer text.
            if (null != message.readDate)
                addTimeView( message, (ViewGroup) root, view, view );
        }
    }


    /**
     * Styles the typing row like an incoming text bubble, with the same background, padding and
     * left alignment, then starts the shared animation on the progress view.
     */
    public final void bindLoadingView(final View view)
    {
        final View root = (View) view.getParent();

        final RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams) root.getLayoutParams();

        final int pt = DisplayUtils.dpToPx(context, 4);
        final int pb = DisplayUtils.dpToPx(context, 4);

        final int pl, pr;
        // comment
        root.setBackgroundResource(2131230886);
        pl = DisplayUtils.dpToPx(context, 12);
        pr = DisplayUtils.dpToPx(context, 10);

        prms.rightMargin = DisplayUtils.dpToPx(context, 2);
        prms.leftMargin = DisplayUtils.dpToPx(context, 2);

        prms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        root.setPadding(pl, pt, pr, pb);

        startLoadingAnimation( (ImageView) view );
    }


    /** The local day of a time: local milliseconds divided by 86400000. */
    public static long localDay(final long time)
    {
        // For example, in UTC+3 the time 82800000 (23:00 UTC on the first day of 1970) plus
        // 10800000 gives 93600000, which divides to day 1, the next local day. The offset is
        // looked up for that moment, so daylight-saving shifts are included.
        return (time + TimeZone.getDefault().getOffset(time)) / DateUtils.DAY_IN_MILLIS;
    }


    /**
     * Checks whether a date header for the local day of timeStamp already closes the list. The
     * boundary falls at local midnight, as in formatRelativeDate. Only the newest header is compared; older headers are
     * never consulted, so a day that reappears after a later header gets a new header.
     */
    public final boolean hasDateHeader(final long timeStamp)
    {
        final long compDate = localDay(timeStamp);

        // only the most recent header is compared
        for (int n = items.size() - 1; n >= 0; --n)
        {
            final ListItem item = items.get( n );

            // Messages and the typing item are skipped until the first header from the end is
            // reached.
            if (1 != item.type)
                continue;

            if (localDay(((DateHeaderItem) item).timestamp) == compDate)
                return true;

            // Stops after the newest header, whether or not it matched.
            break;
        }

        return false;
    }


    /**
     * Removes the last message with this id and leaves its date header in place even when the
     * header becomes empty. The list is notified even when nothing was removed.
     */
    public void removeMessage(final long id)
    {
        for (int n = items.size() - 1; n >= 0; --n)
        {
            final ListItem item = items.get( n );
            if ((0 == item.type) && (((Message) item).id == id))
            {
                items.remove( n );
                break;
            }
        }

        notifyDataSetChanged();
    }


    /**
     * Removes the item by identity, then the date header just before it when no message of that
     * day is left under the header.
     */
    public void removeItem(final ListItem item)
    {
        if (null != item && null != items)
        {
            int n = items.size() - 1;
            for (; n >= 0; --n)
                if (items.get( n ) == item)
                    break;

            if (n >= 0)
            {
                items.remove( n );
                // After the removal, index n holds whatever followed the item. The header before
                // it is dropped when the removed item was last or the next item is not a message.
                // For example, in [H1, M1, H2, M2], removing M2 leaves H2 last and drops it, while
                // removing M1 brings H2 to index 1 and drops H1.
                if (n - 1 >= 0)
                {
                    final int headerType = items.get( n - 1 ).type;
                    if ((1 == headerType) && ((n == items.size()) || (0 != items.get( n ).type)))
                        items.remove( n - 1 );
                }

                notifyDataSetChanged();
            }
        }
    }


    /**
     * Replaces the list with new data, and the rebuilt list has no typing item. So the animation
     * is stopped first and typingActive is cleared; with the flag already false, the following
     * setTyping(false) sees no change and returns without touching the list.
     */
    public void updateMessages(final ArrayList<Message> messages, final ArrayList<Attachment> attachments)
    {
        if (typingActive)
            stopLoadingAnimation();

        setMessages( messages, attachments );
        if (typingActive)
        {
            typingActive = false;
            setTyping( false );
        }

        notifyDataSetChanged();
    }


    /**
     * Rebuilds items from messages in their given order. A date header goes before the first
     * message of each local day, and each message gets the first attachment whose messageId equals
     * its id. Because headers follow each change of day from the previous message, messages out of
     * date order can give one day several headers. Null messages yield an empty list, null or
     * empty attachments skip the matching, and the list view is not notified.
     */
    public final void setMessages(final ArrayList<Message> messages, final ArrayList<Attachment> input)
    {
        if (null == messages)
        {
            items = new ArrayList<ListItem>();
            return;
        }

        Attachment[] attachments;
        final int inputSize;
        if (null != input)
        {
            final int collectionSize = input.size();
            if (0 < collectionSize)
            {
                attachments = input.toArray( new Attachment[collectionSize] );
                inputSize = collectionSize;
            }
            else
            {
                attachments = null;
                inputSize = 0;
            }
        }
        else
        {
            attachments = null;
            inputSize = 0;
        }


        final long now = System.currentTimeMillis();

        // вносим в итоговый список заголовки, предполагая что заголовков будет примерно вдвое меньше чем сообщений
        final ArrayList<ListItem> newItems = new ArrayList<ListItem>( (messages.size() * 3) / 2 );

        {
            // Counts attachments assigned so far. Once it equals their number, the array is
            // dropped and later messages skip the scan.
            int found = 0;

            // Starts at day 0, so the first message always opens with a header unless it falls on
            // the first local day of 1970.
            long currentDate = 0;
            for (final Message message : messages)
            {
                final long msgTime = message.date.getTime();

                // Local day index, the same bucketing hasDateHeader uses, so headers built here and
                // headers added later agree.
                final long msgDate = localDay(msgTime);
                if (msgDate != currentDate)
                { // если сообщение относится к новой дате
                    currentDate = msgDate;

                    final DateHeaderItem item = new DateHeaderItem();
                    // The header keeps the time of its day's first message; its readers use only
                    // the local day.
                    item.timestamp = msgTime;
                    item.type = 1;

                    newItems.add(item);
                }

                // Linear scan per message that takes only the first attachment with a matching
                // messageId.
                if (null != attachments)
                { // добавлем приаттаченный файл
                    for (int n = 0; n < inputSize; ++n)
                    {
                        if (attachments[n].messageId == message.id)
                        {
                            found++;
                            message.attachment = attachments[n];

                            if (found == inputSize)
                                attachments = null;

                            break;
                        }
                    }
                }

                newItems.add(message);
            }
        }

        this.items = newItems;
    }


    public final void bindDateHeader(final DateHeaderItem item, final TextView view)
    {
        view.setText(formatRelativeDate( item.timestamp ));
    }


    /**
     * Composes a text row's content: an optional attachment line, then the message text, then for
     * every kind except 8 a small, gray, right-aligned time line. For example, an attachment with
     * id 5 named "a.pdf" and the text "hi" give " a.pdf", two newlines, "hi", a newline and the
     * time, and only "a.pdf" is clickable.
     */
    public final void bindTextWithLinks(final int position, final TextView view, final Message message)
    {

        final SpannableStringBuilder strb = new SpannableStringBuilder();

        final Attachment attachment = message.attachment;
        long attachmentID = 0;

        int filenameStart = -1;
        int filenameEnd = -1;

        if (null != attachment)
        {
            final String filename = attachment.itemName;
            attachmentID = attachment.itemId;

            if (0 != attachmentID)
            {
                final String attachmentURL = attachment.itemUrl;

                strb.append( ' ' );
                filenameStart = strb.length();

                if (null != filename && 0 != filename.length())
                {
                    strb.append( filename );
                    filenameEnd = strb.length();
                }
                else if (null != attachmentURL)
                {
                    final String targetURL = attachmentURL.startsWith( "http" ) ? attachmentURL : ("http://" + attachmentURL);
                    strb.append( targetURL );
                }
            }
            else
            {
                if (null != filename && 0 != filename.length())
                    strb.append( ' ' ).append( filename );
            }

            strb.append( '\n' ).append( '\n' );
        }

        strb.append( message.text );
        strb.setSpan( this.primaryColorSpan, 0, strb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

        // Turns web URLs and e-mail addresses anywhere in the text into link spans, including an
        // attachment URL written above.
        Linkify.addLinks( strb, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES );

        // Set only when a file name was written (its end lies after its start) and the id is
        // non-zero; a URL shown instead gets no such span.
        if (filenameEnd > filenameStart && 0 != attachmentID)
            strb.setSpan( new MessageTimeSpan( attachmentID, this.clickListener ), filenameStart, filenameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

        // set the text with added time string
        strb.setSpan(smallSizeSpan, 0, strb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Kind 8 rows show no time line.
        if (8 != message.kind)
        {
            strb.append('\n');
            final int timeStart = strb.length();
            strb.append(formatTime(message));
            final int timeEnd = strb.length();

            strb.setSpan(tinySizeSpan, timeStart, timeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            strb.setSpan(secondaryColorSpan, timeStart, timeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            strb.setSpan(rightAlignSpan, timeStart, timeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        view.setText( strb );

        if (message.read && null != message.readDate)
        {
            // Reads the footer view that addTimeView stored as the text view's tag.
            final TextView timeView = (TextView) view.getTag();
            if (null != timeView)
            {
                timeView.setText( buildTimeFooter( message ) );
            }
        }
    }


    /**
     * Toggles a row's loading indicator around an image request. The progress bar is shown while
     * loading and hidden on completion, failure or cancel, and the time view is hidden while the
     * bar shows. Both views are found through the chain set by bindImageMessage: image view to
     * time view, then time view to progress bar.
     */
    public static final class ImageLoadListener implements ImageLoadingListener
    {
        @Override
        public void onLoadingComplete(final String src, final View view, final Bitmap bmp)
        {
            setProgressVisible( view, View.GONE );
        }

        @Override
        public void onLoadingStarted(final String uri, final View view)
        {
            setProgressVisible( view, View.VISIBLE );
        }

        @Override
        public void onLoadingFailed(String uri, View view, FailReason reason)
        {
            setProgressVisible( view, View.GONE );
        }

        @Override
        public void onLoadingCancelled(final String src, final View view)
        {
            setProgressVisible( view, View.GONE );
        }

        public void setProgressVisible(final View imageView, final int visibility)
        {
            View textView = null;
            if (null != imageView)
                textView = (View) imageView.getTag();

            if (null != textView)
            {
                ProgressBar progressBar = (ProgressBar) textView.getTag();
                if (null != progressBar)
                {
                    if (progressBar.getVisibility() != visibility)
                        progressBar.setVisibility( visibility );
                }

                // The time view takes the opposite visibility: VISIBLE for the bar gives GONE for
                // the time, and anything else gives VISIBLE.
                final int progressLabelVisibility = (View.VISIBLE == visibility) ? View.GONE : View.VISIBLE;
                if (textView.getVisibility() != progressLabelVisibility)
                    textView.setVisibility( progressLabelVisibility );
            }
        }
    }


    /**
     * Binds an attachment row on every getView call. It walks the tags set by bindImageMessage to
     * reach the time view, progress bar and label. It then either shows a caption for a non-image
     * file or loads the picture. The progress bar's tag records the message last loaded into the
     * row, so a new image request starts only when the row now shows a different message;
     * rebinding the same message only refreshes the label and time.
     */
    public final void bindFileMessage(final View view, final Message message, final String realFilename, final ViewGroup uiThreadContainer)
    {
        final TextView formattedTime = (TextView) view.getTag();
        final ProgressBar progressLoad = (ProgressBar) formattedTime.getTag();

        // The label is the tag of the progress bar's parent; bindImageMessage tags the bubble with
        // the name view.
        final TextView label = (TextView) ((View) progressLoad.getParent()).getTag();

        final SpannableStringBuilder timeStamp = new SpannableStringBuilder(formatTime(message));
        timeStamp.setSpan(tinySizeSpan, 0, timeStamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeStamp.setSpan(secondaryColorSpan, 0, timeStamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        formattedTime.setText(timeStamp);

        final String imgLabel = message.text;
        final boolean hasImage = ImageUtils.isImage( realFilename );

        // Kind 2 rows start with progress and time visible; other kinds start with both hidden
        // until the image listener reports.
        int progressVisibility = 2 == message.kind ? View.VISIBLE : View.GONE;

        if (!hasImage)
        {
            if (label.getVisibility() != View.VISIBLE)
                label.setVisibility( View.VISIBLE );

            label.setText( imgLabel );

            if (formattedTime.getVisibility() != progressVisibility)
                formattedTime.setVisibility( progressVisibility );

            ((ImageView) view).setImageResource( 0 );
        }
        else
        {
            // Loader, options and listener are created for the first image and then reused for
            // every row.
            if (null == imageLoader)
            {
                imageLoader = ((_Application) view.getContext().getApplicationContext()).getImageLoader();

                imageOptions = buildImageOptions();
                imageListener = new ImageLoadListener();
            }

            {
                if (progressVisibility != progressLoad.getVisibility())
                    progressLoad.setVisibility( progressVisibility );
            }

            // When the row already holds this message, the else branch skips the reload.
            if (progressLoad.getTag() != message)
            {
                progressVisibility = 2 == message.kind ? View.VISIBLE : View.GONE;
                if (formattedTime.getVisibility() != progressVisibility)
                    formattedTime.setVisibility( progressVisibility );

                progressLoad.setTag( message );

                final ImageView imageView = (ImageView) view;

                final String filename;
                final ImageLoadingListener loadListener;
                if (2 == message.kind)
                {
                    // Kind 2 names a local path wrapped in the file scheme and loads without a
                    // listener, so the progress and time views keep the visibility set above. The
                    // caption is hidden.
                    filename = ImageDownloader.Scheme.FILE.wrap( realFilename );
                    loadListener = null;

                    if (null != label  && label.getVisibility() != View.GONE)
                        label.setVisibility( View.GONE );
                }
                else
                {
                    // Other kinds use the msgfile scheme and report progress through
                    // imageListener. The caption shows unless the text is empty or starts with the
                    // fixed prefix.
                    filename = "msgfile://" + realFilename;
                    loadListener = this.imageListener;

                    if (null != label && null != imgLabel && 0 != imgLabel.length() && !imgLabel.startsWith( "Из мобильной" ))
                    {
                        label.setText( imgLabel );
                        if (label.getVisibility() != View.VISIBLE)
                            label.setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        if (label.getVisibility() != View.GONE)
                            label.setVisibility( View.GONE );
                    }
                }
                imageLoader.displayImage(filename, imageView, imageOptions, loadListener);
            }
            else
            {
                if (null != label && null != imgLabel && 0 != imgLabel.length() && !imgLabel.startsWith( "Из мобильной" ))
                {
                    label.setText( imgLabel );

                    if (!label.isShown() && label.getVisibility() != View.VISIBLE)
                        label.setVisibility( View.VISIBLE );
                }
                else if (label.getVisibility() != View.GONE)
                        label.setVisibility( View.GONE );

                if (formattedTime.getVisibility() != View.VISIBLE)
                    formattedTime.setVisibility( View.VISIBLE );
            }
        }

        // The footer is the label's tag, set by addTimeView when the row was built for a read
        // message.
        if (message.read && null != message.readDate)
        {
            final TextView timeView = (TextView) label.getTag();
            if (null != timeView)
            {
                timeView.setText( buildTimeFooter( message ) );
            }
        }
    }


    /**
     * True while a typing item is expected in the list; setTyping and updateMessages keep it in
     * step with items.
     */
    public boolean typingActive = false;

    /**
     * Built by startLoadingAnimation on first use and shared by every typing row.
     */
    public AnimationDrawable loadingAnimation = null;

    /**
     * Creates one looping three-frame animation on first use, 600 ms per frame, so a cycle lasts
     * 1.8 s, and shares it between typing rows. While it is already running, the call does
     * nothing, so a second view asking for it does not get it attached.
     */
    public final void startLoadingAnimation(final ImageView view)
    {
        if (null == loadingAnimation)
        {
            final Context context = view.getContext();
            final Resources rsrcs = context.getResources();

            final BitmapDrawable frame1 = (BitmapDrawable) rsrcs.getDrawable( 2131230935 );
            final BitmapDrawable frame2 = (BitmapDrawable) rsrcs.getDrawable( 2131230936 );
            final BitmapDrawable frame3 = (BitmapDrawable) rsrcs.getDrawable( 2131230937 );

            final AnimationDrawable anim = new AnimationDrawable();
            anim.setOneShot( false );

            final int duration = 600;
            anim.addFrame( frame1, duration );
            anim.addFrame( frame2, duration );
            anim.addFrame( frame3, duration );

            loadingAnimation = anim;
        }

        if (!loadingAnimation.isRunning())
        {
            if (loadingAnimation != view.getDrawable())
                view.setBackgroundDrawable( loadingAnimation );

            loadingAnimation.setVisible( true, true );
            loadingAnimation.start();
        }
    }


    /**
     * Stops and hides the shared animation only if it is running. The drawable stays attached to
     * its view and is reused by the next start.
     */
    public void stopLoadingAnimation()
    {
        final AnimationDrawable anim = loadingAnimation;
        if (null != anim && anim.isRunning())
        {
            anim.stop();
            anim.setVisible( false, false );
        }
    }


    /**
     * Runs once when the class loads, so later locale changes do not update monthNames.
     */
    static
    {
        for (int n = 0; n < 12; ++n)
            monthNames[n] = DateUtils.getMonthString( n, DateUtils.LENGTH_LONG );
    }


    /**
     * Header row; only the local day of timestamp is used, by hasDateHeader and
     * formatRelativeDate.
     */
    public static final class DateHeaderItem extends ListItem
    {
        public long timestamp;
    }


    public String buildCopyText(final Message msg)
    {
        if (null != msg.fileName && 0 != msg.fileName.length())
            return null;

        final StringBuilder strb = new StringBuilder( 64 );
        final Attachment attachment = msg.attachment;
        if (null != attachment)
        {
            final String attachFilename = attachment.itemName;
            String attachmentURL = attachment.itemUrl;

            if (null != attachmentURL)
            {
                if (!attachmentURL.startsWith("http"))
                    attachmentURL = "http://" + attachmentURL;

                strb.append(' ');
                if (null != attachFilename && 0 != attachFilename.length())
                    strb.append( attachFilename );
                else
                    strb.append( attachmentURL );
            }
            else if (null != attachFilename && 0 != attachFilename.length())
                strb.append(' ').append( attachFilename );
        }

        strb.append( msg.text );

        return strb.toString();
    }
}
