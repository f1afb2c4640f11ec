package jp.co.selrolix.moraroid.activity.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.adapter.ranking.BaseAdapter;
import jp.co.selrolix.moraroid.adapter.ranking.PrefViewHolder;
import jp.co.selrolix.moraroid.adapter.ranking.RankingViewHolder;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.bean.RankSingleAlbumBean;
import jp.co.selrolix.moraroid.bean.RankingBean;
import jp.co.selrolix.moraroid.bean.RankingListBean;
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

/**************************************************************/
/***************    ランキング　表示Activity     ****************/
/**************************************************************/
public class Ranking extends ThreadActivity
                     implements SwipeRefreshLayout.OnRefreshListener{

    /* ジャンル */
    public static final int GENRE_ID_TOTAL = 0; // 総合
    /**
     * Genre ids are used directly as positions in the genre TabLayout (onTabSelected stores
     * tab.getPosition() into mGenre), so their order must match the spinner_ranking_genre string
     * array.
     */
    public static final int GENRE_ID_HIGHRESO = 1; // ハイレゾ 総合
    public static final int GENRE_ID_HIGHRESO_JAPAN = 2; // ハイレゾ 邦楽
    public static final int GENRE_ID_HIGHRESO_INTERNATIONAL = 3; // ハイレゾ 洋楽
    public static final int GENRE_ID_JAPAN = 4; // 邦楽
    public static final int GENRE_ID_INTERNATIONAL = 5; // 洋楽
    public static final int GENRE_ID_VARIETY = 6; // バラエティ
    public static final int GENRE_ID_VIDEO = 7; // ビデオ
    public static final int GENRE_ID_PREFECTURE = 8; // ご当地ランキング

    /* 種別 */
    public static final int TYPE_ID_SINGLE = 0; // 単曲
    /**
     * Type ids are also the positions of the type tab row, which is filled from a different string
     * array per genre, so id 2 exists there only for the prefecture genre's array.
     */
    public static final int TYPE_ID_ALBUM = 1; // アルバム
    public static final int TYPE_ID_VIDEO = 2; // ビデオ
    /**
     * Period ids are the positions of the period tab row and pick the JSON path segment in
     * getRankingListBean and the Property lookup for prefecture URLs.
     */
    public static final int PERIOD_ID_NOW = 0; // 今
    public static final int PERIOD_ID_DAILY = 1; // デイリー
    public static final int PERIOD_ID_WEEKLY = 2; // ウィークリー
    public static final int PERIOD_ID_MONTHLY = 3; // 月間

    // ジャンル種別値
    private static final String BOOST_PARAM_GENRE_TOTAL = "all";
    /**
     * External genre keys; getGenreParamFromBoostParm turns them into GENRE_ID_* values, and any
     * unknown key falls back to GENRE_ID_TOTAL.
     */
    private static final String BOOST_PARAM_GENRE_HIGHRESO = "hires";
    private static final String BOOST_PARAM_GENRE_HIGHRESO_JAPAN = "hja";
    private static final String BOOST_PARAM_GENRE_HIGHRESO_INTERNATIONAL = "hin";
    private static final String BOOST_PARAM_GENRE_JAPAN = "j";
    private static final String BOOST_PARAM_GENRE_INTERNATIONAL = "i";
    private static final String BOOST_PARAM_GENRE_VARIETY = "v";
    private static final String BOOST_PARAM_GENRE_VIDEO = "video";
    private static final String BOOST_PARAM_GENRE_PREFECTURE = "pref";

    // 種別値
    private static final String BOOST_PARAM_TYPE_SINGLE = "single";
    private static final String BOOST_PARAM_TYPE_ALBUM = "album";
    private static final String BOOST_PARAM_TYPE_VIDEO = "video";

    // 期間種別値
    private static final String BOOST_PARAM_PERIOD_NOW = "lrank24";
    private static final String BOOST_PARAM_PERIOD_DAILY = "daily";
    private static final String BOOST_PARAM_PERIOD_WEEKLY = "weekly";
    private static final String BOOST_PARAM_PERIOD_MONTHLY = "monthly";

    // 項目種類
    private static final int ITEM_TYPE_TAB_PERIOD = 1; // 期間タブ
    /**
     * Row kinds stored in each MainItem and switched on in onCreateViewHolder and
     * onBindViewHolder, so a new row kind needs a case in both switches.
     */
    private static final int ITEM_TYPE_TAB_TYPE = 2; // 種類タブ
    private static final int ITEM_TYPE_RANKING_SINGLE = 3; // トラックランキング
    private static final int ITEM_TYPE_RANKING_ALBUM = 4; // アルバムランキング
    private static final int ITEM_TYPE_RANKING_VIDEO = 5; // ビデオランキング
    private static final int ITEM_TYPE_RANKING_PREFECTURE_SINGLE = 6; //ご当地ランキング トラックランキング
    private static final int ITEM_TYPE_RANKING_PREFECTURE_ALBUM = 7; //ご当地ランキング アルバムランキング
    private static final int ITEM_TYPE_RANKING_PREFECTURE_VIDEO = 8; //ご当地ランキング ビデオランキング
    private static final int ITEM_TYPE_RANKING_EMPTY = 9; // ランキング null
    private static final int ITEM_TYPE_COPY_RIGHT = 10; // コピーライト

    // intent名
    public static final String INTENT_PARAM_GENRE = "INTENT_PARAM_GENRE";
    public static final String INTENT_PARAM_TYPE = "INTENT_PARAM_TYPE";
    public static final String INTENT_PARAM_PERIOD = "INTENT_PARAM_PERIOD";

    // 画面操作 再表示種類
    private int REFRESH_LIST_MODE_TYPE = 1; // 種類更新
    private int REFRESH_LIST_MODE_PERIOD = 2; // 期間更新
    private int REFRESH_LIST_MODE_GENRE = 3; // ジャンル変更

    /**
     * Kept as a field so the scroll listener can ask which row is first fully visible.
     */
    private LinearLayoutManager mMainLayoutManager;
    private MainRecyclerAdapter mMainRecyclerAdapter;

    private int mGenre; // 種類  ジャンル 表示 総合・邦楽・洋楽
    private int mType; // 種別  種別 表示 単曲・アルバム
    private int mPeriod; // 期間  期間 表示  now・daily・weekly
    /**
     * Index in mMainList of the type tab row; setMainList(false) deletes every row after it and
     * keeps both tab rows.
     */
    private int mTypeTabItemPos; // タイプタブ ポジション

    private SwipeRefreshLayout mSwipeRefreshLayout;
  	private RelativeLayout mProgressBarLayout;
  	private ProgressBar mProgressBar;

    /**
     * For the video genre only this single list is fetched, and its rows show the video ranking.
     */
    private RankingListBean mRankingSingleListData; // 選択されたランキングJson Bean 単曲
    private RankingListBean mRankingAlbumListData; // 選択されたランキングJson Bean アルバム
    private RankingListBean mRankingVideoListData; // 選択されたランキングJson Bean ビデオ

    /**
     * Rows for the adapter. setMainList(true) replaces the list object, which is why
     * setMainRecyclerView builds a new adapter after each rebuild.
     */
    private ArrayList<MainItem> mMainList = new ArrayList<MainItem>();
    /**
     * Held around setListData in refreshList so two overlapping refreshes do not fetch and
     * overwrite the three beans at the same time.
     */
    private final Object mListDataLock = new Object(); // 取得処理の排他用

    /**
     * Opens the screen with a genre, type and period id. These are read back in
     * threadOnCreateInit, where missing extras default to total, single and now.
     */
    public static void start(Context context, int genre, int type, int period) {
      Intent intent = new Intent(context, Ranking.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// これでActivityを1枚に保つ
      intent.putExtra(INTENT_PARAM_GENRE, genre);
      intent.putExtra(INTENT_PARAM_TYPE, type);
      intent.putExtra(INTENT_PARAM_PERIOD, period);
      context.startActivity(intent);
    }

    /**
     * Same as start with genre total, type single and period now, all ids 0.
     */
    public static void start(Context context) {
      start(context,0,0,0);
    }

    @Override
    public void threadOnCreateInit() throws Exception {
        // Extras are read first because setGenreTabLayout, called below, posts a selection of the
        // tab at mGenre.
        mPeriod = getIntent().getIntExtra(INTENT_PARAM_PERIOD,PERIOD_ID_NOW);
        mType = getIntent().getIntExtra(INTENT_PARAM_TYPE,TYPE_ID_SINGLE);
        mGenre = getIntent().getIntExtra(INTENT_PARAM_GENRE,GENRE_ID_TOTAL);
        // setContentViewを最初に呼び出す
        setContentView(R.layout.layout_swipe_tab_recycler); // レイアウトファイル
        // The toolbar must be set as the action bar before mActionBar is read and shown.
        setSupportActionBar((Toolbar)findViewById(R.id.mora_toolbar));
        mActionBar = getSupportActionBar();
        showActionBar();
        mDrawerHighRightId = 3;
        setNavigationView();  // drawer menu
        setToolBarTitle(getString(R.string.ACTIVITY_TITLE_RANKING));
        // Builds the genre tabs. Its posted select() runs after this method returns, once the
        // listener is attached.
        setGenreTabLayout((TabLayout)findViewById(R.id.app_bar_tab_layout));
        //プログレスバー作成
	      mProgressBarLayout = (RelativeLayout) findViewById(R.id.progress_bar_layout);
	      mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
	      // The overlay and spinner start hidden; refreshList shows them while it fetches.
	      mProgressBarLayout.setVisibility(View.GONE);
		  	mProgressBar.setVisibility(View.GONE);
        //retry
        mRetryType = 1;
        // The swipe layout is null-checked here, but later code calls it without a check, so the
        // layout file must provide swipe_layout.
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout); // スワイプ
        if (mSwipeRefreshLayout != null) {
      		mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        	mSwipeRefreshLayout.setColorSchemeResources(
        			  R.color.swipe_refresh_color1, R.color.swipe_refresh_color2,
        			  R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);
          mSwipeRefreshLayout.setOnRefreshListener(this);
      	}
    }

    // 画面スワイプ
    @Override
    public void onRefresh() {
    	// A swipe refetches the current genre, type and period but keeps the tab rows, because
    	// PERIOD mode refetches without a full rebuild.
    	refreshList(REFRESH_LIST_MODE_PERIOD);
    }

    /**
     * Stops playback, shows a progress overlay, fetches on a new thread when mode needs it, waits
     * so the overlay stays at least 200 ms, then rebuilds rows and hides the overlay on the main
     * thread through a Handler bound to the main Looper.
     */
    private void refreshList(final int mode) {
      final Handler handler = new Handler(Looper.getMainLooper());
      try {
          // A failed finish() call over the remote service is only logged and the refresh goes on.
          if(mMoraPlayerService != null){
              mMoraPlayerService.finish();
          }
      } catch (RemoteException e) {
          MLog.e( "mMoraPlayerService.finish() error:" + e.getMessage(),e);
      }
    	// A genre change covers the list with an opaque white overlay that fades in, because all
    	// rows, tabs included, will be replaced. Other modes use a transparent overlay so the
    	// current rows stay visible under the spinner.
    	if(mode >= REFRESH_LIST_MODE_GENRE){
	  		Animation alphaanim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_in);
	  		mProgressBarLayout.setAnimation(alphaanim);
	  		mProgressBarLayout.setVisibility(View.VISIBLE);
	  		mProgressBarLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
    	}else{
    	  mProgressBarLayout.setVisibility(View.VISIBLE);
    	  mProgressBarLayout.setBackgroundColor(Color.parseColor("#00000000"));
    	}
	  	mProgressBar.setVisibility(View.VISIBLE);
        // Network work runs off the main thread; every view change after this point is posted back
        // through handler.
        new Thread(new Runnable() {
        	@Override
        	public void run() {
        	    long time = 0;
        	    try {
        	      time = System.currentTimeMillis();
                // TYPE mode skips the fetch, so only the sleep below delays it before the rows are
                // rebuilt from beans already in memory.
                if(mode >= REFRESH_LIST_MODE_PERIOD){
                    synchronized (mListDataLock) {
                        setListData();
                    }
                }
                time = System.currentTimeMillis() - time;
        	    } catch (Exception e){
        	      MLog.e( "setListData() error:" + e.getMessage(),e);
        	      // On a failed fetch the spinner and overlay are hidden and the method returns,
        	      // so the old rows stay as they were.
        	      handler.post(new Runnable() {
        	          @Override
        	          public void run() {
        	              mSwipeRefreshLayout.setRefreshing(false);
        	              mProgressBarLayout.clearAnimation();
        	              mProgressBarLayout.setVisibility(View.GONE);
        	              mProgressBar.setVisibility(View.GONE);
        	          }
        	      });
        	      return;
        	    }
                // 最低200ms表示する
                if(time < 200){
                    try {
                    	// Pads short work up to 200 ms. For example, a fetch that took 50 ms
                    	// sleeps 150 ms, and one that took 300 ms does not sleep.
                    	Thread.sleep(200 - time);
                    }catch(Exception ignore){}
                }
        	    handler.post(new Runnable() {
        	    	@Override
        	    	public void run() {
                      // GENRE mode rebuilds the whole list, since the type tab titles differ per
                      // genre. Other modes keep the two tab rows and replace what follows them.
                      if(mode >= REFRESH_LIST_MODE_GENRE) {
                          setMainList(true);
                      }else{
                          setMainList(false);
                      }
                      // A new adapter is attached even when only ranking rows changed, so the
                      // RecyclerView binds rows again from scratch.
                      setMainRecyclerView();
                      mSwipeRefreshLayout.setRefreshing(false); // 画面更新完了
		  		      mProgressBarLayout.clearAnimation();
                      // The overlay gets a fade-out animation as it is set to GONE.
                      Animation alphaanim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_out);
                      mProgressBarLayout.setAnimation(alphaanim);
                      mProgressBarLayout.setVisibility(View.GONE);
		  		      mProgressBar.setVisibility(View.GONE);
        	    	}
        	    });
        	}
        }).start();
    }

    @Override
    public void threadOnCreate() throws Exception {
        StaticInfo.updateLastHttpAccessTime();
        // Runs as the first fetch for the intent's genre, type and period; threadFinishListener
        // then builds rows from the beans filled here.
        setListData();
    }
    @Override
    public void threadFinishListener() throws Exception {
        // Builds the first full row list, both tab rows included, from the beans that
        // threadOnCreate fetched, so it depends on that fetch having finished.
        setMainList(true); // MainList データ作成
        setMainRecyclerView();
    }

    @Override
    public void customOnResume() throws Exception{
        // The player service is bound on resume and unbound in onPause. The tab listeners and
        // refreshList call mMoraPlayerService between those two points.
        this.bindMoraPlayerService();
    }

    @Override
    protected void onPause(){
        super.onPause();
        this.unBindMoraPlayerService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	//全画面検索画面表示中,ActionBar上の検索アイコンタップした場合
        if((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN){
        	// With the full-screen search open, a back press closes the search and returns before
        	// reaching super, so the activity stays open.
        	if(isShowSearchView){
      		  menuSelectHome();
      		  return false;
        	}
        }
        // A back press that closes an open drawer is also consumed. Only when neither case applies
        // does it reach the default handling.
        if((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && closeDrawerLayout()){
            return false;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Fills the genre tabs from resources and changes mGenre, then does a GENRE refresh, when the
     * user picks a different tab.
     */
    private void setGenreTabLayout(final TabLayout tabLayout) throws Exception{
        if(tabLayout != null){
            tabLayout.setBackgroundColor(Color.parseColor("#08112e"));
            String[] taTabTitle = getResources().getStringArray(R.array.spinner_ranking_genre);
            // Tabs are added only when the layout has none, so a second call does not duplicate
            // them.
            if(tabLayout.getTabCount() == 0){
                for (String titleString : taTabTitle) {
                    tabLayout.addTab(tabLayout.newTab().setText(titleString));
                }
                // Selecting mGenre is posted. When it runs the listener below is attached, but
                // since the position equals mGenre it makes no refresh.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tabLayout.getTabAt(mGenre).select();
                    }
                });
            }
            // Each case only checks that the picked position differs from mGenre. A position
            // beyond GENRE_ID_PREFECTURE (8) matches no case and is ignored.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    boolean isRefresh = false;
                    switch (tab.getPosition()) {
                        case GENRE_ID_TOTAL: // 総合
                            if(GENRE_ID_TOTAL != mGenre){
                                isRefresh = true;
                            }
                            break;
                        case GENRE_ID_HIGHRESO: // ハイレゾ 総合
                            if(GENRE_ID_HIGHRESO != mGenre){
                                isRefresh = true;
                            }
                            break;
                        case GENRE_ID_HIGHRESO_JAPAN: // ハイレゾ 邦楽
                            if(GENRE_ID_HIGHRESO_JAPAN != mGenre){
                                isRefresh = true;
                            }
                            break;
                        case GENRE_ID_HIGHRESO_INTERNATIONAL: // ハイレゾ 洋楽
                            if(GENRE_ID_HIGHRESO_INTERNATIONAL != mGenre){
                                isRefresh = true;
                            }
                            break;
                        case GENRE_ID_JAPAN: // 邦楽
                            if(GENRE_ID_JAPAN != mGenre){
                                isRefresh = true;
                            }
                            break;
                        case GENRE_ID_INTERNATIONAL: // 洋楽
                            if(GENRE_ID_INTERNATIONAL != mGenre){
                                isRefresh = true;
                            }
                            break;
                        case GENRE_ID_VARIETY: // バラエティ
                            if(GENRE_ID_VARIETY != mGenre){
                                isRefresh = true;
                            }
                            break;
                        case GENRE_ID_VIDEO: // ビデオ
                            if(GENRE_ID_VIDEO != mGenre){
                                isRefresh = true;
                            }
                            break;
                        case GENRE_ID_PREFECTURE: // ご当地ランキング
                            if(GENRE_ID_PREFECTURE != mGenre) {
                                isRefresh = true;
                            }
                            break;
                    }
                    // mGenre must be updated before refreshList, because setListData and
                    // setMainList read it on their own threads.
                    if(isRefresh){
                        mGenre = tab.getPosition();
                        refreshList(REFRESH_LIST_MODE_GENRE);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
    }
    /**
     * Corrects mType for the genre, clears the three beans, then fetches only the lists that genre
     * can show. It runs on a worker thread, and refreshList holds mListDataLock around it.
     */
    private void setListData() throws Exception {

    // The video genre has one list, so its type is forced to single. Other non-prefecture genres
    // have no video type: leaving the prefecture genre with type 2 and then picking the Japan
    // genre resets mType to 0.
    if(mGenre == GENRE_ID_VIDEO){
        mType = TYPE_ID_SINGLE;
    }else if(mGenre != GENRE_ID_PREFECTURE){
        if(mType == TYPE_ID_VIDEO) mType = TYPE_ID_SINGLE; // 前のジャンルが ビデオで mTypeが2の場合 現在のジャンルにはないので 0 ：単曲に表示変更
    }

    // The beans are cleared before fetching, so a genre that skips a fetch leaves that bean null,
    // and setMainList shows the empty row for it.
    mRankingSingleListData = null;
    mRankingAlbumListData = null;
    mRankingVideoListData = null;

    // The prefecture genre fetches single, album and video lists, three requests, so the type tab
    // can switch among them without another fetch.
    if(mGenre == GENRE_ID_PREFECTURE){
        mRankingSingleListData = getPrefectureRankingListBean(TYPE_ID_SINGLE,mPeriod);
        mRankingAlbumListData = getPrefectureRankingListBean(TYPE_ID_ALBUM,mPeriod);
        mRankingVideoListData = getPrefectureRankingListBean(TYPE_ID_VIDEO,mPeriod);
    }else{
        // The video genre fetches one list into the single slot; other genres fetch single and
        // album, two requests.
        if(mGenre == GENRE_ID_VIDEO){
            mRankingSingleListData = getRankingListBean(mGenre,TYPE_ID_SINGLE,mPeriod);
        }else {
            // ランキングリスト 表示取得
            mRankingSingleListData = getRankingListBean(mGenre,TYPE_ID_SINGLE,mPeriod);
            mRankingAlbumListData = getRankingListBean(mGenre,TYPE_ID_ALBUM,mPeriod);
        }
    }
    }

    /*******************/
    /* SetRecyclerView */
    /*******************/
    private void setMainRecyclerView() {
        // Looks up the list view on each call and gives it a new layout manager and a new adapter
        // bound to the current mMainList object.
        RecyclerView mainRecyclerView = (RecyclerView)findViewById(R.id.main_recycler_view);
        mMainLayoutManager = new LinearLayoutManager(getApplicationContext());
        mainRecyclerView.setLayoutManager(mMainLayoutManager);
        mMainRecyclerAdapter = new MainRecyclerAdapter(this, mMainList);
        mainRecyclerView.setAdapter(mMainRecyclerAdapter);
        mainRecyclerView.setHasFixedSize(true);
     	// スクロールのイベントリスナ
        mainRecyclerView.clearOnScrollListeners();
        // Any old scroll listener is cleared first, so a rebuild leaves just one attached.
        mainRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // 1行目まで戻ったらスワイプ有効
            if (mMainLayoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
              // Pulling to refresh works only while the first row is fully visible. A position
              // above 0 turns it off; 0, or -1 when no row is fully visible, turns it on.
              mSwipeRefreshLayout.setEnabled(false);
            } else {
              mSwipeRefreshLayout.setEnabled(true);
            }
          }
        });
    }

  /**
   * Either rebuilds the list from scratch with both tab rows (isInit) or trims the rows after the
   * type tab row, then appends rows for the bean that mGenre and mType select.
   */
  private void setMainList(boolean isInit) {
      if(isInit){
          // The period tab row goes first and the type tab row second, so mTypeTabItemPos ends up
          // as 1.
          mMainList = new ArrayList<MainItem>();
          String[] taPeriodTitle = getResources().getStringArray(R.array.spinner_ranking_period);
          mMainList.add(new MainItem(ITEM_TYPE_TAB_PERIOD, taPeriodTitle));
          String[] taTypeTitle;
          if(mGenre == GENRE_ID_VIDEO){
              taTypeTitle = getResources().getStringArray(R.array.spinner_ranking_type_video);
          }else if(mGenre == GENRE_ID_PREFECTURE){
              taTypeTitle = getResources().getStringArray(R.array.spinner_ranking_type_prefecture);
          }else{
              taTypeTitle = getResources().getStringArray(R.array.spinner_ranking_type);
          }
          // The position is taken before the add, so it is the index the type tab row is about to
          // get.
          mTypeTabItemPos = mMainList.size();
          mMainList.add(new MainItem(ITEM_TYPE_TAB_TYPE, taTypeTitle));
      }else{ // type or period ListViewを更新する
          // Rows are removed from the end down to just after the type tab, which keeps lower
          // indices valid while each removal is reported to the adapter. For example, with 52 rows
          // and mTypeTabItemPos 1, indices 51 down to 2 are removed.
          for (int index = mMainList.size() -1 ;index > mTypeTabItemPos ; index--) {
              mMainList.remove(index);
              mMainRecyclerAdapter.notifyItemRemoved(index);
          }
      }

      RankingListBean selectRankBean;
      int mainItemType;
      // mType picks one of the three beans, and the genre picks whether rows use the prefecture or
      // the plain ranking layout.
      if(mGenre == GENRE_ID_PREFECTURE){
          switch(mType){
              case TYPE_ID_SINGLE:{
                  selectRankBean = mRankingSingleListData;
                  mainItemType = ITEM_TYPE_RANKING_PREFECTURE_SINGLE;
                  break;
              }
              case TYPE_ID_ALBUM:{
                  selectRankBean = mRankingAlbumListData;
                  mainItemType = ITEM_TYPE_RANKING_PREFECTURE_ALBUM;
                  break;
              }
              case TYPE_ID_VIDEO:{
                  selectRankBean = mRankingVideoListData;
                  mainItemType = ITEM_TYPE_RANKING_PREFECTURE_VIDEO;
                  break;
              }
              // An mType outside 0 to 2 selects no bean, which leads to the empty placeholder row
              // below.
              default:{
                  selectRankBean = null;
                  mainItemType = ITEM_TYPE_RANKING_PREFECTURE_SINGLE;
                  break;
              }
          }
      }else{
          switch(mType){
              case TYPE_ID_SINGLE:{
                  selectRankBean = mRankingSingleListData;
                  mainItemType = ITEM_TYPE_RANKING_SINGLE;
                  break;
              }
              case TYPE_ID_ALBUM:{
                  selectRankBean = mRankingAlbumListData;
                  mainItemType = ITEM_TYPE_RANKING_ALBUM;
                  break;
              }
              case TYPE_ID_VIDEO:{
                  selectRankBean = mRankingVideoListData;
                  mainItemType = ITEM_TYPE_RANKING_VIDEO;
                  break;
              }
              default:{
                  selectRankBean = null;
                  mainItemType = ITEM_TYPE_RANKING_SINGLE;
                  break;
              }
          }
      }



      if(selectRankBean == null || selectRankBean.rankingList == null || selectRankBean.rankingList.length <= 0){
          mMainList.add(new MainItem(ITEM_TYPE_RANKING_EMPTY, null));
      }else{
        RankingBean rank;
        for (int index = 0; index < selectRankBean.rankingList.length; index++) {
            rank = selectRankBean.rankingList[index];
            mMainList.add(new MainItem(mainItemType,rank));
        }
        mMainList.add(new MainItem(ITEM_TYPE_COPY_RIGHT, null));
      }
  }

  /*******************/
  /* RecyclerViewAdapter */
  /*******************/
  private class MainRecyclerAdapter extends BaseAdapter {

      /**
       * Adapter for mMainList whose view holders follow each row's ITEM_TYPE_* code. Its base
       * class gets the activity and the list, and the shared view binding goes through
       * onBindCommonView.
       */
      MainRecyclerAdapter(MoraActivity act, ArrayList<MainItem> list) {
          super(act, list);
      }

      /**
       * Matches viewType against the ITEM_TYPE_* codes stored by setMainList; a code with no case
       * returns null.
       */
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
          RecyclerView.ViewHolder holder = null;
          switch(viewType){
              case ITEM_TYPE_TAB_PERIOD:{
                  View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_period_tab_item, parent, false);
                  holder = new ViewHolderTab(v);
                  break;
              }
              case ITEM_TYPE_TAB_TYPE:{
                  View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_top_ranking_tab_item, parent, false);
                  holder = new ViewHolderTab(v);
                  break;
              }
              case ITEM_TYPE_RANKING_SINGLE:
              case ITEM_TYPE_RANKING_ALBUM:
              case ITEM_TYPE_RANKING_VIDEO: {
                  View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_ranking_item, parent, false);
                  holder = new RankingViewHolder(v);
                  break;
              }
              case ITEM_TYPE_RANKING_PREFECTURE_SINGLE:
              case ITEM_TYPE_RANKING_PREFECTURE_ALBUM:
              case ITEM_TYPE_RANKING_PREFECTURE_VIDEO: {
                  View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_ranking_pref_item, parent, false);
                  holder = new PrefViewHolder(v);
                  break;
              }
              case ITEM_TYPE_RANKING_EMPTY: {
                  View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking_empty_, parent, false);
                  holder = new BaseRecyclerViewAdapter.ViewHolderEmpty(v);
                  break;
              }
              case ITEM_TYPE_COPY_RIGHT: {
                  View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_copy_right, parent, false);
                  holder = new BaseRecyclerViewAdapter.ViewHolderRootLayout(v);
                  break;
              }
          }
          return holder;
      }

    /**
     * Binds one row by its view type. Any exception, such as a bad cast or a prefecture code that
     * does not parse, is caught and logged, and the rest of that row is left unbound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            switch(holder.getItemViewType()){
            case ITEM_TYPE_TAB_PERIOD: {
                ViewHolderTab tabHolder = (ViewHolderTab)holder;
                // A tab row layout without tab_layout is left unbound.
                if (tabHolder.mTabLayout == null) return;
                TabLayout		tabLayout;
                final String[] tabTabTitle = (String[])mMainList.get(position).itemData;
                tabLayout = tabHolder.mTabLayout;
                // Tabs are added only when the holder's TabLayout has none, so a reused holder
                // does not get duplicate tabs.
                if(tabLayout.getTabCount() == 0){
                    for (String titleString : tabTabTitle) {
                        tabLayout.addTab(tabLayout.newTab().setText(titleString));
                    }
                }
                // getTabAt returns null for a position past the last tab, so an out-of-range
                // mPeriod selects nothing.
                TabLayout.Tab tab = tabLayout.getTabAt(mPeriod);
                if(tab != null) tab.select();
                // A listener is added on every bind of this row.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                    if(mPeriod != tab.getPosition()){
                        // A change made while the swipe spinner is running is dropped, but the tab
                        // the user tapped stays selected.
                        if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) return;
                        try {
                            mMoraPlayerService.finish();
                        } catch (RemoteException e) {
                            MLog.e( "mMoraPlayerService.finish() error:" + e.getMessage(),e);
                        }
                            // mPeriod changes before the refresh so the worker fetches the new
                            // period, with tab rows kept.
                            mPeriod = tab.getPosition();
                            refreshList(REFRESH_LIST_MODE_PERIOD);
                    }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
                break;
            }

          case ITEM_TYPE_TAB_TYPE: {
            ViewHolderTab tabHolder = (ViewHolderTab)holder;
            if (tabHolder.mTabLayout == null) return;
            TabLayout		tabLayout;
            String[] tabTabTitle = (String[])mMainList.get(position).itemData;
            // Only the type tab row shows a shadow under its tabs.
            tabHolder.mTabShadow.setVisibility(View.VISIBLE);
            tabLayout = tabHolder.mTabLayout;
            if(tabLayout.getTabCount() == 0){
                for (String titleString : tabTabTitle) {
                    tabLayout.addTab(tabLayout.newTab().setText(titleString));
                }
            }
            TabLayout.Tab tab = tabLayout.getTabAt(mType);
            if(tab != null) tab.select();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                // Picking a new type stores it and refreshes in TYPE mode, which rebuilds the
                // ranking rows from beans already fetched and makes no request.
                if(mType != tab.getPosition()){
                    if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) return;
                    try {
                        mMoraPlayerService.finish();
                    } catch (RemoteException e) {
                        MLog.e( "mMoraPlayerService.finish() error:" + e.getMessage(),e);
                    }
                    mType = tab.getPosition();
                    refreshList(REFRESH_LIST_MODE_TYPE);
                }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            break;
          }

          case ITEM_TYPE_RANKING_SINGLE:
          case ITEM_TYPE_RANKING_ALBUM:
          case ITEM_TYPE_RANKING_VIDEO: {
            // The item data holds a RankingBean for these rows, as set by setMainList; shared
            // parts are bound by onBindCommonView before the rank-specific views.
            final RankingBean rankingBean = (RankingBean) mMainList.get(position).itemData;
            RankingViewHolder rankHolder = (RankingViewHolder)holder;
            onBindCommonView(position, rankHolder, rankingBean);
            rankHolder.mNo.setText(String.valueOf(rankingBean.rank));
            // Util.getMovementAllow turns the bean's movement value into a drawable id.
            rankHolder.mRankIcon.setImageResource(Util.getMovementAllow(rankingBean.movement)); // 矢印アイコン
            // Tapping the row opens the package page for this bean's packageUrl and materialNo.
            rankHolder.mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goMusicPackage(rankingBean.packageUrl, rankingBean.materialNo);
            }
            });
            break;
          }
          case ITEM_TYPE_RANKING_PREFECTURE_SINGLE:
          case ITEM_TYPE_RANKING_PREFECTURE_ALBUM:
          case ITEM_TYPE_RANKING_PREFECTURE_VIDEO: {
            final RankingBean prefBean = (RankingBean) mMainList.get(position).itemData;
            // The view type is copied into a final local so the click listener can tell
            // goPrefRanking which list, single, album or video, the row came from.
            final int itemViewType = holder.getItemViewType();
            PrefViewHolder prefHolder = (PrefViewHolder)holder;
            onBindCommonView(position, prefHolder, prefBean);
            // prefecture is a string of digits; Integer.parseInt throws on anything else, and the
            // catch below logs it.
            prefHolder.mPrefName.setText(Util.getPref(Integer.parseInt(prefBean.prefecture))); // 都道府県名
            // The icon is found by name: a prefecture of "13" looks up a drawable called "pref13".
            // A name with no match gives id 0.
            prefHolder.mPrefIcon.setImageResource(getResources().getIdentifier("pref" + prefBean.prefecture, "drawable", getBaseContext().getPackageName())); // 都道府県アイコン
            prefHolder.mRootLayout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  goPrefRanking(prefBean.prefecture,itemViewType);
              }
            });
            break;
          }
          default: {
            break;
          }
        }
      }catch(Exception e){
          // Binding errors are logged and not thrown, so one bad row does not stop the list from
          // being shown.
          MLog.e( e.getMessage(),e);
      }
    }

    /**
     * Turns the prefecture row's view type back into a TYPE_ID_* and opens RankingPref for that
     * prefecture with the current period. Any other view type is logged and nothing opens.
     */
    private void goPrefRanking(String prefecture,final int itemViewType){
        int type;
        switch(itemViewType){
            case ITEM_TYPE_RANKING_PREFECTURE_ALBUM:{
                type = TYPE_ID_ALBUM;
                break;
            }
            case ITEM_TYPE_RANKING_PREFECTURE_VIDEO:{
                type = TYPE_ID_VIDEO;
                break;
            }
            case ITEM_TYPE_RANKING_PREFECTURE_SINGLE:{
                type = TYPE_ID_SINGLE;
                break;
            }
            default:{
                MLog.e( "goPrefRanking error itemViewType:" + itemViewType);
                return;
            }
        }
        // The prefecture string is parsed here as well, so a non-numeric code throws from inside
        // the click handler.
        RankingPref.start(Ranking.this,Integer.parseInt(prefecture),type,mPeriod);
    }

    /**************/
    /*  sendListen */
    /**************/
    @Override
    public void sendListen(RankingBean rankingBean) {
        // Nothing is sent unless Util.isListen accepts the bean's listenFlg.
        if(!Util.isListen(rankingBean.listenFlg)) {
            return;
        }

        // Builds the screen name from a per-genre sub-section plus a page name from type and
        // period. For example, the Japan genre with single and weekly gives
        // "/ranking/j/music_weekly".
        AppMeasurementControl appMeasurementControl = new AppMeasurementControl(Ranking.this.getApplicationContext());
        String pageName;
        String subSection;
        appMeasurementControl.setDefult();
        // A genre outside the nine ids returns without sending anything.
        switch(mGenre){
            case GENRE_ID_JAPAN:{
                subSection = "/ranking/j/";
                break;
            }
            case GENRE_ID_INTERNATIONAL:{
                subSection = "/ranking/i/";
                break;
            }
            case GENRE_ID_VARIETY:{
                subSection = "/ranking/v/";
                break;
            }
            case GENRE_ID_VIDEO:{
                subSection = "/ranking/video/";
                break;
            }
            case GENRE_ID_PREFECTURE:{
                subSection = "/ranking/pref/";
                break;
            }
            case GENRE_ID_HIGHRESO:{
                subSection = "/ranking/hires/";
                break;
            }
            case GENRE_ID_HIGHRESO_JAPAN:{
                subSection = "/ranking/hja/";
                break;
            }
            case GENRE_ID_HIGHRESO_INTERNATIONAL:{
                subSection = "/ranking/hin/";
                break;
            }
            case GENRE_ID_TOTAL:{
                subSection = "/ranking/all/";
                break;
            }
            default:{
                return;
            }
        }
        // Single uses a music_ or video_ prefix chosen by genre, and video always uses video_. The
        // album type falls to default and returns, so album rows send no event.
        switch(mType){
            case TYPE_ID_SINGLE:{
                switch(mPeriod){
                    case PERIOD_ID_NOW:{
                        if(mGenre == GENRE_ID_VIDEO){
                            pageName = "video_now";
                        }else{
                            pageName = "music_now";
                        }
                        break;
                    }
                    case PERIOD_ID_DAILY:{
                        if(mGenre == GENRE_ID_VIDEO){
                            pageName = "video_daily";
                        }else{
                            pageName = "music_daily";
                        }
                        break;
                    }
                    case PERIOD_ID_WEEKLY:{
                        if(mGenre == GENRE_ID_VIDEO){
                            pageName = "video_weekly";
                        }else{
                            pageName = "music_weekly";
                        }
                        break;
                    }
                    case PERIOD_ID_MONTHLY:{
                        if(mGenre == GENRE_ID_VIDEO){
                            pageName = "video_monthly";
                        }else{
                            pageName = "music_monthly";
                        }
                        break;
                    }
                    default:{
                        return;
                    }
                }
                break;
            }
            // This case is reached only in the prefecture genre, the one genre where mType can
            // stay at TYPE_ID_VIDEO.
            case TYPE_ID_VIDEO: {
                switch(mPeriod) {
                    case PERIOD_ID_NOW: {
                        pageName = "video_now";
                        break;
                    }
                    case PERIOD_ID_DAILY: {
                        pageName = "video_daily";
                        break;
                    }
                    case PERIOD_ID_WEEKLY: {
                        pageName = "video_weekly";
                        break;
                    }
                    case PERIOD_ID_MONTHLY: {
                        pageName = "video_monthly";
                        break;
                    }
                    default: {
                        return;
                    }
                }
                break;
            }
            default:{
                return;
            }
        }
        // The final name is the sub-section followed by the page name, sent with the bean's
        // materialNo and artist name.
        appMeasurementControl.setScreenName(subSection + pageName);
        appMeasurementControl.setSiteSection("/ranking/");
        appMeasurementControl.setSiteSubSection(subSection);
        appMeasurementControl.setMaterialNo(String.valueOf(rankingBean.materialNo));
        appMeasurementControl.setArtistName(rankingBean.artistName);
        appMeasurementControl.sendListenButton();
    }

      /**
       * Holder for both tab rows; the period row's layout need not have tab_shadow, since only the
       * type row binding uses it.
       */
      class ViewHolderTab extends RecyclerView.ViewHolder {
          TabLayout	mTabLayout;
          View mTabShadow;

          ViewHolderTab(View view) {
              super(view);
              mTabLayout = (TabLayout)view.findViewById(R.id.tab_layout);
              mTabShadow = view.findViewById(R.id.tab_shadow);
          }
      }
  }

