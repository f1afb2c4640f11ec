package jp.co.selrolix.moraroid.activity.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.adapter.ranking.BaseAdapter;
import jp.co.selrolix.moraroid.adapter.ranking.RankingViewHolder;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.bean.RankPrefBean;
import jp.co.selrolix.moraroid.bean.RankingBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.valueobject.MainItem;
import jp.co.selrolix.moratouch.R;

public class RankingPref extends ThreadActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	/** 都道府県番号 */
	public static final String INTENT_PARAM_PREF_NO = "prefno";
	/**
	 * Type values are 0 for singles, 1 for albums and 2 for videos; period values are 0 to 3 (last
	 * 24 hours, daily, weekly, monthly), as switched on in setListData.
	 */
	public static final String INTENT_PARAM_PERIOD = "INTENT_PARAM_PERIOD";
	public static final String INTENT_PARAM_TYPE = "INTENT_PARAM_TYPE";

	/**
	 * View types for mMainList entries, used by MainItem and MainRecyclerAdapter to pick a layout
	 * and binding per row.
	 */
	private static final int ITEM_TYPE_PERIOD = 1;
	private static final int ITEM_TYPE_RANKING = 2;
	private static final int ITEM_TYPE_RANKING_EMPTY = 3;
	private static final int ITEM_TYPE_COPY_RIGHT = 4;

	/**
	 * Replaced by a new list on each setMainList; the adapter built afterwards in
	 * setMainRecyclerView reads this same instance by position.
	 */
	private ArrayList<MainItem> mMainList = new ArrayList<>();
	private LinearLayoutManager mMainLayoutManager;
	private MainRecyclerAdapter mMainRecyclerAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/** レスポンスデータ */
	protected RankPrefBean mRankingListBean = null;

	/**
	 * mPeriod, mType and mPrefNo are -1 when the extra is missing, which sends every switch below
	 * to its default branch.
	 */
	private int mPeriod;
	private int mType;

	private int mPrefNo;




	/**
	 * Launch helper that packs the three values under the keys read back in threadOnCreateInit.
	 */
	public static void start(Activity activity, int prefNo, int type, int period) {
		Intent intent = new Intent(activity, RankingPref.class);
		intent.putExtra(INTENT_PARAM_PREF_NO, prefNo);
		intent.putExtra(INTENT_PARAM_TYPE, type);
		intent.putExtra(INTENT_PARAM_PERIOD, period);
		activity.startActivity(intent);
	}

	/**
	 * ツールバーのオプション選択されたら
	 */
	@Override
	protected void menuSelectHome() {
		finish();
	}

	@Override
	public void threadOnCreateInit() throws Exception {

		mPrefNo = getIntent().getIntExtra(INTENT_PARAM_PREF_NO, -1);
		mPeriod = getIntent().getIntExtra(INTENT_PARAM_PERIOD, -1);
		mType = getIntent().getIntExtra(INTENT_PARAM_TYPE, -1);
		setContentView(R.layout.layout_swipe_recycler);
		setSupportActionBar((Toolbar) findViewById(R.id.mora_toolbar));

		mActionBar = getSupportActionBar();
		showActionBar();
		setBackToolBar();
		setToolBarTitle(Util.getPref(mPrefNo));

		mRetryType = 1;
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		// The layout may lack the swipe view, so refresh colors and the listener are set only when
		// it exists.
		if (mSwipeRefreshLayout != null) {
			//SwipeRefreshLayoutの背景色
			mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
			//更新くるくるの色を設定
			mSwipeRefreshLayout.setColorSchemeResources(
					R.color.swipe_refresh_color1,
					R.color.swipe_refresh_color2,
					R.color.swipe_refresh_color3,
					R.color.swipe_refresh_color4);
			//更新時のリスナー設定
			mSwipeRefreshLayout.setOnRefreshListener(this);
		}
	}

	@Override
	public void onRefresh() {
		refreshList();
	}



	/**
	 * リストの更新
	 */
	private void refreshList() {
		// Bound to the main looper so results from the worker thread below are applied to views on
		// the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());

		// 再生を終了する
		try {
			// Playback is stopped before the list is reloaded; the service is null while unbound
			// after onPause.
			if (mMoraPlayerService != null) {
				mMoraPlayerService.finish();
			}
		} catch (RemoteException e) {
			MLog.e("mMoraPlayerService.finish() error:" + e.getMessage(), e);
		}

		// スレッド開始
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// ランキングデータの取得
					setListData();
				} catch (Exception e) {
					MLog.e("setListData() error:" + e.getMessage(), e);
					// When the fetch fails, the old list stays on screen and only the refresh
					// indicator is turned off.
					handler.post(new Runnable() {
						@Override
						public void run() {
							mSwipeRefreshLayout.setRefreshing(false);
						}
					});
					return;
				}

				// Only after a successful fetch are the list and adapter rebuilt and the indicator
				// cleared, all on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {

							// メインリスト更新
							setMainList();
							setMainRecyclerView();
							// スワイプの解除
							mSwipeRefreshLayout.setRefreshing(false);

						} catch (Exception e) {
							MLog.e("setListData() error:" + e.getMessage(), e);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void threadOnCreate() throws Exception {
		// The access time is recorded before the first fetch starts.
		StaticInfo.updateLastHttpAccessTime();
		setListData();
	}

	@Override
	public void threadFinishListener() throws Exception {
		// Relies on mRankingListBean having been set by threadOnCreate; a null bean still yields
		// the header and the empty row.
		setMainList();
		setMainRecyclerView();
	}

	@Override
	public void customOnResume() throws Exception {
		// Bound on every resume and unbound in onPause, so mMoraPlayerService is only usable
		// between the two.
		bindMoraPlayerService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unBindMoraPlayerService();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On a back press, a shown search view finishes the screen and an open drawer is closed;
		// both return false without passing the event to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (isShowSearchView) {
				menuSelectHome();
				return false;
			}
			if (closeDrawerLayout()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 受信データをローカル変数に格納する。
	 *
	 * @throws Exception
	 */
	private void setListData() throws Exception {
		String jsonString;
		// The media type picks the base JSON path; unknown types fall back to the single-song
		// path.
		switch (mType) {
		case 1: // アルバム
			jsonString = Property.getAlbumPrefectureJson();
			break;
		case 0: // 単曲
			jsonString = Property.getSinglePrefectureJson();
			break;
		case 2: // ビデオ
			jsonString = Property.getVideoPrefectureJson();
			break;
		default:
			jsonString = Property.getSinglePrefectureJson();
			break;
		}

		// The period then derives the final path from that base; unknown periods fall back to the
		// last-24-hours form.
		switch (mPeriod) {
		case 0: // 直近24時間
			jsonString = Property.getNowRankJson(jsonString);
			break;
		case 1: // 日別
			jsonString = Property.getDailyRankJson(jsonString);
			break;
		case 2: // 週別
			jsonString = Property.getWeeklyRankJson(jsonString);
			break;
		case 3: // 月別
			jsonString = Property.getMonthlyRankJson(jsonString);
			break;
		default:
			jsonString = Property.getNowRankJson(jsonString);
			break;
		}

		// The prefecture number, converted by Util.getOneNo2TowNo, replaces the "?" placeholder in
		// the path.
		String path = Util.getReplaceURIPath(jsonString, Util.getOneNo2TowNo(mPrefNo), "?");
		MoraHttpController controller = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), path, null);
		// A blocking HTTP GET, which is why refreshList calls setListData off the main thread.
		mRankingListBean = controller.getBean(RankPrefBean.class);

		// メディア種別フラグの設定
		String flag = "";
		// Singles and albums are stamped "1", videos "2", and any other type leaves an empty flag
		// on every entry.
		switch (mType) {
		case 0:
		case 1:
			flag = String.valueOf(1);
			break;
		case 2:
			flag = String.valueOf(2);
			break;
		default:
			break;
		}
		if ((mRankingListBean != null) && (mRankingListBean.totalRank != null)) {
			for (RankingBean bean : mRankingListBean.totalRank) {
				bean.mediaFlg = flag;
			}
		}

	}



	/**
	 * リストView処理
	 *
	 */
	private void setMainList() throws Exception {
		mMainList = new ArrayList<>();
		//期間の設定
		mMainList.add(new MainItem(ITEM_TYPE_PERIOD, getPeriodIndicatorString(mPeriod)));

		if ((mRankingListBean != null) && (mRankingListBean.totalRank != null) && (mRankingListBean.totalRank.length > 0)) {
			for (RankingBean rankingBean : mRankingListBean.totalRank) {
				mMainList.add(new MainItem(ITEM_TYPE_RANKING, rankingBean));
			}
			mMainList.add(new MainItem(ITEM_TYPE_COPY_RIGHT, null));
		} else {
			mMainList.add(new MainItem(ITEM_TYPE_RANKING_EMPTY, null));
		}
	}

	private void setMainRecyclerView() {
		// A new layout manager and adapter are installed on every call, and old scroll listeners
		// are cleared first so repeated refreshes do not stack them.
		RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.main_recycler_view);
		mRecyclerView.clearOnScrollListeners();
		mMainLayoutManager = new LinearLayoutManager(getApplicationContext());
		mRecyclerView.setLayoutManager(mMainLayoutManager);
		mMainRecyclerAdapter = new MainRecyclerAdapter(this, mMainList);
		mRecyclerView.setAdapter(mMainRecyclerAdapter);
		mRecyclerView.setHasFixedSize(true);
		// スクロールリスナーの登録
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView view, int scrollState) {
				super.onScrollStateChanged(view, scrollState);

				// Swipe refresh is enabled only when no item beyond position 0 is the first fully
				// visible one; the no-position result of -1 also enables it.
				if (mMainLayoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
					// スクロールされているとき
					mSwipeRefreshLayout.setEnabled(false);
				} else {
					// スクロールされていないとき
					mSwipeRefreshLayout.setEnabled(true);
				}
			}
		});
	}

	/**
	 * 外部サービスから試聴情報を送信する。
	 */
	@Override
	protected void sendListenFromService() {
		// The adapter is null until the first list build, so calls before then are ignored.
		if (mMainRecyclerAdapter != null) {
			mMainRecyclerAdapter.sendListenFromService();
		}
	}

	@Override
	public void updateListenView(int materialNo, String type) {
		if (mMainRecyclerAdapter != null) {
			// Every row is redrawn, whatever materialNo and type are passed.
			mMainRecyclerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both menu callbacks return false, so this screen shows no options menu.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * 期間文字列の取得
	 *
	 * @param period 期間文字列の取得する期間
	 * @return 期間文字列
	 * @throws Exception
	 */
	static String getPeriodIndicatorString(int period) throws Exception {
		// The current time feeds the Util formatters for daily, weekly and monthly labels; period
		// 0 uses fixed text and unknown periods give an empty header.
		String periodStr = "";
		String nowTime = Util.getNowTime();
		switch (period) {
		case 0:
			periodStr = "直近24時間集計(60分毎更新)";
			break;
		case 1:
			periodStr = Util.getDailyPeriodString(nowTime);
			break;
		case 2:
			periodStr = Util.getWeekPeriodString(nowTime);
			break;
		case 3:
			periodStr = Util.getMonthPeriodString(nowTime);
			break;
		default:
			periodStr = "";
			break;
		}

		return periodStr;
	}

	private class MainRecyclerAdapter extends BaseAdapter {

		MainRecyclerAdapter(MoraActivity activity, ArrayList<MainItem> dataList) {
			super(activity, dataList);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// An unknown view type yields a null holder.
			RecyclerView.ViewHolder viewHolder = null;
			switch (viewType) {
			case ITEM_TYPE_PERIOD:
				viewHolder = new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_title_right, parent, false));
				break;
			case ITEM_TYPE_RANKING_EMPTY:
				viewHolder = new BaseRecyclerViewAdapter.ViewHolderEmpty(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking_empty_, parent, false));
				break;
			case ITEM_TYPE_RANKING:
				viewHolder = new RankingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_ranking_item, parent, false));
				break;
			case ITEM_TYPE_COPY_RIGHT:
				viewHolder = new BaseRecyclerViewAdapter.ViewHolderRootLayout(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_copy_right, parent, false));
				break;
			default:
				break;
			}

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			try {
				// position indexes the activity's mMainList, the same list handed to this adapter
				// in setMainRecyclerView.
				switch (holder.getItemViewType()) {
				case ITEM_TYPE_PERIOD:
					((TitleViewHolder) holder).mTitle.setText((String) mMainList.get(position).itemData);
					break;
				case ITEM_TYPE_RANKING_EMPTY:
					break;
				case ITEM_TYPE_RANKING:
					final RankingBean rankingBean = (RankingBean) mMainList.get(position).itemData;
					RankingViewHolder viewHolder = (RankingViewHolder) holder;

					// Shared row content is bound by the base adapter; only the rank number,
					// movement icon and click target are set here.
					onBindCommonView(position, viewHolder, rankingBean);
					//順位
					viewHolder.mNo.setText(String.valueOf(rankingBean.rank));
					//前回順位比較アイコン
					viewHolder.mRankIcon.setImageResource(Util.getMovementAllow(rankingBean.movement));

					viewHolder.mRootLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Tapping a row opens the entry's package using its URL and material
							// number.
							goMusicPackage(rankingBean.packageUrl, rankingBean.materialNo);
						}});

					break;

				default:
					break;
				}

			} catch (Exception e) {
				// Binding errors are logged so one bad row does not stop the rest from being
				// shown.
				MLog.e(e.getMessage(), e);
			}
		}

		@Override
		public void sendListen(RankingBean bean) {
			//試聴可能でなければ計測送信しない
			if (!Util.isListen(bean.listenFlg)) {
				return;
			}
			AppMeasurementControl control = new AppMeasurementControl(getApplicationContext());
			control.setDefult(); // 共通パラメータをセットする
			String screenName;
			// The screen name comes from type then period, for example type 2 with period 1 gives
			// "/ranking/pref/video_daily"; albums and unknown types or periods return without
			// sending.
			switch (mType) {//音源種別
			case 0://単曲
				switch (mPeriod) {//期間別
				case 0://直近24時間
					screenName = "/ranking/pref/music_now";
					break;
				case 1://日別
					screenName = "/ranking/pref/music_daily";
					break;
				case 2://週別
					screenName = "/ranking/pref/music_weekly";
					break;
				case 3://月別
					screenName = "/ranking/pref/music_monthly";
					break;
				default:
					return;//その他の期間は計測しない
				}
				break;
			case 1://アルバム
				//計測しない
				return;
			case 2://ＰＶ
				switch (mPeriod) {//期間別
				case 0://直近24時間
					screenName = "/ranking/pref/video_now";
					break;
				case 1://日別
					screenName = "/ranking/pref/video_daily";
					break;
				case 2://週別
					screenName = "/ranking/pref/video_weekly";
					break;
				case 3://月別
					screenName = "/ranking/pref/video_monthly";
					break;
				default:
					//その他の期間は計測しない
					return;
				}
				break;
			default://存在しない種別時
				return;	//計測しない
			}
			// All parameters are set on the control before sendListenButton sends the measurement.
			control.setScreenName(screenName);
			control.setSiteSection("/ranking/");
			control.setSiteSubSection("/ranking/pref/");
			// 共通パラメータ以外の設定
			control.setMaterialNo(String.valueOf(bean.materialNo));
			control.setArtistName(bean.artistName);

			// 試聴の計測送信
			control.sendListenButton();
		}

		/**
		 * TitleViewHolder
		 */
		private class TitleViewHolder extends RecyclerView.ViewHolder {
			public TextView mTitle;

			/**
			 * The title text view is looked up once by the Title id when the holder is created.
			 */
			private TitleViewHolder(View view) {
				super(view);
				mTitle = (TextView) view.findViewById(R.id.Title);
			}
		}
	}

}
