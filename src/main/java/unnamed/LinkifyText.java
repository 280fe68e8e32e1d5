package unnamed;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

/**
 * Makes the links and web addresses of an HTML text tappable; a tap goes to the listener instead of a browser.
 */
public class LinkifyText {

    public interface OnLinkClickListener {
        void onLinkClick(View view, String link);
    }

    public final OnLinkClickListener listener;

    public LinkifyText(OnLinkClickListener listener) {
        this.listener = listener;
    }

    public CharSequence linkify(String text) {
        if (text == null) return null;
        // The text is HTML (a notification's Text): its <a> links, then the bare web addresses, become tappable.
        SpannableString s = new SpannableString(HtmlUtils.fromHtml(text));
        // Linkify.addLinks drops existing URLSpans, so the HTML links become ClickableSpans first
        // to keep them.
        replaceLinks(s, true);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        // For Linkify's spans the listener gets the text as shown, without any scheme Linkify may
        // add.
        replaceLinks(s, false);
        return s;
    }

    /** The text's URL spans made tappable (to the listener), without looking for bare addresses. */
    public CharSequence replaceUrlSpans(CharSequence text) {
        SpannableString s = new SpannableString(text);
        replaceLinks(s, true);
        return s;
    }

    private void replaceLinks(SpannableString s, boolean useUrl) {
        for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            final String link = useUrl ? span.getURL() : s.subSequence(start, end).toString();
            // Removed before the new span is set, so each range holds one link.
            s.removeSpan(span);
            // EXCLUSIVE_EXCLUSIVE: text typed at either edge does not become part of the link.
            s.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) listener.onLinkClick(widget, link);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