/**
 * Builds the ranking JSON path from period, type and genre and fetches it as a RankingListBean
 * with a GET to the download server. It is static and public, so it needs no activity state.
 */
public static RankingListBean getRankingListBean(int mGenre,int mType,int mPeriod) throws Exception{

String period = "";
String type = "";
String album = "";
// A value with no case leaves its segment empty and is appended as "". TYPE_ID_VIDEO adds no type
// segment and GENRE_ID_PREFECTURE adds no suffix.
switch(mPeriod){
    case PERIOD_ID_DAILY:{
        period = JSON_DAILY;
        break;
    }
    case PERIOD_ID_WEEKLY:{
        period = JSON_WEEKLY;
        break;
    }
    case PERIOD_ID_MONTHLY:{
        period = JSON_MONTHLY;
        break;
    }
    case PERIOD_ID_NOW:{
        period = JSON_NOW;
        break;
    }
}
switch(mType){
    case TYPE_ID_SINGLE:{
        type = JSON_SINGLE;
        break;
    }
    case TYPE_ID_ALBUM:{
        type = JSON_ALBUM;
        break;
    }
}
switch(mGenre){
    case GENRE_ID_JAPAN:{
        album = JSON_JAPAN;
        break;
    }
    case GENRE_ID_INTERNATIONAL:{
        album = JSON_INTERNATIONAL;
        break;
    }
    case GENRE_ID_VARIETY:{
        album = JSON_VARIETY;
        break;
    }
    case GENRE_ID_VIDEO:{
        album = JSON_VIDEO;
        break;
    }
    case GENRE_ID_HIGHRESO:{
        album = JSON_HIGHRESO;
        break;
    }
    case GENRE_ID_HIGHRESO_JAPAN:{
        album = JSON_HIGHRESO_JAPAN;
        break;
    }
    case GENRE_ID_HIGHRESO_INTERNATIONAL:{
        album = JSON_HIGHRESO_INTERNATIONAL;
        break;
    }
    case GENRE_ID_TOTAL:{
        album = JSON_TOTAL;
        break;
    }
}

/* オーガナイゼーションURL変更 */
  String requestJson = JSON_BASE.replace("/contents/data/",Property.getOrganizationURL());
  // The "/contents/data/" part of JSON_BASE is replaced by the organization URL, then the segments
  // are added. Daily, album and Japan add "/daily/albumRank_jpn.json".
  requestJson =requestJson + period + type + album;
  MLog.d( "Ranking getRankingListBean() jsonUrl:" + requestJson);
  // The fetch and parse run on the calling thread, and any exception goes to the caller.
  MoraHttpController httpController = new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), requestJson, null);
  return httpController.getBean(RankingListBean.class);
}

