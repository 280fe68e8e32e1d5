/*
 * Shows sales statistics as a table under two tabs, with a header row of spinners for period,
 * merchant and currency and one row per result with date, count and, for merchants starting with
 * '0', a sum column. Spinner changes, tab changes and swipe-to-refresh all call load(). load()
 * fills any missing argument from the spinner or the saved value, picks a loader by period, and
 * sends an ApiRequest with this fragment as callback. Results for modes 28 and 29 reach
 * handleResult(), which rebuilds the table through showRows(). onAttach() reads selections from
 * preferences before the views exist, and onDetach() writes back those that changed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import ru.pritelin.R;
import ru.pritelin._Application;

public class StatisticsFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, ChatCallback,
        AdapterView.OnItemSelectedListener, TabLayout.OnTabSelectedListener {
    /**
     * Its indicator is turned on by onEvent for request mode 29 and turned off by onTaskFinished
     * or when onRefresh cannot start a load.
     */
    public SwipeRefreshLayout refreshLayout;
    public Spinner currencySpinner;

    // Spinners
    public Spinner periodSpinner;
    public Spinner merchantSpinner;
    /**
     * The saved* values are read in onAttach and compared with the spinner selections in onDetach,
     * so a preference is written only when the selection differs.
     */
    public String savedCurrency = "WMR";
    public int tabPosition = 0;
    public String savedPeriod = "days";
    public String savedMerchant = "1";

    // Current values
    public String period = "days";
    /**
     * These values are set by every load() call and are read whenever the header row is rebuilt,
     * so new spinners open on the last requested selection.
     */
    public String currency = "WMR";
    public String merchant = "1";

    public TabLayout tabLayout;
    public TableLayout table;


    /**
     * tabPosition must be 0 or 1, because onCreateView adds exactly two tabs.
     */
    private void selectCurrentTab() {
        tabLayout.getTabAt(tabPosition).select();
    }

    /**
     * Clears the table and adds the header again, which creates new spinners. It then adds one
     * striped row per entry, passing the list index so that even rows are shaded.
     */
    public final void showRows(ArrayList<StatisticsRow> rows) {
        table.removeAllViews();

        // Taken from the merchant of the last load, so the columns match the request that produced
        // these rows.
        final boolean isZeroMerchant = isZeroMerchant(merchant);

        final int blackColor = Color.BLACK;
        addHeaderRow(isZeroMerchant);

        for (int i = 0, count = rows.size(); i < count; i++) {
            final StatisticsRow row = rows.get(i);
            addRow(row.date, Integer.toString(row.count), row.sum, blackColor, false, isZeroMerchant, i);
        }
    }

    /**
     * The header cells are spinners, so the colour is not applied to them. Index 0 has no effect
     * because striping is skipped for header rows.
     */
    public final void addHeaderRow(boolean isZeroMerchant) {
        addRow(null, null, null, getResources().getColor(R.color.colorAccent), true, isZeroMerchant, 0);
    }

    /**
     * Builds one TableRow with two cells, or three when isZeroMerchant is true. For the header the
     * cells are the period, merchant and currency spinners, and for data the cells are
     * right-aligned 18sp texts.
     */
    public final void addRow(CharSequence date, CharSequence count, CharSequence sum,
                        int color, boolean header, boolean isZeroMerchant, int index) {
        final Context context = getContext();
        final int margin4 = DisplayUtils.dpToPx(context, 4);
        View iw;

        final TableRow row = new TableRow(context);
        if (header) {
            iw = createPeriodView(context, isZeroMerchant);
        } else {
            final TextView dateText = new TextView(context);
            iw = dateText;

            dateText.setTextColor(color);
            dateText.setGravity(Gravity.RIGHT);
            dateText.setText(date);
            dateText.setTextSize(18);
        }

        TableRow.LayoutParams rowIw = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowIw.topMargin = margin4;
        rowIw.bottomMargin = margin4;
        rowIw.leftMargin = DisplayUtils.dpToPx(context, 10);
        // On API 21 and above the header spinners get negative right margins, -20dp here, which
        // pull the next cell closer.
        if (header && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rowIw.rightMargin = DisplayUtils.dpToPx(context, -20);
        }
        row.addView(iw, rowIw);

        if (header) {
            iw = createMerchantView(context, isZeroMerchant);
        } else {
            final TextView countText = new TextView(context);
            iw = countText;
            countText.setGravity(Gravity.RIGHT);
            countText.setTextSize(18);
            countText.setTextColor(color);
            countText.setText(count);
        }

        rowIw = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowIw.leftMargin = DisplayUtils.dpToPx(context, 10);
        rowIw.topMargin = margin4;
        rowIw.bottomMargin = margin4;
        if (header) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rowIw.rightMargin = DisplayUtils.dpToPx(context, -40);
            } else {
                rowIw.rightMargin = DisplayUtils.dpToPx(context, -10);
            }
        } else {
            rowIw.rightMargin = DisplayUtils.dpToPx(context, 10);
        }
        row.addView(iw, rowIw);

        // The sum column exists only for merchants whose value starts with '0', which matches the
        // two or three stretchable columns set in setColumnsStretchable.
        if (isZeroMerchant) {
            if (header) {
                iw = createCurrencyView(context);
            } else {
                final TextView sumText = new TextView(context);
                iw = sumText;
                sumText.setGravity(Gravity.RIGHT);
                sumText.setTextSize(18);
                sumText.setTextColor(color);
                sumText.setText(sum);
            }

            // A 100dp minimum width keeps the sum column from shrinking below the currency
            // spinner.
            iw.setMinimumWidth(DisplayUtils.dpToPx(context, 100));
            rowIw = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowIw.leftMargin = DisplayUtils.dpToPx(context, 10);
            if (header && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rowIw.rightMargin = DisplayUtils.dpToPx(context, -10);
            } else {
                rowIw.rightMargin = DisplayUtils.dpToPx(context, 10);
            }

            rowIw.topMargin = margin4;
            rowIw.bottomMargin = margin4;
            row.addView(iw, rowIw);
        }

        final TableLayout.LayoutParams param =
                new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);

        if (header) {
            param.bottomMargin += DisplayUtils.dpToPx(context, 2);
        }

        // Rows at index 0, 2, 4 and so on get the light grey background, and odd rows keep the
        // default.
        if (!header && 0 == (index % 2)) {
            row.setBackgroundColor(0xffe8e8e8);
        }

        table.addView(row, param);
    }

    /**
     * With excluded set to -1 this returns a plain adapter. Otherwise the item at position
     * excluded cannot be picked and is drawn grey in the dropdown, while every other item is drawn
     * black.
     */
    public final ArrayAdapter<ChatKey> createAdapter(@NonNull Context context, final int excluded, ChatKey[] keys) {
        if (-1 == excluded) {
            return new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, keys);
        }

        return new ArrayAdapter<ChatKey>(context, R.layout.support_simple_spinner_dropdown_item, android.R.id.text1, keys) {
            @Override
            public boolean isEnabled(int position) {
                return position != excluded;
            }

            @Override
            public View getDropDownView(int position, View cv, ViewGroup parent) {
                final View view = super.getDropDownView(position, cv, parent);
                final TextView textView = view.findViewById(android.R.id.text1);
                if (!isEnabled(position)) {
                    textView.setTextColor(Color.GRAY);
                } else {
                    textView.setTextColor(Color.BLACK);
                }

                return view;
            }
        };
    }

    @NonNull
    public final View createCurrencyView(@NonNull Context context) {
        String[] items = getResources().getStringArray(R.array.wmr_currency_array);
        return asView(currencySpinner = createSpinner(context, true, currency, items, -1, 62));
    }

    /**
     * Splits each item at its first '|' into a ChatKey. The part after the bar is compared exactly
     * with selectedValue to choose the start position. For example, items "A|days" and "B|months"
     * with selectedValue "months" select index 1. If nothing matches, index 0 is selected.
     */
    public final Spinner createSpinner(@NonNull Context context,
                                  boolean underlined, String selectedValue, String[] items, final int excluded, final int width) {
        final Spinner spinner = new Spinner(context);
        final ChatKey[] keys = new ChatKey[items.length];
        int index = 0;
        int selectedIndex = 0;
        final int selectedLength = selectedValue.length();

        for (String item : items) {
            final int pos = item.indexOf('|');
            // Reading stops at the first item without '|', so later items are not read.
            if (-1 == pos) {
                break;
            }

            final String key = item.substring(pos + 1);
            keys[index] = new ChatKey(item.substring(0, pos), key);

            // The length check plus regionMatches over the full length amounts to exact string
            // equality.
            if (selectedLength == key.length() && key.regionMatches(0, selectedValue, 0, selectedLength)) {
                selectedIndex = index;
            }

            ++index;
        }

        final ArrayAdapter<ChatKey> adapter = createAdapter(context, excluded, keys);

        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item_sm);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Setting the selection here, after the listener is attached, is why onItemSelected
        // ignores the first callback from each new spinner.
        spinner.setSelection(selectedIndex);

        // The dropdown width is applied only to underlined spinners with a non-zero width, and
        // only on API 16 and above.
        if (0 != width && underlined && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            spinner.setDropDownWidth(DisplayUtils.dpToPx(context, width));
        }

        // Underlined spinners get a new background drawable tinted with the accent colour. The
        // other spinners lose their background and are disabled, so they only display their value.
        if (underlined) {
            final Drawable background = spinner.getBackground().getConstantState().newDrawable();
            background.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                spinner.setBackground(background);
            } else {
                spinner.setBackgroundDrawable(background);
            }
        } else {
            spinner.setBackgroundDrawable(null);
            spinner.setEnabled(false);
        }

        return spinner;
    }

    @NonNull
    public final View createPeriodView(@NonNull Context context, boolean isZeroMerchant) {
        final String[] items = getResources().getStringArray(R.array.period_array);
        return asView(periodSpinner = createSpinner(context, true, period, items, isZeroMerchant ? -1 : 2, 0));
    }

    @NonNull
    public final View createMerchantView(@NonNull Context context, boolean isZeroMerchant) {
        String[] items = getResources().getStringArray(R.array.merchant_array);
        return asView(merchantSpinner = createSpinner(context, false, merchant, items, period.charAt(0) == 'm' ? 1 : -1, isZeroMerchant ? 0 : 100));
    }

    /**
     * True only for a non-empty string whose first character is '0': "0" and "05" give true, while
     * null, "" and "1" give false.
     */
    public final boolean isZeroMerchant(String merchant) {
        return (null != merchant) && merchant.length() > 0 && '0' == merchant.charAt(0);
    }

    /**
     * Fills the saved and current values before onCreateView builds the header that reads them.
     * The saved merchant defaults to "0" when the preference is absent.
     */
    @Override
    public void onAttach(Activity activity) {
        SharedPreferences prefs = AppPrefs.getPrefs(activity);

        savedCurrency = prefs.getString("stcur", "WMR");
        savedPeriod = prefs.getString("stper", "days");
        savedMerchant = prefs.getString("stmer", "0");

        period = savedPeriod;
        currency = savedCurrency;
        merchant = savedMerchant;

        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Each spinner is identified by reference. Its first callback only sets a tag, because that
     * callback comes from the initial selection and not from the user. Later callbacks reload with
     * request mode 29, passing only the changed value, and load() fills in the other two.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final ChatKey selected = (ChatKey) parent.getAdapter().getItem(position);

        if (null == selected) {
            return;
        }

        if (currencySpinner == parent) {
            if (null == parent.getTag()) {
                parent.setTag(Boolean.TRUE);
            } else {
                load(29, null, selected.name, null);
            }
        } else if (periodSpinner == parent) {
            if (null == parent.getTag()) {
                parent.setTag(Boolean.TRUE);
            } else {
                load(29, null, null, selected.name);
            }
        } else if (merchantSpinner == parent) {
            if (null == parent.getTag()) {
                parent.setTag(Boolean.TRUE);
            } else {
                load(29, selected.name, null, null);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * load() returns false only when no activity or application is available. In that case nothing
     * will stop the indicator later, so it is stopped here.
     */
    @Override
    public void onRefresh() {
        if (!reload()) {
            stopRefreshing();
        }
    }

    /**
     * Mode 28 loads the first data without showing the refresh indicator, because onEvent shows it
     * only for mode 29.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        load(28, null, null, null);
    }

    /**
     * The selected tab decides which statistics method load() calls, so switching tabs needs a
     * fresh request.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        reload();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_stats, container, false);

        this.refreshLayout = view.findViewById(R.id.refresh);
        // Sets the colours of the refresh indicator.
        refreshLayout.setColorSchemeResources(2131099868,
                2131099869,
                2131099870,
                2131099871);
        refreshLayout.setOnRefreshListener(this);

        final Context context = view.getContext();
        // The table is built in code and added to the container at the end of this method. The
        // header is added first, so spinners are visible before any data arrives.
        table = new TableLayout(context);
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab()
                .setText(getString(R.string.received)));
        tabLayout.addTab(tabLayout.newTab()
                .setText(getString(R.string.sold)));

        tabLayout.addOnTabSelectedListener(this);

        final SharedPreferences prefs = AppPrefs.getPrefs(getContext());
        // The "stre" preference holds the last tab index, and saveTabPosition compares against it
        // on detach.
        tabPosition = prefs.getInt("stre", 0);

        // Tab selection is posted 100 ms later, after the tabs are laid out; selecting a tab
        // triggers a reload through onTabSelected().
        new Handler().postDelayed(() -> selectCurrentTab(), 100);

        // merchant already holds the value read in onAttach, so the column layout matches the
        // first header.
        boolean isZeroMerchant = isZeroMerchant(merchant);
        setColumnsStretchable(isZeroMerchant);
        addHeaderRow(isZeroMerchant);
        ((ViewGroup) view.findViewById(R.id.gw)).addView(table, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return view;
    }

    /**
     * Returns false for a null result, a non-zero code, or a null or empty list, and the caller
     * then shows data_error. Returns true without drawing when the fragment has no activity.
     */
    public final boolean handleResult(StatisticsRequest.Result result) {
        if (null == result) {
            return false;
        }

        if (0 != result.code) {
            return false;
        }

        ArrayList<StatisticsRow> rows = result.rows;

        if (null == rows) {
            return false;
        }

        if (rows.isEmpty()) {
            return false;
        }

        final Activity activity = getActivity();
        if (null == activity) {
            return true;
        }

        showRows(rows);

        return true;
    }

    /**
     * Null arguments are taken from the spinner's selection, or from the saved value before the
     * spinners exist. The resolved values are then stored as current. The first character of the
     * period picks the loader and type: 'm' gives WmrStatisticsLoader with type 11, and 'd' gives
     * type 30 with DailyStatisticsLoader for zero merchants or PeriodStatisticsLoader otherwise.
     * Any other character gives OtherStatisticsLoader with type 12. Returns true once the request
     * is sent.
     */
    public boolean load(int requestMode, String merchant, String coin, String period) {
        Activity activity;
        _Application app;
        ApiRequest apiRequest;

        if (null == coin) {
            if (null != currencySpinner) {
                coin = ((ChatKey) currencySpinner.getSelectedItem()).name;
            } else {
                coin = savedCurrency;
            }
        }

        if (null == period) {
            if (null != periodSpinner) {
                period = ((ChatKey) periodSpinner.getSelectedItem()).name;
            } else {
                period = savedPeriod;
            }
        }

        if (null == merchant) {
            if (null != merchantSpinner) {
                merchant = ((ChatKey) merchantSpinner.getSelectedItem()).name;
            } else {
                merchant = savedMerchant;
            }
        }

        this.period = period;
        this.currency = coin;
        this.merchant = merchant;

        activity = getActivity();

        if (null == activity) {
            return false;
        }

        app = (_Application) activity.getApplicationContext();

        if (null == app) {
            return false;
        }

        final boolean isZeroMerchant = isZeroMerchant(merchant);
        StatisticsRequest.Loader loader;
        final int type;

        // For example, period "days" with merchant "0" selects DailyStatisticsLoader with type 30.
        switch (period.charAt(0)) {
            case 'm': {
                loader = new WmrStatisticsLoader(app);
                type = 11;
                break;
            }
            case 'd': {
                if (isZeroMerchant) {
                    loader = new DailyStatisticsLoader();
                } else {
                    loader = new PeriodStatisticsLoader();
                }
                type = 30;
                break;
            }
            default: {
                loader = new OtherStatisticsLoader();
                type = 12;
            }
        }

        // Tab 1 requests "salesagentstatistics". Tab 0, or no tab layout yet, requests
        // "salesstatistics".
        String statMethod = null;
        if (null != tabLayout) {
            if (1 == tabLayout.getSelectedTabPosition()) {
                statMethod = "salesagentstatistics";
            }
        }if (null == statMethod) {
            statMethod = "salesstatistics";
        }

        // The requestMode is echoed back to this fragment's callbacks, where 28 and 29 are handled
        // here and the other modes go to the activity.
        apiRequest = new ApiRequest(this, requestMode);
        apiRequest.execute(app,
                statMethod,
                new StatisticsRequest(loader),
                period,
                type,
                coin);

        return true;
    }

    /**
     * @return {@code true} if data are loading
     */
    public final boolean reload() {
        // Uses mode 29, so the refresh indicator is shown while the request runs and hidden when
        // it finishes.
        return load(29, null, null, null);
    }

    /**
     * Does nothing before the spinner exists or without a saved value. The preference is written
     * only when the selected value differs from the one loaded in onAttach.
     */
    public final void saveSpinnerSelection(Spinner spinner, String savedValue, String pref) {
        if (null == spinner) {
            return;
        }

        if (null == savedValue) {
            return;
        }

        final ChatKey selected = (ChatKey) spinner.getSelectedItem();
        final String value = selected.name;

        final int length = savedValue.length();
        if (length != value.length() || !value.regionMatches(0, savedValue, 0, length)) {
            final SharedPreferences prefs = AppPrefs.getPrefs(getContext());
            AppPrefs.saveString(prefs, pref, value);
        }
    }

    /**
     * tabPosition is set only in onCreateView, so any tab change since then is written to "stre".
     */
    public final void saveTabPosition() {
        final int curTabPos = this.tabPosition;
        int currentTabPos = curTabPos;
        if (null != tabLayout) {
            currentTabPos = tabLayout.getSelectedTabPosition();
        }

        if (currentTabPos != curTabPos) {
            final SharedPreferences prefs = AppPrefs.getPrefs(getContext());
            AppPrefs.saveInt(prefs, "stre", currentTabPos);
        }
    }

    /**
     * Column 1 always stretches to fill the width. Column 2 also stretches when the sum column is
     * present.
     */
    public final void setColumnsStretchable(boolean isZeroMerchant) {
        if (isZeroMerchant) {
            table.setColumnStretchable(1, true);
            table.setColumnStretchable(2, true);
        } else {
            table.setColumnStretchable(1, true);
        }
    }

    /**
     * Persists the tab and spinner selections before the fragment loses its context.
     */
    @Override
    public void onDetach() {
        saveTabPosition();
        saveSpinnerSelection(currencySpinner, savedCurrency, "stcur");
        saveSpinnerSelection(periodSpinner, savedPeriod, "stper");
        saveSpinnerSelection(merchantSpinner, savedMerchant, "stmer");
        super.onDetach();
    }

    public final void stopRefreshing() {
        final SwipeRefreshLayout refresher = this.refreshLayout;

        if (null != refresher) {
            if (refresher.isRefreshing()) {
                refresher.setRefreshing(false);
            }
        }
    }

    public final View asView(View view) {
        return view;
    }

    @Override
    public void onEvent(int requestMode, Object data) {
        if (29 == requestMode) {
            final SwipeRefreshLayout refresher = this.refreshLayout;
            if (null != refresher) {
                refresher.setRefreshing(true);
            }
        } else {
            final ChatCallback chat = (ChatCallback) getActivity();

            if (null != chat) {
                chat.onEvent(requestMode, data);
            }
        }
    }

    /**
     * Code 1 triggers handleAuthError first. Mode 29 then shows data_error whether or not error
     * text is present, and other modes are forwarded to the activity.
     */
    @Override
    public void onError(int requestMode, int code, String error, Object data) {
        if (1 == code) {
            handleAuthError();
        }

        if (29 == requestMode) {
            if ((null == error) || (0 == error.length())) {
                showError(R.string.data_error);
            } else {
                showError(R.string.data_error);
            }
        } else {
            final ChatCallback chat = (ChatCallback) getActivity();

            if (null != chat) {
                chat.onError(requestMode, code, error, data);
            }
        }
    }

    /**
     * Only modes 28 and 29 carry statistics results. An unusable result shows data_error, and
     * other modes are ignored.
     */
    @Override
    public void onResult(int requestMode, Object result, Object data) {
        switch (requestMode) {
            case 28:
            case 29: {
                if (!handleResult((StatisticsRequest.Result) result)) {
                    showError(R.string.data_error);
                }

                break;
            }
        }
    }

    /**
     * Mode 29 ends the refresh indicator. The other modes, including 28, are forwarded to the
     * activity.
     */
    @Override
    public void onTaskFinished(int requestMode, boolean withResult, Object data) {
        if (29 != requestMode) {
            final ChatCallback chat = (ChatCallback) getActivity();

            if (null != chat) {
                chat.onTaskFinished(requestMode, withResult, data);
            }
        } else {
            stopRefreshing();
        }
    }
}
