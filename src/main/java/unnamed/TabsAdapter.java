/*
 * ViewPager adapter for the chat tabs: the page count is the tabs array's length, each page view
 * is built by the factory and attached when it is instantiated, then detached when it is
 * destroyed.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Pages of the chat tabs: one view per tab, made by the PageFactory; the title is the tab's upper-case title.
 */
public class TabsAdapter extends PagerAdapter {

    public interface PageFactory {
        View createPage(ViewGroup parent, int pos);
    }

    public final TabbedMessagesFragment.TabInfo[] tabs;
    public final PageFactory factory;

    public TabsAdapter(TabbedMessagesFragment.TabInfo[] tabs, PageFactory factory) {
        this.tabs = tabs;
        this.factory = factory;
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = factory.createPage(container, position);
        container.addView(page);
        // The view itself serves as the page's key object, which isViewFromObject checks by
        // identity.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position is not range-checked, so one outside 0 to tabs.length - 1 throws.
        return tabs[position].titleUpper;
    }
}