/**
 * Maps an external type key to a TYPE_ID_*; null or an unknown key gives TYPE_ID_SINGLE.
 */
public static int getTypeParamFromBoostParm(String boostParam){
    int returnType = TYPE_ID_SINGLE;
    // The null check comes first because a Java switch on a null String throws
    // NullPointerException.
    if(boostParam == null) return returnType;
    switch(boostParam){
        case BOOST_PARAM_TYPE_SINGLE:{
            returnType = TYPE_ID_SINGLE;
            break;
        }
        case BOOST_PARAM_TYPE_ALBUM:{
            returnType = TYPE_ID_ALBUM;
            break;
        }
        case BOOST_PARAM_TYPE_VIDEO:{
            returnType = TYPE_ID_VIDEO;
            break;
        }
    }
    return returnType;
}

/**
 * Maps an external period key to a PERIOD_ID_*; null or an unknown key gives PERIOD_ID_NOW.
 */
public static int getPeriodParamFromBoostParm(String boostParam){
    MLog.d( "Ranking getPeriodParamFromBoostParm() boostParam:" + boostParam);
    int returnPeriod = PERIOD_ID_NOW;
    if(boostParam == null) return returnPeriod;
    switch(boostParam){
        case BOOST_PARAM_PERIOD_NOW:{
            returnPeriod = PERIOD_ID_NOW;
            break;
        }
        case BOOST_PARAM_PERIOD_DAILY:{
            returnPeriod = PERIOD_ID_DAILY;
            break;
        }
        case BOOST_PARAM_PERIOD_WEEKLY:{
            returnPeriod = PERIOD_ID_WEEKLY;
            break;
        }
        case BOOST_PARAM_PERIOD_MONTHLY:{
            returnPeriod = PERIOD_ID_MONTHLY;
            break;
        }
    }
    return returnPeriod;
}

