/*
 * Shows one purchase-history list fetched with a single GET, letting the user filter it by kind,
 * sort it four ways and switch between list and tile layouts. threadOnCreate and onRefresh fill
 * loadedBeanList from the server. layoutListView then copies it through filter and the sort into
 * viewableBeanList and builds the adapter, whose row listeners read beans by position through
 * getBean. A row click or double tap records mClickItemPosition, and the purchase, package and
 * bookmark handlers read that field later, so it must be set before they run. Sort, filter and
 * tile changes do not re-sort in place: spinnerClick relaunches the activity with the modes as
 * extras.
 */
package jp.co.selrolix.moraroid.activity.menu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.selrolix.moraroid.activity.music.MusicAction;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.search.FlickSearchListener;
import jp.co.selrolix.moraroid.activity.search.ForwardingDiscography;
import jp.co.selrolix.moraroid.adapter.ContentsMenuAdapter;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.bean.ContentsMenuBean;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResBean;
import jp.co.selrolix.moraroid.bean.meta.PurchaseHistoryResultResBean;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.fragment.dialog.SingleChoiceDialogFragment;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Purchase;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemDoubleTapListener;
import jp.co.selrolix.moraroid.view.OnListViewItemFlickListener;
import jp.co.selrolix.moraroid.widget.FlickListViewBookmark;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moraroid.widget.ListViewNaviAdapter;
import jp.co.selrolix.moraroid.widget.MoraSwipeRefreshLayout;
import jp.co.selrolix.moraroid.widget.ProgressingJacketView;
import jp.co.selrolix.moratouch.R;

public class PurchaseHistoryEvery extends ThreadActivity implements SwipeRefreshLayout.OnRefreshListener{

	/**
	 * Extra keys that carry the sort and filter modes into the relaunched instance built by
	 * spinnerClick and read back in threadOnCreateInit.
	 */
	private final String INTENT_SORT_MODE 	= "sortMode";
	private final String INTENT_FILTER_MODE 	= "filterMode";

	private final static int SORT_ARTIST 	= 1;	//アーティスト順
	private final static int SORT_TITLE  	= 2;	//曲名順
	private final static int SORT_PURCHASE_DATE 	= 3;	//購入日降順
	private final static int SORT_PURCHASE_PREF 	= 4;	//購入エリア順
	/**
	 * Holds one of the four SORT_ constants; the sort dialog uses its own indices (0 date, 1
	 * title, 2 artist, 3 area), which onOptionsItemSelected maps both ways.
	 */
	private int mSortMode = SORT_PURCHASE_DATE;

	/**
	 * Filtered and sorted copy rebuilt by every layoutListView call; row positions index this
	 * list, not loadedBeanList, and it stays null until the first layout.
	 */
	private List<PurchaseHistoryResultResBean> viewableBeanList;

	/**
	 * Raw entries of the last server response; getResponseBean clears and refills it, and filter
	 * copies from it, so it is never reordered.
	 */
	private List<PurchaseHistoryResultResBean> loadedBeanList = new ArrayList<PurchaseHistoryResultResBean>();
	/**
	 * totalListCount is the server's reported total, while pageListCount starts as the number of
	 * entries received and is overwritten by filter with the filtered count.
	 */
	private int totalListCount = 0;
	private int pageListCount = 0;
	/**
	 * 0 shows every entry; 1 keeps kind 2, 2 keeps kind 1 and 3 keeps kind 3, as labelled in
	 * filter.
	 */
	private int filterMode=0;

	private TrackListBean ptrackListBean;
	/**
	 * Set to the display width in tile mode; each tile image is a square of a quarter of it, e.g.
	 * 1080 gives 270 by 270.
	 */
	private int dipSize = 0;	//for tile view
	/**
	 * Written by row click, row menu click and double tap, and read afterwards by the menu
	 * handlers, so they act on the last touched row.
	 */
	private int mClickItemPosition;

	private MusicAction bookmarkAction	= new MusicAction();

	private OnListViewGetViewListener tileViewListener;
	private OnListViewGetViewListener listViewListener;
	private OnListViewItemClickListener contentClick;
	private OnListViewItemFlickListener historyFlickListener;
	private OnListViewItemDoubleTapListener historyDoubleTapListener;

