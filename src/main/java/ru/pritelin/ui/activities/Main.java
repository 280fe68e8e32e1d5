/*
 * Runs the signed-in shell: a navigation drawer, a toolbar and a fragment area. At creation it
 * either logs in with stored credentials or launches an auth activity, and on a successful login
 * it starts a SyncTask and then periodic polling from a Handler. Background tasks report back
 * through onResult, onError and onProgress, keyed by source codes (19 sync, 2 login, 27 setting,
 * 31 notifications, 21 and 36 purchases). The results are fanned out to the tabbed chat list, the
 * open chat screen or dialogs. The cached chatGroups, unreadCounts, timestamps and offsets are
 * shared between successive syncs, and the loading flag keeps a second sync from starting while
 * one runs.
 */
package ru.pritelin.ui.activities;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pritelin.R;
import ru.pritelin._Application;

import unnamed.AboutFragment;
import unnamed.AccountLoader;
import unnamed.ApiParams;
import unnamed.ApiRequest;
import unnamed.AppPrefs;
import unnamed.BalanceFragment;
import unnamed.Chat;
import unnamed.ChatCallback;
import unnamed.ChatFragment;
import unnamed.ChatKey;
import unnamed.ChatStatus;
import unnamed.DataLoadListener;
import unnamed.DbDataAccess;
import unnamed.DialogBuilder;
import unnamed.DialogHelper;
import unnamed.ErrorResult;
import unnamed.InputCallback;
import unnamed.IntentCorrelation;
import unnamed.InvoiceDetailFragment;
import unnamed.LinkifyText;
import unnamed.LoginFragment;
import unnamed.LoginTask;
import unnamed.MainListener;
import unnamed.MigrationTask;
import unnamed.NotificationStore;
import unnamed.NotificationsFragment;
import unnamed.PinFragment;
import unnamed.PurchaseRequester;
import unnamed.SettingsFragment;
import unnamed.StatisticsFragment;
import unnamed.StringTransformer;
import unnamed.SyncTask;
import unnamed.TabbedMessagesFragment;
import unnamed.UpgradeTask;

/**
 * Passed as the callback to LoginTask, ApiRequest, PurchaseRequester and SyncTask; their outcomes
 * arrive in the overridden onResult, onError, onProgress, onEvent and onTaskFinished below.
 */
public class Main extends _AppCompatActivity implements ChatCallback, NavigationView.OnNavigationItemSelectedListener, MainListener {

	/**
	 * The constant names double as fragment tags: sectionForMenuId returns them and
	 * findFragmentByTag(Section.Chats.name()) locates the chat list.
	 */
	public enum Section {
		Chats, Balance, Statistics, Settings, Notifications, About
	}

	/**
	 * Set after a full sync succeeds or an incremental one returns status 2; refreshLoop polls
	 * only while it is true.
	 */
	public boolean ready;
	public CharSequence title;
	public String defaultTitle;
	/**
	 * Kept so onDestroy can unregister it; the field is nulled before unregistering.
	 */
	public NotificationReceiver receiver;
	public ProgressBar progressBar;

	/**
	 * Created during construction, so it posts to the thread that built the activity; it carries
	 * refreshRunnable.
	 */
	public final Handler handler = new Handler();
	/**
	 * The same buffer is handed to every SyncTask and filled by updateChatState.
	 */
	public final StringBuilder textBuffer = new StringBuilder();

	/**
	 * Keyed by chat id; updateChatState removes entries and SyncTask receives the array.
	 */
	public final LongSparseArray<Chat> chats = new LongSparseArray<>();

	/**
	 * One shared instance, so removeCallbacks can cancel every post made by refreshLoop and
	 * resumePolling.
	 */
	public final Runnable refreshRunnable = this::refreshLoop;

	public DrawerLayout drawer;
	public ActionBarDrawerToggle drawerToggle;

	public Toolbar toolbar;
	/**
	 * Milliseconds between poll ticks; 0 turns polling off.
	 */
	public int refreshDelay;
	public boolean hasSession = false;
	/**
	 * True from the moment startSync launches a task until onProgress reports mode 19.
	 */
	public boolean loading;
	/**
	 * These four arrays are filled from each SyncResult and passed back into the next SyncTask.
	 */
	public int[] unreadCounts = null;
	public ArrayList<Chat>[] chatGroups = null;
	public long[] timestamps = null;
	public long[] offsets = null;
	/**
	 * onceLoaded mirrors the "onceLoaded" preference; polling is true between onResume and
	 * onPause.
	 */
	public boolean onceLoaded, polling = false;
	/**
	 * Counts syncs actually started by pollTick and drives its modulo schedule.
	 */
	public long pollCounter = 0;
	/**
	 * Makes initNotifications run once per activity instance, however often loadSession runs.
	 */
	public boolean initialized = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(2131492926);

		_Application app = (_Application) getApplication();
		SharedPreferences prefs = AppPrefs.getPrefs(this);
		// Read before resetState, because selectSection uses it to decide whether the new chat
		// list is ready.
		onceLoaded = prefs.getBoolean("onceLoaded", false);

		checkVersionUpgrade(app, prefs);

		// initToolbar must come before resetState, which calls getSupportActionBar() without a
		// null check.
		initToolbar();
		initReceiver();
		initDrawer();

		boolean keepSignedIn = prefs.getBoolean("d@v6", false);

		// Falls back to 15000 ms when the preference is absent.
		refreshDelay = prefs.getInt(getString(2131755095), 15000);
		DbDataAccess.changeMessagesState(app, 2, 8);