/**
 * Maps an external genre key to a GENRE_ID_*; null or an unknown key gives GENRE_ID_TOTAL.
 */
public static int getGenreParamFromBoostParm(String boostParam){
    MLog.d( "Ranking getGenreParamFromBoostParm() boostParam:" + boostParam);
    int returnGenre = GENRE_ID_TOTAL;
    if(boostParam == null) return returnGenre;
    switch(boostParam){
        case BOOST_PARAM_GENRE_JAPAN:{
            returnGenre = GENRE_ID_JAPAN;
            break;
        }
        case BOOST_PARAM_GENRE_INTERNATIONAL:{
            returnGenre = GENRE_ID_INTERNATIONAL;
            break;
        }
        case BOOST_PARAM_GENRE_VARIETY:{
            returnGenre = GENRE_ID_VARIETY;
            break;
        }
        case BOOST_PARAM_GENRE_VIDEO:{
            returnGenre = GENRE_ID_VIDEO;
            break;
        }
        case BOOST_PARAM_GENRE_PREFECTURE:{
            returnGenre = GENRE_ID_PREFECTURE;
            break;
        }
        case BOOST_PARAM_GENRE_HIGHRESO:{
            returnGenre = GENRE_ID_HIGHRESO;
            break;
        }
        case BOOST_PARAM_GENRE_HIGHRESO_JAPAN:{
            returnGenre = GENRE_ID_HIGHRESO_JAPAN;
            break;
        }
        case BOOST_PARAM_GENRE_HIGHRESO_INTERNATIONAL:{
            returnGenre = GENRE_ID_HIGHRESO_INTERNATIONAL;
            break;
        }
        case BOOST_PARAM_GENRE_TOTAL:{
            returnGenre = GENRE_ID_TOTAL;
            break;
        }
    }
    return returnGenre;
}