	/**
	 * Callback for an action mode with no items; threadFinishListener starts a mode with it and
	 * finishes it at once.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

		}

		@Override
		public boolean onCreateActionMode( ActionMode mode,
				Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode,
				MenuItem item) {
			return false;
		}
	};

	public PurchaseHistoryEvery(){
		// For entries whose migrationFlg is "1" the flick is cleared and Integer.MIN_VALUE is sent
		// as materialNo in place of the entry's own number.
		historyFlickListener = new FlickSearchListener(this, new ForwardingDiscography(){
			@Override
			public void setForwardingHint( Intent intent, int position ){
				if( "1".equals(getBean(position).migrationFlg)){
					((FlickListViewBookmark)mListView).clearFlicking();
					intent.putExtra("materialNo", Integer.MIN_VALUE);
				}else{
					intent.putExtra("materialNo", getBean(position).materialNo );
				}
			}
		});
		historyDoubleTapListener = new OnListViewItemDoubleTapListener(){
			private static final long serialVersionUID = 1L;
			@Override
			public void onDoubleTap(View v, int position ) throws Exception{
				// Migration entries ignore double taps; others record the position first because
				// packageHandler reads the bean through mClickItemPosition.
				if( "1".equals(getBean(position).migrationFlg)){ return; }
				mClickItemPosition = position;
				packageHandler.onClick(v);
			}
		};

		tileViewListener = new OnListViewGetViewListener(){
			private static final long serialVersionUID = 1L;

			@Override
			public View onGetView(final Context context, int position, View convertView, ViewGroup parent) throws Exception {
				// getBean returns null past the end of viewableBeanList, which is the case for the
				// single error row layoutListView adds when nothing is shown, so the row gets the
				// no-history message.
				PurchaseHistoryResultResBean bean = getBean(position);
				if (bean == null) {
					TextView errMsg = (TextView)convertView.findViewById(R.id.Err_Msg);
					errMsg.setText(R.string.ERR_MSG_NOT_HAVE_PURCHASE_HISTORY);
					setTitleBgColor(convertView);
					setTitleTxtColor(errMsg);
					return convertView;
				}else{
					ProgressingJacketView iv = (ProgressingJacketView)convertView.findViewById(R.id.CoverArt);
					iv.setIsCache(false);

					convertView.findViewById(R.id.purchaseHistory_thumb_layout).setPadding(0, 0, 0, 0);
					iv.setTile();
					Util.L("----------------------------------------setImageFrom:"+position);
					float density = AndroidUtil.getDisplayDensity(context);
					MLog.d("ProgressingJacketView density"+density);

					// Picks the image URL: a non-empty suffix from getResolutionListImage is
					// appended to packageUrl; otherwise imageUrl is used, or an empty string when
					// it is null.
					String closeIndex= AndroidUtil.getResolutionListImage(bean, density);
					Uri uri = null;
					if(TextUtils.isEmpty(closeIndex)){
						uri = Uri.parse((bean.imageUrl == null)? "": bean.imageUrl);
					}else{
						uri = Uri.parse(bean.packageUrl + closeIndex);
					}

					iv.setImageFrom(uri);

					// Integer division, so a width not divisible by four loses the remainder; e.g.
					// 1081 still gives 270.
					LinearLayout.LayoutParams lp_iv = new LinearLayout.LayoutParams(dipSize/4, dipSize/4);
					iv.setLayoutParams(lp_iv);
					iv.setPadding(0, 0, 0, 0);
				}
				return convertView;
			}
		};

		listViewListener = new OnListViewGetViewListener(){
			private static final long serialVersionUID = 1L;

			@Override
			public View onGetView(final Context context, int position, View convertView, ViewGroup parent) throws Exception {
				PurchaseHistoryResultResBean bean = getBean(position);
				// Also shows the message when the server reported a total of zero, even if a bean
				// exists at this position.
				if (bean == null || totalListCount == 0) {
					TextView errMsg = (TextView)convertView.findViewById(R.id.Err_Msg);
					errMsg.setText(R.string.ERR_MSG_NOT_HAVE_PURCHASE_HISTORY);
					setTitleBgColor(convertView);
					setTitleTxtColor(errMsg);
					return convertView;
				}
				// Reorders the row's sub-layouts to match mSortMode; the text views are then
				// looked up inside the returned root.
				FrameLayout sortView = createSortLayout(convertView);

	    		TextView regDate_Txt = (TextView) sortView.findViewById(R.id.RegDate);
				regDate_Txt.setText(getString(R.string.COMMON_STR_PURCHASE_DATE) + " " + bean.purchaseDate);

				TextView releaseDate_Txt = (TextView) sortView.findViewById(R.id.ReleaseDate);
				releaseDate_Txt.setText(getString(R.string.COMMON_STR_START_DATE) + " " + Util.getOnlyDateStr(bean.startDate));

				/////////////////共通部分
				final boolean isPurchase = Util.isDist(Integer.parseInt(bean.distFlg));

				LinearLayout mContentsMenuLayout = (LinearLayout) convertView.findViewById(R.id.common_contents_menu_include);

				// 共通コンテンツのメニュー表示部分
				setContentsMenuLayout(mContentsMenuLayout, false, isPurchase, false, bean.couponProduct, bean.prFlg, bean.price);

				// メニューをクリックさせるためにリスナー登録
	    		mContentsMenuLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try{
							mClickItemPosition = position;
							ArrayList<ContentsMenuBean> list = new ArrayList<ContentsMenuBean>();
							// The menu holds two or three entries in fixed order: purchase only
							// when the entry is distributable, then package and bookmark always.
							if (isPurchase) {	// ダウンロード可能のみ表示

								ContentsMenuBean bean = new ContentsMenuBean(R.string.DIALOG_BTN_STR_PURCHASE, purchaseHandler);
								list.add(bean);
							}
							{	// パッケージは常に表示
								ContentsMenuBean bean = new ContentsMenuBean(R.string.DIALOG_BTN_STR_PACKAGE, packageHandler);
								list.add(bean);
							}
							{	// ブックマークは常に表示
								ContentsMenuBean bean = new ContentsMenuBean(R.string.DIALOG_BTN_STR_BOOKMARK_ADD, addBookmarkHandler);
								list.add(bean);
							}
							ContentsMenuAdapter adapter = new ContentsMenuAdapter(list, PurchaseHistoryEvery.this);
							showmContentsMenu(adapter, view);
						}catch(Exception e){
							MLog.e("contentsMenu.OnClick error", e);
						}
					}
				});
	    		/////////////

	    		// Newマーク表示
	    		if(Util.isDateNew(bean.startDate, 14)){
	    			ImageView newIcon = (ImageView) sortView.findViewById(R.id.NewIcon);
		    		if (newIcon != null) {
		    			newIcon.setVisibility(View.VISIBLE);
		    		}
	    		}

	    		// ハイレゾアイコン表示
	    		ImageView typeIcon = (ImageView) convertView.findViewById(R.id.TypeIcon);
	    		ImageView hiresIcon = (ImageView) convertView.findViewById(R.id.HiresIcon);
	    		// Formats 12 and 13 show the icon and every other format hides it, so a recycled
	    		// row never keeps an old state.
	    		if(bean.mediaFormatNo==12 || bean.mediaFormatNo==13){
	    			hiresIcon.setVisibility(View.VISIBLE);
	    		}else{
		    		hiresIcon.setVisibility(View.GONE);
	    		}

	    		String kindStr = "";
				// Kind 1 is labelled as a package and kinds 2 and 3 as singles, with 3 also
				// getting the video icon; any other kind leaves an empty label and the icon
				// untouched.
				switch (bean.kind){
					case 1:
						kindStr = getString(R.string.PURCHASEHISTORY_KIND_PACKAGE);
						typeIcon.setVisibility(View.GONE);
						break;
					case 2:
						kindStr = getString(R.string.PURCHASEHISTORY_KIND_SINGLE);
						typeIcon.setVisibility(View.GONE);
						break;
					case 3:	//動画
						kindStr = getString(R.string.PURCHASEHISTORY_KIND_SINGLE);
						typeIcon.setImageResource(R.drawable.type_video_single);
						typeIcon.setVisibility(View.VISIBLE);
						break;
					default: break;
				}
				TextView kindText =(TextView)convertView.findViewById(R.id.KindText);
				kindText.setText(kindStr);
				String regPref = bean.address;
				String notRegistPref = getString(R.string.COMMON_STR_NOT_PURCHASE_REGIST_GPS_PREF);
				// The area is shown only when the address is not blank and does not end with the
				// not-registered text; e.g. an address plus the area suffix string becomes the
				// displayed text.
				if( regPref != null && regPref.trim().length() > 0 && !regPref.endsWith(notRegistPref) ){
					regPref += getString(R.string.COMMON_STR_PURCHASE_AREA);
					TextView regPref_Txt = (TextView) sortView.findViewById(R.id.RegPref);
					regPref_Txt.setText(regPref);
				}else{
					TextView regPref_Txt = (TextView) sortView.findViewById(R.id.RegPref);
					regPref_Txt.setVisibility(View.GONE);
				}

				// Runs in both branches; in the hidden case the text is set on a view already
				// GONE, so nothing appears.
				TextView regPref_Txt = (TextView) sortView.findViewById(R.id.RegPref);
				regPref_Txt.setText(regPref);

				TextView title_txt = (TextView) sortView.findViewById(R.id.Title);
				title_txt.setText(bean.title);

				TextView artist_txt = (TextView) sortView.findViewById(R.id.Artist);
				artist_txt.setText(bean.artistName);

				ProgressingJacketView iv = (ProgressingJacketView) convertView.findViewById(R.id.CoverArt);
				iv.setIsCache(false);
				float density = AndroidUtil.getDisplayDensity(context);
				MLog.d("ProgressingJacketView density"+density);

				String closeIndex= AndroidUtil.getResolutionListImage(bean, density);
				Uri uri = null;
				if(TextUtils.isEmpty(closeIndex)){
					uri = Uri.parse((bean.imageUrl == null)? "": bean.imageUrl);
				}else{
					uri = Uri.parse(bean.packageUrl + closeIndex);
				}

				iv.setImageFrom(uri);

				// Text colors are applied after the content so every view, including ones not
				// filled above, gets this screen's colour set.
				setText1Color(sortView.findViewById(R.id.Title));
				setText1Color(sortView.findViewById(R.id.Artist));
				setText1Color(sortView.findViewById(R.id.DLsupport_Text));
				setText1Color(sortView.findViewById(R.id.DLcnt_Migration_Text));

				setText2Color(sortView.findViewById(R.id.RegDate));
				setText2Color(sortView.findViewById(R.id.KindText));
				setText2Color(sortView.findViewById(R.id.ReceiptNo));
				setText2Color(sortView.findViewById(R.id.ReleaseDate));

				setText2Color(sortView.findViewById(R.id.ReviewCount));
				setText2Color(sortView.findViewById(R.id.RegPref));
				setText3Color(sortView.findViewById(R.id.DLcnt_No_Text));
				return sortView;
			}
		};

		// The menu anchor is the whole cell in tile mode and the contents-menu include in list
		// mode; a null bean, i.e. the error row, opens nothing.
		contentClick = new OnListViewItemClickListener(){
			private static final long serialVersionUID = 1L;

			@Override
			public void onViewClick(Context context, int position, View view, ViewGroup parent) throws Exception {
				mClickItemPosition = position;
				PurchaseHistoryResultResBean bean = getBean(position);
				if (bean == null) return;
				View mContentsMenuLayout = view;
				if (!Property.isTileView()) mContentsMenuLayout = (LinearLayout) view.findViewById(R.id.common_contents_menu_include);

				try{
					mClickItemPosition = position;
					final boolean isPurchase = Util.isDist(Integer.parseInt(bean.distFlg));
					ArrayList<ContentsMenuBean> list = new ArrayList<ContentsMenuBean>();
					if (isPurchase) {	// ダウンロード可能のみ表示

						ContentsMenuBean menuBean = new ContentsMenuBean(R.string.DIALOG_BTN_STR_PURCHASE, purchaseHandler);
						list.add(menuBean);
					}
					{	// パッケージは常に表示
						ContentsMenuBean menuBean = new ContentsMenuBean(R.string.DIALOG_BTN_STR_PACKAGE, packageHandler);
						list.add(menuBean);
					}
					{	// ブックマークは常に表示
						ContentsMenuBean menuBean = new ContentsMenuBean(R.string.DIALOG_BTN_STR_BOOKMARK_ADD, addBookmarkHandler);
						list.add(menuBean);
					}
					ContentsMenuAdapter adapter = new ContentsMenuAdapter(list, PurchaseHistoryEvery.this);
					showmContentsMenu(adapter, mContentsMenuLayout);
				}catch(Exception e){
					MLog.e("contentsMenu.OnClick error", e);
				}
			}
		};
	}

	@Override
	public void threadOnCreateInit() throws Exception {
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		colorId = 3;
		// The layout is chosen once per instance; toggling tile mode relaunches the activity so
		// this branch runs again.
		if (Property.isTileView()) {
			setContentView(R.layout.menu_bookmark_thumbnail_every);
		} else {
			setContentView(R.layout.menu_bookmark_every);
		}

		setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));
		showActionBar();
		setBackToolBar();
		setToolBarTitle(getTitle().toString());

		mRetryType = 1;//リトライを有効にする

		setSleepMode(true);

		////////////////////
		Intent intent = getIntent();
		// Restores the modes passed by spinnerClick; a fresh launch defaults to purchase-date
		// order with no filter.
		mSortMode = intent.getIntExtra(INTENT_SORT_MODE, SORT_PURCHASE_DATE);
		filterMode = intent.getIntExtra(INTENT_FILTER_MODE, 0);

		setBGColor(R.id.BG);
		// Starts as the main list view; layoutListView may later point mListView at the empty view
		// in tile mode.
		mListView = (AbsListView) findViewById(R.id.Bookmark_ListView);
		mListViewNaviAdapter = new ListViewNaviAdapter(mListView, this, mListViewLayouts);
		setBGColor(mListView);

		mSwipeRefreshLayout = (MoraSwipeRefreshLayout) findViewById(R.id.swipe_layout);
		//引っ張って更新背景色変更
		mSwipeRefreshLayout.setProgressBackgroundColor(R.color.swipe_refresh_bg);
		mSwipeRefreshLayout.setColorSchemeResources(
				R.color.swipe_refresh_color1,
				R.color.swipe_refresh_color2,
				R.color.swipe_refresh_color3,
				R.color.swipe_refresh_color4);
		mSwipeRefreshLayout.setOnRefreshListener(this);
	}

	private MoraSwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public void onRefresh() {
		// The fetch runs on a new thread and results are posted to the main looper because only
		// that thread may touch the views.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					setListData();
				} catch (final Exception e) {
					MLog.e("setListData() error:"+e.getMessage(), e);
					// On failure the spinner is stopped and the error shown, and return skips
					// layoutListView so the old list stays.
					handler.post(new Runnable() {
						@Override
						public void run() {
							mSwipeRefreshLayout.setRefreshing(false);
							doException(e);
						}
					});
					return;
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(false);
						try {
							layoutListView();
						} catch (Exception e) {
							doException(e);
						}
					}
				});

			}
		}).start();
	}

	@Override
	protected void menuSelectHome() {
		finish();
	}

	@Override
	protected void setOptionsMenu(Menu menu) {
		// Cleared first so repeated menu preparation does not stack two inflated menus.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		if (Property.isTileView()) {
			inflater.inflate(R.menu.menu_bookmark_tile, menu);
		} else {
			inflater.inflate(R.menu.menu_bookmark_list, menu);
		}
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		int nId = 0;

		int id = item.getItemId();
		switch (id) {
			case android.R.id.home: {
				// アプリアイコンを選択
				menuSelectHome();
				return true;
			}
			case R.id.menu_sort: {
				/**
				 * 並べ替え
				 */
				if (mSortMode == SORT_PURCHASE_PREF) {
					nId = 3;
				} else if (mSortMode == SORT_ARTIST) {
					nId = 2;
				} else if (mSortMode == SORT_TITLE){
					nId = 1;
				}
				showSingleChoiceDialogFragment(0, null,
						getResources().getStringArray(R.array.spinner_sort_purchase), nId, true,
						new SingleChoiceDialogFragment.SingleChoiceDialogListener() {
							@Override
							public void onSingleChoiceDialog(int which) {
								// Maps the chosen row back to a mode and relaunches; a row outside
								// 0 to 3 keeps the current mode but still relaunches.
								if(which == 0){
									mSortMode = SORT_PURCHASE_DATE;
								}
								if(which == 1){
									mSortMode = SORT_TITLE;
								}
								if(which == 2){
									mSortMode = SORT_ARTIST;
								}
								if(which == 3){
									mSortMode = SORT_PURCHASE_PREF;
								}
								spinnerClick(mSortMode);
							}

							@Override
							public void onSingleChoiceDialogCancel() {
							}
						});
				return true;
			}
			case R.id.menu_filter: {
				showSingleChoiceDialogFragment(0, null,
						getResources().getStringArray(R.array.spinner_sort_filter), filterMode, true,
				new SingleChoiceDialogFragment.SingleChoiceDialogListener() {
					@Override
					public void onSingleChoiceDialog(int which) {
						// The jacket views' activity hooks are shut down and re-initialised before
						// the relaunch for the new filter.
						ProgressingJacketView.shutdownActivity();
						ProgressingJacketView.initActivity();
						try{
							filterMode = which;
							spinnerClick(mSortMode);
						}catch(Exception e){
							doException(e);
						}
					}

					@Override
					public void onSingleChoiceDialogCancel() {
					}
				});
				return true;
			}
			case R.id.menu_tilelist: {
				// Flips the global tile setting and relaunches so threadOnCreateInit and
				// setOptionsMenu pick the other layout and menu.
				if (Property.isTileView()) {
					Property.setTileMode(false);
				} else {
					Property.setTileMode(true);
				}
				spinnerClick(mSortMode);
				return true;
			}
		}

		// Items not handled above go to the superclass, but this method reports false for them
		// regardless of its result.
		super.onOptionsItemSelected(item);
		return false;
	}
	/////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void threadOnCreate() throws Exception {

		// Marks an HTTP access before the fetch below.
		StaticInfo.updateLastHttpAccessTime();

		setListData();

	}

	private void setListData()throws Exception {
		getResponseBean();

	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
	}

	/**
	 * Issues a GET to the download server's every-purchase-history path and uses only the first
	 * kindList entry; an empty kindList throws out of this method.
	 */
	private void getResponseBean() throws Exception {

		MoraHttpController hc = new MoraHttpController(
				Http.Method.GET,
				Property.getDownloadServer(),
				Property.getEveryPurchaseHistory(),
				null);

		PurchaseHistoryResBean responseObject  = hc.getBean(PurchaseHistoryResBean.class);

		// e.g. a total of 120 with 50 entries returned gives totalListCount 120, pageListCount 50
		// and 50 loaded beans.
		totalListCount = responseObject.kindList[0].total;
		pageListCount = responseObject.kindList[0].list.length;

		// Cleared before refilling so a pull-to-refresh replaces the entries instead of appending
		// duplicates.
		loadedBeanList.clear();
		for(int i = 0; i < pageListCount; i++){
			loadedBeanList.add(responseObject.kindList[0].list[i]);
		}

	}

	private PurchaseHistoryResultResBean getBean(int position) {

		// Positions past the end give null, e.g. size 3 and position 3; a negative position
		// reaches get and throws.
		if (viewableBeanList.size() < position+1) return null;
		return viewableBeanList.get(position);
	}

	@Override
	public void threadFinishListener() throws Exception {

		// Builds the list from the loaded data before leaving sleep mode; the action mode start
		// and finish are wrapped so a failure there is only logged.
		layoutListView();

		setSleepMode(false);

		try{
			startSupportActionMode(mActionModeCallback).finish();
		} catch (Exception e) {
			MLog.e("threadFinishListener() mActionMode error" + e.getMessage());
		}

	}

	private void layoutListView() throws Exception {
		// Every call rebuilds from scratch: old layouts are dropped, loaded data is filtered and
		// sorted, and a new adapter is attached.
		mListViewLayouts.clear();

		int resource = Property.isTileView() ? R.layout.common_content_thumbnail : R.layout.menu_bookmark_content_list_for_every;
		OnListViewGetViewListener cv = Property.isTileView() ? tileViewListener : listViewListener;

		viewableBeanList = filter();
		viewableBeanList = getSortedEveryPurchaseHistoryBesnList(viewableBeanList, mSortMode);
		// With entries, one layout manager covers all rows with click and flick handling;
		// otherwise a single error row uses common_err_msg and the same view listener, whose
		// null-bean path fills the message.
		if(totalListCount > 0 && viewableBeanList.size() > 0) {
			// Tile mode swaps visibility between the grid and the separate empty view; list mode
			// keeps the one ListView for both cases.
			if (Property.isTileView()) {
				AbsListView view = (AbsListView) findViewById(R.id.Bookmark_ListView_empty);
				view.setVisibility(View.GONE);
				view = (AbsListView) findViewById(R.id.Bookmark_ListView);
				view.setVisibility(View.VISIBLE);
				mListView = (AbsListView) findViewById(R.id.Bookmark_ListView);
				dipSize = getDisplayWidth();
			}
			mListViewLayouts.add(new ListViewLayoutManager(viewableBeanList.size(), resource, cv, contentClick, null, historyFlickListener, null));
		} else {
			if (Property.isTileView()) {
				AbsListView view = (AbsListView) findViewById(R.id.Bookmark_ListView);
				view.setVisibility(View.GONE);
				view = (AbsListView) findViewById(R.id.Bookmark_ListView_empty);
				view.setVisibility(View.VISIBLE);
				mListView = (AbsListView) findViewById(R.id.Bookmark_ListView_empty);
			}
			mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_err_msg, cv, null, null));
		}
		mListViewNaviAdapter = new ListViewNaviAdapter(mListView, this, mListViewLayouts);
		// Only the tile grid with data is cast to GridView; the empty view is cast to ListView, so
		// its layout must declare a ListView.
		if (Property.isTileView() && mListView.getId() != R.id.Bookmark_ListView_empty) {
			((GridView)mListView).setAdapter(mListViewNaviAdapter);
		} else {
			((ListView)mListView).setAdapter(mListViewNaviAdapter);
		}
	}

	/**
	 * 受け取ったdataから条件に合う物だけ抜き取ります。
	 * @return
	 */
	private List<PurchaseHistoryResultResBean> filter(){
		// Returns a copy so the later in-place sort never reorders loadedBeanList.
		if(filterMode == 0)return new ArrayList<PurchaseHistoryResultResBean>(loadedBeanList);

		List<PurchaseHistoryResultResBean> ret = new ArrayList<PurchaseHistoryResultResBean>(loadedBeanList.size());
		final int filterMode = this.filterMode;
		final int len = loadedBeanList.size();
		PurchaseHistoryResultResBean bean;
		// Unknown filter values match no case, so the result is empty; e.g. 50 loaded entries with
		// 12 of kind 2 under filter 1 leaves 12.
		for(int i=0;i<len;i++){
			bean = loadedBeanList.get(i);
			switch(filterMode){
				case 1://シングル
					if(bean.kind == 2)ret.add(bean);
					break;
				case 2://アルバム
					if(bean.kind == 1)ret.add(bean);
					break;
				case 3://ビデオ
					if(bean.kind == 3)ret.add(bean);
					break;
			}
		}
		pageListCount = ret.size();
		return ret;
	}

	private void spinnerClick(int pos) {
		// Starts a new instance of this class with CLEAR_TOP and both modes; the new instance
		// fetches the history again rather than reusing this list.
		Intent intent = new Intent(this, this.getClass());
		intent.putExtra(INTENT_SORT_MODE, pos);
		intent.putExtra(INTENT_FILTER_MODE, filterMode);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}

	/**
	 * 並べ替え順に合わせてLayoutを組み替えます。
	 * @param view
	 * @return
	 * @throws Exception
	 */

	private FrameLayout createSortLayout (View view)throws Exception {

		Util.L("create_1");

		// All children are found before removeAllViews below, since once detached they can no
		// longer be looked up through the row view.
		ProgressingJacketView coverImg = (ProgressingJacketView) view.findViewById(R.id.CoverArt);
		Util.L("create_2");
		LinearLayout sortLayout = (LinearLayout) view.findViewById(R.id.Layout_Sort);
		Util.L("create_3");
		LinearLayout regDateLayout = (LinearLayout) view.findViewById(R.id.Layout_RegDate);
		Util.L("create_4");
		LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.Layout_Title);
		Util.L("create_5");
		LinearLayout artistLayout = (LinearLayout) view.findViewById(R.id.Layout_ArtistNewIcon);
		Util.L("create_6");
		LinearLayout priceTypeLayout = (LinearLayout) view.findViewById(R.id.Layout_ReleasePurchase);
		Util.L("create_7");

		FrameLayout rootLayout = (FrameLayout) view.findViewById(R.id.Layout_Root);
		Util.L("create_8"+rootLayout);

		// Both containers are emptied and refilled on every bind, so a recycled row never keeps
		// the previous order.
		rootLayout.removeAllViews();
		Util.L("create_9");
		sortLayout.removeAllViews();
		Util.L("create_10");
		//rootLayoutの一番下にCoverArt(サムネイル)を追加
		rootLayout.addView(coverImg);
		Util.L("create_1");

		//mSortModeに合わせたレイアウトをrootLayoutに追加
		switch (mSortMode) {
		// Each mode puts its key field first, e.g. artist order gives artist, title, date, then
		// price and type; an unknown mode leaves sortLayout empty.
		case SORT_ARTIST:
			sortLayout.addView(artistLayout);
			sortLayout.addView(titleLayout);
			sortLayout.addView(regDateLayout);
			sortLayout.addView(priceTypeLayout);
			break;
		case SORT_TITLE:
			sortLayout.addView(titleLayout);
			sortLayout.addView(regDateLayout);
			sortLayout.addView(artistLayout);
			sortLayout.addView(priceTypeLayout);
			break;
		case SORT_PURCHASE_DATE:
			sortLayout.addView(regDateLayout);
			sortLayout.addView(titleLayout);
			sortLayout.addView(artistLayout);
			sortLayout.addView(priceTypeLayout);
			break;
		case SORT_PURCHASE_PREF:
			sortLayout.addView(regDateLayout);
			sortLayout.addView(artistLayout);
			sortLayout.addView(titleLayout);
			sortLayout.addView(priceTypeLayout);
			break;
		default:
			break;
		}

		//rootLayoutにrootLayoutの上部にsortLayout追加
		rootLayout.addView(sortLayout);
		// The cover art was added first, so the sort layout is drawn above it in the FrameLayout.
		return rootLayout;
	}


	/**
	 * 選択中の購入履歴からTrackListBeanを作成します。
	 * @throws Exception
	 */
	private TrackListBean getMatchingTrackListBean()throws Exception {
		// Copies the fields of the bean at mClickItemPosition; kind 3 gives mediaFlg "2" and any
		// other kind "1".
		PurchaseHistoryResultResBean phBean=getBean(mClickItemPosition);
		TrackListBean bean = new TrackListBean();
		bean.materialNo = phBean.materialNo;
		bean.packageUrl = phBean.packageUrl;
		bean.artistName = phBean.artistName;
		bean.artistNameKana = phBean.artistNameKana;
		bean.title = phBean.title;
		bean.titleKana = phBean.titleKana;
		bean.startDate = phBean.startDate;
		bean.price = phBean.price;
		bean.duration = phBean.duration;
		bean.priceWithoutTax = phBean.priceWithoutTax;
		bean.labelCode = phBean.labelCode;
		bean.prFlg = phBean.prFlg;
		bean.listenFlg = Integer.toString(phBean.listenFlg);
		if(phBean.kind== 3)
			bean.mediaFlg = "2";
		else
			bean.mediaFlg = "1";
		bean.fullsizeimage = phBean.fullsizeimage;
		// Strips packageUrl's length from the front of imageUrl, e.g. packageUrl "P/" and imageUrl
		// "P/img.jpg" give "img.jpg"; an imageUrl shorter than packageUrl throws.
		bean.listimage = (phBean.imageUrl!=null)?phBean.imageUrl.substring(bean.packageUrl.length()):"";
		bean.mediaFormatNo=phBean.mediaFormatNo;
		bean.mediaType=phBean.mediaType;
		bean.couponProduct = phBean.couponProduct;

		return bean;

	}

	/**
	 * 試聴解析送信部品
	 * @param s 試聴した購入履歴
	 */
	private void sendListen(PurchaseHistoryResultResBean s)
	{
		// Sends the listen measurement only when listenFlg passes Util.isListen; the screen and
		// both section names are all "/everyhistory".
		if (!Util.isListen(String.valueOf(s.listenFlg))) { return; }

		AppMeasurementControl control = new AppMeasurementControl(getApplicationContext());
		control.setDefult();
		control.setScreenName("/everyhistory");
		control.setSiteSection("/everyhistory");
		control.setSiteSubSection("/everyhistory");

		control.setMaterialNo(String.valueOf(s.materialNo));
		control.setArtistName(s.artistName);

		control.sendListenButton();
	}


	//==========Activityライフサイクル執行処理==========

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The views and adapter data are released only when a list view was ever found.
		if (mListView != null) {
			mListView.removeAllViewsInLayout();
			if(mListViewLayouts != null) mListViewLayouts.clear();
			if(mListViewNaviAdapter != null) mListViewNaviAdapter.clearBean();
		}
	}

	private void dlgPurchaseHandler(View view) throws Exception {
		// Keeps the built track bean in ptrackListBean and starts a purchase for its package URL
		// and material number.
		ptrackListBean = getMatchingTrackListBean();
		PurchaseBean bean = new PurchaseBean(ptrackListBean.packageUrl, ptrackListBean.materialNo);
		Purchase purchase = new Purchase(this, bean, null);
		purchase.execute(true);
	}

	/**
	 * ブックマーク追加
	 * @throws Exception
	 */
	private void dlgAddBookmarkClick() throws Exception {

		// The insert runs inside a MoraThread with a progress title; the bean is read inside run,
		// so a row touched meanwhile changes which one is saved.
		MoraThread thread = new MoraThread(PurchaseHistoryEvery.this);
		thread.setWaittingTitle(getString(R.string.COMMON_STR_PROGRESSING_PROCESS));
		thread.start(new MoraThreadListener() {

			@Override
			public Object run() throws Exception {
				PurchaseHistoryResultResBean bean = getBean(mClickItemPosition);
				// ブックマーク種別: 1=シングル, 2=アルバム, 3=動画, 4=アルバム(mediaFormatNo 11)
				int ty = -1;
				// Type codes: kind 1 gives 4 when mediaFormatNo is 11 and 2 otherwise, kind 2
				// gives 1, kind 3 gives 3, and any other kind passes -1.
				if(bean.kind == 1)ty = (11 == bean.mediaFormatNo)? 4 : 2;
				else if(bean.kind == 2)ty= 1;
				else if(bean.kind == 3)ty= 3;
				bookmarkAction.insertBookmark(getMatchingTrackListBean(), ty);
				return null;
			}

			@Override
			public void finishSyncMainThread(Object _result)
					throws Exception {
				// run returns null on success, which shows the done toast; a MAPFException result
				// is reported unless finishing, and any other result is ignored.
				if(_result == null){
					Toast.makeText(PurchaseHistoryEvery.this, R.string.COMMON_STR_DONE_ADD_BOOKMARK, Toast.LENGTH_LONG).show();
					return;
				}
				if (_result instanceof MAPFException) {
					// エラーが起きた場合
					if (!isFinishing())	doException((MAPFException)_result);
					return;
				}

			}

		});

	}

	/**
	 * パッケージページへ
	 * @param intent
	 */
	private void goPackagePage(Intent intent) {
		startActivity(intent);
	}

	/**
	 * コンテンツメニューの「購入」ボタン
	 */
	private View.OnClickListener purchaseHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Exceptions from building or running the purchase are passed to doException
				// instead of escaping the click.
				dlgPurchaseHandler(v);
			} catch(Exception e) {
				doException(e);
			}
		}
	};

	/**
	 * コンテンツメニューの「パッケージ」ボタン
	 */
	private View.OnClickListener packageHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Also reached from double tap; opens the package screen with the entry's package URL
			// and material number as extras.
			PurchaseHistoryResultResBean bean = getBean(mClickItemPosition);
			Intent intent = new Intent(PurchaseHistoryEvery.this, MusicPackage.class);
			intent.putExtra("packageurl", bean.packageUrl);
			intent.putExtra("materialno", bean.materialNo);
			goPackagePage(intent);
		}
	};

	/**
	 * コンテンツメニューの「ブックマーク」ボタン
	 */
	private View.OnClickListener addBookmarkHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// Errors while starting the bookmark thread go to doException; errors during the
				// insert are handled in its finish callback.
				dlgAddBookmarkClick();
			} catch(Exception e) {
				doException(e);
			}
		}
	};

	private final List<PurchaseHistoryResultResBean> getSortedEveryPurchaseHistoryBesnList(
			List<PurchaseHistoryResultResBean> beans, int sort) throws Exception{

		// Sorts the given list in place and returns the same list; an empty list is returned as is
		// and an unknown mode leaves the order unchanged.
		if (beans.size() == 0) return beans;

		switch (sort){
		case SORT_PURCHASE_DATE:	//購入日時降順
			Collections.sort(beans, new Comparator<PurchaseHistoryResultResBean>() {
				public int compare(PurchaseHistoryResultResBean bean1, PurchaseHistoryResultResBean bean2) {
					// Newest first by string comparison of purchaseDate, which matches time order
					// only for fixed-width dates; a null purchaseDate throws.
					return bean2.purchaseDate.compareTo(bean1.purchaseDate);
				}
		    });
			break;
		case SORT_TITLE:	//曲名順
			Collections.sort(beans, new Comparator<PurchaseHistoryResultResBean>() {
				public int compare(PurchaseHistoryResultResBean bean1, PurchaseHistoryResultResBean bean2) {
					// Ascending by title kana, with ties ordered newest purchase first.
					final int result = MenuAction.isNull(bean1.titleKana, "").compareTo(MenuAction.isNull(bean2.titleKana, ""));
					if (result == 0) {
						return bean2.purchaseDate.compareTo(bean1.purchaseDate);
					}else{
						return result;
					}
				}
		    });
			break;
		case SORT_ARTIST:	//アーティスト順
			Collections.sort(beans, new Comparator<PurchaseHistoryResultResBean>() {
				public int compare(PurchaseHistoryResultResBean bean1, PurchaseHistoryResultResBean bean2) {
					// Same scheme keyed on artist kana: ascending, ties newest purchase first.
					final int result = MenuAction.isNull(bean1.artistNameKana, "").compareTo(MenuAction.isNull(bean2.artistNameKana, ""));
					if (result == 0) {
						return bean2.purchaseDate.compareTo(bean1.purchaseDate);
					}else{
						return result;
					}
				}
		    });
			break;
		case SORT_PURCHASE_PREF:	//購入エリア順
			Collections.sort(beans, new Comparator<PurchaseHistoryResultResBean>() {
				public int compare(PurchaseHistoryResultResBean bean1, PurchaseHistoryResultResBean bean2) {
					// Numeric ascending by area code, e.g. code 1 before 13, with ties ordered
					// newest purchase first.
					final int result = Integer.valueOf(Util.getPrefCode(bean1.address))
							.compareTo(Integer.valueOf(Util.getPrefCode(bean2.address)));
					if (result == 0) {
						return bean2.purchaseDate.compareTo(bean1.purchaseDate);
					}else{
						return result;
					}
				}
		    });
			break;
		}

		return beans;
	}

	@Override
	public void showErrDialogNoticeOKClick(Exception e) {

	}
}
