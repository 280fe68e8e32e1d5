package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;

import ru.pritelin.R;
import ru.pritelin._Application;
import ru.pritelin.ui.activities.Main;
import ru.pritelin.view.SlidingTabLayout;

public class TabbedMessagesFragment extends Fragment
		implements TabsAdapter.PageFactory, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener,
				ChatCallback, AdapterView.OnItemClickListener, ItemCallback
{
	private static final String LKEY_UPDATE_TIME = "tculgZ";

	public static final class TabInfo
	{
		public final int id;
		public final String title;
		public final String key;
		public final String titleUpper;

		@SuppressLint("DefaultLocale")
		public TabInfo(int id, String key, String title)
		{
			this.id = id;
			this.title = title;
			this.key = key;
			this.titleUpper = title.toUpperCase();
		}
	}

	public _Application app;
	public TabInfo[] tabs = null;
	public ViewPager pager;
	public SlidingTabLayout tabLayout;
	public Chat pendingMessage;
	public int[] counts;
	public ArrayList<Chat>[] messageLists;
	public int tabPaddingH;
	public int tabPaddingV;
	public boolean ready;
	public boolean detailOpen = false;
	public boolean pendingDetail;

	public TabbedMessagesFragment()
	{
		setReady(true);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		detailOpen = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tabbed_messages, container, false);
		app = (_Application) view.getContext().getApplicationContext();

		detailOpen = false;

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		if (null == tabs)
		{
			tabs = new TabInfo[]
			{
				new TabInfo(0, "visitor", getString(R.string.title_tab_visitor)),
				new TabInfo(1, "buyer", getString(R.string.title_tab_buyer)),
				new TabInfo(2, "user", getString(R.string.title_tab_user)),
				new TabInfo(3, "admin", getString(R.string.title_tab_admin))
			};
		}

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager_messages);
		this.pager = pager;
		pager.setAdapter(new TabsAdapter(tabs, this));

		SlidingTabLayout tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs_messages);
		this.tabLayout = tabLayout;
		tabLayout.setSelectedIndicatorColors(-13388315);
		tabLayout.setOnPageChangeListener(this);
		tabLayout.setCustomTabView(R.layout.simple_perimeter_tab, android.R.id.text1);
		tabLayout.setViewPager(pager);

		Resources res = view.getResources();
		tabPaddingH = res.getDimensionPixelOffset(R.dimen.perimeter_horizontal_padding);
		tabPaddingV = res.getDimensionPixelOffset(R.dimen.perimeter_vertical_padding);

		boolean applyCounts = true;
		int pos = 0;
		Activity activity = getActivity();
		if (null != activity)
		{
			Intent activityIntent = activity.getIntent();
			if (null != activityIntent)
			{
				applyCounts = !readPushExtras(activityIntent);
				String type = IntentCorrelation.readCorrType(activityIntent, false);
				if (null != type)
					pos = getTabIndex(type);
			}
		}

		if (applyCounts)
			applyCounts(counts);

		if (ready)
		{
			if (pager.getCurrentItem() != pos)
				pager.setCurrentItem(pos);
			else
				onPageSelected(pos);
		}
		else
		{
			tabLayout.setEnabled(false);
			pager.setCurrentItem(pos);
			pager.setVisibility(View.GONE);
		}
	}

	public final int getTabIndex(String type)
	{
		if (null != type && null != tabs)
		{
			final int typeLen = type.length();
			if (typeLen > 0)
			{
				final TabInfo[] tabs = this.tabs;
				for (int i = 0, il = tabs.length; i < il; ++i)
					if (tabs[i].key.length() == typeLen && tabs[i].key.regionMatches(0, type, 0, typeLen))
						return i;
				if (6 == typeLen && "anonym".regionMatches(0, type, 0, typeLen))
				{
					return 0;
				}
				else if (7 == typeLen && "support".regionMatches(0, type, 0, typeLen))
				{
					return 3;
				}
			}
		}
		return 0;
	}

	// Maps the alternative type names to the tab keys
	public final String mapTypeName(String type)
	{
		if (null == type)
			return null;

		final int typeLen = type.length();
		if (6 == typeLen && "anonym".regionMatches(0, type, 0, typeLen))
		{
			return "visitor";
		}
		else if (7 == typeLen && "support".regionMatches(0, type, 0, typeLen))
		{
			return "admin";
		}
		else
		{
			return type;
		}
	}

	public final boolean readPushExtras(Intent intent)
	{
		if (null == intent)
			return false;

		long msgTime = intent.getLongExtra("time", 0L);
		if (0L == msgTime)
			return false;

		if (0 != IntentCorrelation.readType(intent, -1))
			return false;

		final SharedPreferences prefs = AppPrefs.getPrefs(app);
		final long updateTime = prefs.getLong(LKEY_UPDATE_TIME, 0L);
		if (updateTime > msgTime)
			return false;

		int[] counts = new int[4];
		try
		{
			for (int i = 0; i < 4; ++i)
			{
				String s = intent.getStringExtra("count" + (i + 1));
				if (null == s)
					return false;
				counts[i] = Integer.parseInt(s);
			}
		}
		catch (Throwable t)
		{
			return false;
		}
		setCounts(counts);

		AppPrefs.saveLong(prefs, LKEY_UPDATE_TIME, msgTime);

		return true;
	}

	public void removeChat(Chat item)
	{
		if (null == item)
			return;

		final int pos = getTabIndex(item.corrType);
		ListView list = getPageListView(pos);
		if (null == list)
			return;
		NotificationAdapter adapter = (NotificationAdapter) list.getAdapter();
		if (null != adapter)
			removeFromPage(item, pos, adapter);
	}

	public Chat handleIntentMessage(Intent intent, boolean background)
	{
		if (null == intent)
			return null;

		if (background)
			readPushExtras(intent);

		Chat pending = IntentCorrelation.parseCorrelation(intent);
		pendingMessage = pending;
		if (null != pending)
		{
			final int messagesPos = getTabIndex(pending.corrType);

			if (ready)
			{
				if ((null != pager ? pager.getCurrentItem() : 0) != messagesPos && !background)
					if (null != pager)
						pager.setCurrentItem(messagesPos);

				if (null != pager)
				{
					pager.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							refreshMessages();
						}
					}, 2500);
				}
			}
			else
			{
				if (null != pager)
					pager.setCurrentItem(messagesPos);
			}

			final TabInfo tabInfo = tabs[messagesPos];
			if (!background)
			{
				final ListView list = getPageListView(messagesPos);
				final NotificationAdapter adapter = null != list ? (NotificationAdapter) list.getAdapter() : null;
				pendingDetail = true;
				selectPendingMessage(list, adapter, tabInfo.key, true);
			}
			else
				pendingMessage = null;
		}

		return pending;
	}

	private void refreshMessages()
	{
		tryRefresh(null, true, true, true);
	}

	@Override
	public void onError(int id, int code, String msg, Object tag)
	{
		if (19 == id)
			stopPageRefresh((Integer) tag);
		final ChatCallback callback = (ChatCallback) getActivity();
		if (null != callback)
			callback.onError(id, code, msg, tag);
	}

	@Override
	public void onResult(int id, Object result, Object tag)
	{
		if (19 == id)
		{
			final ChatCallback callback = (ChatCallback) getActivity();
			if (null != callback)
				callback.onResult(id, result, tag);
		}
	}

	@Override
	public void onTaskFinished(int id, boolean ok, Object tag)
	{
		if (19 == id && null != tag)
			stopPageRefresh((Integer) tag);
	}

	@Override
	public void onEvent(int id, Object tag)
	{}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{}

	@Override
	public void onPageSelected(int pos)
	{}

	@Override
	public View createPage(ViewGroup parent, int pos)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View page = inflater.inflate(R.layout.sub_messages_list, parent, false);

		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) page.findViewById(R.id.swr_pageMessages);
		refreshLayout.setColorSchemeResources(R.color.refresh_color_1, R.color.refresh_color_2,
				R.color.refresh_color_3, R.color.refresh_color_4);
		refreshLayout.setOnRefreshListener(this);

		TabInfo info = tabs[pos];
		String subtype = info.key;

		ListView list = (ListView) refreshLayout.findViewById(android.R.id.list);
		list.setLongClickable(false);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(this);

		ArrayList<Chat>[] allMessages = this.messageLists;
		ArrayList<Chat> messages = null != allMessages ? allMessages[pos] : null;
		NotificationAdapter adapter = null;

		if (null != messages)
		{
			prepareList(info, messages);
			adapter = new NotificationAdapter(app, subtype, messages);
			list.setAdapter(adapter);
		}

		selectPendingMessage(list, adapter, subtype, true);

		page.setTag(Integer.valueOf(pos));

		return page;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		if (detailOpen)
			return;

		NotificationAdapter adapter = (NotificationAdapter) parent.getAdapter();
		if (null == adapter)
			return;

		final Chat item = adapter.getItemAt(position);
		if (null != item)
		{
			final ChatFragment messageFragment = ChatFragment.newInstance(item, this);
			messageFragment.setSupportChat(true);
			showMessageFragment(item, messageFragment);
		}
	}

	public final void selectPendingMessage(ListView list, NotificationAdapter adapter, String subtype, boolean goToIt)
	{
		Chat pending = pendingMessage;

		if (null != pending)
		{
			pendingMessage = null;

			String type = pending.corrType;
			if (null != list && null != adapter && null != type && null != subtype)
			{
				type = mapTypeName(type);
				final int l = subtype.length();
				if (null != type && type.length() == l && subtype.regionMatches(0, type, 0, l))
				{
					int pos = adapter.indexOfId(pending.corrId);
					if (pos >= 0)
					{
						pending = adapter.getItemAt(pos);
						list.setSelection(pos);
					}
				}
			}

			if (null != pending && goToIt)
			{
				final ChatFragment messageFragment = ChatFragment.newInstance(pending, this);
				messageFragment.setSupportChat(true);
				messageFragment.setChatChanged(true);
				showMessageFragment(pending, messageFragment);
			}
		}
	}

	public final void prepareList(TabInfo tabInfo, ArrayList<Chat> items)
	{}

	public void setReady(boolean ready)
	{
		this.ready = ready;
	}

	public void setMessageLists(ArrayList<Chat>[] lists)
	{
		if (!ready)
			showTabs(true);
		applyMessageLists(lists);
	}

	public final void applyMessageLists(ArrayList<Chat>[] lists)
	{
		messageLists = lists;
		if (lists == null || tabs == null)
			return;
		for (int i = 0, c = lists.length; i < c; ++i)
			updatePage(i, tabs[i], lists[i]);
	}

	public void clearCounts()
	{
		showTabs(false);

		int[] counts = new int[4];
		for (int i = 0; i < 4; ++i)
			counts[i] = 0;

		setCounts(counts);
		ArrayList<Chat>[] messages = new ArrayList[counts.length];
		for (int i = 0; i < 4; ++i)
			messages[i] = null;

		applyMessageLists(messages);
	}

	public void setCounts(int[] updates)
	{
		if (updates != null)
		{
			updateTabCounts(updates, counts);
			counts = updates;
		}
	}

	public void ensureReady()
	{
		if (!ready)
			showTabs(true);
	}

	public final void showTabs(boolean enableTabs)
	{
		ready = true;
		ViewPager pager = this.pager;
		if (pager != null)
		{
			pager.setVisibility(View.VISIBLE);
			SlidingTabLayout tabs = tabLayout;
			if (tabs != null && enableTabs)
				tabs.setEnabled(true);
			onPageSelected(pager.getCurrentItem());
		}
	}

	public final void updatePage(int pos, TabInfo info, ArrayList<Chat> messages)
	{
		ListView list = getPageListView(pos);

		if (null != list)
		{
			NotificationAdapter adapter = (NotificationAdapter) list.getAdapter();
			prepareList(info, messages);
			if (null != adapter)
			{
				adapter.setItems(messages);
			}
			else
			{
				adapter = new NotificationAdapter(app, info.key, messages);
				list.setAdapter(adapter);
			}
		}
	}

	public final boolean updateTabCounts(int[] updates, int[] counts)
	{
		boolean updated = true;

		if (null != counts)
		{
			updated = false;
			for (int i = 0, il = counts.length; i < il; ++i)
				if (updates[i] != counts[i])
				{
					updateTabBadge(i, updates[i]);
					updated = true;
				}
		}
		else
			applyCounts(updates);

		return updated;
	}

	public final void applyCounts(int[] updates)
	{
		if (null != updates)
			for (int i = 0, il = updates.length; i < il; ++i)
				updateTabBadge(i, updates[i]);
	}

	public final void updateTabBadge(int pos, int count)
	{
		final SlidingTabLayout layout = tabLayout;
		if (null == layout)
			return;

		final View tabView = layout.getTabView(pos);
		if (null == tabView)
			return;

		View counter = tabView.findViewById(R.id.tv_tabCount);
		if (null == counter)
			return;

		View label = tabView.findViewById(android.R.id.text1);
		if (0 == count)
		{
			counter.setVisibility(View.GONE);
			label.setPadding(tabPaddingH, tabPaddingV, tabPaddingH, tabPaddingV);
		}
		else
		{
			final String countStr = Integer.toString(count, 10);
			((TextView) counter).setText(countStr);
			final int padding = tabPaddingH + DisplayUtils.dpToPx(getActivity(),
					countStr.length() * 4);
			label.setPadding(tabPaddingH, tabPaddingV, padding, tabPaddingV);
			counter.setVisibility(View.VISIBLE);
		}
	}

	public final void removeFromPage(Chat chat, int pos, NotificationAdapter adapter)
	{
		if (null != adapter)
		{
			Chat[] items = adapter.removeItem(chat);
			final ArrayList<Chat> messages = new ArrayList<Chat>(items.length);
			Collections.addAll(messages, items);
			messageLists[pos] = messages;
		}
	}

	public final void markMessageRead(Chat item, boolean previewChanged, boolean chatReplaced, boolean chatRemoved, int pos)
	{
		if (chatReplaced || chatRemoved || previewChanged || !item.isViewed)
		{
			ListView list = getPageListView(pos);
			if (null == list)
				return;

			NotificationAdapter adapter = (NotificationAdapter) list.getAdapter();
			if (null == adapter)
				return;

			Chat listed = item;
			if (chatReplaced)
			{
				int index = adapter.indexOfId(item.corrId);
				if (index >= 0)
					listed = adapter.getItemAt(index);
			}

			if (chatRemoved)
				removeFromPage(item, pos, adapter);

			final boolean changed = !listed.isViewed;
			if (changed)
				listed.isViewed = true;

			if (!chatRemoved)
				adapter.notifyDataSetChanged();

			if (changed && null != counts && counts.length > pos)
			{
				int value = counts[pos] - 1;
				if (value < 0)
					value = 0;
				counts[pos] = value;
				updateTabBadge(pos, value);
			}

			if (NotificationStore.activeCorrId == item.corrId && null != app)
			{
				NotificationStore.clear(app);
			}
		}
	}

	@Override
	public void onItemAction(Chat item, boolean previewChanged, boolean chatReplaced, boolean chatRemoved)
	{
		if (null != item)
		{
			int pos = null != pager ? pager.getCurrentItem() : 0;
			markMessageRead(item, previewChanged, chatReplaced, chatRemoved, pos);
			Main activity = (Main) getActivity();
			if (null != activity)
				activity.updateChatState(item);
		}
		if (pendingDetail)
		{
			pendingDetail = false;
			tryRefresh(null, false, false, true);
		}
		detailOpen = false;
	}

	public final boolean tryRefresh(Object arg, boolean sync, boolean showProgress, boolean indicateProgress)
	{
		if (ready)
		{
			Main activity = (Main) getActivity();
			if (null != activity && !activity.isFinishing())
			{
				if (activity.startSync(2, this, arg, sync, showProgress, indicateProgress))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onRefresh()
	{
		int page = 0;
		ViewPager pager = this.pager;
		if (null != pager)
			page = pager.getCurrentItem();
		if (!tryRefresh(page, true, true, false))
			stopPageRefresh(page);
	}

	public final void stopPageRefresh(int pos)
	{
		final SwipeRefreshLayout layout = getPageRefreshLayout(pos);
		if (null != layout && layout.isRefreshing())
			layout.setRefreshing(false);
	}

	public final ListView getPageListView(int pos)
	{
		SwipeRefreshLayout layout = getPageRefreshLayout(pos);
		return null != layout ? (ListView) layout.findViewById(android.R.id.list) : null;
	}

	public final SwipeRefreshLayout getPageRefreshLayout(Integer pos)
	{
		final ViewPager viewPager = pager;
		if (null == viewPager)
			return null;

		final View pageView = viewPager.getChildAt(pos);
		final View refreshLayoutView = null != pageView ? pageView.findViewWithTag(pos) : null;
		if (null != refreshLayoutView)
			return (SwipeRefreshLayout) refreshLayoutView;
		else
		{
			return (SwipeRefreshLayout) viewPager.findViewWithTag(pos);
		}
	}

	public final void showMessageFragment(Chat content, Fragment frag)
	{
		final FragmentActivity activity = getActivity();
		if (null == activity)
			return;

		FragmentTransaction tran = activity.getSupportFragmentManager()
				.beginTransaction().replace(R.id.frame_main, frag, "Messages");
		tran.addToBackStack(null);
		tran.commit();

		detailOpen = true;
	}
}