/**
 * Returns the prefecture JSON URL for single (type 1) or, for any other type, video, wrapped by
 * the Property helper for the period. A period with no case leaves the base URL unchanged.
 */
static String getPrefectureRankSingleJsonUrl(int type,int mPeriod) throws Exception{

  String resultUri;
  if(type == 1){
      resultUri = Property.getSingleRankJson();
  }else{
      resultUri = Property.getVideoRankJson();
  }

  switch(mPeriod){
    case Ranking.PERIOD_ID_DAILY: // 日間
      resultUri = Property.getDailyRankJson(resultUri);
    break;
    case Ranking.PERIOD_ID_NOW: // 最新
      resultUri = Property.getNowRankJson(resultUri);
    break;
    case Ranking.PERIOD_ID_MONTHLY: // 月間
      resultUri = Property.getMonthlyRankJson(resultUri);
      break;
    case Ranking.PERIOD_ID_WEEKLY: // 週間
      resultUri = Property.getWeeklyRankJson(resultUri);
    break;
  }

  // An empty result is only logged; the caller still gets it and fetches with it.
  if (resultUri.equals("")) {
    MLog.e( "getRankSingleBeanByPeriod invalid url [%s]", resultUri);
  }
  return resultUri;
}
/**
 * Path pieces joined by getRankingListBean: base, then a period folder, then a type prefix, then a
 * genre suffix holding the .json extension.
 */
