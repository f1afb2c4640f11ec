/*
 * Serves as the abstract base for the app's screens: it fixes the lifecycle order, keeps network
 * monitoring and dialogs shared across screens, and routes every caught exception to a message.
 * onCreate and onResume are final: they set orientation, initialize Property and the DB, refresh
 * StaticInfo's base activity and connectivity receiver, and only then call the subclass hooks
 * customOnCreate and customOnResume. Shared state lives in StaticInfo (base activity, receiver,
 * offline and kill flags) and in the static mDialogFragment, so only one fragment dialog is
 * tracked for the whole app at a time. Failures anywhere go to doException, which shows a notice,
 * a retry dialog or the ServiceNotAvailable screen, chosen by exception type, result code,
 * mRetryType and debug mode.
 */
package jp.co.selrolix.moraroid.core;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.activity.init.Init;
import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.init.InitSplash;
import jp.co.selrolix.moraroid.activity.init.IntentLauncher;
import jp.co.selrolix.moraroid.activity.init.ServiceNotAvailable;
import jp.co.selrolix.moraroid.activity.menu.HelpMenu;
import jp.co.selrolix.moraroid.activity.menu.Notice;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.preferences.VariousPreferences;
import jp.co.selrolix.moraroid.adapter.ContentsMenuAdapter;
import jp.co.selrolix.moraroid.adapter.SearchSuggestionsAdapter;
import jp.co.selrolix.moraroid.bean.BaseBean;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.SelectItemDialogBean;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.db.DBController;
import jp.co.selrolix.moraroid.db.DBException;
import jp.co.selrolix.moraroid.db.DBUtil;
import jp.co.selrolix.moraroid.db.TableAccount;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.fragment.dialog.CheckBoxDialogFragment;
import jp.co.selrolix.moraroid.fragment.dialog.ProgressDialogFragment;
import jp.co.selrolix.moraroid.fragment.dialog.SelectItemDialogFragment;
import jp.co.selrolix.moraroid.fragment.dialog.SignInDialogFragment;
import jp.co.selrolix.moraroid.fragment.dialog.SingleChoiceDialogFragment;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.player.service.IMoraPlayerService;
import jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback;
import jp.co.selrolix.moraroid.player.service.MoraPlayerListBean;
import jp.co.selrolix.moraroid.player.service.MoraPlayerListenViewBean;
import jp.co.selrolix.moraroid.player.service.MoraPlayerService;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.ColorSetting;
import jp.co.selrolix.moraroid.util.ImageCache;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Purchase;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.webstore.WebStoreAction;
import jp.co.selrolix.moraroid.webstore.WebStoreView;
import jp.co.selrolix.moraroid.widget.FlickListView;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moraroid.widget.ListViewNaviAdapter;
import jp.co.selrolix.moraroid.widget.MarqueeView;
import jp.co.selrolix.moraroid.widget.ProgressCircle;
import jp.co.selrolix.moraroid.widget.ProgressingJacketView;
import jp.co.selrolix.moratouch.R;

/**
 * アプリのActivityの基底クラス<br>
 *
 */