		// If the "d@v6" flag is set or the application already holds a login, the chat section is
		// shown and a stored-credential login starts. Otherwise onOpenRetry launches an auth
		// activity. In either branch hasStoredCredentials shows the login or PIN fragment when no
		// credentials are stored.
		if (keepSignedIn || app.getLogin() != null) {
			resetState(app, 2);

			if (hasStoredCredentials()) requestLogin(app);
		} else {
			onOpenRetry();
		}
	}

	/**
	 * Shows the action bar again, which openAuth hides for the PIN pad. It then drops the cached
	 * groups and counts before selecting the chat section, so a freshly built chat list is not
	 * primed with old data.
	 */
	public final void resetState(_Application app, int mode) {
		if (!getSupportActionBar().isShowing()) {
			getSupportActionBar().show();
		}
		unreadCounts = null;
		chatGroups = null;
		selectSection(2131296368);
	}

	/**
	 * hasStoredCredentials already shows the login or PIN fragment when it returns false, so the
	 * auth activity opens only when credentials exist.
	 */
	public void onOpenRetry() {
		if (hasStoredCredentials()) {
			openAuthFromPrefs(AppPrefs.getPrefs(this));
		}
	}

	/**
	 * Runs once per change of versionCode, tracked in "handledVersion". Example: moving from 98 to
	 * 99 deletes all stored messages on a background task, while moving from 99 to 100 only
	 * records 100. The version is saved at once, without waiting for the task, so the deletion is
	 * not attempted again on the next start.
	 */
	public void checkVersionUpgrade(_Application app, SharedPreferences prefs) {
		PackageInfo info = null;
		try {
			// Looking up the app's own package; if it throws, info stays null and the whole check
			// is skipped.
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		if (info != null) {
			int currentVersion = info.versionCode;
			int handledVersion = prefs.getInt("handledVersion", 0);

			if (handledVersion != currentVersion) {
				if (currentVersion <= 99) {
					new UpgradeTask() {
						@Override
						public Object runInBackground(Object... params) throws Throwable {
							// params[0] is the application passed to execute below.
							DbDataAccess.deleteAllMessages((_Application) params[0]);
							return super.runInBackground(params);
						}
					}.execute(app);
				}

				AppPrefs.saveInt(prefs, "handledVersion", currentVersion);
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// getIntent() is not replaced here, so initSession and onDestroy still see the launching
		// intent.
		super.onNewIntent(intent);

		// A matching invoice link consumes the intent and skips notification routing.
		if (handleInvoiceLink(intent)) return;

		routeIntent(intent, false);
	}

	/**
	 * Reached with background false from onNewIntent and true from NotificationReceiver. Type 1
	 * notification intents are consumed first. Otherwise the intent goes to the topmost visible
	 * fragment: the chat list directly, or an open chat screen. Failing that, the chat list is
	 * reached by clearing the back stack in the foreground; in the background it handles the
	 * intent quietly or the extras are dropped.
	 */
	public void routeIntent(Intent intent, boolean background) {

		if (handleNotificationIntent(intent)) return;

		FragmentManager manager = getSupportFragmentManager();

		List<Fragment> fragments = manager.getFragments();
		if (fragments == null) return;

		int start = fragments.size() - 1;
		int inx = start;
		Fragment fragment = null;

		// Walks from the newest fragment down, so the most recently added visible one wins.
		while (inx >= 0) {
			fragment = fragments.get(inx);
			if (fragment != null && fragment.isVisible()) break;
			inx--;
		}

		// no visible fragment found
		if (inx < 0) return;

		if (fragment == null) return;

		String target = "Messages";
		String tag = fragment.getTag();

		String chatsTag = Section.Chats.name();
		// When the chat list itself is on screen it handles the intent and nothing else happens.
		if (chatsTag.equals(tag)) {
			((TabbedMessagesFragment) fragment).handleIntentMessage(intent, background);
			return;
		}

		TabbedMessagesFragment list = null;

		// Searches all fragments, visible or not, so a chat list hidden under the chat screen is
		// still found.
		for (Fragment f : fragments) {

			if (f != null && chatsTag.equals(f.getTag())) {
				list = (TabbedMessagesFragment) f;
				break;
			}
		}

		// Applies only when the visible fragment is the newest one and is tagged "Messages", so it
		// is a ChatFragment.
		if ((inx == start) && target.equals(tag)) {

			restoreActionBarTitle();

			ChatFragment chatFragment = (ChatFragment) fragment;
			Chat chat = chatFragment.ensureChat();

			if (ChatStatus.isLoaded(chat)) {

				long corrId = IntentCorrelation.readCorrId(intent, false);
				String corrType = IntentCorrelation.readCorrType(intent, false);

				// The length check plus a full regionMatches equals a String equality test on the
				// two non-null types. Example: open chat "buyer"/42 and an intent with "buyer"/42
				// just reloads the messages. An intent for "buyer"/43 in the foreground switches
				// the screen to that chat. The same mismatch in the background changes nothing but
				// the extras.
				if (corrId == chat.corrId && corrType != null && chat.corrType != null
						&& corrType.length() == chat.corrType.length()
						&& corrType.regionMatches(0, chat.corrType, 0, corrType.length())) {
					chatFragment.refreshMessages(true, true);
				} else if (list != null && !background) {
					chat = list.handleIntentMessage(intent, true);
					// The list may not know the chat. A minimal Chat carrying only the correlation
					// and an empty last message is built so the screen can still open it.
					if (chat == null) {
						chat = new Chat();
						chat.corrType = corrType;
						chat.corrId = corrId;
						chat.lastMessage = "";
					}

					chatFragment.setChat(chat);
				}
			} else {
				// A chat that has not finished loading is refreshed with the second flag false and
				// the intent's correlation is not compared.
				chatFragment.refreshMessages(true, false);
			}

			// In the chat-screen case the extras are cleared whichever inner branch ran.
			IntentCorrelation.clearExtras(intent);

		} else if (background) {

			// In the background the back stack is left alone; without a chat list the extras are
			// simply dropped.
			if (list != null)
				list.handleIntentMessage(intent, background);
			else IntentCorrelation.clearExtras(intent);

		} else if (list != null) {

			// Pops entries one at a time until the back stack is empty, so the chat list is
			// uncovered before it handles the intent.
			while (manager.getBackStackEntryCount() >= 1) {
				manager.popBackStackImmediate();
			}

			list.handleIntentMessage(intent, background);

		} else IntentCorrelation.clearExtras(intent);
	}

	/**
	 * Matches a data URI whose encoded path is exactly the invoice path and whose "id_i" parses as
	 * a long. Example: "?id_i=123" opens a ChatFragment for a "buyer" chat with corrId 123 on the
	 * back stack. "id_i=12a" returns false and leaves the intent untouched. True is returned only
	 * when the fragment was added.
	 */
	public final boolean handleInvoiceLink(Intent intent) {

		final String path = "/inside/purchases_inv_detail.asp";

		intent.getAction();
		Uri uri = intent.getData();
		if (uri != null) {

			String newPath = uri.getEncodedPath();
			if (newPath != null && newPath.equals(path)) {
				String id = uri.getQueryParameter("id_i");

				if (id != null && id.length() != 0) {
					long num;
					try {
						num = Long.parseLong(id);
					} catch (Throwable e) {
						return false;
					}

					Chat chat = new Chat();
					chat.corrType = "buyer";
					chat.corrId = num;

					try {
						// With the data cleared, a later pass over the same intent, such as
						// initSession running again after a second login, finds no URI and opens
						// nothing.
						intent.setData(null);
					} catch (Throwable ignored) {
					}

					try {
						addFragment(ChatFragment.newInstance(chat, null), "Messages");
						return true;
					} catch (Throwable e) {
						/*no logic*/
					}
				}
			}
		}

		return false;
	}

	public void onDrawerCloseRequested() {
		resetDrawerState();
	}

	public final void onDrawerClosedDefault() {
		resetDrawerState();
	}

	/**
	 * Hides the drawer's hamburger; passing 0 tells ActionBarDrawerToggle to use the theme's
	 * default up indicator.
	 */
	public void resetDrawerState() {
		if (drawerToggle != null) {
			drawerToggle.setDrawerIndicatorEnabled(false);
			drawerToggle.setHomeAsUpIndicator(0);
		}
	}

	/**
	 * True when either stored credential string is non-empty. On false it also shows the login or
	 * PIN fragment, and onCreate and onOpenRetry rely on that side effect.
	 */
	public final boolean hasStoredCredentials() {
		SharedPreferences prefs = AppPrefs.getPrefs(this);

		String data = prefs.getString("rvcWd3y6", null);
		if (data != null && data.length() != 0) return true;

		data = prefs.getString("rqcWd1v7", null);
		if (data != null && data.length() != 0) return true;

		showLogin();
		return false;
	}

	/**
	 * A stored "c4v8" login with the "ts2v" flag on (default true) gives the login form prefilled
	 * with that login; any other case gives the PIN fragment in mode 0. The fragment replaces
	 * R.id.content without a back stack entry.
	 */
	public final void showLogin() {

		SharedPreferences prefs = AppPrefs.getPrefs(this);

		String login = prefs.getString("c4v8", null);
		boolean showLoginForm = login != null && login.length() != 0 && prefs.getBoolean("ts2v", true);

		if (showLoginForm) {
			LoginFragment loginFragment = LoginFragment.newInstance(login, false, 0);
			commitFragment(getSupportFragmentManager(), LoginFragment.TAG, loginFragment, false);
		} else {
			PinFragment pinFragment = new PinFragment();
			pinFragment.setMode(0);
			commitFragment(getSupportFragmentManager(), PinFragment.TAG, pinFragment, false);
		}
	}

	/**
	 * On the first run (the preference defaults to true) the flag is cleared before the dialog
	 * shows, and a positive answer opens the PIN pad. Later runs show the what's-new dialog when
	 * one is pending and make the fingerprint offer once it is dismissed. When the builder returns
	 * null, or nothing is pending, the offer comes at once.
	 */
	public final void showOnboarding() {

		SharedPreferences prefs = AppPrefs.getPrefs(this);
		String key = getString(2131755308);

		boolean needsAuth = prefs.getBoolean(key, true);

		if (needsAuth) {
			AppPrefs.saveBoolean(prefs, key, false);
			AppPrefs.saveWhatsNewVersion(this);

			DialogHelper.showConfirmDialog(this, getText(2131755053), this::startPinPad);
		} else {
			if (AppPrefs.isWhatsNewPending(this)) {
				Dialog dlg = new DialogBuilder().build(this);

				if (dlg != null)
					dlg.setOnDismissListener(this::onWhatsNewDismissed);
				else offerFingerprintLogin();
			} else {
				offerFingerprintLogin();
			}
		}
	}

	/**
	 * Only the positive button launches the PIN pad, with "mde" 2 and request code 1;
	 * onActivityResult case 1 then makes the fingerprint offer when it returns RESULT_OK.
	 */
	private void startPinPad(DialogInterface dialog, int button) {
		if (DialogInterface.BUTTON_POSITIVE == button) {
			Intent intent = new Intent(Main.this, PinPadActivity.class);
			intent.putExtra("mde", 2);

			startActivityForResult(intent, 1);
		}
	}

	private void onWhatsNewDismissed(DialogInterface dialog) {
		offerFingerprintLogin();
	}


	/**
	 * Returns at once when AppPrefs.isStoredFlagSet reports the flag, and goes on only when the
	 * application's support check passes for this activity.
	 */
	public void offerFingerprintLogin() {

		_Application app = (_Application) getApplicationContext();
		SharedPreferences prefs = AppPrefs.getPrefs(app);

		boolean fingerprintOn = AppPrefs.isStoredFlagSet(app, prefs);
		if (fingerprintOn) return;

		// A second fingerprintOn check cannot be true here. The fingerprint support check alone
		// decides whether to go on.
		if (!app.getNotificationSupport().isSupported(this) || fingerprintOn) return;

		String key = getString(2131755337);

		// The shown-once flag is written before the dialog appears, so the fingerprint offer never
		// repeats.
		if (!prefs.getBoolean(getString(2131755337), false)) {
			AppPrefs.saveBoolean(prefs, key, true);
			DialogHelper.showConfirmDialog(this, getText(2131755338), (dialog, button) -> onFingerprintOfferAnswered(app, dialog, button));
		}
	}

	/**
	 * Any button other than positive just closes the dialog; positive loads the account with a
	 * DataLoadListener bound to this activity.
	 */
	private void onFingerprintOfferAnswered(_Application app, DialogInterface dialog, int button) {
		if (DialogInterface.BUTTON_POSITIVE == button)
			AccountLoader.load(app, null, true, new DataLoadListener(this));
	}


	//region handlers

	public void onLoginSuccess(_Application app) {
	}

	public final void requestLogin(_Application app) {
		loginWithStoredCredentials(app);
	}

	@Override
	public void onError(int source, int mode, String message, Object extra) {

		if (isFinishing()) return;

		switch (source) {

			case 2: {

				DialogInterface.OnClickListener listener = null;

				if (1 == mode) {
					listener = (dialog, button) -> onExitConfirmed(dialog, button);
				}

				showMessage(source, mode, message, listener);
				break;
			}
			default: {
				showMessage(source, mode, message, null);
			}
		}
	}

	private void onExitConfirmed(DialogInterface dialog, int button) {
		finish();
	}

	private void onFinishConfirmed(DialogInterface dialog, int button) {
		finish();
	}

	private void onRetryConnect(SharedPreferences prefs, DialogInterface dialog, int button) {
		openAuthFromPrefs(prefs);
	}

	/**
	 * Shows the snack and returns null, so callers of getStatusPlaceholder always get null.
	 */
	private ErrorResult showStatusError() {
		showSuccessSnackById(2131755339, true);
		return null;
	}

	public ErrorResult getStatusPlaceholder() {
		showStatusError();
		return null;
	}

	public final void showNotificationDialog(CharSequence caption, String message) {

		// A one-element array lets the link callback, created before the dialog exists, reach the
		// dialog once it is assigned.
		final AlertDialog[] dlg = new AlertDialog[1];

		CharSequence text = new LinkifyText((view, link) -> dismissDialog(dlg, view, link)).linkify(message);

		// An empty or null caption is replaced by a default text.
		if (TextUtils.isEmpty(caption)) caption = getText(2131755179);

		dlg[0] = DialogHelper.showLinkDialog(this, caption, text, 2131230865, getText(android.R.string.ok), null, true, true, null);
	}

	/**
	 * Tapping a link closes the dialog and sends the link text as a purchase code; an empty link
	 * only closes it.
	 */
	private void dismissDialog(AlertDialog[] dlg, View v, String link) {

		if (dlg[0] != null) dlg[0].cancel();

		if (link != null && link.length() != 0) requestPurchaseByCode(link);
	}

	@Override
	public void onProgress(int mode, Object sender, int progress, Object extra) {
		// Only mode 19, the source startSync gives SyncTask, clears loading; until then startSync
		// refuses to launch another sync.
		switch (mode) {
			case 19:
				loading = false;
		}
	}

	//endregion

	//region intents


	@Override
	public void onActivityResult(int request, int result, Intent data) {

		// Request 0 comes from openAuth, 1 from startPinPad and 1000 is forwarded to the PIN
		// fragment. The base class is called only for an OK result on request 0 and for unknown
		// requests.
		switch (request) {
			case 0: {

				switch (result) {

					case RESULT_OK:
						super.onActivityResult(request, result, data);
						handleAuthResult(data);
						return;

					// A cancel flagged "wrongCode" shows the login fragment. A cancel with "mde" 6
					// reopens auth in text mode, since openAuth maps 1 to TextLoginActivity.
					case RESULT_CANCELED: {
						if (data != null) {
							boolean wrongCode = data.getBooleanExtra("wrongCode", false);
							if (wrongCode) {
								showLogin();
								return;
							}
						}

						int mode = data != null ? data.getIntExtra("mde", -1) : -1;

						if (6 == mode) {
							openAuth(1);
							return;
						}
					}
					// A cancel that is neither a wrong code nor mode 6 falls through here, so the
					// activity closes.
					default:
						finish();
				}
				return;
			}

			case 1: {
				if (result == RESULT_OK) {
					offerFingerprintLogin();
				}
				return;
			}

			case 1000: {
				FragmentManager fm = getSupportFragmentManager();
				PinFragment fragment = (PinFragment) fm.findFragmentByTag(PinFragment.TAG);

				// The PIN fragment gets the result by hand because this override returns before
				// calling the base class for request 1000.
				if (fragment != null)
					fragment.onActivityResult(1000, result, data);

				return;
			}
		}

		super.onActivityResult(request, result, data);
	}

	/**
	 * Empties the cached groups and counts, the list's counters and the stored chats. It clears
	 * the persisted "onceLoaded" flag and then asks for a full sync in mode 0. startSync declines
	 * while another sync is loading, in which case no new full sync begins.
	 */
	public void resetSession() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		unreadCounts = null;
		chatGroups = null;

		TabbedMessagesFragment fragment = (TabbedMessagesFragment) fragmentManager.findFragmentByTag(Section.Chats.name());
		if (fragment != null)
			fragment.clearCounts();

		DbDataAccess.deleteAllChats((_Application) getApplication());

		SharedPreferences prefs = AppPrefs.getPrefs(this);
		AppPrefs.saveBoolean(prefs, "onceLoaded", false);

		startSync(0, this, null, false, false, false);
	}

	/**
	 * The stored login is put into the application only when it has none. The token comes from the
	 * application, or else from "ysF1" passed through StringTransformer with 17. The LoginTask
	 * uses source 2, so its outcome lands in onResult case 2 or onError source 2.
	 */
	public void loginWithStoredCredentials(_Application app) {

		SharedPreferences prefs = AppPrefs.getPrefs(this);

		String login = AppPrefs.getStoredLogin(prefs, this);

		if (app.getLogin() == null) app.setLogin(login);

		String token = app.getToken();

		if (token == null) {
			token = prefs.getString("ysF1", null);
			token = StringTransformer.transform(token, 17);
		}

		if (token == null) token = "p";

		new LoginTask(this, 2).execute(app, login, token, app.getSecret());
	}

	/**
	 * Reads the "offline", "forcePush" and "updateBiometry" extras; each counts as false when data
	 * is null. A session without offline loads the session, and any other case logs in with stored
	 * credentials. Example: a session with offline true still goes through requestLogin.
	 */
	public void handleAuthResult(Intent data) {
		_Application app = (_Application) getApplication();

		boolean offline = false;

		if (data != null)
			offline = data.getBooleanExtra("offline", false);

		app.setForcePush(data != null && data.getBooleanExtra("forcePush", false));

		hasSession = app.getSession() != null;

		resetState(app, 0);

		if (hasSession && !offline) {
			boolean updateBiometry = data != null && data.getBooleanExtra("updateBiometry", false);
			loadSession(updateBiometry);
		} else {
			requestLogin(app);
		}
	}


	/**
	 * Mode 2 opens the PIN pad and hides the action bar, which resetState shows again; any other
	 * mode opens text login. The launching intent's extras are copied across, and request code 0
	 * brings the result to onActivityResult case 0.
	 */
	public final void openAuth(int mode) {

		Class clazz;

		if (mode == 2) {
			clazz = PinPadActivity.class;
			getSupportActionBar().hide();
		} else clazz = TextLoginActivity.class;

		Intent intent = new Intent(getBaseContext(), clazz);

		Bundle extras = getIntent().getExtras();
		if (extras != null) intent.putExtras(extras);

		startActivityForResult(intent, 0);
	}

	public void openAuthFromPrefs(SharedPreferences prefs) {
		// Defaults to 1, which openAuth treats as text login.
		int mode = prefs.getInt("yCn9m", 1);
		openAuth(mode);
	}

	public void relogin() {
		SharedPreferences prefs = AppPrefs.getPrefs(this);

		// Without the "d@v6" flag the user goes back through an auth activity; with it, the chat
		// section is shown and the stored credentials are sent again without any screen.
		if (!prefs.getBoolean("d@v6", false)) {
			openAuthFromPrefs(prefs);
		} else {
			_Application app = (_Application) getApplication();
			resetState(app, 3);
			loginWithStoredCredentials(app);
		}
	}

	//endregion

	//region extra ui

	public final void showMessage(int source, int mode, String message, DialogInterface.OnClickListener handler) {

		// Mode 1 always shows a generic text, with the server message appended only in debug mode.
		// Example: "timeout" in debug gives the generic text, a space, then "timeout". Other modes
		// show the message as is, or a default text when it is null or empty.
		CharSequence content = message;

		if (1 == mode) {

			content = getText(2131755011);

			if (_Application.debugMode && message != null && message.length() != 0)
				content = content.toString() + " " + message;

		} else if (message == null || message.length() == 0) {
			content = getText(2131755012);
		}

		if (content != null)
			DialogHelper.showAlert(this, content, handler);
	}

	//endregion

	public final void initToolbar() {

		defaultTitle = getString(2131755091);

		toolbar = findViewById(R.id.toolbar);
		// After this the toolbar is the support action bar, so the getSupportActionBar() calls
		// elsewhere return it.
		setSupportActionBar(toolbar);

		androidx.appcompat.app.ActionBar bar = getSupportActionBar();

		if (bar != null) {
			// Enabling the home button lets taps on the drawer indicator reach
			// onOptionsItemSelected.
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);
		}
	}

	public final void initReceiver() {
		receiver = new NotificationReceiver();
		registerNotificationReceiver();
	}

	public final void registerNotificationReceiver() {
		try {
			IntentFilter ft = new IntentFilter("ru.pritelin.Notification.Action");
			ft.addCategory(Intent.CATEGORY_DEFAULT);
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. A registration failure
			// is swallowed, and routeIntent then never runs from broadcasts.
			ContextCompat.registerReceiver(this, receiver, ft, ContextCompat.RECEIVER_NOT_EXPORTED);
		} catch (Throwable e) {
			/*no logic*/
		}
	}

	public final void unregisterSafely(BroadcastReceiver receiver) {

		try {
			// unregisterReceiver throws for a receiver that is not registered; that case is
			// swallowed.
			unregisterReceiver(receiver);
		} catch (Throwable e) {
			/*no logic*/
		}
	}

	public final void initDrawer() {
		// Captures the activity's own title before any setTitle call changes it.
		title = getTitle();

		drawer = findViewById(R.id.drawer_layout);

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		drawerToggle = new ActionBarDrawerToggle(this, drawer, 2131755307, 2131755306);
		// The toggle listens to the drawer so its indicator follows opening and closing.
		drawer.setDrawerListener(drawerToggle);
	}

	public final void requestPurchaseInfo(long id, String origin) {

		final String idStr = String.valueOf(id);
		// The ChatKey of id and origin travels as the extra, and source 36 lets onResult unpack
		// its id and name for handlePurchaseResult.
		PurchaseRequester.requestPurchase((_Application) getApplication(), this, new ChatKey(idStr, origin), idStr, 36);
	}

	public final void handlePurchaseResult(JSONObject invoiceInfo, JSONObject product, String id, String name) {

		if (invoiceInfo != null) {

			// A missing "retval" counts as -1002, a failure.
			int resultValue = invoiceInfo.optInt("retval", -1002);

			if (resultValue == 0) {

				// Only a success that carries a "purchase" object opens the invoice details; a
				// success without one falls through to the error snack.
				if (invoiceInfo.optJSONObject("purchase") != null) {

					Fragment fragment = InvoiceDetailFragment.newInstance(invoiceInfo, product, null, id, null, true);
					replaceFragment(fragment, "InvoiceDetails");

					return;
				}
			} else {

				String message = invoiceInfo.optString("desc", null);

				if (message != null && message.length() != 0) {
					showDialog(message, null);
					return;
				}

				// A failure without "desc" also requests notifications for the origin, then still
				// shows the error snack.
				if (name != null) requestNotifications(name);
			}
		}

		showErrorSnack(getText(2131755218), true);
	}

	@Override
	public void onTaskFinished(int source, boolean success, Object data) {
		// onEvent shows the progress bar and this hides it again when a task finishes.
		setProgressVisible(false);
	}

	public final void setProgressVisible(boolean visible) {

		// The bar is looked up lazily and cached.
		if (progressBar == null)
			progressBar = findViewById(R.id.progress);

		int state = visible ? View.VISIBLE : View.GONE;

		// Nothing changes when the bar is already in the wanted state, so repeated calls do not
		// re-run bringToFront.
		if (progressBar != null && state != progressBar.getVisibility()) {
			progressBar.setIndeterminate(visible);
			progressBar.setVisibility(state);

			if (visible) progressBar.bringToFront();
		}
	}

	@Override
	public void onEvent(int source, Object data) {
		setProgressVisible(true);
	}

	//region sync

	public boolean startSync(int mode, ChatCallback callback, Object source, boolean updateCounts, boolean reSync, boolean background) {

		// Allows one sync at a time: loading is set before the task starts and cleared by
		// onProgress mode 19. Returns true only when a task was launched; it returns false while a
		// sync is loading or when starting throws. Source 19 routes the outcome to onResult case
		// 19.
		if (!loading) {

			_Application app = (_Application) getApplication();

			loading = true;
			try {
				new SyncTask(callback, this, chatGroups, unreadCounts, mode, updateCounts, textBuffer, chats, timestamps, offsets, reSync, 19)
						.withArg(source)
						.withFlag(background)
						.execute(app);

				return true;

			} catch (Throwable ignored) {
			}
		}

		return false;
	}

	public final void loadSession(boolean updateBiometry) {
		_Application app = (_Application) getApplication();

		// Notification setup runs only on the first session load of this instance; later loads
		// skip it.
		if (!initialized) {
			initialized = true;
			initNotifications(app);
		}

		initSession();

		// Only a fresh login or an auth result with "updateBiometry" registers push with the
		// current token.
		if (updateBiometry)
			app.registerPush(app.getToken(), this, Boolean.TRUE);
	}

	public final void initSession() {
		_Application app = (_Application) getApplication();
		Intent intent = getIntent();

		// Reads getIntent(), the launching intent, so an invoice link from the first launch is
		// opened once a session exists.
		handleInvoiceLink(intent);

		// Mode 0 is a full load before anything was ever loaded and mode 1 follows afterwards.
		startSync(onceLoaded ? 1 : 0, this, null, false, false, false);

		// When the storage permission is being requested, onboarding waits for
		// onRequestPermissionsResult with code 6.
		if (ensureStoragePermission(app))
			showOnboarding();

		// Source 27 hands the reply to applySetting.
		new ApiRequest(this, 27).execute(app, "getonlinesetting", new ApiParams());
	}

	public final boolean ensureStoragePermission(_Application app) {
		// Asks only on API 23 and up, only when the preference is on and the permission is
		// missing; it then returns false and uses request code 6.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			SharedPreferences prefs = AppPrefs.getPrefs(this);

			if (prefs.getBoolean(getString(2131755447), false))
				if(!app.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
					String perms[] = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
					this.requestPermissions(perms, 6);

					return false;
				}
		}

		return true;
	}

	public final boolean requestNotifications(String origin) {

		_Application app = (_Application) getApplication();

		// The origin goes along as the task's extra, so onResult case 31 can pass it to
		// showNotification.
		new ApiRequest(this, 31)
				.withArg(origin)
				.execute(app, "getnotifications", new ApiParams(), origin);

		return true;
	}

	@Override
	public void onResult(int source, Object data, Object extra) {

		// Results arriving while the activity finishes are dropped; instanceof also rejects null
		// data.
		if (isFinishing()) return;
		switch (source) {

			case 19:
				if (data != null && data instanceof SyncTask.SyncResult)
					handleSyncResult((SyncTask.SyncResult) data);
				break;

			case 2:
				if (data != null && data instanceof JSONObject) {
					handleLoginResponse((JSONObject) data);
				}
				break;

			case 27:
				if (data != null && data instanceof JSONObject) {
					applySetting((JSONObject) data);
				}
				break;

			case 31:
				if (data != null && data instanceof JSONObject) {
					showNotification((JSONObject) data, (String) extra);
				}
				break;

			case 21:
				if (data != null && data instanceof Object[]) {
					Object[] array = (Object[]) data;
					// For source 21 the extra is the purchase code, used as the id, and the name
					// is null.
					handlePurchaseResult((JSONObject) array[0], (JSONObject) array[1], (String) extra, null);
				}
				break;

			case 36:
				if (data != null && data instanceof Object[]) {
					Object[] array = (Object[]) data;
					ChatKey key = (extra instanceof ChatKey) ? (ChatKey) extra : null;

					// The array slots are checked for length and type, so missing or non-JSON
					// entries become null and lead to the error snack.
					JSONObject invoiceInfo = (array != null && array.length > 0 && (array[0] instanceof JSONObject)) ? (JSONObject) array[0] : null;
					JSONObject product = (array != null && array.length > 1 && (array[1] instanceof JSONObject)) ? (JSONObject) array[1] : null;

					String id = key != null ? key.id : null;
					String name = key != null ? key.name : null;

					handlePurchaseResult(invoiceInfo, product, id, name);
				}
				break;
		}
	}

	/**
	 * Status 0 is a full load, 1 chains a further sync, and 2 is an incremental update. Example:
	 * status 0, code 0, groupsChanged true sets ready and onceLoaded, persists the flag and gives
	 * the list the new groups.
	 */
	public final void handleSyncResult(SyncTask.SyncResult result) {
		if (result == null) return;

		// Timestamps and offsets are taken from every result, failed ones included, for the next
		// SyncTask.
		timestamps = result.timestamps;
		offsets = result.offsets;

		if (0 == result.status) {

			Integer code = result.code;

			// A null code counts as failure; the alert's button closes the activity.
			if (code == null || 0 != code) {
				DialogHelper.showAlert(this, getText(2131755102), this::onFinishConfirmed);
				return;
			}

			onceLoaded = ready = true;

			AppPrefs.saveBoolean(AppPrefs.getPrefs(this), "onceLoaded", true);
		}

		// Null arrays in the result leave the cached ones in place.
		if (result.unreadCounts != null)
			unreadCounts = result.unreadCounts;

		if (result.chatGroups != null)
			chatGroups = result.chatGroups;

		if (result.groupsChanged || result.countsChanged) {

			FragmentManager fragmentManager = getSupportFragmentManager();
			TabbedMessagesFragment fragment = (TabbedMessagesFragment) fragmentManager.findFragmentByTag(Section.Chats.name());

			if (fragment != null) {

				if (result.groupsChanged && chatGroups != null)
					fragment.setMessageLists(chatGroups);

				// The counts are pushed only when chatGroups is non-null, so the list fragment never
				// receives counts without groups.
				if (result.countsChanged && chatGroups != null)
					fragment.setCounts(unreadCounts);
			}
		}

		// Status 1 chains straight into an incremental sync (mode 2) with counts updated and resync
		// set.
		if (1 == result.status) {
			startSync(2, this, null, true, true, false);
		}

		if (2 == result.status) {
			// Any status 2 result marks the data as ready; the open chat screen reloads only when
			// the result asks for it.
			ready = true;
			if (result.refreshMessages) {
				FragmentManager fm = getSupportFragmentManager();
				Fragment fragment = fm.findFragmentByTag("Messages");

				if (fragment != null) ((ChatFragment) fragment).refreshMessages(true, true);
			}
		}
	}

	public final void initNotifications(_Application app) {

		Intent intent = getIntent();

		// Handles a type 1 notification that launched the activity before the store is set up.
		handleNotificationIntent(intent);

		NotificationStore.init(app);
	}

	/**
	 * A missing "retval" counts as -1002. Any failure shows the "desc" text through showMessage
	 * mode 2, so a blank one becomes a default text.
	 */
	public final void handleLoginResponse(JSONObject jo) {

		if (jo == null) return;

		_Application app;

		DialogInterface.OnClickListener listener = null;

		int resultValue = jo.optInt("retval", -1002);

		if (resultValue != 0) {

			String message = jo.optString("desc", null);

			// -1 also wipes the stored auth data and secure keys and removes the key
			// showOnboarding reads, and the dialog's button reopens the auth activity.
			if (-1 == resultValue) {
				if (TextUtils.isEmpty(message)) {
					message = getString(2131755013);
				}

				SharedPreferences prefs = AppPrefs.getPrefs(this);
				AppPrefs.clearAuthData(true, prefs);
				AppPrefs.clearSecureKeys(prefs);
				AppPrefs.removeStoredKey(prefs, getString(2131755308));

				listener = (dialog, button) -> onRetryConnect(prefs, dialog, button);
			}

			showMessage(2, 2, message, listener);
			return;
		}

		// optString without a fallback returns an empty string when the key is missing, which the
		// check below treats as no session.
		String sessionID = jo.optString("sessionID");

		if (TextUtils.isEmpty(sessionID)) {
			showMessage(2, 2, jo.optString("desc", null), null);
			return;
		}

		hasSession = true;

		app = (_Application) getApplication();
		app.setForcePush(false);

		FragmentManager fragmentManager = getSupportFragmentManager();
		TabbedMessagesFragment fragment = (TabbedMessagesFragment) fragmentManager.findFragmentByTag(Section.Chats.name());

		// An existing chat list is told it is ready only if data was loaded before.
		if (fragment != null && onceLoaded) fragment.ensureReady();

		onLoginSuccess(app);
		// Passing true makes loadSession register push for the new session.
		loadSession(true);
	}

	public final void applySetting(JSONObject data) {

		if (data == null) return;

		boolean result;

		SharedPreferences prefs = AppPrefs.getPrefs(this);
		String key = getString(2131755422);

		boolean oldMode = prefs.getBoolean(key, true);
		// A missing "setting" keeps the current value. Example: stored true and "setting" 0 saves
		// false, and 2 also gives false.
		int newMode = data.optInt("setting", oldMode ? 1 : 0);

		result = 1 == newMode;

		// The preference is written only when the value actually changes.
		if (result != oldMode)
			AppPrefs.saveBoolean(prefs, getString(2131755422), result);
	}

	public final boolean showNotification(JSONObject response, String origin) {

		if (response == null) return false;

		JSONArray list = response.optJSONArray("notifications");

		if (list == null) return false;
		if (list.length() < 1) return false;

		// Only the first notification is shown; it needs "Text", and a missing "Subj" falls back
		// to the default caption.
		JSONObject jo = list.optJSONObject(0);

		if (jo == null) return false;

		String text = jo.optString("Text", null);

		if (text == null) return false;

		String subject = jo.optString("Subj", null);

		showNotificationDialog(subject, text);

		return true;
	}

	/**
	 * Any type 1 intent is consumed and returns true, even when it has neither a buyer id nor an
	 * origin. Example: type "buyer" with corrId 42 fetches purchase 42; type "seller" with origin
	 * "shop" fetches notifications for "shop".
	 */
	public final boolean handleNotificationIntent(Intent intent) {

		int type = IntentCorrelation.readType(intent, -1);

		if (1 == type) {

			boolean isBuyer = false;

			String origin = IntentCorrelation.readName(intent, true);

			long corrId = IntentCorrelation.readCorrId(intent, false);
			String corrType = IntentCorrelation.readCorrType(intent, false);

			if (corrType != null) {
				int len = corrType.length();
				if (5 == len && corrType.regionMatches(0, "buyer", 0, len)) {
					isBuyer = true;
				}
			}

			if (isBuyer && corrId > 0) {
				requestPurchaseInfo(corrId, origin);
			} else if (origin != null && origin.length() != 0) {
				requestNotifications(origin);
			}

			return true;
		}

		return false;
	}

	//endregion

	//region ui

	@Override
	public void onBackPressed() {
		// An open drawer is closed first; only a closed drawer lets Back reach the fragments.
		if (drawer != null && drawer.isDrawerOpen(GravityCompat.START))
			drawer.closeDrawers();
		else
			super.onBackPressed();
	}

	@Override
	public void setTitle(CharSequence title) {

		// Null titles are ignored, so the field keeps the last non-null title for
		// restoreActionBarTitle and replaceTitle.
		if (title != null) {
			this.title = title;

			androidx.appcompat.app.ActionBar bar = getSupportActionBar();

			if (bar != null)
				bar.setTitle(title);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The drawer toggle must hear configuration changes to keep its indicator in step.
		if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(2131558410, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Without a toggle, item selection is reported as unhandled and the base class is not
		// asked.
		if (drawerToggle == null) return false;

		// The toggle consumes home only while its drawer indicator is enabled; otherwise home acts
		// as Back below.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
			return true;

		if (android.R.id.home == item.getItemId() && drawer != null) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after the view state is restored makes the indicator match the drawer's restored
		// position.
		if (drawerToggle != null) drawerToggle.syncState();
	}

	public final void restoreActionBarTitle() {
		// Uses the framework action bar, not the support one, and sets a title only when that bar
		// exists and has none.
		ActionBar bar = getActionBar();

		if (title != null) {
			if (bar != null) {
				if (getActionBar().getTitle() == null)
					bar.setTitle(title);
			}
		}
	}

	public final void showSupportDialog() {

		InputCallback callback = new InputCallback() {

			@Override
			public boolean onSubmit(EditText edit) {

				String query = edit.getText().toString();

				// Empty input returns false and sends nothing; other text is sent as a purchase
				// code with source 21.
				if (query.length() > 0) {
					requestPurchaseByCode(query);
					return true;
				}

				return false;
			}

			@Override
			public void onClosed() {
			}
		};

		DialogHelper.showInputDialog(this, getText(2131755122), getText(2131755121),
				null, getText(android.R.string.ok), getText(2131755210), true, callback, null);
	}

	/**
	 * Returns the title that was shown so the caller can put it back; a null text changes nothing
	 * and returns null.
	 */
	public CharSequence replaceTitle(CharSequence text) {
		CharSequence result = null;
		if(text != null) {
			result = title;
			setTitle(text);
		}
		return result;
	}

	public CharSequence swapTitle(CharSequence text) {
		// Hides the drawer indicator before swapping in the new title.
		onDrawerClosedDefault();
		return replaceTitle(text);
	}

	public final void addFragment(Fragment fragment, String tag) {
		// Adds on top of R.id.content_frame with a back stack entry; commitAllowingStateLoss does
		// not throw after state is saved.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, tag);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	public final void replaceFragment(Fragment fragment, String tag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Works on R.id.content, a different container from the one addFragment and replaceFragment
	 * use; only saveHistory adds a back stack entry.
	 */
	public final void commitFragment(FragmentManager fragmentManager, String tag, Fragment fragment, boolean saveHistory) {

		FragmentTransaction transaction = fragmentManager
				.beginTransaction()
				.replace(R.id.content, fragment, tag);

		if (saveHistory) transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}
	//endregion

	@Override
	public void onPause() {
		// Stops polling so no background sync starts while paused.
		stopPolling();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		stopPolling();

		NotificationReceiver receiver = this.receiver;
		if (receiver != null) {
			this.receiver = null;
			unregisterSafely(receiver);
		}

		IntentCorrelation.clearExtras(getIntent());
		((_Application) getApplication()).setLogin(null);

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// polling is set before resumePolling because that method does nothing while it is false.
		polling = true;
		resumePolling();
		restoreActionBarTitle();
	}

	public final void resumePolling() {

		// A delay of 0 means polling is off.
		if (refreshDelay == 0) return;

		if (polling) {
			// On the first resume, before any poll has started, the first poll is delayed by 6000
			// ms; stopPolling removes it as it removes the loop. Later resumes start at once.
			if (pollCounter == 0)
				handler.postDelayed(refreshRunnable, 6000L);
			else startPolling();
		}

	}

	/**
	 * Removes any pending post before running, so only one chain of refreshRunnable posts is ever
	 * queued.
	 */
	public void startPolling() {
		polling = true;
		handler.removeCallbacks(refreshRunnable);
		refreshRunnable.run();
	}

	public final void stopPolling() {
		polling = false;
		handler.removeCallbacks(refreshRunnable);
	}

	public void setPollingDelay(int period) {

		refreshDelay = period;

		// Any non-zero period restarts the chain at once with the new delay.
		if (period == 0)
			stopPolling();
		else startPolling();
	}

	public void refreshLoop() {
		// A tick is skipped until the first load is ready or while a sync runs, but the next tick
		// is always scheduled. Example: with the default 15000 ms, a tick missed now is retried 15
		// s later.
		if (ready && !loading) pollTick();
		handler.postDelayed(refreshRunnable, refreshDelay);
	}

	/**
	 * Each tick asks for an incremental sync in mode 2 with the background flag set.
	 */
	public final void pollTick() {
		// The counter advances only when a sync actually starts, so the modulo schedule follows
		// started syncs, not ticks. With counter 0, 9, 18 the counts are refreshed; with an even
		// counter resync is requested; counter 18 does both.
		if (startSync(2, this, null, 0 == (pollCounter % 9), 0 == (pollCounter % 2), true))
			pollCounter++;
	}

	/**
	 * A null chat is ignored; otherwise the chat list, if present, drops that chat.
	 */
	public void onChatUpdated(Chat chat) {
		if (chat != null) {
			TabbedMessagesFragment fragment = (TabbedMessagesFragment) getSupportFragmentManager().findFragmentByTag(Section.Chats.name());
			if (fragment != null)
				fragment.removeChat(chat);
		}
	}

	/**
	 * The change is recorded by chat id. The pending text is built only when no sync is running;
	 * during a sync the buffer is emptied instead.
	 */
	public void updateChatState(Chat data) {

		// Removing an id that is not in the array leaves it unchanged.
		if (data != null && chats != null)
			chats.remove(data.id);

		// The text appended here stays in textBuffer, the buffer the next SyncTask receives.
		if (!loading)
			SyncTask.appendChats(chats, textBuffer);
		else
			textBuffer.setLength(0);
	}


	public void requestPurchaseByCode(String code) {
		// The code serves as both key and id with source 21; onResult then passes a null name, so
		// handlePurchaseResult never requests notifications on this path.
		PurchaseRequester.requestPurchase((_Application) getApplication(), this, code, code, 21);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public void resetTitle() {
		applyTitle(defaultTitle, true);
	}

	public void setTitleAndRefresh(CharSequence title, boolean invalidate) {
		applyTitle(null != title ? title : defaultTitle, invalidate);
	}

	/**
	 * invalidate re-enables the drawer indicator. The drawer is closed, a non-null title applied
	 * and the progress bar hidden.
	 */
	public void applyTitle(CharSequence title, boolean invalidate) {

		if (drawerToggle != null && invalidate) {
			drawerToggle.setDrawerIndicatorEnabled(true);
		}

		if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawers();

		if (title != null) setTitle(title);

		setProgressVisible(false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (permissions == null || grantResults == null) return;

		// Code 6 comes from ensureStoragePermission, and onboarding follows whether or not the
		// permission was granted.
		if(6 == requestCode) {

			handlePermissionResult(permissions, grantResults);

			showOnboarding();

		} else {

			FragmentManager manager = getSupportFragmentManager();
			// Other codes go to the Settings fragment first, then the chat screen, and otherwise
			// are handled here.
			Fragment fragment = manager.findFragmentByTag(Section.Settings.name());

			if (fragment != null) ((SettingsFragment)fragment).onPermissionsGranted(permissions, grantResults);
			else {

				fragment = manager.findFragmentByTag("Messages");

				if (fragment != null)
					((ChatFragment) fragment).onPermissionsResult(permissions, grantResults);
				else
					handlePermissionResult(permissions, grantResults);
			}
		}
	}

	/**
	 * Acts only when both arrays have equal length and every permission was granted. Example: two
	 * permissions with one denied changes nothing.
	 */
	public final void handlePermissionResult(String[] permissions, int[] grantResults) {

		int count = permissions.length;
		if(count != grantResults.length) return;

		int totalGranted = 0;

		for(int i = 0; i < count; i++)
			if(grantResults[i] == PackageManager.PERMISSION_GRANTED) totalGranted++;

		if(totalGranted != count) return;

		_Application app = (_Application) getApplication();

		boolean writeMode = false;

		for(String p: permissions)
			if(p!=null && p.equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
				writeMode = true;
				break;
			}

		if(app!=null && writeMode) {
			// The directory is read before file storage is enabled, so the comparison sees the
			// move caused by the switch.
			File oldPath = app.getStorageDir(false);
			app.setFileStorageEnabled(true);

			File newPath = app.getStorageDir();

			// Files are migrated and changes applied only when the directory path really changes.
			if (!oldPath.getAbsolutePath().equals(newPath.getAbsolutePath())) {

				new MigrationTask(this, 18).execute(oldPath, newPath);

				app.applyChanges();
			}
		}
	}

	/**
	 * An inner class so it can call routeIntent; broadcasts are routed with background set to
	 * true.
	 */
	public class NotificationReceiver extends BroadcastReceiver {

		public NotificationReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			routeIntent(intent, true);
		}
	}

	/**
	 * Returns true only when a new fragment was committed. If the section's fragment already
	 * exists nothing is built, and for the chat section one back stack entry is popped to uncover
	 * it. An unknown id gets no fragment and is logged.
	 */
	public boolean selectSection(int destId) {

		FragmentManager manager = getSupportFragmentManager();

		String fragmentName = sectionForMenuId(destId);
		Fragment fragment = null;

		boolean match = (manager.findFragmentByTag(fragmentName) != null);

		if (match) {
			if (2131296368 == destId) {
				if (manager.getBackStackEntryCount() == 0) return false;
				manager.popBackStack();
			}

			return false;
		}

		switch (destId) {

			case 2131296589:
				fragment = new NotificationsFragment();
				break;

			case 2131296368:
				TabbedMessagesFragment chatsFragment = new TabbedMessagesFragment();

				// This local shadows the ready field; the list is primed with cached groups and
				// counts only after a login and a completed first load.
				boolean ready = hasSession && onceLoaded;
				chatsFragment.setReady(ready);

				if (ready && chatGroups != null) {
					chatsFragment.setMessageLists(chatGroups);
					chatsFragment.setCounts(unreadCounts);
				}

				fragment = chatsFragment;
				break;

			case 2131296350:
				fragment = new BalanceFragment();
				break;

			case 2131296698:
				fragment = new StatisticsFragment();
				break;

			case 2131296665:
				fragment = new SettingsFragment();
				break;

			case 2131296270:
				fragment = new AboutFragment();
				break;
		}

		if (fragment != null) {
			// One entry is popped so the section does not stack on a previous one. Only non-chat
			// sections add a back stack entry, so Back from them returns to the chats.
			if (manager.getBackStackEntryCount() > 0) manager.popBackStackImmediate();
			commitFragment(manager, fragmentName, fragment, 2131296368 != destId);
			
			setProgressVisible(false);
			
			return true;
		} else {
			Log.e(getClass().getName(), "Error. Fragment is not created");
		}

		return false;
	}

	public final boolean handleOptionsAction(int id) {
		// Only the support action is handled here; every other id returns false.
		if(R.id.action_support == id) {
			showSupportDialog();
			return true;
		}
		return false;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		int id = item.getItemId();

		if(handleOptionsAction(id)) {
			drawer.closeDrawers();
			return true;
		}

		// The chat section always shows the default title, and other sections show the menu item's
		// title.
		CharSequence title = (2131296368 == id) ? defaultTitle : item.getTitle();

		item.setChecked(true);
		drawer.closeDrawers();

		selectSection(id);

		// After the section change: the section that leaves (Settings) resets the title when detached.
		setTitle(title);

		// Returns true even when selectSection built nothing.
		return true;
	}

	/**
	 * Maps the six drawer ids to Section names; any other id gives null.
	 */
	public final String sectionForMenuId(int destId) {
		String fragmentName;

		switch (destId) {
			case 2131296368:
				fragmentName = Section.Chats.name();
				break;
			case 2131296350:
				fragmentName = Section.Balance.name();
				break;
			case 2131296698:
				fragmentName = Section.Statistics.name();
				break;
			case 2131296665:
				fragmentName = Section.Settings.name();
				break;
			case 2131296589:
				fragmentName = Section.Notifications.name();
				break;
			case 2131296270:
				fragmentName = Section.About.name();
				break;
			default:
				fragmentName = null;
		}

		return fragmentName;
	}

}