private static final String JSON_BASE = "/contents/data/ranking/web";
private static final String JSON_MONTHLY = "/monthly";
private static final String JSON_WEEKLY = "/weekly";
private static final String JSON_DAILY = "/daily";
private static final String JSON_NOW = "/imaima";
private static final String JSON_SINGLE = "/singleRank";
private static final String JSON_ALBUM = "/albumRank";

/**
 * Genre suffixes; each is chosen by one GENRE_ID_* case in getRankingListBean.
 */
private static final String JSON_TOTAL = "_all.json";
private static final String JSON_HIGHRESO = "_hrs.json";
private static final String JSON_HIGHRESO_JAPAN = "_hja.json";
private static final String JSON_HIGHRESO_INTERNATIONAL = "_hin.json";
private static final String JSON_JAPAN = "_jpn.json";
private static final String JSON_INTERNATIONAL = "_int.json";

private static final String JSON_VARIETY = "_var.json";
private static final String JSON_VIDEO = "_vid.json";

  /**
   * Album counterpart of getPrefectureRankSingleJsonUrl: the album base URL, wrapped by the
   * Property helper for the period.
   */
  private String getPrefectureRankAlbumJsonUrl(int mPeriod) throws Exception{

    String resultUri = Property.getAlbumRankJson();

    switch(mPeriod){
      case Ranking.PERIOD_ID_DAILY: // 日間
        resultUri = Property.getDailyRankJson(resultUri);
        break;
      case Ranking.PERIOD_ID_NOW: // 最新
        resultUri = Property.getNowRankJson(resultUri);
        break;
      case Ranking.PERIOD_ID_MONTHLY: // 月間
        resultUri = Property.getMonthlyRankJson(resultUri);
        break;
      case Ranking.PERIOD_ID_WEEKLY: // 週間
        resultUri = Property.getWeeklyRankJson(resultUri);
        break;
    }

    if (resultUri.equals("")) {
      MLog.e( "getRankAlbumBeanByPeriod invalid url [%s]", resultUri);
    }
    return resultUri;
  }

