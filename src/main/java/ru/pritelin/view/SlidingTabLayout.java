/*
 * Builds one tab per page of a ViewPager inside a horizontally scrolling row and keeps an
 * indicator line and the scroll position in step with the pager. setViewPager clears the row,
 * registers a PageListener and builds the tabs from the adapter. From then on, each pager scroll
 * event gives the position and offset to TabStrip, which repaints the line, and to scrollToTab,
 * which scrolls the row. The event is then passed on to the optional outside listener. Tabs are
 * built only inside setViewPager, so setCustomTabView and setEnabled must come before it to affect
 * the new tabs.
 */
package ru.pritelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs over a ViewPager, one per page, titled by PagerAdapter.getPageTitle, with a coloured line under the
 * selected tab that follows the pager's scrolling. A tap on a tab selects its page while the layout is enabled.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int tabViewLayoutId;
    private int tabViewTextViewId;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the full width when the tabs together are narrower
        // than this view.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Colours are picked per tab as colors[position % length]. With two colours, tabs 0 and 2 use
     * the first and tab 1 the second. A null or empty array draws no line.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Each tab is inflated from layoutResId; its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs are removed first, so calling this again leaves no duplicate tabs.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    /**
     * @return the tab view of page pos, or null
     */
    public View getTabView(int pos) {
        return tabStrip.getChildAt(pos);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0, n = tabStrip.getChildCount(); i < n; i++)
            tabStrip.getChildAt(i).setEnabled(enabled);
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null)
            return;
        final int selected = viewPager.getCurrentItem();
        for (int i = 0, n = adapter.getCount(); i < n; i++) {
            View tabView;
            TextView title;
            // A layout id of 0 means no custom tab view was set, so a plain padded TextView is
            // built instead.
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // The title is null when the custom layout has no view with textViewId; that tab
                // then gets no text.
                title = tabView.findViewById(tabViewTextViewId);
            } else {
                title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                title.setPadding(dp(16), dp(12), dp(16), dp(12));
                tabView = title;
            }
            if (title != null)
                title.setText(adapter.getPageTitle(i));

            final int pos = i;
            // The tap is ignored while the layout is disabled, even though the listener stays
            // attached.
            tabView.setOnClickListener(v -> {
                if (isEnabled())
                    viewPager.setCurrentItem(pos);
            });
            tabView.setEnabled(isEnabled());
            tabView.setSelected(i == selected);
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Places the indicator under the current page with no offset before any scroll event
        // arrives.
        tabStrip.onPageChanged(selected, 0f);
    }

    private void scrollToTab(int tabIndex, float offset) {
        View tab = tabStrip.getChildAt(tabIndex);
        if (tab == null)
            return;
        // With a tab at left 200 px, width 100 and offset 0.5, the target is 250 px, less a 24 dp
        // margin. Only the first tab at rest skips the margin, so it stays flush with the start.
        int target = tab.getLeft() + (int) (offset * tab.getWidth());
        if (tabIndex > 0 || offset > 0)
            target -= dp(24);
        scrollTo(target, 0);
    }

    /**
     * At density 2, dp(24) gives 48 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null)
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator. When a page
            // is selected with the pager idle, no scroll events follow, so the indicator and the
            // row jump here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageChanged(position, 0f);
                scrollToTab(position, 0f);
            }
            for (int i = 0, n = tabStrip.getChildCount(); i < n; i++)
                tabStrip.getChildAt(i).setSelected(i == position);
            if (pageChangeListener != null)
                pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The scroll state is kept so that onPageSelected can tell whether scroll events will
            // move the indicator.
            scrollState = state;
            if (pageChangeListener != null)
                pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * The tabs in a row; draws the indicator line under the selected tab, moved by the scroll offset.
     */
    private static final class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        int[] colors = {0xFF33B5E5};
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so the indicator would never be painted
            // without this.
            setWillNotDraw(false);
            thickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    context.getResources().getDisplayMetrics());
        }

        void onPageChanged(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            if (tab == null || colors == null || colors.length == 0)
                return;
            int left = tab.getLeft();
            int right = tab.getRight();
            View next = getChildAt(position + 1);
            if (offset > 0f && next != null) {
                // The edges are blended toward the next tab by the offset. With offset 0.25, a
                // left edge of 0 and a next left edge of 120, the line starts at 30.
                left = (int) (offset * next.getLeft() + (1f - offset) * left);
                right = (int) (offset * next.getRight() + (1f - offset) * right);
            }
            paint.setColor(colors[position % colors.length]);
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