public abstract class MoraActivity extends AppCompatActivity implements ExceptionListener, MoraHandlerListener
			, SearchView.OnQueryTextListener,  AlertDialogFragment.AlertDialogListener, ProgressDialogFragment.ProgressDialogListener
			, SelectItemDialogFragment.SelectItemDialogListener, CheckBoxDialogFragment.CheckBoxDialogListener
			, SingleChoiceDialogFragment.SingleChoiceDialogListener, SignInDialogFragment.SignInDialogListener {

	/**
	 * Values for mDrawerHighRightId; setNavigationView maps each of these six values to one drawer
	 * menu item and marks it checked, and any other value leaves every item unchecked and
	 * non-checkable.
	 */
	public static final int NAVI_ID_COMMON_HOME = 1;
	public static final int NAVI_ID_COMMON_SEARCH = 2;
	public static final int NAVI_ID_COMMON_RANKING = 3;
	public static final int NAVI_ID_COMMON_NEW_RELEASE = 4;
	public static final int NAVI_ID_COMMON_NOTICE = 5;
	public static final int NAVI_ID_ACCOUNT_DOWNLOAD = 6;

	/**
	 * Shares Integer.MIN_VALUE with the "nothing selected" sentinel that mDrawerHighRightId starts
	 * at and that setTypeImageView uses for "no image".
	 */
	public static final int UN_KNOWN_ID = Integer.MIN_VALUE;

	/**
	 * Key passed to every ColorSetting lookup in the color helpers below and in setActionbarBG; a
	 * subclass that changes it must do so before those helpers run, since colors are read at the
	 * moment each helper is called.
	 */
	public int colorId = 1;

	/** 画面が表示中のダイアログ */
	protected android.app.Dialog superDig;

	/** 未ログインで購入ボタンが押され、サインイン後に購入をやり直す */
	public boolean needRetryPurchase = false;

	/**
	 * Used by setToolBarTitle; it points at the title TextView inside the toolbar layout, so
	 * screens whose layout lacks that view must not call setToolBarTitle.
	 */
	public static final int TOOL_BAR_TITLE_TEXT_VIEW_RES_ID = R.id.mora_toolbar_title;

	/**
	 * mRetryType picks the reaction to a lost network: NONE sends the app to the offline screen,
	 * NORMAL and FORCE_RESTART show the retry dialog instead (in doException and in the onLost
	 * callback), and FORCE_RESTART also makes the dialog's OK button close without recreating the
	 * screen.
	 */
	protected static final int RETRY_TYPE_NONE = 0;
	protected static final int RETRY_TYPE_NORMAL = 1;
	protected static final int RETRY_TYPE_FORCE_RESTART = 2;

	/**
	 * Both drawer fields are reassigned by setNavigationView through findViewById; onResume
	 * rebuilds the drawer only when a subclass has already filled both, so a screen without them
	 * gets no drawer handling.
	 */
	protected DrawerLayout mDrawerLayout;
	protected NavigationView mNavigationView;
	/**
	 * One of the NAVI_ID_* values or Integer.MIN_VALUE for none; read each time setNavigationView
	 * rebuilds the menu, and reset to MIN_VALUE when the shortcut item fails so no item stays
	 * highlighted.
	 */
	protected int mDrawerHighRightId = Integer.MIN_VALUE;

	protected ActionBar mActionBar = null;
	protected SearchView mSearchView;
	/**
	 * True from the moment the search icon expands the SearchView until menuSelectHome or the
	 * close listener collapses it; while true, the back key and the home button collapse the
	 * search first instead of touching the drawer.
	 */
	protected boolean isShowSearchView = false;

	protected int mRetryType = RETRY_TYPE_NONE;

	/**
	 * The onLost network callback reads this through StaticInfo.getBaseActivity(), so the value
	 * that counts is the one on whichever activity last became the base in onCreate or onResume.
	 */
	public int getRetryType() {
		return mRetryType;
	}

	// ListView系
	protected AbsListView mListView = null;
	/**
	 * Extra list slots for subclasses with more than one list; this class itself only touches
	 * mListView (invalidated on resume, emptied on back), so the others and their layout lists and
	 * adapters are filled and used by subclasses.
	 */
	protected AbsListView mListView2 = null;
	protected AbsListView mListView3 = null;
	protected AbsListView mListView4 = null;

	protected ArrayList<ListViewLayoutManager> mListViewLayouts = new ArrayList<>();
	protected ArrayList<ListViewLayoutManager> mListViewLayouts2 = new ArrayList<>();
	protected ArrayList<ListViewLayoutManager> mListViewLayouts3 = new ArrayList<>();
	protected ArrayList<ListViewLayoutManager> mListViewLayouts4 = new ArrayList<>();

	public ListViewAdapter mListViewAdapter = null;
	public ListViewAdapter mListViewAdapter2 = null;
	public ListViewAdapter mListViewAdapter3 = null;
	public ListViewAdapter mListViewAdapter4 = null;

	public ListViewNaviAdapter mListViewNaviAdapter = null;

	// コピーライト行の表示
	public final OnListViewGetViewListener copyrightContentView = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;

		@Override
		public View onGetView(Context context, int position, View view, ViewGroup parent) throws Exception {
			if(view != null) {
				// The row's own click listener is cleared so that only the usage text, not the
				// whole row, reacts to a tap.
				view.setOnClickListener(null);
			}
			((TextView) view.findViewById(R.id.Common_Usage)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL comes from Property at click time; when AndroidUtil.checkStartIntent
					// returns false the tap is dropped and no activity is started.
					Uri uri = Uri.parse(Property.getMenuUsageUrl());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					if(!AndroidUtil.checkStartIntent(MoraActivity.this.getApplicationContext(), intent, 1)) {
						return;
					}
					MoraActivity.this.startActivity(intent);
				}
			});
			MoraActivity.this.setBGColor(view.findViewById(R.id.BG));
			MoraActivity.this.setText1Color(view.findViewById(R.id.Common_Usage));
			MoraActivity.this.setText1Color(view.findViewById(R.id.Common_Copyright));
			MoraActivity.this.setText1Color(view.findViewById(R.id.Common_LMark));
			return view;
		}
	};

	// SwipeRefresh系
	protected SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	// タブレット以外は縦画面固定
	protected void setScreenOrientation() {
		// Tablets follow the device rotation while phones are locked to portrait; this runs first
		// in onCreate so the screen is not laid out in the wrong orientation.
		if(WebStoreAction.isTablet(getApplicationContext())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/*============================================================================================*/
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Final so every screen runs the same setup; a subclass puts its own work in
		// customOnCreate, which runs last, after the base context, Property, DB and retained
		// instance are ready.
		super.onCreate(savedInstanceState);

		// 縦画面固定
		setScreenOrientation();

		MLog.i("onCreate() - " + getClass().getName());

		// dpを取得
		try {
			// Converts 120dp and 240dp into pixels for the contents popup's left shift and width;
			// at density 3.0 these become 360 and 720 px, stored in static fields shared by every
			// screen.
			mListPopupWindowOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
			mListPopupWindowWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());

			// MoraContext設定
			StaticInfo.setBaseContext(this);

			//Property,DB周りの初期化
			initialize(MoraActivity.this);

			// 初回の場合の設定初期処理
			if(this instanceof Init){
				// Only the Init screen resets static info, clears the exit flag and removes
				// cookies; this runs after initialize has created the DB and before
				// StaticInfo.getFromDB reloads shared state.
				initSetting();
			}

			// DB初期化
			StaticInfo.getFromDB();

			// インスタンス変数初期化
			// ● NonConfigurationInstance対応
			Object oldInstance = getLastCustomNonConfigurationInstance();
			// getLastCustomNonConfigurationInstance returns null on a fresh start and the object
			// from onRetainCustomNonConfigurationInstance after a configuration change; the cacher
			// turns it into nonConfigurationInstance, which must be set before customOnCreate
			// reads it.
			this.nonConfigurationInstance = this.nonConfigInstanceCacher.restoreLastCustomOnRetainNonConfigurationIntance(oldInstance);

			// 各画面ごとのOnCreate処理
			customOnCreate();

		} catch (Exception e) {
			// Any failure in setup, including one thrown by customOnCreate, ends here rather than
			// crashing; the activity stays created with whatever part of the setup had finished.
			doException(e);
		}

	}

	/*============================================================================================*/
	/**
	 * アプリ初期設定
	 * <br>
	 * 初回起動時の場合に呼ばれる
	 */
	private void initSetting() throws Exception{
		// Runs only for the first screen; setting the exit flag to false matters because onResume
		// finishes every screen while that flag is true.
		MLog.i("ver_1.0.0: initSetting");

		// 初期設定情報を格納する
		StaticInfo.initStaticInfo();

		//アプリ起動
		Property.setNeedExitApplication(false);
		//cookie削除
		MoraHttpController.removeAllCookies();
	}

	/*============================================================================================*/
	/**
	 * Property,DB周りの初期化
	 */
	public static void initialize(Context context) throws Exception{
		//Propertyの初期化
		Property.getInstance(context);
		// ログレベルの設定
		MLog.setLogKind(Property.getLogKind());
		// Logging is configured from Property before the DB is created, so Property.getInstance
		// has to run first or these getters read an unloaded Property.
		MLog.setDispHeap(Property.getDispHeap());
		// DB
		DBController.createDB(context);
	}

	/**
	 * SwipeRefreshWidgetが利用中かの判定
	 * @return isRefreshing 更新中ture / 更新完了false
	 */
	public boolean isSwipeRefreshing() {
		// Returns false when no SwipeRefreshLayout was assigned, so callers need no null check.
		if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("NewApi")
	protected boolean hasSelfPermission(String permission) {
		// Before Android 6.0 permissions are granted at install time, so the method returns true
		// there without asking the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MLog.d("onRestart");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		MLog.d("onPostCreate");
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MLog.d("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	/*============================================================================================*/
	@Override
	protected final void onResume() {
		// Final for the same reason as onCreate; order matters: the base context and DB state are
		// refreshed before customOnResume so the subclass sees current shared state, and the
		// drawer is rebuilt after it.
		super.onResume();

		// アプリ終了判定
		if(Property.getNeedExitApplication()) {
			// finish() only schedules the close; the steps below still run for this resume.
			finish();
		}

		try {
			// MoraContext設定
			StaticInfo.setBaseContext(this);

			// DB初期化
			StaticInfo.getFromDB();

			// Paired with shutdownActivity in onPause and in startActivity, so the jacket view
			// work is live only while this screen is in front.
			ProgressingJacketView.initActivity();

			if(mListView != null){
				MLog.d("Back Activity[%s], invalidateViews", getClass().getSimpleName());
				// Forces the visible rows to rebind so changes made while another screen was in
				// front show up when returning.
				mListView.invalidateViews();
			}

			// ConnectivityReceiver 設定
			setConnectRecv(this);

			// 各画面ごとのOnResume処理
			customOnResume();

			if(mDrawerLayout != null && mNavigationView != null) {
				// Rebuilt on every resume because the signed-in state, and with it the drawer menu
				// and greeting, may have changed on another screen.
				setNavigationView();
			}
			InitAction.checkFirstLogin();

		} catch (Exception e) {
			doException(e);
		}
	}

	/**
	 * 各画面ごとのOnResume処理
	 * <br>
	 * MoraActivityのonResume処理の中で呼ばれる
	 *
	 * @see{@link #onResume()}
	 */
	public void customOnResume() throws Exception{
	}
	/**
	 * 各画面ごとのOnCreate処理
	 * <br>
	 * MoraActivityのonCreate処理の最後に呼ばれる
	 *
	 * @see{@link #onCreate(Bundle)}
	 */
	public abstract void customOnCreate() throws Exception;

	/*============================================================================================*/
	/**
	 * 構成変更時に保持するインスタンスを返す<br>
	 * ● NonConfigurationInstance対応<br>
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The cacher's object is preferred and the superclass value is used only when it returns
		// null; whatever is returned comes back through getLastCustomNonConfigurationInstance in
		// the next onCreate.
		Object nonConfigInstance = this.nonConfigInstanceCacher.customOnRetainNonConfigurationIntance();
		if(nonConfigInstance == null) {
			nonConfigInstance = super.onRetainCustomNonConfigurationInstance();
		}
		return nonConfigInstance;
	}


	/*============================================================================================*/
	/**
	 * ConnectivityReceiver 設定<br>
	 * <pre>
	 * onResumeで呼ばれる
	 * </pre>
	 * @param context
	 */
	public void setConnectRecv(Context context) {
		//ConnectivityReceiverが存在する場合、取得する
		ConnectivityReceiver receiver = StaticInfo.getConnectivityReceiver();
		//存在しない場合新規で作成
		if (receiver == null) {
			// A single receiver is kept in StaticInfo for the whole app and created lazily on the
			// first resume that needs it.
			receiver = new ConnectivityReceiver();
			StaticInfo.setConnectivityReceiver(receiver);
		}

		// The receiver moves to the resuming screen: the previous owner unregisters it first so
		// the same receiver is never registered by two activities at once, and bindActivity then
		// lets unsetConnectRecv check ownership.
		if (receiver.bindActivity != null) {
			//ConnectivityReceiverに登録されているActivityのレシーバーを解除する
			receiver.bindActivity.unregisterReceiver(receiver);
			MLog.i("unregisterReceiver [%s]", receiver.bindActivity.getClass().getName());
		}
		receiver.bindActivity = this;

		// From Android 9 connectivity changes come through a NetworkCallback, so the filter there
		// only carries the music command and noisy actions; below 9 the legacy CONNECTIVITY_CHANGE
		// broadcast is added to the same filter.
		IntentFilter intentFilter = new IntentFilter();
		//Android9以上の場合
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			setConnectionStateMonitor(context);
		} else {
			//Android8以下の場合
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		}
		// The music command and audio-becoming-noisy (headphones unplugged) broadcasts go to the
		// same receiver as connectivity changes.
		intentFilter.addAction("com.android.music.musicservicecommand");
		intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Android 14 needs an explicit export flag for receivers registered at runtime;
		// RECEIVER_NOT_EXPORTED still lets system broadcasts through but not ones sent by other
		// apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Per screen; a non-null networkCallback means one is registered with connManager, which
	 * unsetConnectionStateMonitor relies on.
	 */
	private ConnectivityManager connManager;
	private ConnectivityManager.NetworkCallback networkCallback;

	/**
	 * NetworkState状態検知
	 * @param context
	 */
	@RequiresApi(api = Build.VERSION_CODES.P)
	public void setConnectionStateMonitor(Context context) {
		// A callback registered by an earlier onResume of this activity is released first.
		unsetConnectionStateMonitor();
		//ConnectionManager
		connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Requiring both INTERNET and VALIDATED means onAvailable fires only for a network that
		// passed the system's connectivity check, and onLost when such a network goes away.
		NetworkRequest request = new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
				.build();

		// Both callbacks act on StaticInfo.getBaseActivity(), the screen most recently set as
		// base, rather than on the activity that registered the callback.
		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(@NonNull Network network) {
				// Recovery runs only when the app went offline without the kill flag: the flag is
				// cleared and the current base screen is closed. Example: offline true, kill false
				// leads to recovery; with kill true nothing happens and the offline screen stays.
				if(StaticInfo.getOfflineFlag() && !StaticInfo.getKillAppFlag()) {
					StaticInfo.setOfflineFlag(false);
					StaticInfo.getBaseActivity().finish();
				}
			}

			@Override
			public void onLost(@NonNull Network network) {
				// Screens with a retry type get the retry dialog each time; others switch to
				// offline once, because the offline-flag check stops repeated onLost calls from
				// stacking screens, and isKillApp false lets a later onAvailable recover.
				int retrySate = StaticInfo.getBaseActivity().getRetryType();
				if(retrySate == RETRY_TYPE_NORMAL || retrySate == RETRY_TYPE_FORCE_RESTART){
					StaticInfo.getBaseActivity().showNetworkRetryFragmentDialog();
				} else {
					if (!StaticInfo.getOfflineFlag() && !StaticInfo.getKillAppFlag()) {
						StaticInfo.setOfflineFlag(true);
						StaticInfo.getBaseActivity().showErrActivityDead(StaticInfo.getBaseActivity().getString(R.string.ERR_MSG_OFFLINE_NETWORK), false, null);
					}
				}
			}

		};

		//NetworkRequest間の変化状態を取得
		connManager.registerNetworkCallback(request, networkCallback);
	}

	/**
	 * ConnectivityReceiver 終了<br>
	 * <pre>
	 * onDestroy()で呼ばれる
	 * </pre>
	 */
	public void unsetConnectRecv() {

		//Android9以上の場合
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// The network callback is released before the receiver, so a destroyed screen leaves
			// neither registered.
			unsetConnectionStateMonitor();
		}
		ConnectivityReceiver receiver = StaticInfo.getConnectivityReceiver();
		// The receiver is unregistered only while this activity is still bound
		// to it. A newer activity may already have taken it over in its own onResume.
		if (receiver != null && receiver.bindActivity == this) {
			//ConnectivityReceiverに登録されているActivityのレシーバーを解除する
			receiver.bindActivity.unregisterReceiver(receiver);
			// Clearing bindActivity means the next setConnectRecv does not unregister this
			// receiver a second time, which would throw IllegalArgumentException.
			receiver.bindActivity = null;
			MLog.i("onDestroy() -> unregisterReceiver(%s)", getClass().getName());
		}
	}

	/**
	 * networkCallback解除処理
	 */
	public void unsetConnectionStateMonitor() {
		// Does nothing when no callback is registered, so setConnectionStateMonitor and
		// unsetConnectRecv can both call it without tracking state; connManager is always set
		// whenever networkCallback is.
		if (networkCallback != null) {
			connManager.unregisterNetworkCallback(networkCallback);
			networkCallback = null;
		}
	}

	/*============================================================================================*/
	@Override
	protected void onPause() {
		// Leaving the foreground closes the contents popup, stops the jacket view, saves
		// StaticInfo to the DB and withdraws permission to play audio; the audio flag is not set
		// back in this class.
		super.onPause();
		MLog.i("onPause() - " + getClass().getName());

		if (mListPopupWindow != null) {
			mListPopupWindow.dismiss();
		}

		ProgressingJacketView.shutdownActivity();
		// Errors while saving go through doException like any other, so a full disk here can end
		// on the offline screen.
		saveDB();

		//再生許可解除
		Property.setAllowPlayAudio(false);

		// isOnPauseFinish is set by doException for the black-limit and maintenance-limit kinds,
		// so those screens close as soon as they pause even if the notice was never tapped.
		if(this.isOnPauseFinish){
			finish();
		}
	}

	// DB保存
	public void saveDB() {
		try {
			//StaticInfo内のDB保存処理
			StaticInfo.saveDB();
		} catch (Exception e) {
			doException(e);
		}
	}

	/**
	 * Only doException sets this, always to true, so once set the screen closes at every later
	 * pause.
	 */
	private boolean isOnPauseFinish = false;

	/*============================================================================================*/
	@Override
	protected void onStop() {
		super.onStop();
		MLog.i("onStop() - " + getClass().getName());
	}

	/*============================================================================================*/
	@Override
	protected void onDestroy() {
		// Unregisters the receiver and network callback; clearing the window background drops the
		// window's reference to its drawable.
		super.onDestroy();

		unsetConnectRecv();

		MLog.i("onDestroty() - " + getClass().getName());
		getWindow().setBackgroundDrawable(null);

	}

	/*============================================================================================*/
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		MLog.i("onLowMemory() - " + getClass().getName());
		// The kill flag is passed as true, so the onAvailable network callback will not bring the
		// app back from this screen.
		showErrActivityDead(getString(R.string.ERR_MSG_NOT_ENOUGH_MEMORY), true, null);
	}

	/*============================================================================================*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is handled in priority order: an open popup closes, then an expanded search
		// collapses, then an open drawer closes; only when none apply does the screen finish.
		// Example: with the drawer open, back only closes the drawer.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& mListPopupWindow != null && mListPopupWindow.isShowing()) {
			mListPopupWindow.dismiss();
			return false;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& isShowSearchView) {
			menuSelectHome();
			return false;
		}

		if(keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& closeDrawerLayout()) {
			return false;
		}

		// Finishing by back clears the list's child views and the shared ImageCache, which affects
		// every screen's cached images, and returns true to mark the key consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mListView != null) {
				mListView.removeAllViewsInLayout();
				mListView.requestLayout();
				mListView.invalidate();
			}

			ImageCache.clearKeys();
			ImageCache.clear();
			this.finish();
			return true;
		}
		// Keys other than back are left to the default handling.
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * On tablets the toolbar from the layout becomes the action bar with a fixed title and a logo
	 * that opens the web store; both paths then need getSupportActionBar to be non-null and the
	 * toolbar views to exist for the colors.
	 */
	protected void showActionBar(){

		if(WebStoreAction.isTablet(getApplicationContext())) {
			// Toolbar設定
			Toolbar toolbar = (Toolbar)findViewById(R.id.mora_toolbar);
			setSupportActionBar(toolbar);

			// actionbar設定&表示
			setToolBarTitle("mora\uff5eWALKMAN\u00ae\u516c\u5f0f\u30df\u30e5\u30fc\u30b8\u30c3\u30af\u30b9\u30c8\u30a2\uff5e");

			// mora ロゴ設定とクリックイベント
			setWebStoreToolbarItemsLayout();
		}

		// The title is hidden because setToolBarTitle writes into a TextView inside the toolbar
		// instead, and the home button is enabled so android.R.id.home reaches
		// onOptionsItemSelected.
		mActionBar = getSupportActionBar();
		setActionbarBG();
		// タイトル表示を無効にする
		mActionBar.setDisplayShowTitleEnabled(false);
		// アクションバーアイコンがクリック可能か指定
		mActionBar.setDisplayHomeAsUpEnabled(true);
		// アクションバー表示
		mActionBar.show();
	}

	// WebSotre画面のツールバーのレイアウトを表示
	private void setWebStoreToolbarItemsLayout(){

		// ロゴイメージ部分
		Toolbar toolbar = (Toolbar)findViewById(R.id.mora_toolbar);

		// The navigation icon doubles as the logo: tapping it opens the store top page in
		// WebStoreView with false as its flag, unlike finishApp which passes true.
		if( toolbar != null) {
			// mora ロゴ設定とクリックイベント
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					WebStoreView.start(MoraActivity.this, Property.getStoreTopUrlHttp(), false);
				}
			});
		}
	}

	/**
	 * SearchViewの設定
	 * <br>Menuの内容と共通
	 * @param menu
	 */
	@SuppressLint("CheckResult")
	protected void setSearchView(Menu menu) {
			// Wires search: suggestions come from SearchSuggestionsAdapter, submits go to
			// onQueryTextSubmit, and expanding or collapsing toggles the drawer icon. Any failure
			// is only logged, leaving the menu without a working search.
			try {
				// サーチバー
				MenuItem searchItem = menu.findItem(R.id.menu_search_view);
				//SearchViewの利用の可否
				if (isUseSearchView()) {

					// When isUseSearchView returns false the item is hidden and disabled instead,
					// so subclasses turn search off by overriding that method.
					mSearchView = (SearchView) searchItem.getActionView();

					MLog.d("MoraActivity.setSearchView() - Got mSearchView.");

					//オートサジェスト
					final SearchSuggestionsAdapter searchSuggestionsAdapter = new SearchSuggestionsAdapter(MoraActivity.this);
					// The adapter is held as a final local so the suggestion listener reads the
					// same instance that was set on the view.
					mSearchView.setSuggestionsAdapter(searchSuggestionsAdapter);
					mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
						@Override
						public boolean onSuggestionSelect(int arg0) {
							// Returning false keeps the default behaviour when a suggestion is
							// only highlighted.
							return false;
						}

						@Override
						public boolean onSuggestionClick(int pos) {
							try {
								if (mSearchView != null) {
									SearchSuggestionsAdapter adapter = searchSuggestionsAdapter;
									if (adapter != null) {
										Cursor cursor = adapter.getCursor();
										if (cursor != null) {
											// getColumnIndex returns -1 when the column is
											// missing, and the click then does nothing; otherwise
											// the text of the cursor's current row is submitted
											// with setQuery(keyWord, true), which goes on to
											// onQueryTextSubmit.
											int query_c_idx = cursor.getColumnIndex("suggestion");
											if (query_c_idx > -1) {
												String keyWord = cursor.getString(query_c_idx);
												//選択時の処理ここに
												mSearchView.setQuery(keyWord, true);
											}
										}
									}
								}
							} catch (Exception ex) {
								MLog.e("onSuggestionClick error:" + ex.getMessage(), ex);
							}
							// Returns true even after a caught failure, so SearchView never
							// applies its own suggestion handling.
							return true;
						}
					});

					// Submits go to this activity's onQueryTextSubmit, which subclasses may
					// override.
					mSearchView.setOnQueryTextListener(this);

					// ヒントにテキストを設定
					mSearchView.setQueryHint(getString(R.string.COMMON_STR_SEARCH_HINT));

					SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
					// The searchable configuration is looked up for this activity's own component.
					mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

					mSearchView.setOnSearchClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The expand only happens when showActionBar has already set
							// mActionBar; the drawer indicator is removed while searching and
							// restored by menuSelectHome or the close listener.
							if (mActionBar != null) {
								// 検索窓表示中
								isShowSearchView = true;
								// 検索窓を広げる
								mSearchView.onActionViewExpanded();

								//ドロワーボタン非表示
								mActionBar.setHomeAsUpIndicator(null);
							}
						}
					});

					mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
						@Override
						public boolean onClose() {
							//ドロワーボタン表示
							isShowSearchView = false;
							// Returning false below lets SearchView finish its own close after the
							// drawer icon is restored.
							mActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white);
							return false;
						}
					});
				} else {
					//使わない場合はInvisibleにしておく
					searchItem.setVisible(false);
					searchItem.setEnabled(false);
				}
			} catch (Exception ex) {
				MLog.e("setSearchView error:" + ex.getMessage(), ex);
			}

	}

	/**
	 * SearchViewを利用するかの判定(デフォルトはtrue)<br>
	 * @return SearchViewを使う場合はtrue、使わない場合はfalse
	 */
	protected boolean isUseSearchView() {
		// Default is true; overriding it to false hides the search item in setSearchView.
		return true;
	}

	/**
	 * メニューの設定
	 * <br>Menuの内容と共通
	 * @param menu
	 */
	protected void setOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch each time; a failure checking login is treated as
		// signed out, so the signed-out menu is shown.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		boolean isLoginFinish = false;
		try {
			isLoginFinish = InitAction.isLoginFinish();
		} catch (Exception ex) {
			MLog.e("setOptionsMenu InitAction.isLoginFinish() error:" + ex.getMessage());
		}
		if(isLoginFinish) {
			inflater.inflate(R.menu.menu_main_sign_in, menu);
		} else {
			inflater.inflate(R.menu.menu_main, menu);

		}
		// Search is wired after inflation because menu_search_view only exists once one of the two
		// menus has been inflated.
		setSearchView(menu);
	}

	/**
	 * メニューが開く際の処理
	 * @param featureId
	 * @param menu
	 * @return true:通常通りメニュー表示
	 */
	@Override
	public boolean onMenuOpened (int featureId, Menu menu) {
		// Opening the options menu closes the drawer so the two never show together.
		super.onMenuOpened(featureId, menu);
		MLog.d("onMenuOpened");

		//ドロワー開いてたら閉じる
		closeDrawerLayout();
		return true;
	}

	/**
	 * Called when an options menu is about to be displayed to the user<br>
	 * @see{@link #onCreateOptionsMenu(Menu)}
	 * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu()
	 * @return true 表示する
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilding here on every display keeps the menu in step with a sign-in or sign-out done
		// on another screen; onCreateOptionsMenu does the same for the first display.
		setOptionsMenu(menu);
		return true;
	}

	/**
	 * Initialize the contents of the Activity's standard options menu.<br>
	 * <pre>
	 * Activityの標準メニュー領域のコンテンツを初期化する<br>
	 * </pre>
	 * @param menu The options menu where you place items<br>
	 * @see{@link #onPrepareOptionsMenu(Menu)}
	 * @return true 表示する
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			setOptionsMenu(menu);
			return true;
	}

	/**
	 * ホームボタン押下処理
	 */
	protected void menuSelectHome() {
		// Three cases in order: expanded search collapses; otherwise an open drawer closes;
		// otherwise a closed drawer opens, but only when its left side is unlocked. A locked
		// drawer makes the home button do nothing.
		MLog.d("menuSelectHome");
		//サーチバー表示中はサーチバーを閉じる
		if(isShowSearchView) {
			// The query is cleared without submitting before collapsing, so no search runs.
			mSearchView.setQuery("", false);
			mSearchView.onActionViewCollapsed();
			isShowSearchView = false;
			mActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white);
		} else if(mDrawerLayout != null) {
			if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				closeDrawerLayout();
			} else {
				if (mDrawerLayout != null && mDrawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
					mDrawerLayout.openDrawer(GravityCompat.START);
				}
			}
		}
	}

	/**
	 * Menuが選択された際の処理<br>
	 * 各Activityの共通処理を記述する<br>
	 * Activity独自の処理はそれぞれのActivityのonOptionsItemSelected()をOverrideすること<br>
	 *
	 * @return true 何らかの処理をした場合<br>
	 * 		   false 処理していない場合
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MLog.d("onOptionsItemSelected");
		super.onOptionsItemSelected(item);

		// The superclass result is ignored; the four handled ids return true and everything else
		// returns false so subclass overrides can continue.
		switch (item.getItemId()) {
		case android.R.id.home: {
			menuSelectHome();
			return true;
		}
		case R.id.menu_help: {
			// FLAG_ACTIVITY_CLEAR_TOP：タスク内にインスタンスが既にある場合、上に積まれたActivityを終了させ既存のActivityをアクティブにする
			Intent intentHelp = new Intent(this, HelpMenu.class);
			// CLEAR_TOP reuses a help screen already in the task by closing the screens above it
			// instead of stacking another copy.
			intentHelp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentHelp);
			return true;
		}
		case R.id.menu_operation: {
			// Opened with the application context rather than this activity.
			MoraWebView.start(getApplicationContext(), Property.getOperationUrl());
			return true;
		}
		case R.id.menu_setting: {
			Intent intentHelp = new Intent(this, VariousPreferences.class);
			intentHelp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentHelp);
			return true;
		}
		}
		return false;
	}

	/**
	 * 文字が入力された度に処理が実行されるメソッド
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning true marks each keystroke as handled; nothing is done until the query is
		// submitted.
		return true;
	}

	/**
	 * 検索時の処理をoverride
	 */
	@Override
	public boolean onQueryTextSubmit(String keyWord) {
		MLog.d("onQueryTextSubmit");
		// An empty or null query returns false so SearchView keeps its default behaviour.
		if (TextUtils.isEmpty(keyWord)) {
			return false;
		}

		//URLエンコード
		keyWord = Uri.encode(keyWord);
		// The keyword is URL-encoded before being sent as a query parameter; for example "a b"
		// becomes keyWord=a%20b.
		MoraWebView.startSearch(this, "keyWord" + "=" + keyWord);
		// clearFocus hides the keyboard, and menuSelectHome then collapses the expanded search
		// view.
		if(mSearchView != null){
			mSearchView.clearFocus();
			//SearchViewを元に戻す
			menuSelectHome();
		}
		return true;
	}

	/**
	 * ドローワーレイアウトを閉じる<br>
	 * 開いていない場合何もしない<br>
	 * @return true ドローワーを閉じた<br>
	 *         false ドローワーは開いてなかったから閉じてない<br>
	 */
	protected boolean closeDrawerLayout(){
		// Returns whether it closed anything; onKeyDown uses that to decide whether the back press
		// was consumed.
		if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawers();
			return true;
		}else{
			return false;
		}
	}
	/**
	 * NavigationViewの設定<br>
	 * タブレットの場合は何もしない<br>
	 *
	 */
	public void setNavigationView(){
		// Rebuilds the drawer: menu by sign-in state and API level, header greeting, highlighted
		// item and item listener. Tablets have no drawer and return at once.
		if(WebStoreAction.isTablet(getApplicationContext())) return;

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationView = (NavigationView) findViewById(R.id.navigation_view);

		//mDrawerLayoutがnullの際は終了
		if(mDrawerLayout == null || mNavigationView== null) {
			return;
		}

		// A null tint list keeps the menu icons in their own colors instead of tinting them.
		mNavigationView.setItemIconTintList(null);

		// for home
		mActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white);
		// A failure reading login state is logged and treated as signed out.
		boolean isLoginFinish = false;
		try {
			isLoginFinish = InitAction.isLoginFinish();
		} catch (Exception ex) {
			MLog.e("getHeaderBeans error:" + ex.getMessage());
		}

		// Only the first header view is used; its subtitle shows the greeting when signed in and
		// is hidden, but keeps its space, when signed out.
		View headerView = mNavigationView.getHeaderView(0);
		TextView headerSubtitle = (TextView) headerView.findViewById(R.id.navigation_header_subtitle);

		//NaviItem初期化
		mNavigationView.getMenu().clear();

		//ログイン状態で変化
		if (isLoginFinish) {
			// Separate menu resources for API 26 and above; the shortcut item's handler below pins
			// a shortcut with ShortcutManager.requestPinShortcut, which needs API 26.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mNavigationView.inflateMenu(R.menu.drawer_signin_deleted_store_menu_api26_and_over);
			} else {
				mNavigationView.inflateMenu(R.menu.drawer_signin_deleted_store_menu);
			}
			String amsUserId = StaticInfo.getAmsUserId();
			// Morning is the default greeting and is kept outside the two time windows below.
			String welcomeMsg = getResources().getString(R.string.DRAWER_MSG_MORNING);
			String mailAddress = "";
			try {
				String nickName = TableAccount.getNickName(amsUserId);
				mailAddress = TableAccount.getMailAddress(amsUserId);
				//サブタイトル用文字列
				// 現在時刻取得
				GregorianCalendar calendar = new GregorianCalendar();
				// Three times today: 10:59:59, 17:59:59 and 23:59:59. Example: 09:00 stays
				// morning, 12:30 is daytime, 20:00 is night, and 00:30 stays morning.
				GregorianCalendar endTime = new GregorianCalendar(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DATE), 23, 59, 59);
				GregorianCalendar dayStartTime = new GregorianCalendar(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DATE), 10, 59, 59);
				GregorianCalendar dayEndTime = new GregorianCalendar(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DATE), 17, 59, 59);
				if (calendar.after(dayStartTime) && calendar.before(dayEndTime)) {
					welcomeMsg = getResources().getString(R.string.DRAWER_MSG_DAYTIME);
				} else if (calendar.after(dayEndTime) && calendar.before(endTime)) {
					welcomeMsg = getResources().getString(R.string.DRAWER_MSG_NIGHT);
				}
				// Final text is greeting + nickname + honorific, then a newline and the mail
				// address; any failure reading the account blanks the whole subtitle.
				welcomeMsg = welcomeMsg + nickName + getResources().getString(R.string.DRAWER_MSG_HONORIFIC);
				welcomeMsg = welcomeMsg + "\n" + mailAddress;
			} catch (Exception ex) {
				MLog.e("can't get [%s]'s welcomeMsg error:" + ex.getMessage());
				welcomeMsg = "";
			}
			headerSubtitle.setText(welcomeMsg);
			headerSubtitle.setVisibility(View.VISIBLE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mNavigationView.inflateMenu(R.menu.drawer_deleted_store_menu_api26_and_over);
			} else {
				mNavigationView.inflateMenu(R.menu.drawer_deleted_store_menu);
			}
			headerSubtitle.setVisibility(View.INVISIBLE);
		}

		// 必要なものだけ選択時の背景をつける⇒checkableにする
		Menu menu = mNavigationView.getMenu();
		MenuItem naviItem = null;
		// Highlighting is computed only when an id was set; unknown ids leave naviItem null and
		// nothing checked.
		if(mDrawerHighRightId != Integer.MIN_VALUE) {
			switch (mDrawerHighRightId) {
			case NAVI_ID_COMMON_HOME:
				naviItem = menu.findItem(R.id.navi_item_home);
				break;
			case NAVI_ID_COMMON_SEARCH:
				naviItem = menu.findItem(R.id.navi_item_search);
				break;
			case NAVI_ID_COMMON_RANKING:
				naviItem = menu.findItem(R.id.navi_item_ranking);
				break;
			case NAVI_ID_COMMON_NEW_RELEASE:
				naviItem = menu.findItem(R.id.navi_item_new_release);
				break;
			case NAVI_ID_COMMON_NOTICE:
				naviItem = menu.findItem(R.id.navi_item_notice);
				break;
			case NAVI_ID_ACCOUNT_DOWNLOAD:
				naviItem = menu.findItem(R.id.navi_item_download);
				break;
			default:
				break;
			}

			if(naviItem != null) {
				naviItem.setChecked(true);
			}
		}

		// Unchecked items are made non-checkable so only the highlighted item gets the selected
		// background.
		for(int i=0;i<menu.size();i++) {
			MenuItem menuItem = menu.getItem(i);
			if (!menuItem.isChecked()) {
				menuItem.setCheckable(false);
			}
		}

		mNavigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener(){
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						MoraActivity curActivity = MoraActivity.this;
						try {
							// ドロワー閉じる
							mDrawerLayout.closeDrawers();

							// Tapping the highlighted item, the current screen, only closes the
							// drawer.
							if (menuItem.isChecked()) {
								return true;
							}
							Intent nextActivity = null;
							switch (menuItem.getItemId()) {
								case R.id.navi_item_browser_store_shortcut:
									Context context = MoraActivity.this.getApplicationContext();
									ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
									// The app version name is appended to the shortcut's URL; if
									// the package lookup fails the text "unknown" is used instead.
									if (shortcutManager.isRequestPinShortcutSupported()) {
										String appVersionName = "unknown";
										PackageManager packageManager = MoraActivity.this.getBaseContext().getPackageManager();
										try {
											PackageInfo packInfo = packageManager.getPackageInfo("jp.co.selrolix.moratouch", 0);
											appVersionName = packInfo.versionName;
										} catch (PackageManager.NameNotFoundException e) {
											appVersionName = "unknown";
										}

										// The shortcut has a fixed id, a label and icon from
										// resources, and a VIEW intent for the store URL, so it
										// opens in whatever app handles that URL.
										ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, "mora_browser_store_shortcut")
												.setShortLabel(MoraActivity.this.getString(R.string.SHORTCUT_MORA_BROWSER_STORE))
												.setIcon(Icon.createWithResource(
														context,
														R.drawable.mora_sc
												))
												.setIntent(
														new Intent(
																Intent.ACTION_VIEW,
																Uri.parse("https://store.example?cpid=moraAndroidApp.v." + appVersionName)
														)
												)
												.build();
										// The system sends this callback intent when the user
										// confirms the pin; FLAG_IMMUTABLE is required because
										// PendingIntents must declare mutability from Android 12.
										Intent pinnedShortcutCallbackIntent =
												shortcutManager.createShortcutResultIntent(pinShortcutInfo);

										PendingIntent successCallback = PendingIntent.getBroadcast(context, 0,
												pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);
										shortcutManager.requestPinShortcut(pinShortcutInfo,
												successCallback.getIntentSender());
									} else {
										// Shortcut not supported
										MoraActivity.this.showAlertDialog(null, MoraActivity.this.getString(R.string.ERR_MSG_SHORTCUT_NOT_SUPPORT));
										// When pinning is not supported, the highlight is cleared,
										// the menu rebuilt and the drawer reopened, since it was
										// already closed at the top of the listener.
										mDrawerHighRightId = Integer.MIN_VALUE;
										setNavigationView();
										mDrawerLayout.openDrawer(GravityCompat.START);
									}
									break;
								case R.id.navi_item_download:
									// The download screen is started through its own start helper
									// with SINGLE_TOP rather than through nextActivity.
									DownloadList.start(curActivity, Intent.FLAG_ACTIVITY_SINGLE_TOP, false);
									break;
								case R.id.navi_item_help:
									nextActivity = new Intent(curActivity, HelpMenu.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									break;
								case R.id.navi_item_loyalty:
									Uri uri = Uri.parse(Property.getLoyaltyUrl());
									nextActivity = new Intent(Intent.ACTION_VIEW, uri);
									break;
								case R.id.navi_item_notice:
									nextActivity = new Intent(curActivity, Notice.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									break;
								case R.id.navi_item_purchase_history:
									// Signed-in users go to purchase history; signed-out users go
									// to the sign-in screen instead.
									if(InitAction.isLoginFinish()) {
										//購入履歴
										PurchaseHistory2.start(curActivity);
									} else {
										nextActivity = new Intent(curActivity, AccountSigninInput.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									}
									break;
								case R.id.navi_item_sign_out:
									// Sign-out clears the last login, the user ids and all WebView
									// cookies before opening the sign-in screen; any failure is
									// logged and no screen is opened.
									try {
										TableProfile.updateLastLogin(null);
										StaticInfo.setAmsUserId(null);
										Property.setHtkUserId("");

										if (CookieManager.getInstance() != null) {
											CookieManager.getInstance().removeAllCookies(null);
											MLog.d("MoraActivity.onNavigationItemSelected() - Removed all Cookies.");
										}
										nextActivity = new Intent(curActivity, AccountSigninInput.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										Toast.makeText(curActivity, R.string.COMMON_STR_SIGN_OUT, Toast.LENGTH_LONG).show();
									} catch (Exception ex) {
										MLog.d("onOptionsItemSelected menu_sign_out error:" + ex.getMessage());
									}
									break;
								case R.id.navi_item_sign_in:
									nextActivity = new Intent(curActivity, AccountSigninInput.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									break;
								// These four items do nothing here; only the highlighted one is
								// handled, by the isChecked test above.
								case R.id.navi_item_home:
									break;
								case R.id.navi_item_search:
									break;
								case R.id.navi_item_ranking:
									break;
								case R.id.navi_item_new_release:
									break;
								case R.id.navi_item_setting:
									nextActivity = new Intent(curActivity, VariousPreferences.class);
									nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									break;
								default:
									break;
							}
							// Only branches that set nextActivity navigate here; the shortcut,
							// download and purchase-history branches act on their own.
							if (nextActivity != null) {
								startActivity(nextActivity);
							}
						} catch (Exception ex) {
							MLog.e("onNavigationItemSelected error:" + ex.getMessage(), ex);
						}
						// Always returns true, including after a caught failure.
						return true;
					}
				}
		);

	}

	/**
	 * ツールバーのロゴを非表示にし<br>
	 * ナビゲーションボタン押下時にホームボタン押下処理を行う<br>
	 */
	protected void setBackToolBar() {
		// Swaps the logo behaviour for a back behaviour: the logo is hidden and the navigation
		// icon calls menuSelectHome, so it collapses search or toggles the drawer.
		Toolbar toolbar = (Toolbar)findViewById(R.id.mora_toolbar);
		// ロゴ 非表示
		ImageView imageView = (ImageView)findViewById(R.id.mora_toolbar_logo);
		imageView.setVisibility(View.GONE);
		if( toolbar != null) {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					menuSelectHome();
				}
			});
		}
	}

	/**
	 * ActionバーのMoraロゴ部分に設定されたテキストフィールドに、テキストを設定します。
	 *
	 * @param title テキスト
	 */
	public void setToolBarTitle(String title) {
		((TextView)findViewById(TOOL_BAR_TITLE_TEXT_VIEW_RES_ID)).setText(title);
	}

	/**
	 * From Android 11 the width is the window bounds minus navigation-bar and cutout insets, even
	 * when those bars are hidden; for example bounds 1080 with a 126 px right inset gives 954.
	 * Older versions use Display.getSize, which already leaves out system decorations.
	 */
	public int getDisplayWidth() {
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int displayWidth = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics metrics = manager.getCurrentWindowMetrics();
			Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
			int insetsWidth = insets.right + insets.left;
			android.graphics.Rect bounds = metrics.getBounds();
			displayWidth = bounds.width() - insetsWidth;
		}
		else {
			Display display = manager.getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			displayWidth = point.x;
		}
		MLog.d("MoraActivity.getDisplayWidth() - Got width.");
		return displayWidth;
	}

	/**
	 * Same approach for height; status bars are not among the subtracted inset types, so only
	 * navigation bars and cutouts are removed. Example: bounds 2400 with a 132 px bottom bar gives
	 * 2268.
	 */
	public int getDisplayHeight() {
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int displayHeight = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowMetrics metrics = manager.getCurrentWindowMetrics();
			Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
			int insetsHeight = insets.top + insets.bottom;
			android.graphics.Rect bounds = metrics.getBounds();
			displayHeight = bounds.height() - insetsHeight;
		}
		else {
			Display display = manager.getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			displayHeight = point.y;
		}
		MLog.d("MoraActivity.getDisplayHeight() - Got height.");
		return displayHeight;
	}

	/*============================================================================================*/
	public void googlePlayDialog(String title, String msg, String okBtn, final String packageName) {
		// A cancelable dialog whose OK opens the store page for packageName, but only when
		// AndroidUtil.checkStartIntent finds something able to handle it; close and cancel do
		// nothing.
		showAlertDialog(0, title, msg, okBtn, getString(R.string.COMMON_STR_CLOSE), true, new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						Uri uri = Uri.parse("market://details?id=" + packageName);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						if(!AndroidUtil.checkStartIntent(MoraActivity.this, intent, 4)) {
							return;
						}
						startActivity(intent);
					}

					@Override
					public void onAlertDialogCancel() {

					}

					@Override
					public void onAlertDialogNegativeClick() {

					}
				}
		);
	}

	/**
	 * Set in every onCreate from 120dp and 240dp; the popup is shifted left by the offset and
	 * given the fixed width.
	 */
	public static int mListPopupWindowOffset;
	public static int mListPopupWindowWidth;
	protected ListPopupWindow mListPopupWindow;
	/**
	 * リストビューのメニューを表示する<br>
	 * @param contentsMenuAdapter 表示するコンテンツメニューのadapter
	 * @param anchor メニューボタンのView
	 */
	public void showmContentsMenu(final ContentsMenuAdapter contentsMenuAdapter, View anchor) {
		// A new popup is made for every call and kept in mListPopupWindow so onPause and the back
		// key can dismiss it. A tapped item closes the popup first and then runs its listener; an
		// item with no listener only closes it.
		try {
			mListPopupWindow = new ListPopupWindow(this);
			mListPopupWindow.setAdapter(contentsMenuAdapter);
			mListPopupWindow.setAnchorView(anchor);
			mListPopupWindow.setHorizontalOffset(-mListPopupWindowOffset);
			mListPopupWindow.setWidth(mListPopupWindowWidth);
			mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
					try {
						if (mListPopupWindow != null) {
							mListPopupWindow.dismiss();
						}
						if (contentsMenuAdapter.getItem(pos).getListener() == null) {
							return;
						}
						contentsMenuAdapter.getItem(pos).getListener().onClick(view);
					} catch (Exception ex) {
						MLog.e("contentsMenu.OnClick error", ex);
					}
				}
			});
			mListPopupWindow.show();
		} catch (Exception ex) {
			MLog.e("showmContentsMenu error:" + ex.getMessage(), ex);
		}
	}

	/*============================================================================================*/
	@Override
	public void doException(Exception e) {
		// Central error router: after logging and rolling back, the first matching type check
		// wins. Debug mode shows the raw message and stack trace, otherwise a localized string;
		// the choice between notice, retry dialog and offline screen depends on the exception
		// kind, result code and mRetryType.
		String errMsg = null;
		MLog.e("doException ErrMsg1:" + e.getMessage() + "\n", e);
		//doException処理時は必ずロールバックする
		try {
			// Ends any open DB transaction first so a failure mid-write leaves no transaction open
			// while the error UI runs.
			DBController.endTransaction();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Boolean isDebugMode = Property.getDebugMode();
		if(isDebugMode) {
			// errMsg is only built in debug mode, and only the debug branches below use it.
			errMsg = "msg[" + e.getMessage() + "]\n" + Log.getStackTraceString(e);
		}

		// checkCause walks the cause chain, so a storage-full error wrapped inside another
		// exception is still caught; it matches the exact class name only, not subclasses.
		if (checkCause(e, SQLiteFullException.class)) {
			showErrActivityDead(getString(R.string.ERR_MSG_NOT_ENOUGH_STORATE), true, e);

		} else if (e instanceof SocketTimeoutException) {
			// On ordinary screens a timeout gets a retry dialog; on the Init, InitSplash and
			// IntentLauncher screens it goes to the offline screen with the kill flag set.
			if (!((this instanceof Init) || (this instanceof InitSplash) || (this instanceof IntentLauncher))) {
				// リトライできるダイアログを表示
				if(isDebugMode) {
					showErrDialogRetry(errMsg, e);
				}else{
					showErrDialogRetry(getString(R.string.ERR_MSG_TIMEOUT_NETWORK_RETRY), e);
				}
			} else {
				//初期化画面、スプラッシュ画面、インテント起動画面時
				if(isDebugMode) {
					showErrActivityDead(errMsg, true, e);
				}else{
					showErrActivityDead(getString(R.string.ERR_MSG_TIMEOUT_NETWORK), true, e);
				}
			}
		} else if (e instanceof UnknownHostException || e instanceof SocketException) {
			if(isDebugMode) {
				showErrActivityDead(errMsg, true, e);
			}else{
				MLog.e("doException mRetryType:" + mRetryType);
				// Screens with a retry type get the network retry dialog; others go to the offline
				// screen with the kill flag.
				if(mRetryType == RETRY_TYPE_NORMAL || mRetryType == RETRY_TYPE_FORCE_RESTART){
					showNetworkRetryFragmentDialog();
				}else {
					showErrActivityDead(getString(R.string.ERR_MSG_NOT_CONNECT_NETWORK), true, e);
				}
			}
		} else if (e instanceof SSLException) {
			// SSL failures always end on the offline screen with the kill flag.
			if (isDebugMode) {
				showErrActivityDead(errMsg, true, e);
			} else {
				showErrActivityDead(getString(R.string.ERR_MSG_FAILURE_SSL), true, e);
			}
		} else if (e instanceof DBException) {
			// The debug message is built from the message, then the DB error text and SQL when
			// present, e.g. "insert failed msg[...] sql[...]".
			DBException de = (DBException) e;
			String dbErrMsg = e.getMessage();
			if(de.errMsg != null) {
				dbErrMsg += " msg[" + de.errMsg + "]";
			}
			if(de.value != null) {
				dbErrMsg += " sql[" + de.value + "]";
			}
			if (isDebugMode) {
				showErrDialogNotice(dbErrMsg, e);
			} else {
				showErrDialogNotice(getString(R.string.ERR_MSG_SYSTEM_INTERNAL), e);
			}
		} else if (e instanceof SQLiteException) {
			// SQLiteFullException was caught above, so only other SQLite errors reach here.
			if (isDebugMode) {
				showErrDialogNotice(errMsg, e);
			} else {
				showErrDialogNotice(getString(R.string.ERR_MSG_SYSTEM_INTERNAL), e);
			}
		} else {
			// MoraException codes 400 to 417 show notice dialogs and 501 to 504 show retry
			// dialogs; any other code, including 500, falls through to the checks below.
			if (e instanceof MoraException) {
				MoraException mae = (MoraException) e;
				MLog.e("MoraException ErrCode: " + mae.errCode);
				MLog.e("MoraException ErrMsg : " + mae.errMsg);
				switch (mae.errCode) {
					// HTTPエラーコード 4xx (クライアント要因)
					case 400:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_400), e);
						}
						return;
					case 401:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_401), e);
						}
						return;
					case 403:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_403), e);
						}
						return;
					case 404:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_404), e);
						}
						return;
					case 405:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_405), e);
						}
						return;
					case 406:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_406), e);
						}
						return;
					case 407:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_407), e);
						}
						return;
					case 408:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_408), e);
						}
						return;
					case 409:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_409), e);
						}
						return;
					case 410:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_410), e);
						}
						return;
					case 411:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_411), e);
						}
						return;
					case 412:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_412), e);
						}
						return;
					case 413:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_413), e);
						}
						return;
					case 414:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_414), e);
						}
						return;
					case 415:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_415), e);
						}
						return;
					case 416:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_416), e);
						}
						return;
					case 417:
						if(isDebugMode) {
							showErrDialogNotice(errMsg, e);
						}else{
							showErrDialogNotice(getString(R.string.ERR_MSG_HTTP_417), e);
						}
						return;

						// HTTPエラーコード 5xx (サーバ要因)
					case 501:
						if(isDebugMode) {
							showErrDialogRetry(errMsg, e);
						}else{
							showErrDialogRetry(getString(R.string.ERR_MSG_HTTP_501) + "\n" + getString(R.string.ERR_MSG_TRY_AGAIN), e);
						}
						return;
					case 502:
						if(isDebugMode) {
							showErrDialogRetry(errMsg, e);
						}else{
							showErrDialogRetry(getString(R.string.ERR_MSG_HTTP_502) + "\n" + getString(R.string.ERR_MSG_TRY_AGAIN), e);
						}
						return;
					case 503:
						if(isDebugMode) {
							showErrDialogRetry(errMsg, e);
						}else{
							showErrDialogRetry(getString(R.string.ERR_MSG_HTTP_503) + "\n" + getString(R.string.ERR_MSG_TRY_AGAIN), e);
						}
						return;
					case 504:
						if(isDebugMode) {
							showErrDialogRetry(errMsg, e);
						}else{
							showErrDialogRetry(getString(R.string.ERR_MSG_HTTP_504) + "\n" + getString(R.string.ERR_MSG_TRY_AGAIN), e);
						}
						return;
					default:
						// 上記以外は以降の判定へ
						break;
				}
			}

			// ResultCode.getKind maps the exception to the kind compared below; a subclass that
			// returns false from doMAPFExceptionDialog handles the error itself and nothing is
			// shown here.
			if ((e instanceof MAPFException)) {
				MAPFException mapfe = (MAPFException) e;
				int resultCode = ResultCode.getKind(mapfe);
				// Overrideされたメソッドで別処理とする場合は共通のダイアログを出さない
				if (!doMAPFExceptionDialog(mapfe)) {
					return;
				}
				Util.L("MAPFException ERROR : " + resultCode);
				// Cases that start with "if(isDebugMode) break;" skip their tailored message in
				// debug mode and reach the common debug dialog after the switch, which shows the
				// result code text.
				switch (resultCode) {
					case 1106:
						showErrDialogNotice(getString(R.string.ERR_MSG_ERR_ABOUT_PURCHASE), e);
						return;
					case 1108:
						showErrDialogNoticeFinish(getString(R.string.PURCHASEHISTORY_REGISTED_DOWNLOAD_LIST), e);
						return;
					// Update kinds show the update dialogs; the forced one exits the app whichever
					// button is pressed.
					case ResultCode.KIND_APP_APPLI_UPDATE_FORCE:
						showUpdateForceFragmentDialog();
						return;
					case ResultCode.KIND_APP_APPLI_UPDATE_RECOMMEND:
						showUpdateRecommendInitFragmentDialog();
						return;
					// A failed auto sign-in clears the stored login as sign-out does, then sends
					// the user to the sign-in screen.
					case ResultCode.KIND_APP_AUTO_SIGNIN_UNMATCH_PASS:
						// 自動ログインエラー
						try {
							TableProfile.updateLastLogin(null);
							StaticInfo.setAmsUserId(null);
							Property.setHtkUserId("");
						} catch (Exception ex) {
							MLog.e(ex.getMessage(), ex);
						}
						showAutoSignInUnMatchPassDialog();
						return;
					// Server and full-maintenance kinds go to the offline screen with the kill
					// flag.
					case ResultCode.KIND_HTK_SORRY_SERVER:
					case ResultCode.KIND_MEP_ERR_MAINTENANCE_ALL:
						showErrActivityDead(getString(R.string.ERR_MSG_SORRY_SERVER), true, e);
						return;
					case ResultCode.KIND_MEP_REQUIRED:
					case ResultCode.KIND_MEP_RANGE:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_SYSTEM_INTERNAL), e);
						return;
					case 3104:
					case 1021800:
					case 1021801:
					case 1041800:
					case 1041801:
					case 1051800:
					case 1051801:
					case 1061800:
					case 1061801:
					case 1071800:
					case 1071801:
					case 1081800:
					case 1081801:
					case 1091800:
					case 1091801:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_RETRY_SIGNIN), e);
						return;
					case 3105:
					case 1011101:
					case 1011103:
					case 1011105:
					case 1021101:
					case 1021103:
					case 1021105:
					case 1041101:
					case 1041103:
					case 1041105:
					case 1051101:
					case 1051103:
					case 1061101:
					case 1061103:
					case 1071101:
					case 1071103:
					case 1081101:
					case 1081103:
					case 1091101:
					case 1091103:
						// アカウントから削除する
						try {
							DBController.transaction();
							DBUtil.deleteAccount();
							DBController.commit();
						} catch (Exception ex) {
							MLog.e("delete account error", ex);
							return;
						}
						if (isDebugMode) {
							showErrActivityDead(ResultCode.getDisp(mapfe.getResultCode()), true, e);
						} else {
							showErrDialogNotice(getString(R.string.ERR_MSG_NOT_ACCOUNT_SERVICE), e);
						}
						return;
					case 3201:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_PRODUCT_CHANGED), e);
						return;
					case 3203:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_PURCHASE_CANCEL), e);
						return;
					case 3204:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_SP_MODE_NO_HAVE_PURCHASE_INFO), e);
						return;
					case 3207:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_DOWNLOAD_NO_SUPPORT), e);
						return;
					case 3208:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_DOWNLOAD_NO_REST_LIMIT), e);
						return;
					case 3210:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_NO_DOWNLOAD_PR_CNT), e);
						return;
					case 3212:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_SYSTEM_INTERNAL), e);
						return;
					// Always ends on the offline screen with the kill flag, debug mode or not.
					case ResultCode.KIND_MEP_ERR_BLACK_ALL:
						showErrActivityDead(getString(R.string.ERR_MSG_DEVICE_CHECK), true, e);
						return;
					case ResultCode.KIND_MEP_ERR_BLACK_LIMIT:
						showErrDialogNoticeFinish(getString(R.string.ERR_MSG_BLACK_LIMIT), e);
						// Besides the finish dialog, the flag makes onPause close the screen even
						// if the dialog is never tapped.
						isOnPauseFinish = true;
						return;
					case ResultCode.KIND_MEP_ERR_MAINTENANCE_LIMIT:
						showErrDialogNoticeFinish(getString(R.string.ERR_MSG_SYSTEM_MAINTENANCE_LIMIT), e);
						isOnPauseFinish = true;
						return;
					case ResultCode.KIND_MEP_ERR_MAXIMUM_SEARCH_CNT_OVER:
						// Unlike the two limit kinds above, this closes the screen only when the
						// dialog's OK is tapped.
						showErrDialogNoticeFinish(getString(R.string.ERR_MSG_MAXIMUM_SEARCH_CNT_OVER), e);
						return;
					case ResultCode.KIND_MEP_ERR_CONNECT_HTK:
					case 3902:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_ERR_CONNECT_SERVER), e);
						return;
					case ResultCode.KIND_MEP_ERR_HTK_RESPONSE:
					case 3903:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_ERR_CONNECT_SERVER), e);
						return;
					case ResultCode.KIND_HTK_ROCK_ACCOUNT_1011:
					case ResultCode.KIND_HTK_ROCK_ACCOUNT_1021:
					case ResultCode.KIND_HTK_ROCK_ACCOUNT_1041:
					case ResultCode.KIND_HTK_ROCK_ACCOUNT_1051:
					case ResultCode.KIND_HTK_ROCK_ACCOUNT_1061:
					case ResultCode.KIND_HTK_ROCK_ACCOUNT_1071:
					case ResultCode.KIND_HTK_ROCK_ACCOUNT_1081:
					case ResultCode.KIND_HTK_ROCK_ACCOUNT_1091:
						// Locked accounts end on the offline screen with the kill flag; debug mode
						// shows the result code text instead of the lock message.
						if (isDebugMode) {
							showErrActivityDead(ResultCode.getDisp(mapfe.getResultCode()), true, e);
						} else {
							showErrActivityDead(getString(R.string.ERR_MSG_ADMIN_LOCK), true, e);
						}
						return;
					case ResultCode.KIND_HTK_NO_ACCOUNT_1011:
					case ResultCode.KIND_HTK_NO_ACCOUNT_1041:
					case ResultCode.KIND_HTK_NO_ACCOUNT_1051:
					case ResultCode.KIND_HTK_NO_ACCOUNT_1061:
					case ResultCode.KIND_HTK_NO_ACCOUNT_1071:
					case ResultCode.KIND_HTK_NO_ACCOUNT_1081:
					case ResultCode.KIND_HTK_NO_ACCOUNT_1091:
						// Same local account removal as the group above, with the not-registered
						// mail message; a removal failure again leaves no dialog.
						try {
							DBController.transaction();
							DBUtil.deleteAccount();
							DBController.commit();
						} catch (Exception ex) {
							MLog.e("delete account error", ex);
							return;
						}
						if (isDebugMode) {
							showErrActivityDead(ResultCode.getDisp(mapfe.getResultCode()), true, e);
						} else {
							showErrDialogNotice(getString(R.string.ERR_MSG_NOT_REGIST_MAILADDRESS), e);
						}
						return;
					case 1061201:
					case 1071202:
						showErrDialogNotice(getString(R.string.ERR_MSG_PAYMENT_REGIST_ERR), e);
						return;
					case 1061204:
					case 1071204:
						showErrDialogNotice(getString(R.string.ERR_MSG_PAYAMENT_STATUS_ERR), e);
						return;
					case 1061210:
					case 1071210:
						showErrDialogNotice(getString(R.string.ERR_MSG_ERR_ABOUT_PURCHASE), e);
						return;
					case 1061211:
					case 1071211:
						showErrDialogNotice(getString(R.string.ERR_MSG_ERR_ABOUT_PURCHASE), e);
						return;
					case 1061212:
					case 1061213:
					case 1071212:
					case 1071213:
						showErrDialogNotice(getString(R.string.ERR_MSG_ERR_ABOUT_PURCHASE), e);
						return;
					case 1081102:
					case 1081302:
					case 1081308:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_SP_MODE_PRICE_LIMIT_OVER), e);
						return;
					case 1081301:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_DUPLICATE_PURCHASE), e);
						return;
					case 1081303:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_PAYAMENT_STATUS_ERR), e);
						return;
					case 1081306:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_PURCHASE_INVALID_COUPON), e);
						return;
					case 1081307:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_ERR_ABOUT_PURCHASE), e);
						return;
					case 1081399:
					case 1091399:
						if(isDebugMode) {
							break;
						}
						showErrDialogNotice(getString(R.string.ERR_MSG_ERR_ABOUT_PURCHASE), e);
						return;
					case 1091301:
						showErrDialogNotice(getString(R.string.ERR_MSG_ERR_ABOUT_PURCHASE), e);
						return;
					// Unlisted kinds, and listed ones that broke out in debug mode, reach the
					// generic message below.
					default:
						break;
				}
				// デバッグ時は結果コードを表示する
				if (isDebugMode) {
					// In debug mode the result code's display text replaces the generic
					// server-error message.
					showErrDialogNotice(ResultCode.getDisp(mapfe.getResultCode()), e);
				} else {
					showErrDialogNotice(getString(R.string.ERR_MSG_OCCUR_SERVER_ERR), e);
				}
			} else if ((e instanceof NumberFormatException) || (e instanceof MalformedURLException) || (e instanceof NullPointerException)) {
				// These programming errors get the internal-error notice, or the raw message in
				// debug mode.
				if (isDebugMode) {
					showErrDialogNotice(errMsg, e);
				} else {
					showErrDialogNotice(getString(R.string.ERR_MSG_SYSTEM_INTERNAL), e);
				}
			} else if (((Object) e instanceof OutOfMemoryError)) {
				if (isDebugMode) {
					showErrActivityDead(errMsg, true, null);
				} else {
					showErrActivityDead(getString(R.string.ERR_MSG_NOT_ENOUGH_MEMORY), true, null);
				}
			} else {
				// Overrideしてerror処理するなら「debug text のerror処理はいれること」
				if (isDebugMode) {
					// A subclass that overrides this to handle more types should keep the
					// debug-mode raw message, as this branch does.
					showErrDialogNotice(errMsg, e);
				} else {
					showErrDialogNotice(getString(R.string.ERR_MSG_ALL_UNKNOW_ERR), e);
				}

			}
		}
	}

	/*============================================================================================*/
	protected String getErrString(String errMsg, Exception e) {
		// When Property.getDispResultCode is on, a MAPFException's result code is put on its own
		// line before the message; for example code 3201 with message X gives "3201\nX".
		String dispMsg = "";
		if (Property.getDispResultCode()) {
			if(e instanceof MAPFException) {
				MAPFException mapfe = (MAPFException) e;
				dispMsg += mapfe.getResultCode() + "\n";
			}
		}
		dispMsg += errMsg;
		return dispMsg;
	}

	// 失敗時、見るだけ処理として、アプリは起動させる
	/*============================================================================================*/
	public void showErrDialogNotice(final String msg, final Exception exception) {
		// Single-button, non-cancelable notice; OK calls the overridable
		// showErrDialogNoticeOKClick, except when the message is the unusable-coupon text, where
		// OK only closes the dialog.
		showAlertDialog(0, null, getErrString(msg, exception), getString(R.string.COMMON_STR_OK_JP), null, false, new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						if(msg.equals(getString(R.string.ERR_MSG_CAN_NOT_USE_USER_COUPON))) return;
						showErrDialogNoticeOKClick(exception);
					}

					@Override
					public void onAlertDialogCancel() {

					}

					@Override
					public void onAlertDialogNegativeClick() {

					}
				}
		);
	}

	/*============================================================================================*/
	public void showErrDialogNoticeOKClick(Exception e) {

	}

	// 失敗時、終了
	/*============================================================================================*/
	public void showErrDialogNoticeFinish(final String msg, final Exception exception) {
		// Same as showErrDialogNotice, but OK calls showErrDialogNoticeFinishOKClick, which closes
		// the screen unless a subclass overrides it.
		showAlertDialog(0, null, getErrString(msg, exception), getString(R.string.COMMON_STR_OK_JP), null, false, new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						if(msg.equals(getString(R.string.ERR_MSG_CAN_NOT_USE_USER_COUPON))) return;
						showErrDialogNoticeFinishOKClick(exception);
					}

					@Override
					public void onAlertDialogCancel() {

					}

					@Override
					public void onAlertDialogNegativeClick() {

					}
				}
		);
	}

	/*============================================================================================*/
	/**
	 * クーポンのみの購入時に確認ダイアログを表示
	 */
	public final void showOnlyCouponCautionRetry(final PurchaseBean purchaseBean) {
		// OK retries the purchase with the coupon-only flag set; cancel and No clear the flag so a
		// later purchase does not reuse it.
		showAlertDialog(0, getString(R.string.ERR_MSG_ONLY_COUPON_CAUTION_TITLE), getString(R.string.ERR_MSG_ONLY_COUPON_CAUTION_MSG),
				getString(R.string.ERR_MSG_ONLY_COUPON_CAUTION_OK_BTN), getString(R.string.ERR_MSG_ONLY_COUPON_CAUTION_CANCEL_BTN), true,
				new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						purchaseBean.setShowOnlyCoupon(true);
						new Purchase(MoraActivity.this, purchaseBean, null).execute(true);
					}

					@Override
					public void onAlertDialogCancel() {
						purchaseBean.setShowOnlyCoupon(false);
					}

					@Override
					public void onAlertDialogNegativeClick() {
						purchaseBean.setShowOnlyCoupon(false);
					}
				}
		);
	}

	public final void showAuthKeyCouponCaution() {
		showAlertDialog(0, getString(R.string.ERR_MSG_AUTH_KEY_COUPON_CAUTION_TITLE), getString(R.string.ERR_MSG_AUTH_KEY_COUPON_CAUTION_MSG),
				getString(R.string.ERR_MSG_HIRES_CAUTION_OK_BTN), getString(R.string.ERR_MSG_HIRES_CAUTION_CANCEL_BTN), true,
				new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						// The handler built here receives the sign-in result through the messenger
						// that beforePurchase stores; no cancel listener is passed, so cancelling
						// the sign-in dialog does nothing extra.
						SignInHandler handler = new SignInHandler(1);
						//クーポン用signinを呼び出すためbeforePurchaseを呼ぶ
						beforePurchase(new Messenger(handler, 0),null);
					}

					@Override
					public void onAlertDialogCancel() {

					}

					@Override
					public void onAlertDialogNegativeClick() {

					}
				}
		);
	}

	/*============================================================================================*/
	public final void showErrDialogRetry(final String msg, final Exception exception) {
		// Non-cancelable, so the user must choose: OK calls showErrDialogRetryOKClick, No calls
		// showErrDialogRetryNoClick; subclasses change the outcome through those two.
		showAlertDialog(0, null, getErrString(msg, exception), getString(R.string.COMMON_STR_OK_JP), getString(R.string.COMMON_STR_NO_JP), false, new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						showErrDialogRetryOKClick(exception);
					}

					@Override
					public void onAlertDialogNegativeClick() {
						showErrDialogRetryNoClick(exception);
					}

					@Override
					public void onAlertDialogCancel() {

					}
				}
		);
	}

	/*============================================================================================*/
	//オフライン用
	public final void showErrActivityDead(final String errMsg, final boolean isKillApp, final Exception exception) {
		// Sets the shared offline and kill flags that the network callbacks read, then opens
		// ServiceNotAvailable with the message; this screen is not finished here, CLEAR_TOP
		// handles the stack.
		MLog.i("--------->>>> showErrActivityDead("+isKillApp+") Called!!!!!");
		final String dispMsg = getErrString(errMsg, exception);
		StaticInfo.setOfflineFlag(true);
		StaticInfo.setKillAppFlag(isKillApp);
		Intent it=new Intent(this, ServiceNotAvailable.class);
		it.putExtra(ServiceNotAvailable.INTENT_ERR_MSG, dispMsg);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
	}

	public void exitApplicationAliveService() {
		// Ends the process at once; no lifecycle callbacks run, so onPause does not save the DB.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/*============================================================================================*/
	public void showErrDialogRetryOKClick(Exception e) {
		// Starts this same class again with CLEAR_TOP and no extras from the original intent; with
		// CLEAR_TOP and no SINGLE_TOP, a standard-launch instance already in the task is finished
		// and created anew.
		Intent it=new Intent(this, this.getClass());
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
	}

	/*============================================================================================*/
	public void showErrDialogRetryNoClick(Exception e) {
		// ダイアログ消す
		finish();
	}

	/*============================================================================================*/
	/**
	 * Override<br>
	 * falseを返すとMAPFException時の共通ダイアログを表示しない
	 * @param exception 例外<br>
	 */
	/*============================================================================================*/
	protected boolean doMAPFExceptionDialog(MAPFException exception) {
		// Default true shows the common dialogs; overriding to return false hands the
		// MAPFException to the subclass and doException then shows nothing.
		return true;
	}

	/**
	 * 失敗時、終了
	 */
	/*============================================================================================*/
	public void showErrDialogNoticeFinishOKClick(Exception e) {
		// Default action for the finish notice; subclasses override it for other outcomes.
		finish();
	}

	protected int getMoraTheme() {
		return R.style.Mora_Theme;
	}

	protected int getTitleLayoutResId() {
		return R.layout.common_header_line;
	}

	// 原因を辿って指定クラスの例外が含まれるか判定する
	/*============================================================================================*/
	public <E extends Throwable> boolean checkCause(Throwable t, Class<E> eClass) {
		// Recurses down getCause until a class name matches or the chain ends with null; for
		// example a RuntimeException caused by SQLiteFullException returns true on the second
		// step.
		if(t == null || eClass == null) return false;
		if(t.getClass().getName().equals(eClass.getName())) {
			MLog.i("");
			return true;
		}else{
			return checkCause(t.getCause(), eClass);
		}
	}

	/*============================================================================================*/
	public BaseBean getIntentBean(String bundleKey) {
		// Returns null when the extra is absent and throws ClassCastException when it is not a
		// BaseBean.
		return (BaseBean)getIntent().getSerializableExtra(bundleKey);
	}

	/*============================================================================================*/
	@Override
	public void startActivity(Intent it) {
		// Every launch from any screen, including those started inside dialogs and menus, stops
		// the jacket view first.
		ProgressingJacketView.shutdownActivity();
		super.startActivity(it);
	}

	@Override
	public void startActivityForResult(Intent it, int requestCode) {
		// Same shutdown for launches that expect a result.
		ProgressingJacketView.shutdownActivity();
		super.startActivityForResult(it, requestCode);
	}

	protected void setSleepMode(boolean on) {
		Window w =  getWindow();
		// true adds FLAG_KEEP_SCREEN_ON so the screen stays on while this window is shown; false
		// clears it.
		if(on) {
			w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/*==============================================================*/
	/**
	 * ImageViewのhiresアイコンを切り替える
	 * @param image ロゴが入っているImageView
	 * @param version
	 */
	/*==============================================================*/
	public void setHiresIcon(ImageView image, int version) {
		// Only versions 12 and 13 show the icon; every other value hides it.
		if(version == 12 || version == 13) {
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}
	}

	/**
	 * ImageViewのビデオアイコンを切り替える
	 * @param image ロゴが入っているImageView
	 * @param category
	 * @param subCategory
	 */
	public void setTypeImageView(ImageView image, String category, String subCategory, int num) {
		try {
			// A non-numeric subCategory throws NumberFormatException, which is caught and logged,
			// leaving the image unchanged.
			setTypeImageView(image, category, Integer.parseInt(subCategory), num);
		} catch (Exception ex) {
			MLog.e("setTypeImageView error:" + ex.getMessage(), ex);
		}
	}

	/**
	 * ImageViewのビデオアイコンを切り替える
	 * @param image ロゴが入っているImageView
	 * @param category
	 * @param subCategory
	 */
	public void setTypeImageView(ImageView image, String category, int subCategory, int num) {
		try {
			int imageResId = Integer.MIN_VALUE;
			// Only two pairs show an icon: category "1" with sub-category 2 gives the single video
			// image, category "0" with 2 gives the album video image; all other pairs hide the
			// view.
			if("1".equals(category)) { // category:1
				if(subCategory == 2) {
					imageResId = R.drawable.type_video_single;
				}
			} else {
				if("0".equals(category)) { // category:0
					if(subCategory == 2) {
						imageResId = R.drawable.type_video_album;
					}
				}
			}

			if(imageResId != Integer.MIN_VALUE) {
				image.setImageResource(imageResId);
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			MLog.e("setTypeImageView error:" + ex.getMessage(), ex);
		}
	}

	/**
	 * ImageViewのtypebarを切り替える
	 * @param image ロゴが入っているImageView
	 * @param version
	 */
	public void setTypeBarIcon(ImageView image, int version) {
		// Versions 10, 11, 15 and 12 or 13 each pick a bar image; any other value leaves the
		// current image in place rather than hiding it.
		switch (version) {
			case 10:
				image.setImageResource(R.drawable.bar_music);
				break;
			case 11:
				image.setImageResource(R.drawable.bar_video);
				break;

			case 15:
				image.setImageResource(R.drawable.bar_lossless);
				break;
			case 13:
			case 12:
				image.setImageResource(R.drawable.bar_highreso);
				break;

			default:
				break;
		}
	}

	/**
	 * Builds the price button text. Coupon flag "1" wins first, then not purchasable (album-only
	 * or no-purchase text), otherwise the price; album items that can be bought get a buy-album
	 * line first. Example: album, purchasable, no coupon, price 2500 gives the buy-album line then
	 * Util.getMoneyComma(2500) and the currency text.
	 */
	public void setContentsMenuLayout(View contentsMenuLayout, boolean isAlbum, boolean isPurchasable,
	                                  boolean isPurchaseAlbum, String couponFlag, String productRight, int albumPrice) throws Exception {
		TextView priceTv = (TextView) contentsMenuLayout.findViewById(R.id.Music_Price);
		boolean isReversal = false;
		String priceStr = "";
		// アルバムで購入可能な場合
		if (isAlbum && isPurchasable) {
			priceStr += getString(R.string.COMMON_STR_BUY_ALBUM) + "\n";
		}
		if ("1".equals(couponFlag)) {
			//クーポンフラグON
			isReversal = true;
			priceStr = priceStr + getString(R.string.COMMON_STR_BUY_COUPON);
		} else if (!isPurchasable) { //購入不可
			isReversal = true;
			if(isPurchaseAlbum){
				priceStr = priceStr + getString(R.string.MUSICPACKAGE_ALBUM_ONLY);

			}else{
				priceStr = priceStr + getString(R.string.COMMON_STR_CONTENTS_MENU_NO_PURCHASE);
			}
		} else {
			// 購入可
			isReversal = false;
			// When Util.isPrFlag is true for productRight the shown price is forced to 0.
			boolean isPrFlag = Util.isPrFlag(productRight);

			priceStr += Util.getMoneyComma(isPrFlag ? 0 : albumPrice) + getString(R.string.COMMON_STR_MONEY_EN);
		}
		priceTv.setText(priceStr);
		// Coupon and not-purchasable cases use the reversed white button colors; the purchasable
		// case uses the blue button with white text.
		if (isReversal) {
			setContentsMenuLayoutReversalColor(contentsMenuLayout);
		} else {
			contentsMenuLayout.setBackgroundResource(R.drawable.btn_blue_lighatblue_selector);
			priceTv.setTextColor(Color.parseColor("#FFFFFF"));
		}
	}

	/**
	 * 価格を取得する
	 *
	 * @param productRight
	 * @param price
	 * @return
	 */
	public String getContentsMenuPriceText(String productRight, int price) {
		// Same formula as the purchasable branch above, so the two always show the same price for
		// the same inputs.
		boolean isPrFlag = Util.isPrFlag(productRight);

		return Util.getMoneyComma(isPrFlag ? 0 : price) + getString(R.string.COMMON_STR_MONEY_EN);
	}

	public void setContentsMenuLayoutReversalColor(View contentsMenuLayout) {
		contentsMenuLayout.setBackgroundResource(R.drawable.btn_white_blue_selector);
		TextView menuText = (TextView) contentsMenuLayout.findViewById(R.id.Music_Price);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From Android 6.0 the theme-aware overload is used with a null theme; the older
			// one-argument call is used below that.
			menuText.setTextColor(getResources().getColorStateList(R.drawable.btn_white_blue_text_selector, null));
		} else {
			menuText.setTextColor(getResources().getColorStateList(R.drawable.btn_white_blue_text_selector));
		}
	}

	protected static int parseColor(int[] colorArray) {
		// Takes the first three entries as red, green and blue, each 0 to 255, and makes an opaque
		// color; {255, 0, 0} gives 0xFFFF0000.
		return Color.rgb(colorArray[0], colorArray[1], colorArray[2]);
	}

	// 背景と文字のカラーセット
	// ----------------------------------------
	// toolbarの背景色
	public void setActionbarBG() {
		// A layout without the toolbar or its underline view makes this throw, which is caught and
		// logged, leaving the default colors.
		try {
			int toolBarBgColor = ColorSetting.getToolBarBgColor(colorId);
			Toolbar toolbar = (Toolbar)findViewById(R.id.mora_toolbar);
			toolbar.setBackgroundColor(toolBarBgColor);
			int toolBarUnderLineColor = ColorSetting.getToolBarUnderLineColor(colorId);
			FrameLayout toolBarUnderLineLayout = (FrameLayout)findViewById(R.id.mora_toolbar_under_line);
			toolBarUnderLineLayout.setBackgroundColor(toolBarUnderLineColor);
		} catch (Exception ex) {
			MLog.e(ex.getMessage());
		}
	}

	// BGカラーの適用 start***************************************************************************
	private void setViewBgColor(View template, int viewBgColor) {
		if(template == null) return;
		else {
			try {
				// List and grid views also get the cache color hint so their scrolling background
				// matches the new color.
				if(template instanceof ListView
						|| template instanceof FlickListView
						|| template instanceof GridView) {
					((AbsListView)template).setCacheColorHint(viewBgColor);
				}
				template.setBackgroundColor(viewBgColor);
			} catch (Exception ex) {
				MLog.e(ex.getMessage());
			}
		}
	}
	// BGカラーの適用 end*****************************************************************************

	// 文字カラーの適用 start*************************************************************************
	private void setTextColor(View template, int textColor) {
		// A null view is ignored, as are views of types not listed below.
		if(template == null) return;
		else {
			try {
				if (template instanceof TextView) {
					((TextView) template).setTextColor(textColor);
				} else if (template instanceof RadioButton) {
					((RadioButton) template).setTextColor(textColor);
				} else if (template instanceof CheckBox) {
					((CheckBox) template).setTextColor(textColor);
				} else if (template instanceof MarqueeView) {
					((MarqueeView) template).setTextColor(textColor);
				}
			} catch (Exception ex) {
				MLog.e(ex.getMessage());
			}
		}
	}
	// 文字カラーの適用 end***************************************************************************

	public void setBGColor(int layoutId) {
		// findViewById returns null for an id missing from the layout, and setViewBgColor then
		// does nothing.
		setBGColor(findViewById(layoutId));
	}

	public void setBGColor(View template) {
		int color;
		try {
			// Every color helper reads ColorSetting with colorId at call time; they differ only in
			// which color slot they ask for.
			color = ColorSetting.getBgColor(colorId);
			setViewBgColor(template, color);
		} catch (Exception ex) {
			MLog.e(ex.getMessage());
		}
	}

	public void setTitleBgColor(int layoutId) {
		setTitleBgColor(findViewById(layoutId));
	}

	public void setTitleBgColor(final View template) {
		int color;
		try {
			color = ColorSetting.getTitleBgColor(colorId);
			setViewBgColor(template, color);
		} catch (Exception ex) {
			MLog.e(ex.getMessage());
		}
	}

	/**
	 * The title, text1 to text4 helpers all follow one pattern: look up the slot's color for
	 * colorId and apply it as text color; lookup failures are logged and the view is left
	 * unchanged.
	 */
	public void setTitleTxtColor(int layoutId) {
		setTitleTxtColor(findViewById(layoutId));
	}

	public void setTitleTxtColor(final View template) {
		int color;
		try {
			color = ColorSetting.getTitleTextColor(colorId);
			setTextColor(template, color);
		} catch (Exception ex) {
			MLog.e(ex.getMessage());
		}
	}

	public void setText1Color(int layoutId) {
		setText1Color(findViewById(layoutId));
	}

	public void setText1Color(final View template) {
		int color;
		try {
			color = ColorSetting.getText1Color(colorId);
			setTextColor(template, color);
		} catch (Exception ex) {
			MLog.e(ex.getMessage());
		}
	}

	public void setText2Color(int layoutId) {
		setText2Color(findViewById(layoutId));
	}

	public void setText2Color(final View template) {
		int color;
		try {
			color = ColorSetting.getText2Color(colorId);
			setTextColor(template, color);
		} catch (Exception ex) {
			MLog.e(ex.getMessage());
		}
	}

	public void setText3Color(int layoutId) {
		setText3Color(findViewById(layoutId));
	}

	public void setText3Color(final View template) {
		int color;
		try {
			color = ColorSetting.getText3Color(colorId);
			setTextColor(template, color);
		} catch (Exception ex) {
			MLog.e(ex.getMessage());
		}
	}

	public void setText4Color(int layoutId) {
		setText4Color(findViewById(layoutId));
	}

	public void setText4Color(final View template) {
		int color;
		try {
			color = ColorSetting.getText4Color(colorId);
			setTextColor(template, color);
		} catch (Exception ex) {
			MLog.e(ex.getMessage());
		}
	}

	public IMoraPlayerService getMoraPlayerService() {
		return mMoraPlayerService;
	}

	public MoraPlayerListBean getMoraPlayerListBean() {
		return mMoraPlayerListBean;
	}

	public ProgressCircle getProgressCircle() {
		return mProgressCircle;
	}

	public void setProgressCircle(ProgressCircle p) {
		mProgressCircle = p;
	}

	public Map<String, MoraPlayerListenViewBean> getListenViewBeanMap() {
		return mListenViewBeanMap;
	}

	// 試聴状態の変化時に呼ばれる。継承クラスでOverrideする
	public void updateListenView(final int status, final String currentId) {
	}

	/**
	 * Hook called when playback status first becomes 2; the base does nothing.
	 */
	protected void sendListenFromService() {
	}

	/**
	 * Replaced with each non-null bean the service sends through updateStatus.
	 */
	protected MoraPlayerListBean mMoraPlayerListBean = new MoraPlayerListBean();
	protected ProgressCircle mProgressCircle = null;

	// 試聴サービスとの接続状態
	private boolean mMoraPlayerActive = false;
	/**
	 * Posts forwarded exceptions to the main thread, since service callbacks can arrive on a
	 * binder thread.
	 */
	private Handler mMoraPlayerHandler = new Handler(Looper.getMainLooper());
	/**
	 * Last status seen; it starts at 0, so the first status of 2 counts as the start of playback.
	 */
	protected int beforeMoraPlayerStatus = 0;
	protected Map<String, MoraPlayerListenViewBean> mListenViewBeanMap = new HashMap<>();
	protected IMoraPlayerService mMoraPlayerService;

	private static final String SERVICE_CONNECTION_LOG_TAG = "MoraPlayerServiceConnection->";
	/**
	 * Once bound, the binder is wrapped and this screen's callback registered; on disconnect the
	 * reference is cleared, which lets bindMoraPlayerService bind again.
	 */
	private ServiceConnection mMoraPlayerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MLog.d(SERVICE_CONNECTION_LOG_TAG + "onServiceConnected");
			mMoraPlayerService = IMoraPlayerService.Stub.asInterface(service);
			try {
				mMoraPlayerService.addListener(mMoraPlayerServiceListener);
			} catch (Throwable e) {
				MLog.e(SERVICE_CONNECTION_LOG_TAG + "onServiceConnected error" + e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MLog.d(SERVICE_CONNECTION_LOG_TAG + "onServiceDisconnected");
			mMoraPlayerService = null;
		}
	};

	private IMoraPlayerServiceCallback mMoraPlayerServiceListener = new IMoraPlayerServiceCallback.Stub() {
		@Override
		public void updateStatus(final MoraPlayerListBean moraPlayerListBean) throws RemoteException{
			// Null updates are ignored and keep the previous bean.
			if(moraPlayerListBean == null) return;
			mMoraPlayerListBean = moraPlayerListBean;

			// 再生開始時
			if(beforeMoraPlayerStatus != 2
					&& mMoraPlayerListBean.getStatus() == 2) {
				sendListenFromService();
			}
			// Every status except 5 closes the current dialog first, so status 1 replaces the
			// reading dialog on each update.
			if(mMoraPlayerListBean.getStatus() != 5) closeFragmentDialog();
			String currentId = "";
			switch(mMoraPlayerListBean.getStatus()) {
				case 1:
					// 試聴データ読込中
					showProgressAlertDialog(null, getString(R.string.COMMON_STR_LISTEN_DATA_READING), false, null);
					break;
				// Status 2 sets the circle to the track's position and duration and builds
				// currentId from the track id plus the prefecture when present; for example id 123
				// with prefecture "a" gives "123a".
				case 2:
					if(mProgressCircle != null) {
						mProgressCircle.setProgressMax(mMoraPlayerListBean.getCurrentTrackDuration());
						mProgressCircle.setProgress(mMoraPlayerListBean.getCurrentTrackPosition());
						mProgressCircle.invalidate();
					}
					currentId = String.valueOf(mMoraPlayerListBean.getCurrentTrackId());
					if(mMoraPlayerListBean.getCurrentPrefecture() != null) {
						currentId += mMoraPlayerListBean.getCurrentPrefecture();
					}
					break;
				default:
					break;
			}
			// On a status change the circle is reset to 0 of 100 and updateListenView is told.
			// Example: going from 1 to 2, the circle is first set to the track position, then
			// reset to 0 here; real progress appears on the next update with status 2.
			if(beforeMoraPlayerStatus != mMoraPlayerListBean.getStatus()) {
				MLog.d(SERVICE_CONNECTION_LOG_TAG + "updateStatus status:" + mMoraPlayerListBean.getStatus()
						+ " currentId:" + mMoraPlayerListBean.getCurrentTrackId());
				if(mProgressCircle != null) {
					mProgressCircle.setProgressMax(100);
					mProgressCircle.setProgress(0);
					mProgressCircle.invalidate();
				}
				updateListenView(mMoraPlayerListBean.getStatus(), currentId);
			}
			beforeMoraPlayerStatus = mMoraPlayerListBean.getStatus();
		}

		@Override
		public void doException(int errorCode, byte [] exception) throws RemoteException{
			ObjectInputStream in = null;
			try {
				closeFragmentDialog();
				in = new ObjectInputStream(new ByteArrayInputStream(exception));
				final Exception e = (Exception)in.readObject();
				if(mMoraPlayerActive) {
					mMoraPlayerHandler.post(new Runnable() {
						@Override
						public void run() {
							MoraActivity.this.doException(e);
						}
					});
				}
			} catch (Exception e) {
				MLog.e("DownloadList.mServiceListener.doException", e);
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch (Exception srie) {
						;
					}
				}
			}
		}
	};

	/**
	 * Turns on exception forwarding and binds through the application context only when no service
	 * reference is held; the reference is filled later by onServiceConnected.
	 */
	protected void bindMoraPlayerService() {
		mMoraPlayerActive = true;
		// サービス接続
		try {
			if(mMoraPlayerService == null) {
				Intent it = new Intent();
				it.setClass(getApplicationContext(), MoraPlayerService.class);
				it.setAction(IMoraPlayerService.class.getName());
				getApplicationContext().bindService(it, mMoraPlayerServiceConnection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception bindEx) {
			MLog.e(SERVICE_CONNECTION_LOG_TAG + "bindMoraPlayerService() bindService error", bindEx);
		}
	}

	/**
	 * Turns forwarding off first, then asks the service to finish and removes the callback before
	 * unbinding, so no further updates reach this screen; unbind and stop failures are logged
	 * only.
	 */
	protected void unBindMoraPlayerService() {
		mMoraPlayerActive = false;
		// サービスリスナー解除
		try {
			if(mMoraPlayerService != null) {
				mMoraPlayerService.finish();
				mMoraPlayerService.removeListener(mMoraPlayerServiceListener);
			}
		} catch (Exception removeLisErr) {
			MLog.e(SERVICE_CONNECTION_LOG_TAG + "unBindMoraPlayerService() removeListener error", removeLisErr);
		}
		// サービス接続解除・終了
		try {
			if(mMoraPlayerServiceConnection != null) {
				getApplicationContext().unbindService(mMoraPlayerServiceConnection);
				stopService(new Intent(this, MoraPlayerService.class));
			}
		} catch (Exception unBindErr) {
			MLog.e(SERVICE_CONNECTION_LOG_TAG + "unBindMoraPlayerService() unbindService error", unBindErr);
		}
		// 接続をnullにする
		mMoraPlayerService = null;
	}

	/*============================================================================================*/
	protected NonConfigrationInstanceCacher nonConfigInstanceCacher = new NonConfigrationInstanceCacher();
	/**
	 * Filled in onCreate from the retained configuration object, or null on a fresh start;
	 * subclasses read it in customOnCreate.
	 */
	protected Object nonConfigurationInstance = null;

	public static final String INTENT_SOURCE_ACTIVITY = "sourceActivity";
	public static final String INTENT_NEXT_ACTIVITY = "nextActivity";

	/*============================================================================================*/
	/**
	 * アプリ強制アップデートダイアログを表示する
	 */
	public void showUpdateForceFragmentDialog() {
		// Every button ends in finishApp, so the app exits whether or not the store page opened.
		showAlertDialog(0, getString(R.string.COMMON_STR_APP_UPDATE_TITLE), getString(R.string.COMMON_STR_APP_UPDATE_FORCE_MSG),
				getString(R.string.COMMON_STR_APP_UPDATE_GO), getString(R.string.COMMON_STR_APP_UPDATE_FORCE_CANCEL_BTN), true,
				new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						closeFragmentDialog();
						Uri uri = Uri.parse("market://details?id=" + getString(R.string.app_package_name));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						if(AndroidUtil.checkStartIntent(getApplicationContext(), intent, 4)) {
							startActivity(intent);
						}
						finishApp();
					}

					@Override
					public void onAlertDialogNegativeClick() {
						finishApp();
					}

					@Override
					public void onAlertDialogCancel() {
						finishApp();
					}
				}
		);
	}

	/**
	 * アプリアップデート推奨ダイアログを表示する
	 */
	public void showUpdateRecommendInitFragmentDialog() {
		// OK opens the store and exits like the forced update; No and cancel set the recommend
		// flag and recreate the screen without animation.
		showAlertDialog(0, getString(R.string.COMMON_STR_APP_UPDATE_TITLE), getString(R.string.COMMON_STR_APP_UPDATE_RECOMMEND_MSG),
				getString(R.string.COMMON_STR_APP_UPDATE_GO), getString(R.string.COMMON_STR_APP_UPDATE_RECOMMEND_CANCEL_BTN), true,
				new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						closeFragmentDialog();
						Uri uri = Uri.parse("market://details?id=" + getString(R.string.app_package_name));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						if(AndroidUtil.checkStartIntent(getApplicationContext(), intent, 4)) {
							startActivity(intent);
						}
						finishApp();
					}

					@Override
					public void onAlertDialogNegativeClick() {
						StaticInfo.setUpdateRecommendFlg(true);
						forceRecreate();
					}

					@Override
					public void onAlertDialogCancel() {
						StaticInfo.setUpdateRecommendFlg(true);
						forceRecreate();
					}
				}
		);
	}

	/**
	 * ネットワーク未接続時のリトライダイアログを表示する
	 */
	public void showNetworkRetryFragmentDialog() {
		// OK recreates the screen unless the retry type is FORCE_RESTART, in which case the dialog
		// only closes; No and cancel exit the app.
		showAlertDialog(0, getString(R.string.ERR_MSG_NOT_CONNECT_NETWORK_RETRY_TITLE), getString(R.string.ERR_MSG_NOT_CONNECT_NETWORK_RETRY_MSG),
				getString(R.string.ERR_MSG_NOT_CONNECT_NETWORK_RETRY_OK), getString(R.string.ERR_MSG_NOT_CONNECT_NETWORK_RETRY_CANCEL), true,
				new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						closeFragmentDialog();
						if(mRetryType != RETRY_TYPE_FORCE_RESTART) {
							recreate();
							MLog.d("MoraActivity.showNetworkRetryFragmentDialog()- Recreated the screen.");
						}
					}

					@Override
					public void onAlertDialogNegativeClick() {
						finishApp();
					}

					@Override
					public void onAlertDialogCancel() {
						finishApp();
					}
				}
		);
	}

	/**
	 * 自動サインインのパスワード不一致ダイアログを表示する
	 */
	public void showAutoSignInUnMatchPassDialog() {
		// Not cancelable; OK opens the sign-in screen and closes this one.
		showAlertDialog(0, null, "EH1011203\n" + getString(R.string.ERR_AUTO_SIGNIN_UNMATCH_PASS), getString(R.string.COMMON_STR_OK), null, false,
				new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						startActivity(new Intent(MoraActivity.this, AccountSigninInput.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						finish();
					}

					@Override
					public void onAlertDialogCancel() {

					}

					@Override
					public void onAlertDialogNegativeClick() {

					}
				}
		);
	}

	/**
	 * アニメーションなしで画面を再生成する
	 */
	public void forceRecreate() {
		// Reuses this screen's own intent so its extras survive; overridePendingTransition(0, 0)
		// after both finish and start suppresses the closing and opening animations.
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	// アプリ終了
	private void finishApp() {
		// The exit flag makes each MoraActivity that resumes after this finish itself in onResume;
		// on tablets the store web view is opened first with true as its flag.
		Property.setNeedExitApplication(true);
		if(WebStoreAction.isTablet(this)) {
			WebStoreView.start(this, Property.getStoreTopUrlHttp(), true);
		}
		finish();
	}

	/***********************************************************************************************
	 * DialogFragment
	 **********************************************************************************************/
	/**
	 * アラートダイアログのリスナー
	 */
	private AlertDialogFragment.AlertDialogListener mAlertDialogListener = null;
	/**
	 * リスト選択ダイアログのリスナー
	 */
	private SelectItemDialogFragment.SelectItemDialogListener mSelectItemDialogListener = null;
	/**
	 * プログレスダイアログのリスナー
	 */
	private ProgressDialogFragment.ProgressDialogListener mProgressDialogListener = null;
	/**
	 * チェックボクスダイアログのリスナー
	 */
	private CheckBoxDialogFragment.CheckBoxDialogListener mCheckBoxDialogListener = null;
	/**
	 * ラジオボタンダイアログのリスナー
	 */
	private SingleChoiceDialogFragment.SingleChoiceDialogListener mSingleChoiceDialogListener = null;
	/**
	 * サインインダイアログのキャンセルリスナー
	 */
	private View.OnClickListener mSignInDialogCancelListener = null;

	/**
	 * Static so only one fragment dialog is tracked across all screens; every show method closes
	 * the current one before replacing this reference.
	 */
	static public DialogFragment mDialogFragment = null;

	/**
	 * ダイアログを閉じる
	 */
	public void closeFragmentDialog() {
		// Calls onDismiss directly instead of dismiss(), and keeps the reference, so a later call
		// repeats onDismiss on the same fragment.
		try {
			if(mDialogFragment != null) {
				// 表示中のダイアログを閉じる(参照はnullにしない)
				mDialogFragment.onDismiss(mDialogFragment.getDialog());
			}
		} catch (Exception ex) {
			MLog.e("closeDialog error:" + ex.getMessage(), ex);
		}
	}

	/**
	 * アラートダイアログを表示する<br>
	 * @param itemResId リソースID
	 * @param title ダイアログのタイトル
	 * @param message ダイアログ本文
	 * @param positiveText ダイアログのPositiveボタンの表示テキスト
	 * @param negativeText ダイアログのNegativeボタンの表示テキスト
	 * @param isCancelable ダイアログのキャンセル可否
	 * @param listener ダイアログの各種イベントリスナー
	 */
	public void showAlertDialog(int itemResId, String title, String message, String positiveText, String negativeText, boolean isCancelable, AlertDialogFragment.AlertDialogListener listener) {
		// The listener is stored before the fragment is shown; the fragment's events reach this
		// activity's onAlertDialog methods, which forward to whichever listener the latest show
		// call stored. commitAllowingStateLoss avoids an exception when showing after state has
		// been saved.
		try {
			mAlertDialogListener = listener;
			closeFragmentDialog();
			mDialogFragment = AlertDialogFragment.newInstance(itemResId, title, message, positiveText, negativeText, isCancelable);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(mDialogFragment, null);
			ft.commitAllowingStateLoss();
		} catch (Exception ex) {
			MLog.e(ex.getMessage(), ex);
		}
	}

	public void showAlertDialog(String title, String msg, boolean isCancelable, final boolean isFinish) {
		// OK closes the screen only when isFinish is true; the other events do nothing.
		showAlertDialog(0, title, msg, getString(R.string.COMMON_STR_OK), null, isCancelable,	new AlertDialogFragment.AlertDialogListener() {
					@Override
					public void onAlertDialogPositiveClick() {
						if (isFinish) {
							finish();
						}
					}

					@Override
					public void onAlertDialogCancel() {

					}

					@Override
					public void onAlertDialogNegativeClick() {

					}
				}
		);
	}
	public void showAlertDialog(String title, String msg) {
		// Cancelable and never closes the screen.
		showAlertDialog(title, msg, true, false);
	}

	/**
	 * AlertDialogFragment.AlertDialogListener
	 */
	@Override
	public void onAlertDialogPositiveClick() {
			// Forwards only when a listener is stored; a dialog shown with a null listener does
			// nothing on its buttons.
			if(mAlertDialogListener != null) {
				mAlertDialogListener.onAlertDialogPositiveClick();
			}
	}

	/**
	 * AlertDialogFragment.AlertDialogListener
	 */
	@Override
	public void onAlertDialogNegativeClick() {
		if(mAlertDialogListener != null) {
			mAlertDialogListener.onAlertDialogNegativeClick();
		}
	}

	/**
	 * AlertDialogFragment.AlertDialogListener
	 */
	@Override
	public void onAlertDialogCancel() {
		if(mAlertDialogListener != null) {
			mAlertDialogListener.onAlertDialogCancel();
		}
	}

	/**
	 * プログレスダイアログを表示する<br>
	 * @param title ダイアログのタイトル
	 * @param message ダイアログ本文
	 * @param isCancelable ダイアログのキャンセル可否
	 * @param listener ダイアログの各種イベントリスナー
	 */
	public void showProgressAlertDialog(String title, String message, boolean isCancelable, ProgressDialogFragment.ProgressDialogListener listener) {
		// Same pattern as showAlertDialog, but without a try block, so failures here reach the
		// caller.
		mProgressDialogListener = listener;
		closeFragmentDialog();
		mDialogFragment = ProgressDialogFragment.newInstance(title, message, isCancelable);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(mDialogFragment, null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * ProgressDialogFragment.ProgressDialogListener
	 */
	@Override
	public void onProgressDialogCancel() {
		if(mProgressDialogListener != null) {
			mProgressDialogListener.onProgressDialogCancel();
		}
	}

	/**
	 * リスト選択ダイアログを表示する<br>
	 * @param title ダイアログのタイトル
	 * @param dialogBeans ダイアログに表示するBeanのリスト
	 * @param lastSelectedItem ダイアログに表示する最後に選択した項目
	 * @param listener ダイアログの各種イベントリスナー
	 */
	public void showSelectItemDialogFragment(String title, ArrayList<SelectItemDialogBean> dialogBeans, String lastSelectedItem, SelectItemDialogFragment.SelectItemDialogListener listener ) {
		// The listener is stored and later reached through onSelectItemDialogPosition, which
		// forwards the chosen index.
		mSelectItemDialogListener = listener;

		closeFragmentDialog();
		mDialogFragment = SelectItemDialogFragment.newInstance(title, dialogBeans, lastSelectedItem);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(mDialogFragment, null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * SelectItemDialogFragment.SelectItemDialogListener
	 */
	@Override
	public void onSelectItemDialogPosition(int position) {
		if(mSelectItemDialogListener != null) {
			mSelectItemDialogListener.onSelectItemDialogPosition(position);
		}
	}

	/**
	 * ラジオボタンダイアログを表示する
	 * @param iconId アイコンID
	 * @param title ダイアログのタイトル
	 * @param items ダイアログの選択肢
	 * @param checkedItem ダイアログの初期選択肢
	 * @param isCancelable ダイアログのキャンセル可否
	 * @param listener ダイアログの各種イベントリスナー
	 */
	public void showSingleChoiceDialogFragment(int iconId, String title, String[] items, int checkedItem, boolean isCancelable, SingleChoiceDialogFragment.SingleChoiceDialogListener listener) {
		// The stored listener receives both the choice and the cancel through the forwarding
		// methods below.
		mSingleChoiceDialogListener = listener;
		closeFragmentDialog();
		mDialogFragment = SingleChoiceDialogFragment.newInstance(iconId, title, items, checkedItem,  isCancelable);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(mDialogFragment, null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * SingleChoiceDialogFragment.SingleChoiceDialogListener
	 */
	@Override
	public void onSingleChoiceDialog(int which) {
		if(mSingleChoiceDialogListener != null) {
			mSingleChoiceDialogListener.onSingleChoiceDialog(which);
		}
	}

	/**
	 * SingleChoiceDialogFragment.SingleChoiceDialogListener
	 */
	@Override
	public void onSingleChoiceDialogCancel() {
		if(mSingleChoiceDialogListener != null) {
			mSingleChoiceDialogListener.onSingleChoiceDialogCancel();
		}
	}

	/**
	 * チェックボクスダイアログを表示する
	 * @param itemResId リソースID
	 * @param title ダイアログのタイトル
	 * @param message ダイアログ本文
	 * @param positiveText ダイアログのPositiveボタンの表示テキスト
	 * @param negativeText ダイアログのNegativeボタンの表示テキスト
	 * @param bodyText ダイアログ本文とは別に表示する本文
	 * @param isCancelable ダイアログのキャンセル可否
	 * @param listener ダイアログの各種イベントリスナー
	 */
	public void showCheckBoxDialog(int itemResId, String title, String message, String positiveText, String negativeText, String bodyText , boolean isCancelable, CheckBoxDialogFragment.CheckBoxDialogListener listener) {
		// Same store, close, add and commit order as showAlertDialog, with failures logged.
		try {
			mCheckBoxDialogListener = listener;
			closeFragmentDialog();
			mDialogFragment = CheckBoxDialogFragment.newInstance(itemResId, title, message, positiveText, negativeText, bodyText, isCancelable);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(mDialogFragment, null);
			ft.commitAllowingStateLoss();
		} catch (Exception ex) {
			MLog.e(ex.getMessage(), ex);
		}
	}

	/**
	 * CheckBoxDialogFragment.CheckBoxDialogListener
	 * @param isChecked ダイアログ上のboxの選択状態
	 */
	@Override
	public void onCheckBoxDialogPositiveClick(boolean isChecked) {
		if(mCheckBoxDialogListener != null) {
			mCheckBoxDialogListener.onCheckBoxDialogPositiveClick(isChecked);
		}
	}

	/**
	 * CheckBoxDialogFragment.CheckBoxDialogListener
	 * @param isChecked ダイアログ上のboxの選択状態
	 */
	@Override
	public void onCheckBoxDialogNegativeClick(boolean isChecked) {
		if(mCheckBoxDialogListener != null) {
			mCheckBoxDialogListener.onCheckBoxDialogNegativeClick(isChecked);
		}
	}

	/**
	 * CheckBoxDialogFragment.CheckBoxDialogListener
	 */
	@Override
	public void onCheckBoxDialogCancel() {
		if(mCheckBoxDialogListener != null) {
			mCheckBoxDialogListener.onCheckBoxDialogCancel();
		}
	}

	// ダイアログから送られてきたメッセンジャーのフィールド変数
	private Messenger mPurchaseMessenger;

	/**
	 * ログイン情報がある場合は自動サインインする<br>
	 * ない場合はサインインダイアログを表示する<br>
	 */
	public void beforePurchase(Messenger messenger, View.OnClickListener onClickListener) {

		// Both values are stored for later: the messenger receives the sign-in result in
		// syncSignInMessenger, and the click listener runs if the sign-in dialog is cancelled.
		mPurchaseMessenger = messenger;
		mSignInDialogCancelListener = onClickListener;

		try {
			boolean isLoginFinish = false;

			// Auto sign-in needs three things: a finished login, a password not past its invalid
			// time, and both mail and password stored; otherwise the dialog opens with an empty
			// mail field.
			if(InitAction.isLoginFinish() && !AccountAction.isFinishPasswordInvalidTime()) {
				String mailAddress = TableAccount.getMailAddress(StaticInfo.getAmsUserId());
				String password = TableAccount.getPassword(StaticInfo.getAmsUserId());
				if(!Util.isEmpty(mailAddress) && !Util.isEmpty(password)) {
					isLoginFinish = true;
					syncSignInMessenger(mailAddress, password, true);
				}
			}
			if(!isLoginFinish){
				showSignInDialog("");
			}
		} catch (Exception ex) {
			MLog.e(ex.getMessage(), ex);
			// ここは何もしない
		}
	}

	/**
	 * サインインダイアログを表示する
	 * @param dialogMail ダイアログに表示されるメールアドレス
	 */
	private void showSignInDialog(String dialogMail) {
		// Replaces any current dialog; the mail argument fills the field when the dialog reopens
		// after a failed attempt.
		closeFragmentDialog();
		mDialogFragment = SignInDialogFragment.newInstance(dialogMail);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(mDialogFragment, null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * SignInDialogFragment.SignInDialogListener
	 * @param mail signinDialogの入力メールアドレス
	 * @param pass signinDialogの入力パスワード
	 */
	@Override
	public void onSignInDialog(String mail, String pass) {
		// Dialog input always takes the manual path, which also refreshes the stored account.
		syncSignInMessenger(mail, pass, false);
	}

	/**
	 * SignInDialogFragment.SignInDialogListener
	 */
	@Override
	public void onSignInDialogForgotPassword() {
		AccountAction.pwRemind(this);
	}

	/**
	 * SignInDialogFragment.SignInDialogListener
	 * @param v
	 */
	@Override
	public void onSignInDialogCancel(View v) {
		// Runs only when beforePurchase was given a listener; the authentication coupon path
		// passes none.
		if(mSignInDialogCancelListener != null) {
			mSignInDialogCancelListener.onClick(v);
		}
	}

	/**
	 * ログイン処理を実行する<br>
	 *
	 * @param mail メールアドレス
	 * @param pass パスワード
	 * @param isAutoSignIn 自動ログイン可否
	 */
	private void syncSignInMessenger(final String mail, final String pass, final boolean isAutoSignIn) {
		// Sign-in runs on a MoraThread with a waiting title: run works off the UI thread and its
		// return value, null or the caught exception, is handed to finishSyncMainThread on the UI
		// thread.
		MLog.d("!!!!!!!!!isAutoSignIn:" + isAutoSignIn + "!!!!!!!!!!");

		MoraThread thread = new MoraThread(this);
		thread.setWaittingTitle(getString(R.string.COMMON_STR_DLG_CERTIFICATE));
		MoraThreadListener mtl = new MoraThreadListener() {
			/**
			 * run() must not touch UI thread.<br>
			 * Return value will come to the finishSyncMainThread method.<br>
			 * 本メソッドはUIスレッドをタッチしてはいけない！<br>
			 * 戻り値はfinishSyncMainThreadメソッドに渡される
			 *
			 * @return
			 * @throws Exception
			 */
			@Override
			public Object run() throws Exception {
				try {
					SigninResBean resBean;
					if(isAutoSignIn) {
						resBean = AccountAction.signInAuto();
					} else {
						SigninParamBean paramBean = new SigninParamBean();
						paramBean.mailAddress = mail;
						paramBean.password = pass;

						resBean = AccountAction.signIn(paramBean, false);

						UserReferenceResBean profileResBean = AccountAction.getUserProfile(resBean);
						// If the profile reply has no password, the entered one is kept so the
						// stored account still has it for later auto sign-in.
						if(Util.isEmpty(profileResBean.password)) {
							profileResBean.password = pass;
						}

						AccountAction.updateAccount(AccountAction.getUserRegisterBean(profileResBean), resBean.moraUserId);
					}

					// A successful sign-in resets the password invalid time, so the next
					// beforePurchase can auto sign in again.
					AccountAction.setPassWordInvalidEndTime(false);
					if(mPurchaseMessenger != null) {
						mPurchaseMessenger.sendMessage(resBean);
						// The worker thread blocks here until the purchase handler finishes, so
						// the waiting dialog stays up through the purchase step.
						mPurchaseMessenger.waitForHandlerEnd();
					}
				} catch (Exception sie) {
					MLog.e(sie.getMessage(), sie);
					return sie;
				}
				return null;
			}

			/**
			 * finishSyncMainThread is called back with the return value from the run method.<br>
			 * You can touch the UI here.<br>
			 * finishSyncMainThreadメソッドは、runメソッドからの戻り値で呼び戻される。ここではUIを触ることができる。
			 *
			 * @param obj
			 * @throws Exception
			 */
			@Override
			public void finishSyncMainThread(Object obj) throws Exception {
				// Format, length and wrong-password errors, and unregistered or removed mail
				// errors from a sign-in reply, reopen the dialog with the mail filled in plus a
				// toast; every other exception goes to doException, and a null result does
				// nothing.
				if(obj instanceof MAPFException) {
					MAPFException mapfe = (MAPFException) obj;
					if(mapfe.getBaseResBean() instanceof SigninResBean) {
						int resultCode = ResultCode.getKind(mapfe);
						if(resultCode == ResultCode.KIND_MEP_FORMAT
								|| resultCode == ResultCode.KIND_MEP_LENGTH){
							showSignInDialog(mail);
							Toast.makeText(getApplicationContext(), R.string.ERR_MSG_WRONG_PASSWORD, Toast.LENGTH_SHORT).show();
							return;
						}
						//メールアドレスが登録されていない
						if(resultCode == ResultCode.KIND_HTK_REMOVED_ACCOUNT_1011
								|| resultCode == ResultCode.KIND_HTK_NO_ACCOUNT_1011){
							showSignInDialog(mail);
							Toast.makeText(getApplicationContext(), R.string.ERR_MSG_NOT_REGIST_MAILADDRESS, Toast.LENGTH_SHORT).show();
							return;
						}
						if(resultCode == ResultCode.KIND_HTK_DIFFERENT_PASSWORD){
							showSignInDialog(mail);
							Toast.makeText(getApplicationContext(), R.string.ERR_MSG_WRONG_PASSWORD, Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}

				if (obj instanceof Exception) {
					Exception e = (Exception) obj;
					MoraActivity.this.doException(e);
				}
			}
		};
		// Nothing runs until start is called with the listener.
		thread.start(mtl);
	}

	// 状態保存は行わない
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	// ***********************************************************************************************
}