/**
 * Fetches one prefecture list for a type and copies its prefectureTop array into a new
 * RankingListBean. A missing array leaves the new bean's rankingList as it was created.
 */
private RankingListBean getPrefectureRankingListBean(int TYPE_ID,int mPeriod) throws Exception{
    RankingListBean rankingListBean = new RankingListBean();
    String jsonUri;
    RankSingleAlbumBean rankSingleAlbumBean = null;
    // Single and album entries get media type 1 and video entries media type 2, which
    // getPeriodRankBean writes into each entry's mediaFlg.
    switch(TYPE_ID){
        case TYPE_ID_SINGLE:{
            jsonUri = getPrefectureRankSingleJsonUrl(1,mPeriod);
            rankSingleAlbumBean = getPeriodRankBean(1,jsonUri); // 単曲は音源振り分け
            break;
        }
        case TYPE_ID_ALBUM:{
            jsonUri = getPrefectureRankAlbumJsonUrl(mPeriod);
            rankSingleAlbumBean = getPeriodRankBean(1,jsonUri);
            break;
        }
        case TYPE_ID_VIDEO:{
            jsonUri = getPrefectureRankSingleJsonUrl(2,mPeriod);
            rankSingleAlbumBean = getPeriodRankBean(2,jsonUri); // 動画は　VIDEO振り分け
            break;
        }
        // An unknown type makes no request and returns a bean with no list assigned here.
        default:{
            jsonUri = "";
            break;
        }
    }

    MLog.d( "Ranking getPrefectureRankingListBean() jsonUrl:" + jsonUri);
    // The filtered array is used as the rankingList that setMainList turns into rows.
    if(rankSingleAlbumBean != null && rankSingleAlbumBean.prefectureTop != null){
        rankingListBean.rankingList = rankSingleAlbumBean.prefectureTop;
    }

    return rankingListBean;
}

/**
 * 期間別ランキングを取得し、materialNo が未設定(Integer.MIN_VALUE)の項目を除外して媒体種別を設定する
 * @param jsonUri
 * @return
 * @throws Exception
 */
private RankSingleAlbumBean getPeriodRankBean(int TYPE,String jsonUri) throws Exception{
  String requestJson = jsonUri;
  // A GET to the download server with the given path, parsed into a RankSingleAlbumBean.
  MoraHttpController httpController = new MoraHttpController(
          Http.Method.GET, Property.getDownloadServer(), requestJson,
          null);
  final RankSingleAlbumBean rankSingleAlbumData = httpController.getBean(RankSingleAlbumBean.class);
  RankingBean[] prefTop = rankSingleAlbumData.prefectureTop;
  // With no prefectureTop array there is nothing to filter, but the media type step still runs on
  // the bean.
  if(prefTop == null) return modifidMediaTypeForRanking(TYPE,rankSingleAlbumData);
  ArrayList<RankingBean> resultBean = new ArrayList<>();
  for(RankingBean rank :prefTop){
      // Drops each entry whose materialNo is Integer.MIN_VALUE; the rest keep their order.
      if(rank.materialNo != Integer.MIN_VALUE){
          resultBean.add(rank);
      }
  }
  // The array is replaced in place on the fetched bean, so the caller sees only the filtered
  // entries.
  rankSingleAlbumData.prefectureTop = resultBean.toArray(new RankingBean[0]);
  return modifidMediaTypeForRanking(TYPE,rankSingleAlbumData);
}

/**
 * 各RankingBeanのmediaFlgに媒体種別を設定
 * 1=音源 2=Video
 */
static void modifiyMediaTypeRankbean(RankingBean[] rankbean,String mediaFlg){
    // A null array is skipped, so a bean with no prefectureTop passes through unchanged.
    if(rankbean == null) return;
    for(int count = 0, max = rankbean.length; count < max; count++){
        rankbean[count].mediaFlg = mediaFlg;
    }
}

/**
 * TYPE 1 writes "1" into every entry's mediaFlg; any other TYPE writes "2". The same bean is
 * returned, changed in place.
 */
static RankSingleAlbumBean modifidMediaTypeForRanking(int TYPE,RankSingleAlbumBean rankBean){
    if(TYPE == 1){
        modifiyMediaTypeRankbean(rankBean.prefectureTop, String.valueOf(1));
        return rankBean;
    }else{
        modifiyMediaTypeRankbean(rankBean.prefectureTop, String.valueOf(2));
        return rankBean;
    }
}
}
