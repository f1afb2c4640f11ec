/*
 * Builds the genre-dependent music store top screen: a genre spinner, an auto-advancing banner
 * gallery and a two-tab list of recommended sections or rankings. setListData fetches every
 * section into fields, from threadOnCreate with force off or from a background thread in onRefresh
 * with force on, and the listener objects read those fields whenever rows are drawn. setListView
 * assembles the sections and records in mTabPos where the tab-dependent part begins, so
 * setListView2nd(false) can rebuild only that tail on tab switches and resumes. Picking another
 * genre stores it in StaticInfo and reopens the screen; the banner loop stops on pause and on any
 * user input.
 */
package jp.co.selrolix.moraroid.activity.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import jp.co.selrolix.moraroid.activity.account.AccountInputProfile;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.menu.MenuAction;
import jp.co.selrolix.moraroid.activity.menu.Notice;
import jp.co.selrolix.moraroid.activity.menu.NoticeViewText;
import jp.co.selrolix.moraroid.activity.menu.NoticeViewWeb;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.search.FlickSearchListener;
import jp.co.selrolix.moraroid.activity.search.ForwardingDiscography;
import jp.co.selrolix.moraroid.adapter.ToolBarSpinnerAdapter;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.bean.BannerBean;
import jp.co.selrolix.moraroid.bean.BannerListBean;
import jp.co.selrolix.moraroid.bean.BlogBean;
import jp.co.selrolix.moraroid.bean.BlogListBean;
import jp.co.selrolix.moraroid.bean.FeatureListBean;
import jp.co.selrolix.moraroid.bean.MenuBean;
import jp.co.selrolix.moraroid.bean.MusicTopBean;
import jp.co.selrolix.moraroid.bean.NextBreakListBean;
import jp.co.selrolix.moraroid.bean.NoticeBean;
import jp.co.selrolix.moraroid.bean.NoticeListBean;
import jp.co.selrolix.moraroid.bean.PackageBean;
import jp.co.selrolix.moraroid.bean.PackageMoaiBean;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.RankingBean;
import jp.co.selrolix.moraroid.bean.RankingListBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.SignInHandlerCoupon;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableNotice;
import jp.co.selrolix.moraroid.db.TableSearchHistory;
import jp.co.selrolix.moraroid.fragment.dialod.AlertDialogFragment;
import jp.co.selrolix.moraroid.player.service.MoraPlayerMepListBean;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Purchase;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.view.OnListViewGetViewListener;
import jp.co.selrolix.moraroid.view.OnListViewItemClickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemDoubleTapListener;
import jp.co.selrolix.moraroid.view.OnListViewItemFlickListener;
import jp.co.selrolix.moraroid.view.OnListViewItemLongClickListener;
import jp.co.selrolix.moraroid.widget.DialogManager;
import jp.co.selrolix.moraroid.widget.GalleryAdapter;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moraroid.widget.ListViewLayoutManager;
import jp.co.selrolix.moraroid.widget.MoraLinearLayoutManager;
import jp.co.selrolix.moraroid.widget.MoraSwipeRefreshLayout;
import jp.co.selrolix.moraroid.widget.ProgressCircle;
import jp.co.selrolix.moraroid.widget.ProgressingJacketView;
import jp.co.selrolix.moraroid.widget.PurchaseConfirm;
import jp.co.selrolix.moraroid.xml.BlogXmlParser;
import jp.co.selrolix.moratouch.R;

/**
 * Store top activity; implementing OnRefreshListener lets the swipe layout call onRefresh when the
 * user pulls the list down.
 */
public class MusicTop_bk extends ThreadActivity implements SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Pull-to-refresh container; besides starting onRefresh, its isRefreshing state is checked so
	 * tab switches and preview taps are ignored while a reload runs.
	 */
	private MoraSwipeRefreshLayout mSwipeRefreshLayout;
	
	/**
	 * Notices for the top genre; loaded by setListData and re-read from the local notice table in
	 * customOnResume so read marks stay current on screen.
	 */
	private NoticeListBean noticeListBean = null;
	/**
	 * Source of the user menu entries, read through getUserMenuList on load and on every resume.
	 */
	private MenuAction menuAction = new MenuAction();
	/**
	 * Data of the first extra gallery section of the top genre; like prdct05ListBean,
	 * prdct06ListBean and pckup01ListBean it is loaded only when the genre type is 1 and read only
	 * behind the same check.
	 */
	private NextBreakListBean clppp01ListBean;
	private MusicTopBean prdct05ListBean;
	private MusicTopBean prdct06ListBean;
	private FeatureListBean featureListBean = null;
	/**
	 * Banner list; after loading, a list of one or two entries is padded by repetition so the
	 * gallery holds at least three items.
	 */
	private BannerListBean bannerBean = null;
	/**
	 * Pickup list shown as album rows in the recommended tab for every genre.
	 */
	private MusicTopBean pickupBean = null;
	/**
	 * Tile size in pixels for the three small galleries, computed in threadOnCreateInit from a 154
	 * dp base width.
	 */
	private int msaGallerylayout_W;
	private int msaGallerylayout_H;
	/**
	 * Banner tile size: the full display width by 35 % of it.
	 */
	private int msaGallerylayoutBanner_W;
	private int msaGallerylayoutBanner_H;
	/**
	 * Last selected banner gallery position, restored when the banner row is redrawn; 0 also means
	 * nothing saved, and the gallery then starts from its middle.
	 */
	private int mPickupGalleryPos = 0;
	/**
	 * User menu entries; their count is the number of user menu rows in the top genre.
	 */
	private MenuBean[] userMenuBean = null;
	/**
	 * Blog entries taken from StaticInfo; when null or empty the blog section is left out.
	 */
	private BlogListBean mBlogListBean = null;
	private NextBreakListBean nextBreakListBean = null;
	private Gallery mNextBreakGallery = null;
	/**
	 * Settled selection of the next-break gallery; item clicks act only when they hit this index.
	 * clppp01GalleryPos and pckup01GalleryPos play the same role for their galleries.
	 */
	private int nextBreakGalleryPos = 0;
	private Gallery mClppp01Gallery = null;
	private int clppp01GalleryPos = 0;
	private NextBreakListBean pckup01ListBean;
	private Gallery mPckup01Gallery = null;
	private int pckup01GalleryPos = 0;
	/**
	 * Caps on rows per section: notices and blog show a further "more" row when the list is
	 * longer, while features beyond the cap are not shown at all.
	 */
	private static final int NOTICE_MAX_CNT = 3;
	private static final int BLOG_MAX_CNT = 9;
	private static final int FEATURE_MAX_CNT = 8;
	/**
	 * Codes passed to goPackageActivity to pick which bean list the tapped position indexes into.
	 */
	private final int ITEM_TYPE_BANNER = 1;
	private final int ITEM_TYPE_PICKUP = 2;
	private final int ITEM_TYPE_FEATURE = 4;
	private final int ITEM_TYPE_NEXT_BREAK = 5;
	/**
	 * Created together with the activity on its main thread, so the banner loop's delayed
	 * runnables run on the UI thread and may move the gallery.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Runnable of the banner loop currently posted on mHandler; null when the loop is stopped,
	 * which lets flingStop be called any number of times.
	 */
	private Runnable mFlingRunnable = null;
	/**
	 * Banner gallery captured when its row is drawn; it stays null until then and the banner loop
	 * waits for it.
	 */
	private Gallery mFlingGallery = null;
	/**
	 * True while the notice dialog is open; the banner loop keeps re-checking instead of
	 * advancing.
	 */
	private boolean mFlingIsShowDialog = false;
	/**
	 * Ranking list from which the latest preview was started, set when a preview begins;
	 * sendListenFromService looks up the playing track in it.
	 */
	private RankingListBean mRankingListBeanListen = new RankingListBean();
	/**
	 * Rankings shown in the ranking row; they start as empty beans so the layout code counts zero
	 * entries when no ranking has been loaded.
	 */
	private RankingListBean mRankingListBeanSingle = new RankingListBean();
	private RankingListBean mRankingListBeanAlbum = new RankingListBean();
	/**
	 * Index in mListViewLayouts of the first tab-dependent section, fixed by setListView2nd(true)
	 * and used by later partial rebuilds; -1 until the list is first built.
	 */
	private int mTabPos = -1;
	/**
	 * Selected tab, 0 for recommended and 1 for ranking; also used directly as the TabLayout tab
	 * index.
	 */
	private int mTabType = 0;
	private static final int TAB_TYPE_RECOMMENDED = 0; // おすすめ
	private static final int TAB_TYPE_RANK = 1; // ランク
	/**
	 * Which ranking setRankingData loads, derived from the genre type in threadOnCreateInit;
	 * genres without a mapping keep the total ranking.
	 */
	private int mRankType = 5; // デフォルト : 総合
	// ランク種別
	private static final int RANK_TYPE_JAPAN = 1; // 日本
	private static final int RANK_TYPE_WEST = 2; // 洋楽
	private static final int RANK_TYPE_VIDEO = 3; // ビデオ
	private static final int RANK_TYPE_HIGH_RESO = 4; // ハイレゾ
	private static final int RANK_TYPE_TOTAL = 5; // 総合
	/**
	 * At most 20 ranking entries appear per row; a longer list shows the "more" link that opens
	 * the full ranking screen.
	 */
	private static final int RANK_MAX_CNT = 20;
	/**
	 * Kept so the spinner titles can be redrawn on configuration changes.
	 */
	private ToolBarSpinnerAdapter mSpinnerAdapter;
	/**
	 * Indices of the entries in the genre spinner; getSpinnerPosition maps genre types to them and
	 * ToolbarSpinnerSelectedListener maps them back, while GENRE_POSITION_EDU has no genre type.
	 */
	private static final int GENRE_POSITION_HIGHRESO = 1;
	private static final int GENRE_POSITION_TOP = 0;
	private static final int GENRE_POSITION_ANIME = 2;
	private static final int GENRE_POSITION_JPN = 3;
	private static final int GENRE_POSITION_INT = 4;
	private static final int GENRE_POSITION_VIDEO = 5;
	private static final int GENRE_POSITION_EDU = 6;
	private static final int GENRE_POSITION_DISNEY = 7;
	
	/**
	 * Pause between automatic banner steps once the loop is running.
	 */
	private static final int FLING_DELAY_MILLIS = 2000;
	
	/**
	 * Adapter of the single ranking row, kept so updateListenView can redraw the preview state;
	 * null until a non-empty single ranking has been shown.
	 */
	private RankSingleAdapter mRankSingleAdapter;
	/**
	 * Horizontal scroll distance accumulated by each ranking list's scroll listener, so a redrawn
	 * ranking row scrolls back to where it was; both are reset to 0 on a full list rebuild.
	 */
	private int mRankSingleRecyclerViewOffSet;
	private int mRankAlbumRecyclerViewOffSet;
	/**
	 * RecyclerViews of the most recently drawn ranking row.
	 */
	private RecyclerView mRankSingleRecyclerView;
	private RecyclerView mRankAlbumRecyclerView;
	
	/** 画面生成時コール */
	@SuppressLint("ResourceAsColor")
	@Override
	public void threadOnCreateInit() throws Exception {
		// Prepares toolbar, genre spinner, rank type, gallery sizes and swipe layout before any
		// data is loaded; nothing here reads the bean fields. A launch carrying
		// EXIT_INTENT_FOR_FINISH only closes the waiting dialog and finishes, skipping all of
		// this.
		boolean exit_intent = getIntent().getBooleanExtra("EXIT_INTENT_FOR_FINISH", false);
		if (exit_intent) {
			DialogManager.closeWaittingDialog(this);
			setFinish(true);
			finish();
			return;
		} else {
			setContentView(R.layout.music_top);
			Toolbar toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
			setSupportActionBar(toolbar);
			mActionBar = getSupportActionBar();
			// Genre types 7 and 6 choose their own colorId before the action bar is shown; every
			// other genre keeps the inherited value.
			if (StaticInfo.getGenreType() == 7) {
                // ハイレゾ時のカラー
                colorId = 2;
            } else if (StaticInfo.getGenreType() == 6) {
                // ビデオ時のカラー
                colorId = 4;
            }
			// Controll action bar
            showActionBar();
			
			TextView title = (TextView) findViewById(R.id.mora_toolbar_title);
			// The text title is hidden because the genre spinner takes its place in the toolbar.
			title.setVisibility(View.GONE);
			
			// アクションバーにジャンル選択のスピナーを表示する．
			String[] title_list = getResources().getStringArray(R.array.spinner_genre_title);
			mSpinnerAdapter = new ToolBarSpinnerAdapter(this, title_list);
			
			Spinner spinner = (Spinner) findViewById(R.id.mora_toolbar_spinner);
			spinner.setVisibility(View.VISIBLE);
			spinner.setAdapter(mSpinnerAdapter);
			spinner.setOnItemSelectedListener(new ToolbarSpinnerSelectedListener());
			// Selects the entry for the current genre; the selection listener compares the pick
			// with StaticInfo, so this initial selection does not reopen the screen.
			spinner.setSelection(getSpinnerPosition());
			
			getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// ランクの種別
			switch (StaticInfo.getGenreType()) {
				// Genre types 4 and 5 fall to the default and keep the total ranking; setListView
				// adds no tab row for them, so their ranking is never shown.
				case 1:
					mRankType = RANK_TYPE_TOTAL;
					break;
				case 2:
					mRankType = RANK_TYPE_JAPAN;
					break;
				case 3:
					mRankType = RANK_TYPE_WEST;
					break;
				case 6:
					mRankType = RANK_TYPE_VIDEO;
					break;
				case 7:
					mRankType = RANK_TYPE_HIGH_RESO;
					break;
				default:
					break;
			}
			
			// 決済画面の対応　追加
			Property.setFromPaymentClass(false);
			
			// GalleryとImageViewのサイズ
			float dencity = getResources().getDisplayMetrics().density;
			// 横幅はdpで設定する。
			float wDpSize = 154.0f * dencity + 0.5f;
			// Worked example at density 2.0: wDpSize = 154 × 2 + 0.5 = 308.5, so the width is
			// (int) 401.05 = 401 px and the height (int) (401.05 × 0.35) = 140 px.
			msaGallerylayout_W = (int) (wDpSize * 1.3f);
			msaGallerylayout_H = (int) (wDpSize * 1.3f * 0.35);
			
			// バナーは画面幅に合わせる
			msaGallerylayoutBanner_W = getWindowManager().getDefaultDisplay().getWidth();
			msaGallerylayoutBanner_H = (int) (msaGallerylayoutBanner_W * 0.35);
			
			// トップの場合
			if (StaticInfo.getGenreType() == 1) {
				mDrawerHighRightId = 1;
			}
			
			setNavigationView();
			
			setBGColor(R.id.background_color);
			
			mRetryType = 1;
			
			mSwipeRefreshLayout = (MoraSwipeRefreshLayout) findViewById(R.id.swipe_layout);
			mSwipeRefreshLayout.setProgressBackgroundColor(R.color.swipe_refresh_bg); // プログレスの背景色
			mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_color1, R.color.swipe_refresh_color2,
					R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);
			// A pull-down gesture on the list now calls onRefresh.
			mSwipeRefreshLayout.setOnRefreshListener(this);
		}
	}
	
	// Swipe
	@Override
	public void onRefresh() {
		// Reloads every section with force set on a new thread, then rebuilds the list. This
		// handler is created here on the UI thread, so the runnables the worker posts to it run on
		// the UI thread where views may be touched.
		final Handler handler = new Handler();
		
		try {
			// A playing preview is stopped first because the ranking rows it belongs to are about
			// to be replaced.
			if (mMoraPlayerService != null) {
				mMoraPlayerService.finish();
			}
		} catch (RemoteException e1) {
			MLog.e("mMoraPlayerService.finish() error:" + e1.getMessage(), e1);
		}
		
		// The network fetches run on a plain thread so the UI thread keeps drawing the refresh
		// spinner.
		new Thread(new Runnable() {
			public void run() {
				// 更新処理
				try {
					// 強制再取得
					setListData(true);
				} catch (Exception e) {
					// On failure only the spinner is stopped and the current list stays; fields
					// that setListData assigned before the error already hold the new data and
					// show up as rows are redrawn.
					MLog.e("setListData() error:" + e.getMessage(), e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							mSwipeRefreshLayout.setRefreshing(false);
						}
					});
					return;
				}
				// On success the whole list, banner row included, is rebuilt; the banner loop is
				// restarted because setListView creates a new banner gallery.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(false);
						// 更新処理完了後
						setListView();
						flingStart();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Maps the genre type in StaticInfo to its spinner index; it is used at setup and on every
	 * resume to keep the spinner in step with the genre.
	 */
	private int getSpinnerPosition() {
		int ret = GENRE_POSITION_TOP;
		
		switch (StaticInfo.getGenreType()) {
			case 1:
				ret = GENRE_POSITION_TOP;
				break;
			case 2:
				ret = GENRE_POSITION_JPN;
				break;
			case 3:
				ret = GENRE_POSITION_INT;
				break;
			case 4:
				ret = GENRE_POSITION_ANIME;
				break;
			case 5:
				ret = GENRE_POSITION_DISNEY;
				break;
			case 6:
				ret = GENRE_POSITION_VIDEO;
				break;
			case 7:
				ret = GENRE_POSITION_HIGHRESO;
				break;
			// An unknown genre type selects the top entry.
			default:
				ret = 0;
				break;
		}
		return ret;
	}
	
	/** thread処理 */
	@Override
	public void threadOnCreate() throws Exception {
		// Initial load with force off; threadFinishListener then builds the list from the loaded
		// fields.
		setListData(false);
	}
	
	/**
	 * Fetches every section of the current genre into the fields. force is passed to each fetch
	 * and also refreshes the version bean and re-parses the blog; any error except a blog error
	 * propagates, leaving later fields with their previous values.
	 */
	private void setListData(boolean force) throws Exception {
		
		if (force)
			StaticInfo.setVersionBean(InitAction.getVersion());
		
		pickupBean = MusicAction.getPickupBean(force, StaticInfo.getGenreType());
		pickupBean.packageList = Util.getDispStartDateBean(pickupBean.packageList);
		
		bannerBean = MusicAction.getBannerBean(force, StaticInfo.getGenreType());
		// Filtering runs before the padding below, so only visible banners are repeated: [A]
		// becomes [A, A, A] and [A, B] becomes [A, B, A, B]; an empty list stays empty and hides
		// the gallery, and three or more entries are left alone.
		bannerBean.packageList = Util.getDispStartDateBean(bannerBean.packageList);

        // 件数が少ない場合は複製して増やす
		switch (bannerBean.packageList.length) {
        case 1:
            BannerBean[] tmpBannerBean1 = new BannerBean[3];
            System.arraycopy(bannerBean.packageList, 0, tmpBannerBean1, 0, 1);
            System.arraycopy(bannerBean.packageList, 0, tmpBannerBean1, 1, 1);
            System.arraycopy(bannerBean.packageList, 0, tmpBannerBean1, 2, 1);
            bannerBean.packageList = tmpBannerBean1;
            break;
        case 2:
            BannerBean[] tmpBannerBean2 = new BannerBean[4];
            System.arraycopy(bannerBean.packageList, 0, tmpBannerBean2, 0, 2);
            System.arraycopy(bannerBean.packageList, 0, tmpBannerBean2, 2, 2);
            bannerBean.packageList = tmpBannerBean2;
            break;
        default:
            break;
        }
		
		featureListBean = MusicAction.getFeatureBean(force, StaticInfo.getGenreType());
		// 開始日が未来日付のものを削除
		featureListBean.packageList = Util.getDispStartDateBean(featureListBean.packageList);
		
		// setRankingData reads mRankType, which threadOnCreateInit set from the genre type.
		setRankingData();
		nextBreakListBean = MusicAction.getNextBreakBean(force, StaticInfo.getGenreType());
		// 開始日が未来日付のものを削除
		nextBreakListBean.packageList = Util.getDispStartDateBean(nextBreakListBean.packageList);
		
		// トップのみ取得
		if (StaticInfo.getGenreType() == 1) {
			
			// 必ずお知らせ取得
			noticeListBean = MusicAction.getNoticeBean(force);
			
			// 必ずユーザーメニュー取得
			getUserMenuList();
			
			// Top Clppp01
			clppp01ListBean = MusicAction.getTopclppp01();
			// 開始日が未来日付のものを削除
			clppp01ListBean.packageList = Util.getDispStartDateBean(clppp01ListBean.packageList);
			
			// Top Prdct05
			prdct05ListBean = MusicAction.getTopprdct05();
			// 開始日が未来日付のものを削除
			prdct05ListBean.packageList = Util.getDispStartDateBean(prdct05ListBean.packageList);
			
			// Top Prdct06
			prdct06ListBean = MusicAction.getTopprdct06();
			// 開始日が未来日付のものを削除
			prdct06ListBean.packageList = Util.getDispStartDateBean(prdct06ListBean.packageList);
			
			// Top pckup01
			pckup01ListBean = MusicAction.getToppckup01();
			// 開始日が未来日付のものを削除
			pckup01ListBean.packageList = Util.getDispStartDateBean(pckup01ListBean.packageList);
		}
		
		// 公式ブログ
		try {
			// Only a forced load re-parses the blog feed and stores it in StaticInfo; otherwise
			// the stored list is reused. A parse error is logged and mBlogListBean keeps its
			// previous value.
			if (force) {
				BlogListBean _blogListBean = BlogXmlParser.parse();
				StaticInfo.setBlogListBean(_blogListBean);
			}
			mBlogListBean = StaticInfo.getBlogListBean();
		} catch (Exception e) {
			MLog.e("BlogXmlParser error:" + e.getMessage());
		}
	}
	
	/**
	 * Loads the single and album rankings for mRankType; the first argument of
	 * Ranking.getRankingListBean follows the rank type and the second is 0 for the list stored as
	 * single and 1 for the album list. Video loads only singles and sets an empty album bean.
	 */
	private void setRankingData() throws Exception {
		// ランクの種別によりランクデータを取得
		// 1：日本　2：洋楽　3：ビデオ　4：ハイレゾ　5：総合
		switch (mRankType) {
			case RANK_TYPE_HIGH_RESO:
				mRankingListBeanSingle = Ranking.getRankingListBean(1, 0, 0);
				mRankingListBeanAlbum = Ranking.getRankingListBean(1, 1, 0);
				break;
			case RANK_TYPE_JAPAN:
				mRankingListBeanSingle = Ranking.getRankingListBean(4, 0, 0);
				mRankingListBeanAlbum = Ranking.getRankingListBean(4, 1, 0);
				break;
			case RANK_TYPE_VIDEO:
				mRankingListBeanSingle = Ranking.getRankingListBean(7, 0, 0);
				mRankingListBeanAlbum = new RankingListBean();
				break;
			case RANK_TYPE_WEST:
				mRankingListBeanSingle = Ranking.getRankingListBean(5, 0, 0);
				mRankingListBeanAlbum = Ranking.getRankingListBean(5, 1, 0);
				break;
			case RANK_TYPE_TOTAL:
				mRankingListBeanSingle = Ranking.getRankingListBean(0, 0, 0);
				mRankingListBeanAlbum = Ranking.getRankingListBean(0, 1, 0);
				break;
			
		}
	}
	
	/**
	 * Rebuilds the whole list: banner row, tab row for tabbed genres, then the sections of the
	 * current tab, with a new adapter. The scroll position is not kept, and it must run on the UI
	 * thread after setListData has filled the fields.
	 */
	private void setListView() {
		
		// The banner entry is always registered first, with a row count of 0 when there are no
		// banners, so the banner stays at layout index 0 and the tab row at 1, which tabAnim
		// relies on.
		mListViewLayouts.clear();
		
		// 1つ目のリストはGallery
		// バナーが1つもなければ非表示
		mListViewLayouts.add(new ListViewLayoutManager((bannerBean.packageList.length > 0 ? 1 : 0),
				R.layout.music_top_gallery, pickupGalleryListener, null, null));
		
		// タブ共通
		switch (StaticInfo.getGenreType()) {
			// Only genre types 1, 2, 3, 6 and 7 get the tab row; the others show only the
			// recommended sections since mTabType stays 0.
			case 1:
			case 2:
			case 3:
			case 6:
			case 7:
				// タブ
				mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.music_top_ranking_tab_item, tabContentView,
						null, null));
				break;
			default:
				break;
		}
		// With true, mTabPos becomes the current size (2 with a tab row, 1 without) and the
		// ranking scroll offsets are cleared.
		setListView2nd(true);
		
		mListView = (ListView) findViewById(R.id.MusicTop_ListView);
		mListViewAdapter = new ListViewAdapter(mListView, this, mListViewLayouts);
		((ListView) mListView).setAdapter(mListViewAdapter);
		setBGColor(mListView);
		
		// キャッシュカラーを透明にする
		mListView.setCacheColorHint(0);
		// A transparent cache color hint and no scrolling cache keep the background color visible
		// behind the rows while scrolling.
		mListView.setScrollingCacheEnabled(false);
		setBGColor(R.id.background_color);
	}
	
	/**
	 * Appends the sections of the current tab from mTabPos on. With true it follows the fixed rows
	 * just added by setListView; with false it cuts the list back to mTabPos, appends the new tail
	 * and swaps in a new adapter while keeping the scroll position. Callers pass false only after
	 * the list has been built once.
	 */
	private void setListView2nd(boolean isAllListNew) {
		
		if (isAllListNew) {
			mTabPos = mListViewLayouts.size();
			mRankSingleRecyclerViewOffSet = 0;
			mRankAlbumRecyclerViewOffSet = 0;
		} else {
			// Removes from the end down to mTabPos; with mTabPos 2 and 12 entries, indices 11 to 2
			// go and the banner and tab rows remain.
			for (int i = mListViewLayouts.size() - 1; i >= mTabPos; i--) {
				mListViewLayouts.remove(i);
			}
		}
		
		switch (mTabType) {
			case TAB_TYPE_RECOMMENDED: {

				// The genre test comes first in each top-only check, so the short-circuit && keeps
				// beans that are loaded only for the top genre from being read for other genres.
				if (StaticInfo.getGenreType() == 1 && clppp01ListBean.packageList.length > 0) {
					// タイアップ
					mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), headerClppp01, null, null));
					mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.music_top_next_break,
							clppp01GalleryListener, null, null));
				}
				
				// ピックアップ
				if (pickupBean.packageList.length > 0) {
					 // 空の場合は表示しない
					mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), headerPickup, null, null));
					// One row per pickup entry, wired for click, flick and double tap.
					mListViewLayouts.add(new ListViewLayoutManager(pickupBean.packageList.length,
							R.layout.common_content_list_album, pickupContentListener, pickupContentClickListener,
							null, pickupFlickListener, pickupDoubleTapListener));
					// もっと見る追加
					switch (StaticInfo.getGenreType()) {
						// The "more" row opens new releases; genre type 5 gets no such row.
						case 1:
						case 2:
						case 3:
						case 4:
						case 6:
						case 7:
							// もっと見る
							mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_notify,
									pickupMoreContentView, pickupMoreClickListener, null));
							break;
						default:
							break;
					}
				}
				
				if (StaticInfo.getGenreType() == 1) {
					// Prdct05
					if (prdct05ListBean.packageList.length > 0) { // 空の場合は表示しない
						mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), headerPrdct05, null, null));
						// Prdct05 and Prdct06 rows use settingContentViewPackageList, which picks
						// the cover image by screen density.
						mListViewLayouts.add(new ListViewLayoutManager(prdct05ListBean.packageList.length,
								R.layout.common_content_list_album, prdct05ContentListener, prdct05ContentClickListener,
								null, prdct05FlickListener, prdct05DoubleTapListener));
					}
					
					
					// Prdct06
					if (prdct06ListBean.packageList.length > 0) { // 空の場合は表示しない
						mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), headerPrdct06, null, null));
						mListViewLayouts.add(new ListViewLayoutManager(prdct06ListBean.packageList.length,
								R.layout.common_content_list_album, prdct06ContentListener, prdct06ContentClickListener,
								null, prdct06FlickListener, prdct06DoubleTapListener));
					}
				}
				
				if (StaticInfo.getGenreType() == 1 && pckup01ListBean.packageList.length > 0) {
					// tie-up
					mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), headerPckup01, null, null));
					mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.music_top_next_break,
							pckup01GalleryListener, null, null));
				}
				
				if (nextBreakListBean.packageList.length > 0) { // 空の場合は表示しない

					// NextBreak
					mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), headerNextBreak, null, null));
					// The whole next-break gallery is a single list row; its items come from the
					// gallery's own adapter.
					mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.music_top_next_break, nextBreakGalleryListener,
							null, null));
				}
				
				if (featureListBean.packageList.length > 0) { // 空の場合は表示しない
					// Feature
					mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), headerFeature, null, null));
					// All feature tiles form one grid row, followed by a "more" row that opens the
					// feature web page.
					mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_content_list_feature,
							featureContentListener, null, null));
					mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_notify, featureMoreContentView,
							featureMoreClickListener, null));
				}
				
				// ブログ・お知らせ・ユーザメニュー
				if (StaticInfo.getGenreType() == 1) {
					// BLOG表示
					if (mBlogListBean != null && mBlogListBean.getBlogList() != null
							&& mBlogListBean.getBlogList().size() > 0) {
						// The blog is capped at BLOG_MAX_CNT rows: 12 entries show 9 rows plus a
						// "more" row drawn in the blog row layout, while 9 or fewer show no "more"
						// row.
						boolean isMore = false;
						int blogCnt = mBlogListBean.getBlogList().size();
						if (BLOG_MAX_CNT < blogCnt) {
							isMore = true;
							blogCnt = BLOG_MAX_CNT;
						}
						
						// 公式ブログ
						mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), headerTopics, null,
								null));
						mListViewLayouts.add(new ListViewLayoutManager(blogCnt, R.layout.music_top_topics_item,
								topicsContentView, topicsContentClick, null));
						if (isMore) {
							mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.music_top_topics_item,
									topicsMoreContentView, topicsMoreContentClick, null));
						}
					}
					
					// Relies on noticeListBean being non-null for the top genre; setListData and
					// customOnResume both fill it.
					if (noticeListBean.noticelist.length > 0) { // 空の場合は表示しない
						mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), headerNotice, null,
								null));
						// Five notices show 3 rows and a "more" row; exactly 3 show 3 rows and no
						// "more" row.
						int noticeListCnt = noticeListBean.noticelist.length;
						if (noticeListBean.noticelist.length > NOTICE_MAX_CNT) {
							noticeListCnt = NOTICE_MAX_CNT;
						}
						mListViewLayouts.add(new ListViewLayoutManager(noticeListCnt,
								R.layout.menu_notice_content_list, noticeListContentView, noticeListClickListener,
								null));
						if (noticeListBean.noticelist.length > NOTICE_MAX_CNT) {
							// もっと見る
							mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_notify,
									noticeMoreContentView, noticeMoreClickListener, null));
						}
					}
					
					// ユーザメニューヘッダ
					mListViewLayouts.add(new ListViewLayoutManager(1, getTitleLayoutResId(), headerUserMenu, null, null));
					
					// ユーザメニュー
					mListViewLayouts.add(new ListViewLayoutManager(userMenuBean.length,
							R.layout.common_usermenu_content_list, userMenuListContentView, userMenuListClickListener,
							null));
					
					// 未ログイン時のみ追加
					try {
						// The new account row appears only while not logged in; if the login check
						// throws, doException handles it and the row is skipped.
						if (!InitAction.isLoginFinish()) {
							mListViewLayouts.add(new ListViewLayoutManager(1,
									R.layout.common_usermenu_regist_new_account, userMenuRegistNewContentView, null,
									null));
						}
					} catch (Exception e) {
						doException(e);
					}
				}
				
				mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.common_copyright, copyrightContentView, null,
						null));
				
				break;
			}
			
			// The ranking tab is a single row holding both horizontal ranking lists; mRankType is
			// only ever assigned one of the five listed types, so the row is always added.
			case TAB_TYPE_RANK:
				switch (mRankType) {
					case RANK_TYPE_HIGH_RESO:
					case RANK_TYPE_JAPAN:
					case RANK_TYPE_VIDEO:
					case RANK_TYPE_WEST:
					case RANK_TYPE_TOTAL:
						mListViewLayouts.add(new ListViewLayoutManager(1, R.layout.music_top_ranking, rankContentView, null, null));
				}
				break;
		}
		// Partial rebuild: the scroll position is read from the old views before the adapter is
		// replaced and then restored; the divider saved in threadFinishListener is put back
		// because tabAnim removed it.
		if (!isAllListNew) {
			int topPos = 0;
			int topPosTop = 0;
			if (mListView != null && mListView.getChildAt(0) != null) {
				topPos = mListView.getFirstVisiblePosition();
				topPosTop = mListView.getChildAt(0).getTop();
			}
			mListViewAdapter = new ListViewAdapter(mListView, this, mListViewLayouts);
			((ListView) mListView).setAdapter(mListViewAdapter);
			mListViewAdapter.notifyDataSetChanged();
			mListView.invalidate(); // 強制的に再描画させる
			((ListView) mListView).setSelectionFromTop(topPos, topPosTop);
			((ListView) mListView).setDivider(mListViewDivider);
		}
	}
	
	/**
	 * Fades the rows below the tab row with the given animation after removing the divider; the
	 * work is posted to the list so it sees the current layout.
	 */
	private void tabAnim(final int animId) {
		((ListView) mListView).setDivider(null);
		mListView.post(new Runnable() {
			public void run() {
				Animation alphaOutAnimation;
				try {
					alphaOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), animId);
					if (alphaOutAnimation != null) {
						int firstViewPos = mListView.getFirstVisiblePosition();
						int lastViewPos = mListView.getLastVisiblePosition();
						// この位置以下の子ビューはアニメーションしない
						int tabPos;
						// Skips rows at or above the tab: first visible position 0 means child 0
						// is the banner and child 1 the tab, so the loop stops above 1; position 1
						// means child 0 is the tab; further down every child fades. With first 0
						// and last 4, children 4, 3 and 2 fade.
						switch (firstViewPos) {
							case 0:
								tabPos = 1;
								break;
							case 1:
								tabPos = 0;
								break;
							default:
								tabPos = -1;
								break;
						}
						for (int i = lastViewPos; i > tabPos; i--) {
							// getChildAt takes a child index while the loop starts from an adapter
							// position, so indexes past the visible children return null and the
							// null check skips them.
							View v = mListView.getChildAt(i);
							if (v != null) {
								v.startAnimation(alphaOutAnimation);
							}
						}
					}
				} catch (Exception e) {
					MLog.e(e.getMessage(), e);
				}
			}
		});
	}
	
	/** ApiThreadによるapi処理終了後、実行される処理 */
	@Override
	public void threadFinishListener() throws Exception {
		// Runs after the initial load: shows at most one of the login dialog and the notice
		// dialog, checks for a download restart only when neither was shown, and then builds the
		// list. The flag is cleared first so a dialog from an earlier run no longer holds the
		// banner loop.
		mFlingIsShowDialog = false;
		boolean isShow = false;
		//Messageを取得
		SignInHandlerCoupon signInHandlerCoupon = (SignInHandlerCoupon) getIntent().getSerializableExtra(SignInHandlerCoupon.class.getName());
		// A SignInHandlerCoupon in the launch intent calls for the login dialog, which suppresses
		// the notice check and the download restart for this run.
		if (null != signInHandlerCoupon) {
			DialogManager.showLoginDialog(this, new Messenger(signInHandlerCoupon, 0), null, false);
			isShow = true;
		}
		
		// The notice check runs once per StaticInfo flag: the flag is cleared whether or not a
		// notice dialog appeared.
		if (!isShow  && StaticInfo.isNoticeFlag()) {
			NoticeBean noticeBean = MusicAction.checkNoticeAndUpdateComfirm();
			if (noticeBean != null) {
				// ダイアログを表示している間flingしない
				mFlingIsShowDialog = true;
				isShow = true;
				showNoticeDialog(noticeBean);
			}
			StaticInfo.setNoticeFlag(false);
		}
		
		if (!isShow) {
			//ダウンロード再開判断
			DownloadUtils.checkDownloadRestart(this);
		}
		
		// 最後に画面を表示
		setListView();
		// The divider is captured here, after the first adapter is installed, so setListView2nd
		// can restore it after tabAnim clears it.
		mListViewDivider = ((ListView) mListView).getDivider();
	}
	
	/**
	 * Every dialog outcome clears mFlingIsShowDialog so the banner loop resumes; only the positive
	 * button opens the notice text screen, tagged with FROM_ACTIVITY_TAG 1 as notice row clicks
	 * also are.
	 */
	private void showNoticeDialog(NoticeBean noticeBean) {
		
		showAlertDialog(R.drawable.ic_notifications_grey600_24dp, getString(R.string.DIALOG_BTN_STR_NOTICE_TITLE), noticeBean.title, getString(R.string.DIALOG_BTN_STR_NOTICE_WATCH),
				getString(R.string.DIALOG_BTN_STR_NOTICE_LATER_WATCH), true,
				new AlertDialogFragment.AlertDialogListener() {
					
					@Override
					public void onAlertDialogPositiveClick() {
						mFlingIsShowDialog = false;
						closeFragmentDialog();
						Intent intent = new Intent(MusicTop_bk.this, NoticeViewText.class);
						intent.putExtra("FROM_ACTIVITY_TAG", 1);
						startActivity(intent);
					}
					
					@Override
					public void onAlertDialogNegativeClick() {
						// いいえを押した時の処理
						mFlingIsShowDialog = false;
					}
					
					@Override
					public void onAlertDialogCancel() {
						// バックキー、外部タップ時の処理
						mFlingIsShowDialog = false;
					}
				});
	}
	
	/** onResume後、ActivityPlusで実行される処理 */
	@Override
	public void customOnResume() throws Exception {
		
		//ActionBar初期化
		Spinner spinner = (Spinner) findViewById(R.id.mora_toolbar_spinner);
		// Re-selects the current genre in the spinner; this matters after the education entry was
		// picked, since that entry opens a web page without changing the genre.
		spinner.setSelection(getSpinnerPosition());
		
		// The player service is bound on every resume and unbound in onPause.
		bindMoraPlayerService();
		
		// Runs only when the list already shows rows: notices are re-read from the local table,
		// the user menu fetched again and the tab sections rebuilt, keeping the scroll position.
		// On the first resume the list is not built yet and this is skipped.
		if (mListView != null && mListView.getChildAt(0) != null) {
			int topPos = mListView.getFirstVisiblePosition();
			int topPosTop = mListView.getChildAt(0).getTop();

			// お知らせの変更を画面に反映するため
			noticeListBean = TableNotice.select();

			// ユーザーメニューを都度取得
			getUserMenuList();
			
			setListView2nd(false);
			
			setBGColor(R.id.background_color);
			((ListView) mListView).setSelectionFromTop(topPos, topPosTop);
		}
		
		// ループ処理を開始
		flingStart();
	}
	
	/**
	 * Dismisses superDig, unbinds the player service and stops the banner loop before the
	 * superclass pause; customOnResume rebinds and restarts both.
	 */
	@Override
	protected void onPause() {
		if (superDig != null) {
			superDig.dismiss();
		}
		unBindMoraPlayerService();
		
		// ループ処理を終了
		flingStop();
		
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// タイトル
		if (mSpinnerAdapter != null) {
			// The spinner titles are redrawn after any configuration change.
			mSpinnerAdapter.notifyDataSetChanged();
		}
	}
	
	/** ヘッダービューのセット */
	private View setTitleHeaderView(View convertView, String title) {
		
		// Fills a section header row with the given title and the header colors, returning the
		// same view to the adapter.
		TextView headerTitle = (TextView) convertView.findViewById(R.id.Common_HeaderName);
		headerTitle.setText(title);
		setTitleBgColor(convertView);
		setTitleTxtColor(headerTitle);
		
		return convertView;
	}
	
	/**
	 * Fills one album row from the pickup entry at position: title, artist, start date, comment
	 * line and cover art. The NEW icon is shown when Util.isDateNew accepts the date with 14, and
	 * the comment line is hidden when packageComment is null.
	 */
	private void settingContentViewPickup(Context context, int position, View convertView, ViewGroup parent,
			MusicTopBean pickupBean) throws Exception {
		TextView txt = null;
		
		txt = (TextView) convertView.findViewById(R.id.Title);
		txt.setText(pickupBean.packageList[position].title);
		txt = (TextView) convertView.findViewById(R.id.Artist);
		txt.setText(pickupBean.packageList[position].artistName);
		
		// 配信開始日にNEWをつける
		String startDate = Util.getOnlyDateStr(pickupBean.packageList[position].startDate);
		// The trimmed date is both displayed and passed to isDateNew.
		startDate = startDate.trim();
		txt = (TextView) convertView.findViewById(R.id.ReleaseDate);
		txt.setText(getString(R.string.COMMON_STR_START_DATE) + " " + startDate);
		if (Util.isDateNew(startDate, 14)) {
			ImageView img = (ImageView) convertView.findViewById(R.id.NewIcon);
			img.setVisibility(View.VISIBLE);
		}
		
		if (pickupBean.packageList[position].packageComment != null) {
			txt = (TextView) convertView.findViewById(R.id.ReviewCount);
			txt.setText(pickupBean.packageList[position].packageComment);
		} else {
			txt = (TextView) convertView.findViewById(R.id.ReviewCount);
			txt.setVisibility(View.GONE);
		}
		ProgressingJacketView pjw = (ProgressingJacketView) convertView.findViewById(R.id.CoverArt);
		pjw.setImgBgColor(0);
		pjw.setImageFrom(pickupBean.packageList[position]);
		
		setText1Color(convertView.findViewById(R.id.Title));
		setText1Color(convertView.findViewById(R.id.Artist));
		setText2Color(convertView.findViewById(R.id.ReleaseDate));
		setText2Color(convertView.findViewById(R.id.ReviewCount));
	}
	
	/**
	 * Opens the package screen for the entry at position in the list chosen by listitem. An
	 * unknown type leaves the URL null and materialNo at Integer.MIN_VALUE in the extras.
	 */
	private void goPackageActivity(int position, int listitem) throws Exception {
		Intent intent = getPackageIntent();
		
		String packageUrl = null;
		int materialNo = Integer.MIN_VALUE;
		// バナーか、おすすめか、特集か、NextBreakか
		if (listitem == ITEM_TYPE_BANNER) {
			packageUrl = bannerBean.packageList[position].packageUrl;
			materialNo = bannerBean.packageList[position].materialNo;
		} else if (listitem == ITEM_TYPE_PICKUP) {
			packageUrl = pickupBean.packageList[position].packageUrl;
			materialNo = pickupBean.packageList[position].materialNo;
		} else if (listitem == ITEM_TYPE_FEATURE) {
			packageUrl = featureListBean.packageList[position].packageUrl;
			materialNo = featureListBean.packageList[position].materialNo;
		} else if (listitem == ITEM_TYPE_NEXT_BREAK) {
			packageUrl = nextBreakListBean.packageList[position].packageUrl;
			materialNo = nextBreakListBean.packageList[position].materialNo;
		}
		
		intent.putExtra("packageurl", packageUrl);
		intent.putExtra("materialno", materialNo);
		
		this.startActivity(intent);
	}
	
	/**
	 * Every path in this screen that opens a package screen builds its intent here, so a subclass
	 * can redirect all of them by overriding this method.
	 */
	protected Intent getPackageIntent() {
		return new Intent(this, MusicPackage.class);
	}
	
	/**
	 * Builds the banner gallery when its row is drawn and hands it to the banner loop through
	 * mFlingGallery.
	 */
	private OnListViewGetViewListener pickupGalleryListener = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			mFlingGallery = (Gallery) convertView.findViewById(R.id.Gallery);
			GalleryAdapter galleryAdapter = new GalleryAdapter(context, bannerBean.packageList.length,
					pickupGalleryGetViewListener);
			galleryAdapter.setPadding(0, 0, 0, 0);
			// Multiple mode pairs with the modulo in galleryClickListener, which folds any adapter
			// position back onto a banner index.
			galleryAdapter.setModeMultiple(true);
			
			mFlingGallery.setAdapter(galleryAdapter);
			
			// A saved position above 0 is restored; otherwise the gallery starts at the middle of
			// the adapter count.
			if (mPickupGalleryPos > 0) {
				mFlingGallery.setSelection(mPickupGalleryPos);
			} else {
				mFlingGallery.setSelection(galleryAdapter.getCount() / 2);
			}
			mFlingGallery.setOnItemClickListener(galleryClickListener);
			// Every selection, by hand or by the loop, is remembered so a redraw of the row keeps
			// the current banner.
			mFlingGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					mPickupGalleryPos = position;
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			return convertView;
		}
	};
	
	/**
	 * Sizes each banner tile to the banner dimensions and loads its image without padding.
	 */
	private OnListViewGetViewListener pickupGalleryGetViewListener = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			ProgressingJacketView pjw = (ProgressingJacketView) convertView;
			pjw.setLayoutParams(new Gallery.LayoutParams(msaGallerylayoutBanner_W, msaGallerylayoutBanner_H));
			pjw.setImageFrom((BannerBean) bannerBean.packageList[position]);
			pjw.getImageView().setPadding(0, 0, 0, 0);
			
			return convertView;
		}
	};
	
	/**
	 * A flick on a pickup row starts a search forwarding that carries the entry's materialNo.
	 */
	private OnListViewItemFlickListener pickupFlickListener = new FlickSearchListener(this, new ForwardingDiscography() {
		@Override
		public void setForwardingHint(Intent intent, int pos) {
			intent.putExtra("materialNo", pickupBean.packageList[pos].materialNo);
		}
	});
	
	private OnListViewItemDoubleTapListener pickupDoubleTapListener = new OnListViewItemDoubleTapListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void onDoubleTap(View view, int position) throws Exception {
			goPackageActivity(position, ITEM_TYPE_PICKUP);
		}
	};
	
	/**
	 * Routes a banner tap by intentType: "1" opens intentUrl, in an external app when
	 * apTargetBlank is "1" or in the in-app web view when it is "0"; "0" opens the package screen;
	 * null or any other value does nothing. Errors go to doException.
	 */
	private AdapterView.OnItemClickListener galleryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			try {
				GalleryAdapter galleryAdapter = (GalleryAdapter) mFlingGallery.getAdapter();
				if (galleryAdapter.isModeMultiple()) {
					// With 3 banners, adapter position 7 gives index 7 % 3 = 1.
					position = position % bannerBean.packageList.length;
				}
				PackageMoaiBean movieHintData = bannerBean.packageList[position];
				if (movieHintData.intentType != null) {
					
					// 1なら汎用URL
					if ("1".equals(movieHintData.intentType)) {
						String url = "";
						Intent intent = null;
						url = movieHintData.intentUrl;
						
						// 外部アプリへ飛ぶ
						if ("1".equals(movieHintData.apTargetBlank)) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							// checkStartIntent decides whether the external launch happens; when
							// it returns false the tap ends here.
							if (!AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1)) {
								return;
							}
						}
						// 自アプリ内Webへ飛ぶ
						else if ("0".equals(movieHintData.apTargetBlank)) {
							intent = new Intent(MusicTop_bk.this, NoticeViewWeb.class);
							intent.putExtra("FROMSPECIALPAGE_URL", url);
						}
						// An apTargetBlank other than "0" or "1" builds no intent, so nothing
						// starts.
						if (intent != null) {
							startActivity(intent);
						}
					} else if ("0".equals(movieHintData.intentType)) {
						try {
							goPackageActivity(position, ITEM_TYPE_BANNER);
						} catch (Exception e) {
							MLog.e("featureOnItemClickListener onItemClick error position:" + position + " msg:"
									+ e.getMessage());
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				doException(e);
			}
		}
		
	};
	
	/** おすすめリスト // 通常ページ内リスト */
	private OnListViewGetViewListener pickupContentListener = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			settingContentViewPickup(context, position, convertView, parent, pickupBean);
			return convertView;
		}
	};
	
	/** ShowCase // ヘッダー */
	private OnListViewGetViewListener headerPickup = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			// The feed's caption replaces the default pickup title when it is non-empty.
			String title = getString(R.string.COMMON_STR_PICKUP_LIST_HEADER);
			if (pickupBean != null) {
				if (!Util.isEmpty(pickupBean.caption)) {
					title = pickupBean.caption;
				}
			}
			return setTitleHeaderView(convertView, title);
		}
	};
	
	/** ShowCase // 通常ページ内リスト */
	private OnListViewItemClickListener pickupContentClickListener = new OnListViewItemClickListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			goPackageActivity(position, ITEM_TYPE_PICKUP);
		}
	};

	/**
	 * A long press opens the purchase confirmation only when Property.isLongTabable allows it.
	 */
	private OnListViewItemLongClickListener pickupContentLongClickListener = new OnListViewItemLongClickListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void onViewLongClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			if (Property.isLongTabable()) {
				PurchaseConfirm.start(MusicTop_bk.this, pickupBean.packageList[position].packageUrl, pickupBean.packageList[position].materialNo, false);
			}
		}
	};

	/** おすすめ もっとみる */
	private OnListViewGetViewListener pickupMoreContentView = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			TextView txt = (TextView) convertView.findViewById(R.id.viewText);
			txt.setText(R.string.COMMON_STR_DEFAULT_LIST_MORE);
			setText2Color(convertView.findViewById(R.id.viewText));
			return convertView;
		}
	};
	
	/** 新作 もっとみる */
	private OnListViewItemClickListener pickupMoreClickListener = new OnListViewItemClickListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			// Opens new releases with an argument chosen by genre: types 1, 2 and 4 pass 0, and
			// types 3, 6 and 7 pass 1, 3 and 4; genre type 5 opens nothing and also gets no "more"
			// row.
			switch (StaticInfo.getGenreType()) {
				case 1:
				case 2:
				case 4:
					NewRelease.start(MusicTop_bk.this, 0);
					break;
				case 3: {
					NewRelease.start(MusicTop_bk.this, 1);
				}
					break;
				case 6: {
					NewRelease.start(MusicTop_bk.this, 3);
				}
					break;
				case 7: {
					NewRelease.start(MusicTop_bk.this, 4);
				}
					break;
			}
		}
	};
	
	/** Tabタイトル */
	private OnListViewGetViewListener tabContentView = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			// Adds the recommended tab at index 0 and the ranking tab at 1, then selects mTabType;
			// the listener is attached afterwards, so this selection triggers no rebuild.
			TabLayout mTabLayout = (TabLayout) convertView.findViewById(R.id.tab_layout);
			
			mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.COMMON_STR_RECOMMENDED)));
			mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.COMMON_STR_RANK)));
			mTabLayout.getTabAt(mTabType).select();
			
			mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					// Tapping the current tab, or any tab during a swipe refresh, does nothing.
					// Otherwise the preview stops, the lower rows fade, mTabType changes at once
					// and the rebuild follows 300 ms later, giving the fade started by tabAnim
					// time to run.
					if (mTabType != tab.getPosition()) { // 押したタブとタブが違う場合
						// swipe更新中の場合、タブ切り替えを許可しない
						if (mSwipeRefreshLayout == null || !mSwipeRefreshLayout.isRefreshing()) {
							try {
								mMoraPlayerService.finish();
							} catch (RemoteException e1) {
								MLog.e("mMoraPlayerService.finish() error:" + e1.getMessage(), e1);
							}
							// タブ切替エフェクト
							tabAnim(R.anim.alpha_out);
							mTabType = tab.getPosition();
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									setListView2nd(false);
								}
							}, 300);
						}
					}
				}
				
				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					
				}
				
				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					
				}
			});
			return convertView;
		}
	};

	/** ランクリスト */
	private OnListViewGetViewListener rankContentView = new OnListViewGetViewListener() {
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			// The single ranking is filled for every genre; genre type 6 hides the album part,
			// whose list setRankingData leaves empty for video.
			setSingleLayout(convertView);
			View albumLayout = convertView.findViewById(R.id.ranking_album_layout);
			
			if (StaticInfo.getGenreType() == 6) {
				// ビデオはアルバムランク表示しない
				albumLayout.setVisibility(View.GONE);
			} else {
				setAlbumLayout(convertView);
			}
			return convertView;
		}
	};
	
	/** NextBreak シングルヘッダ */
	private OnListViewGetViewListener headerNextBreak = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			// Same caption fallback as the pickup header, using the next-break caption.
			String title = getString(R.string.COMMON_STR_NEXT_BREAK_LIST_HEADER);
			if (nextBreakListBean != null) {
				if (!Util.isEmpty(nextBreakListBean.caption)) {
					 title = nextBreakListBean.caption;
				}
			}
			return setTitleHeaderView(convertView, title);
		}
	};
	
	/** NextBreak ギャラリーリスト */
	private OnListViewGetViewListener nextBreakGalleryListener = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			mNextBreakGallery = (Gallery) convertView.findViewById(R.id.NextBreakGallery);
			// With callbacks off during a fling, selection is reported only once the gallery
			// settles, so nextBreakGalleryPos always holds a resting item.
			mNextBreakGallery.setCallbackDuringFling(false);
			GalleryAdapter galleryAdapter = new GalleryAdapter(context, nextBreakListBean.packageList.length,
					nextBreakGalleryGetViewListener);
			mNextBreakGallery.setAdapter(galleryAdapter);
			mNextBreakGallery.setOnItemClickListener(nextBreakGalleryOnItemClickListener);
			mNextBreakGallery.setOnItemSelectedListener(nextBreakGallerySelectedListener);
			return convertView;
		}
	};
	
	private OnListViewGetViewListener nextBreakGalleryGetViewListener = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			ProgressingJacketView pjw = (ProgressingJacketView) convertView;
			// Tiles use the 154 dp based size computed in threadOnCreateInit.
			pjw.setLayoutParams(new Gallery.LayoutParams(msaGallerylayout_W, msaGallerylayout_H));
			pjw.setImageFrom((Uri.parse(nextBreakListBean.packageList[position].imageUrl)));
			return convertView;
		}
	};
	
	/**
	 * Only the settled item reacts; its routing follows the same intentType and apTargetBlank
	 * rules as banner taps, without the modulo step.
	 */
	private AdapterView.OnItemClickListener nextBreakGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			// 選択中のアイテムのみ反応する
			if (position == nextBreakGalleryPos && nextBreakListBean.packageList[position].intentType != null) {
				
				// 1なら汎用URL
				if ("1".equals(nextBreakListBean.packageList[position].intentType)) {
					String url = "";
					Intent intent = null;
					url = nextBreakListBean.packageList[position].intentUrl;
					
					// 外部アプリへ飛ぶ
					if ("1".equals(nextBreakListBean.packageList[position].apTargetBlank)) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (!AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1)) {
							return;
						}
					}
					// 自アプリ内Webへ飛ぶ
					else if ("0".equals(nextBreakListBean.packageList[position].apTargetBlank)) {
						intent = new Intent(MusicTop_bk.this, NoticeViewWeb.class);
						intent.putExtra("FROMSPECIALPAGE_URL", url);
					}
					if (intent != null) {
						startActivity(intent);
					}
				} else if ("0".equals(nextBreakListBean.packageList[position].intentType)) {
					try {
						goPackageActivity(position, ITEM_TYPE_NEXT_BREAK);
					} catch (Exception e) {
						MLog.e("nextBreakGalleryOnItemClickListener onItemClick error position:" + position + " msg:"
								+ e.getMessage());
					}
				}
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener nextBreakGallerySelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try {
				// Records the settled selection that item clicks are compared with.
				nextBreakGalleryPos = position;
			} catch (Exception e) {
				doException(e);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	private OnListViewGetViewListener headerPrdct05 = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			// The caption is shown as it comes, with no default title.
			String title = prdct05ListBean.caption;
			return setTitleHeaderView(convertView, title);
		}
	};
	
	private OnListViewGetViewListener prdct05ContentListener = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			settingContentViewPackageList(context, position, convertView, parent, prdct05ListBean);
			return convertView;
		}
	};
	
	/**
	 * Opens the package screen for the tapped Prdct05 entry; the double tap below does the same.
	 */
	private OnListViewItemClickListener prdct05ContentClickListener = new OnListViewItemClickListener() {
		
		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			String packageUrl = prdct05ListBean.packageList[position].packageUrl;
			int materialNo = prdct05ListBean.packageList[position].materialNo;
			
			Intent intent = getPackageIntent();
			
			intent.putExtra("packageurl", packageUrl);
			intent.putExtra("materialno", materialNo);
			MusicTop_bk.this.startActivity(intent);
		}
	};
	
	/**
	 * A flick on a Prdct05 row starts a search forwarding with that entry's materialNo.
	 */
	private OnListViewItemFlickListener prdct05FlickListener = new FlickSearchListener(this, new ForwardingDiscography() {
		@Override
		public void setForwardingHint(Intent intent, int pos) {
			intent.putExtra("materialNo", prdct05ListBean.packageList[pos].materialNo);
		}
	});
	
	private OnListViewItemDoubleTapListener prdct05DoubleTapListener = new OnListViewItemDoubleTapListener() {
		
		@Override
		public void onDoubleTap(View view, int position) throws Exception {
			String packageUrl = prdct05ListBean.packageList[position].packageUrl;
			int materialNo = prdct05ListBean.packageList[position].materialNo;
			
			Intent intent = getPackageIntent();
			
			intent.putExtra("packageurl", packageUrl);
			intent.putExtra("materialno", materialNo);
			MusicTop_bk.this.startActivity(intent);
		}
	};
	/**
	 * Prdct06 handlers mirror the Prdct05 ones, reading prdct06ListBean.
	 */
	private OnListViewGetViewListener headerPrdct06 = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			String title = prdct06ListBean.caption;
			return setTitleHeaderView(convertView, title);
		}
	};
	
	private OnListViewGetViewListener prdct06ContentListener = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			settingContentViewPackageList(context, position, convertView, parent, prdct06ListBean);
			return convertView;
		}
	};
	
	private OnListViewItemClickListener prdct06ContentClickListener = new OnListViewItemClickListener() {
		
		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			String packageUrl = prdct06ListBean.packageList[position].packageUrl;
			int materialNo = prdct06ListBean.packageList[position].materialNo;
			
			Intent intent = getPackageIntent();
			
			intent.putExtra("packageurl", packageUrl);
			intent.putExtra("materialno", materialNo);
			MusicTop_bk.this.startActivity(intent);
			
		}
	};
	
	private OnListViewItemFlickListener prdct06FlickListener = new FlickSearchListener(this, new ForwardingDiscography() {
		@Override
		public void setForwardingHint(Intent intent, int pos) {
			intent.putExtra("materialNo", prdct06ListBean.packageList[pos].materialNo);
		}
	});
	
	private OnListViewItemDoubleTapListener prdct06DoubleTapListener = new OnListViewItemDoubleTapListener() {
		
		@Override
		public void onDoubleTap(View view, int position) throws Exception {
			String packageUrl = prdct06ListBean.packageList[position].packageUrl;
			int materialNo = prdct06ListBean.packageList[position].materialNo;
			
			Intent intent = getPackageIntent();
			
			intent.putExtra("packageurl", packageUrl);
			intent.putExtra("materialno", materialNo);
			MusicTop_bk.this.startActivity(intent);
			
		}
	};
	
	/** 2個目タイアップ文字列 */
	private OnListViewGetViewListener headerClppp01 = new OnListViewGetViewListener() {
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			// The caption is shown as it comes; the clppp01 and pckup01 sections both reuse the
			// next-break gallery layout.
			return setTitleHeaderView(convertView, clppp01ListBean.caption);
		}
	};
	
	/** 2個目ギャラリーリスト */
	private OnListViewGetViewListener clppp01GalleryListener = new OnListViewGetViewListener() {
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			// Each of the three small galleries finds its Gallery by the same NextBreakGallery id
			// inside its own row view.
			mClppp01Gallery = (Gallery) convertView.findViewById(R.id.NextBreakGallery);
			mClppp01Gallery.setCallbackDuringFling(false);
			GalleryAdapter galleryAdapter = new GalleryAdapter(context, clppp01ListBean.packageList.length,
					clppp01GalleryGetViewListener);
			mClppp01Gallery.setAdapter(galleryAdapter);
			mClppp01Gallery.setOnItemClickListener(clppp01GalleryOnItemClickListener);
			mClppp01Gallery.setOnItemSelectedListener(clppp01GallerySelectedListener);
			return convertView;
		}
	};
	
	/** 2個目ギャラリーリスト */
	private OnListViewGetViewListener clppp01GalleryGetViewListener = new OnListViewGetViewListener() {
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			ProgressingJacketView pjw = (ProgressingJacketView) convertView;
			pjw.setLayoutParams(new Gallery.LayoutParams(msaGallerylayout_W, msaGallerylayout_H));
			pjw.setImageFrom(Uri.parse(clppp01ListBean.packageList[position].imageUrl));
			return convertView;
		}
	};
	
	/**
	 * Same settled-item rule and routing as the next-break gallery; the package case builds its
	 * intent inline from the entry's packageUrl and materialNo.
	 */
	private AdapterView.OnItemClickListener clppp01GalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			// 選択中のアイテムのみ反応する
			if (position == clppp01GalleryPos && clppp01ListBean.packageList[position].intentType != null) {
				
				// 1なら汎用URL
				if ("1".equals(clppp01ListBean.packageList[position].intentType)) {
					String url = "";
					Intent intent = null;
					url = clppp01ListBean.packageList[position].intentUrl;
					
					// 外部アプリへ飛ぶ
					if ("1".equals(clppp01ListBean.packageList[position].apTargetBlank)) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (!AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1)) {
							return;
						}
					}
					// 自アプリ内Webへ飛ぶ
					else if ("0".equals(clppp01ListBean.packageList[position].apTargetBlank)) {
						intent = new Intent(MusicTop_bk.this, NoticeViewWeb.class);
						intent.putExtra("FROMSPECIALPAGE_URL", url);
					}
					if (intent != null) {
						startActivity(intent);
					}
				} else if ("0".equals(clppp01ListBean.packageList[position].intentType)) {
					try {
						String packageUrl = clppp01ListBean.packageList[position].packageUrl;
						int materialNo = clppp01ListBean.packageList[position].materialNo;

						Intent intent = getPackageIntent();
						intent.putExtra("packageurl", packageUrl);
						intent.putExtra("materialno", materialNo);
						
						startActivity(intent);
					} catch (Exception e) {
						MLog.e("clppp01GalleryOnItemClickListener onItemClick error position:" + position + " msg:"
								+ e.getMessage());
					}
				}
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener clppp01GallerySelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try {
				clppp01GalleryPos = position;
			} catch (Exception e) {
				doException(e);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/** 3個目タイアップ文字列  */
	private OnListViewGetViewListener headerPckup01 = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			return setTitleHeaderView(convertView, pckup01ListBean.caption);
		}
	};
	
	/** 3個目ギャラリー  */
	private OnListViewGetViewListener pckup01GalleryListener = new OnListViewGetViewListener() {
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			// Third gallery of the same kind, showing pckup01ListBean entries with its own
			// remembered selection.
			mPckup01Gallery = (Gallery) convertView.findViewById(R.id.NextBreakGallery);
			mPckup01Gallery.setCallbackDuringFling(false);
			GalleryAdapter galleryAdapter = new GalleryAdapter(context, pckup01ListBean.packageList.length,
					pckup01GalleryGetViewListener);
			mPckup01Gallery.setAdapter(galleryAdapter);
			mPckup01Gallery.setOnItemClickListener(pckup01GalleryOnItemClickListener);
			mPckup01Gallery.setOnItemSelectedListener(pckup01GallerySelectedListener);
			return convertView;
		}
	};
	
	/** 3個目ギャラリーリスト  */
	private OnListViewGetViewListener pckup01GalleryGetViewListener = new OnListViewGetViewListener() {
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			ProgressingJacketView pjw = (ProgressingJacketView) convertView;
			pjw.setLayoutParams(new Gallery.LayoutParams(msaGallerylayout_W, msaGallerylayout_H));
			pjw.setImageFrom(Uri.parse(pckup01ListBean.packageList[position].imageUrl));
			return convertView;
		}
	};
	
	/**
	 * Tap routing identical to the clppp01 gallery, indexed into pckup01ListBean.
	 */
	private AdapterView.OnItemClickListener pckup01GalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			// 選択中のアイテムのみ反応する
			if (position == pckup01GalleryPos && pckup01ListBean.packageList[position].intentType != null) {
				
				// 1なら汎用URL
				if ("1".equals(pckup01ListBean.packageList[position].intentType)) {
					String url = "";
					Intent intent = null;
					url = pckup01ListBean.packageList[position].intentUrl;
					
					// 外部アプリへ飛ぶ
					if ("1".equals(pckup01ListBean.packageList[position].apTargetBlank)) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (!AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1)) {
							return;
						}
					}
					// 自アプリ内Webへ飛ぶ
					else if ("0".equals(pckup01ListBean.packageList[position].apTargetBlank)) {
						intent = new Intent(MusicTop_bk.this, NoticeViewWeb.class);
						intent.putExtra("FROMSPECIALPAGE_URL", url);
					}
					if (intent != null) {
						startActivity(intent);
					}
				} else if ("0".equals(pckup01ListBean.packageList[position].intentType)) {
					try {
						String packageUrl = pckup01ListBean.packageList[position].packageUrl;
						int materialNo = pckup01ListBean.packageList[position].materialNo;

						Intent intent = getPackageIntent();
						intent.putExtra("packageurl", packageUrl);
						intent.putExtra("materialno", materialNo);
						
						startActivity(intent);
					} catch (Exception e) {
						MLog.e("pckup01GalleryOnItemClickListener onItemClick error position:" + position + " msg:"
								+ e.getMessage());
					}
				}
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener pckup01GallerySelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try {
				pckup01GalleryPos = position;
			} catch (Exception e) {
				doException(e);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	

	/** Feature ヘッダ  */
	private OnListViewGetViewListener headerFeature = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			// The feature caption replaces the default header title when it is non-empty.
			String title = getString(R.string.COMMON_STR_FEATURE_LIST_HEADER);
			if (featureListBean != null) {
				if (!Util.isEmpty(featureListBean.caption)) {
					title = featureListBean.caption;
				}
			}
			return setTitleHeaderView(convertView, title);
		}
	};
	
	/** Feature リスト  */
	private OnListViewGetViewListener featureContentListener = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			// Shows at most FEATURE_MAX_CNT tiles; rate, the tile count as a double, sets how many
			// two-column rows tall the grid is.
			int galleryCount = FEATURE_MAX_CNT;
			double rate = 8.0f;
			if (featureListBean.packageList.length < FEATURE_MAX_CNT) {
				galleryCount = featureListBean.packageList.length;
				rate = featureListBean.packageList.length;
			}
			GridView gridView = (GridView) convertView.findViewById(R.id.FeatureGridView);
			GalleryAdapter galleryAdapter = new GalleryAdapter(context, galleryCount, featureGalleryGetViewListener);
			gridView.setAdapter(galleryAdapter);
			gridView.setOnItemClickListener(featureOnItemClickListener);
			
			// 2列表示の行数分の高さ
			int width = getWindowManager().getDefaultDisplay().getWidth();
			// Worked example on a 1080 px display with 5 features: padding is 21 px on each side
			// and height = 540 × 0.35 × ceil(2.5) = 540 × 0.35 × 3 = 567 px; 8 or more features
			// give 4 rows and 756 px.
			int paddingX = (int) (width * 0.02);
			int height = (int) ((width / 2)* 0.35 * Math.ceil(rate / 2.0f));
			gridView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			gridView.setPadding(paddingX, 0, paddingX, 0);
			return convertView;
		}
	};
	
	private OnListViewGetViewListener featureGalleryGetViewListener = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			ProgressingJacketView pjv = (ProgressingJacketView) convertView;
			pjv.setTile();
			pjv.setImgBgColor(0);
			
			// Each tile is half the display wide and 34 % of that tall, 540 × 183 px on a 1080 px
			// display, with a 2 % top padding of 21 px.
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int w = width / 2;
			int h = (int) (w * 0.34);
			pjv.setLayoutParams(new AbsListView.LayoutParams(w, h));
			pjv.setPadding(0, (int) (width * 0.02), 0, 0);
			
			pjv.setImageFrom(Uri.parse(featureListBean.packageList[position].imageUrl));
			return pjv;
		}
	};
	
	/**
	 * Feature tiles route by intentType like banners but react to any tapped position, since a
	 * grid has no settled selection.
	 */
	private AdapterView.OnItemClickListener featureOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (featureListBean.packageList[position].intentType != null) {
				
				// 1なら汎用URL
				if ("1".equals(featureListBean.packageList[position].intentType)) {
					String url = "";
					Intent intent = null;
					url = featureListBean.packageList[position].intentUrl;
					
					// 外部アプリへ飛ぶ
					if ("1".equals(featureListBean.packageList[position].apTargetBlank)) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (!AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1)) {
							return;
						}
					}
					// 自アプリ内Webへ飛ぶ
					else if ("0".equals(featureListBean.packageList[position].apTargetBlank)) {
						intent = new Intent(MusicTop_bk.this, NoticeViewWeb.class);
						intent.putExtra("FROMSPECIALPAGE_URL", url);
					}
					if (intent != null) {
						startActivity(intent);
					}
				} else if ("0".equals(featureListBean.packageList[position].intentType)) {
					try {
						goPackageActivity(position, ITEM_TYPE_FEATURE);
					} catch (Exception e) {
						MLog.e("featureOnItemClickListener onItemClick error position:" + position + " msg:"
								+ e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/** Feature もっとみる */
	private OnListViewGetViewListener featureMoreContentView = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			TextView txt = (TextView) convertView.findViewById(R.id.viewText);
			txt.setText(R.string.COMMON_STR_FEATURE_LIST_MORE);
			setText2Color(convertView.findViewById(R.id.viewText));
			return convertView;
		}
	};
	
	/** Feature もっとみる */
	private OnListViewItemClickListener featureMoreClickListener = new OnListViewItemClickListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			// Opens the full feature list in the web view.
			MoraWebView.start(getApplicationContext(), Property.getFeatureMoreUrl());
		}
	};
	
	private OnListViewGetViewListener headerTopics = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			return setTitleHeaderView(convertView, getString(R.string.COMMON_STR_BLOG));
		}
	};
	
	/**
	 * Each blog row shows the title of the entry at its index; an exception is logged and the row
	 * returned as it is, so one bad entry does not break the list.
	 */
	private OnListViewGetViewListener topicsContentView = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			try {
				BlogBean blogBean = (BlogBean) mBlogListBean.getBlogList().get(position);
				TextView htmlTitle = (TextView) convertView.findViewById(R.id.BlogTitle);
				htmlTitle.setText(blogBean.getTitle());
				setText1Color(htmlTitle);
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
			return convertView;
		}
	};
	
	/**
	 * Opens the entry's link in the web view only when the link is non-empty.
	 */
	private OnListViewItemClickListener topicsContentClick = new OnListViewItemClickListener() {
		
		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			try {
				BlogBean blogBean = (BlogBean) mBlogListBean.getBlogList().get(position);
				String link = blogBean.getLink();
				
				if (!Util.isEmpty(link)) {
					MoraWebView.start(getApplicationContext(), link);
				}
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
		}
	};
	
	/**
	 * The blog "more" row is drawn in the blog row layout with the default "more" label.
	 */
	private OnListViewGetViewListener topicsMoreContentView = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			try {
				TextView htmlTitle = (TextView) convertView.findViewById(R.id.BlogTitle);
				htmlTitle.setText(R.string.COMMON_STR_DEFAULT_LIST_MORE);
				setText2Color(htmlTitle);
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
			return convertView;
		}
	};
	
	private OnListViewItemClickListener topicsMoreContentClick = new OnListViewItemClickListener() {
		
		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			try {
				MoraWebView.start(getApplicationContext(), Property.getMoraBlogUrl());
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
		}
	};
	
	/** Notice ヘッダ  */
	private OnListViewGetViewListener headerNotice = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			return setTitleHeaderView(convertView, getString(R.string.COMMON_STR_NOTICE_LIST_HEADER));
		}
	};
	
	/** Notice リスト  */
	private OnListViewGetViewListener noticeListContentView = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			// With notices present each row shows its entry and read ones lose the mark image;
			// with none the row shows the no-notice message.
			if (noticeListBean != null && noticeListBean.noticelist != null && noticeListBean.noticelist.length > 0) {
				NoticeBean bean = noticeListBean.noticelist[position];
				ImageView readFlg = (ImageView) convertView.findViewById(R.id.Read_Mark_Icon);
				
				if (bean.readFlg) {
					readFlg.setImageBitmap(null);
				}

				TextView tv = null;
				tv = (TextView) convertView.findViewById(R.id.Title);
				tv.setText(bean.title);
				tv = (TextView) convertView.findViewById(R.id.Context);
				tv.setText(bean.context);
				tv = (TextView) convertView.findViewById(R.id.Date);
				tv.setText(Util.getOnlyDateStr(bean.startDate));
				
				setText1Color(convertView.findViewById(R.id.Title));
				setText2Color(convertView.findViewById(R.id.Context));
				setText2Color(convertView.findViewById(R.id.Date));
			} else {
				TextView tv = null;
				tv = (TextView) convertView.findViewById(R.id.Err_Msg);
				tv.setText(R.string.ERR_MSG_NOT_HAVE_NOTICE);
				setText2Color(convertView);
			}
			return convertView;
		}
	};
	
	/** Notice リスト  */
	private OnListViewItemClickListener noticeListClickListener = new OnListViewItemClickListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			// Rows cover the first NOTICE_MAX_CNT notices in list order, and the row position is
			// passed on as NOTICEPOSITION.
			Intent intent = new Intent(MusicTop_bk.this, NoticeViewText.class);
			intent.putExtra("NOTICEPOSITION", position);
			intent.putExtra("FROM_ACTIVITY_TAG", 1);
			startActivity(intent);
		}
	};
	
	/** notice もっと見る */
	private OnListViewGetViewListener noticeMoreContentView = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			TextView txt = (TextView) convertView.findViewById(R.id.viewText);
			txt.setText(R.string.COMMON_STR_NOTICE_LIST_MORE);
			setText2Color(convertView.findViewById(R.id.viewText));
			return convertView;
		}
	};
	
	/** notice もっと見る */
	private OnListViewItemClickListener noticeMoreClickListener = new OnListViewItemClickListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			// Opens the full notice list.
			Intent intent = new Intent(MusicTop_bk.this, Notice.class);
			
			startActivity(intent);
		}
	};
	
	/** ユーザメニューヘッダ  */
	private OnListViewGetViewListener headerUserMenu = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			return setTitleHeaderView(convertView, getString(R.string.COMMON_STR_USERMENU_HEADER));
		}
	};
	
	/** ユーザメニューリスト  */
	private OnListViewGetViewListener userMenuListContentView = new OnListViewGetViewListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			TextView tv = null;
			tv = (TextView) convertView.findViewById(R.id.Title);
			// mTitle and mDescription go to setText, and the click handler below switches on
			// mTitle, so both act as string resource ids.
			tv.setText(userMenuBean[position].mTitle);
			tv = (TextView) convertView.findViewById(R.id.Context);
			tv.setText(userMenuBean[position].mDescription);
			
			setText1Color(convertView.findViewById(R.id.Title));
			setText2Color(convertView.findViewById(R.id.Context));
			return convertView;
		}
	};
	
	/** ユーザメニューリスト  */
	private OnListViewItemClickListener userMenuListClickListener = new OnListViewItemClickListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void onViewClick(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			try {
				// Dispatches on the title resource id: help opens the help page in NoticeViewWeb,
				// purchase history has its own start method, and every other entry starts its
				// mClass with CLEAR_TOP and SINGLE_TOP.
				switch (userMenuBean[position].mTitle) {
					case R.string.MENU_TITLE_HELP_FAQ:
						NoticeViewWeb.start(MusicTop_bk.this, Property.getHelpPageURL(),
								getString(R.string.HELP_MENU_TITLE_HELP), 3);
						break;
					case R.string.MENU_TITLE_PURCHASE_HISTORY:
						PurchaseHistory2.start(MusicTop_bk.this);
						break;
					default:
						startActivity(new Intent(MusicTop_bk.this, userMenuBean[position].mClass).setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
						break;
				}
			} catch (Exception e) {
				doException(e);
			}
		}
	};
	
	/** ユーザメニューリスト 新規アカウント登録ボタン  */
	private OnListViewGetViewListener userMenuRegistNewContentView = new OnListViewGetViewListener() {
		
		@Override
		public View onGetView(Context context, int position, View convertView, ViewGroup parent) throws Exception {
			
			// The button opens profile input for a new account with CLEAR_TOP and SINGLE_TOP.
			Button btn = (Button) convertView.findViewById(R.id.ButtonAccountAdd);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						startActivity(new Intent(MusicTop_bk.this, AccountInputProfile.class).setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					} catch (Exception e) {
						doException(e);
					}
				}
			});
			return convertView;
		}
	};
	
	/**
	 * Back is handled in order: an open popup is dismissed, an open search view returns home, an
	 * open drawer is closed; only when none applies does back unregister the receiver, trim search
	 * history, flag the app for exit and finish. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& mListPopupWindow != null && mListPopupWindow.isShowing()) {
			mListPopupWindow.dismiss();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && isShowSearchView) {
			menuSelectHome();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& closeDrawerLayout()) {
		} else {
			
			Util.L("down key button:" + keyCode + "_action:" + event.getAction());
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				// BroadcastRecvのセット解除
				unsetConnectRecv();
				
				// A failure while trimming the search history is logged and does not stop the
				// exit.
				try {
					// 検索履歴をキープするMAX件数の数を越えた場合は、古い順に削除
					TableSearchHistory.keepMaxCnt();
				} catch (Exception e) {
					MLog.e("MusicTop onKeyDown() error:" + e.getMessage());
				}
				
				// Finish時はアプリ停止
				Property.setNeedExitApplication(true);

				finish();
				Util.L("end_application");
				ret = true;
			} else {
				Util.L("end_application2");
				ret = super.onKeyDown(keyCode, event);
			}
		}
		return ret;
	}
	
	/**
	 * Turns a spinner pick into a genre type in StaticInfo and reopens the screen only when the
	 * genre really changes, so the selections made during setup and on resume, which match the
	 * current genre, have no effect.
	 */
	private class ToolbarSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			boolean isChangeGenre = false;
			switch (position) {
				case GENRE_POSITION_TOP:
					if (StaticInfo.getGenreType() != 1) { // トップ
						StaticInfo.setGenreType(1);
						isChangeGenre = true;
					}
					break;
				case GENRE_POSITION_HIGHRESO:
					if (StaticInfo.getGenreType() != 7) { // ハイレゾ
						StaticInfo.setGenreType(7);
						isChangeGenre = true;
					}
					break;
				case GENRE_POSITION_ANIME:
					if (StaticInfo.getGenreType() != 4) { // アニメ
						StaticInfo.setGenreType(4);
						isChangeGenre = true;
					}
					break;
				case GENRE_POSITION_JPN:
					if (StaticInfo.getGenreType() != 2) { // 邦楽
						StaticInfo.setGenreType(2);
						isChangeGenre = true;
					}
					break;
				case GENRE_POSITION_INT:
					if (StaticInfo.getGenreType() != 3) { // 洋楽
						StaticInfo.setGenreType(3);
						isChangeGenre = true;
					}
					break;
				case GENRE_POSITION_VIDEO:
					if (StaticInfo.getGenreType() != 6) { // ビデオ
						StaticInfo.setGenreType(6);
						isChangeGenre = true;
					}
					break;
				// The education entry opens a web page and returns without changing the genre; the
				// spinner is set back on the next resume.
				case GENRE_POSITION_EDU:
					// 学習/教育だけはWeb表示とする
					MoraWebView.start(getApplicationContext(), Property.getEducationUrl());
					return;
				case GENRE_POSITION_DISNEY:
					if (StaticInfo.getGenreType() != 5) { // ディズニー
						StaticInfo.setGenreType(5);
						isChangeGenre = true;
					}
					break;
			}
			
			// Reopens this screen with CLEAR_TOP and RESET_TASK_IF_NEEDED; the genre stored above
			// in StaticInfo drives what the screen loads.
			if (isChangeGenre) {
				// TOPページを開き直す
				Intent intent = new Intent(MusicTop_bk.this, MusicTop_bk.class);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	
	/**
	 * Keys on the waiting dialog and the error dialog buttons get no extra handling on this
	 * screen.
	 */
	@Override
	public void waittingDialogOnKey(int keyCode, KeyEvent event) {
	}
	
	@Override
	public void showErrDialogNoticeOKClick(Exception superEx) {

	}
	
	@Override
	public void showErrDialogRetryNoClick(Exception superEx) {
	}
	
	/**
	 * Starts the banner loop after stopping any earlier one, so at most one runnable is pending.
	 * The first check comes after 1 s; the first check that finds the gallery only arms
	 * mFlingGalleryIsNotNull, and from then on the banner steps every FLING_DELAY_MILLIS. Without
	 * a gallery or with the notice dialog open it re-checks every second.
	 */
	private void flingStart() {
		flingStop();
		
		mFlingRunnable = new Runnable() {
			
			@Override
			public void run() {
				if (mFlingGallery == null || mFlingIsShowDialog) {
					// 1秒後にもう一度、描画のチェック
					mHandler.postDelayed(mFlingRunnable, 1000);
					return;
				}
				
				if (mFlingGalleryIsNotNull) {
					// At the last banner index the gallery jumps back to 0 with animation;
					// otherwise a synthetic DPAD_RIGHT press moves it one item using the Gallery's
					// own key scrolling.
					if (mFlingGallery.getSelectedItemPosition() == bannerBean.packageList.length - 1) {
						mFlingGallery.setSelection(0, true);
					} else {
						mFlingGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					}
				} else {
					// 初回は送らずに次回から送る
					mFlingGalleryIsNotNull = true;
				}
				// The runnable posts itself again, so the loop runs until flingStop removes it.
				mHandler.postDelayed(mFlingRunnable, FLING_DELAY_MILLIS);
			}
		};
		// Reset so every restart waits one full interval after finding the gallery before the
		// first step.
		mFlingGalleryIsNotNull = false;
		mHandler.postDelayed(mFlingRunnable, 1000);
	}
	
	/**
	 * Removes the pending runnable and clears the field; it does nothing when the loop is not
	 * running.
	 */
	private void flingStop() {
		if (mFlingRunnable != null) {
			mHandler.removeCallbacks(mFlingRunnable);
			mFlingRunnable = null;
		}
	}
	
	/**
	 * False after each start until the loop has seen the banner gallery once.
	 */
	private boolean mFlingGalleryIsNotNull = false;
	
	/**
	 * Any touch anywhere stops the banner loop; it starts again only on the next resume or
	 * refresh.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		flingStop();
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Only key-down events stop the loop, so a key-up alone leaves it running.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			flingStop();
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Trackball input stops the loop as well.
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		flingStop();
		return super.dispatchTrackballEvent(ev);
	}
	
	/**
	 * Throws whatever the menu fetch throws; callers run it inside their own error handling.
	 */
	private void getUserMenuList() throws Exception {
		userMenuBean = menuAction.getUserMenuBeans();
	}

	/**
	 * Key listener that consumes every key, back included, for any dialog it is set on.
	 */
	private DialogInterface.OnKeyListener noKeyEventListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return true;
		}
	};

	/**
	 * Player state changes redraw only the single ranking, the list whose slots carry preview
	 * buttons.
	 */
	@Override
	public void updateListenView(int playerStatus, String listenViewKey) {
		if (mRankSingleAdapter != null) {
			mRankSingleAdapter.updateListenView();
		}
	}

	/**
	 * Looks up the playing track in the ranking list that started the preview; a materialNo of
	 * Integer.MIN_VALUE from the lookup means no match and nothing is sent.
	 */
	@Override
	protected void sendListenFromService() {
		try {
			RankingBean rankingBean = mRankingListBeanListen.getRankingBeanByMaterialNo(mMoraPlayerListBean.getCurrentTrackId());
			if (rankingBean.materialNo != Integer.MIN_VALUE) {
				sendListen(rankingBean);
			}
		} catch (Exception e) {
			MLog.e("sendListenFromService error:" + e.getMessage(), e);
		}
	}

	/**
	 * Sends a listen measurement for a track that allows previews, with screen, section and
	 * subsection paths chosen by genre type; an unknown genre keeps "/" for all three.
	 */
	private void sendListen(TrackListBean trackBean) {
		// 試聴権利がない場合はタグ送信対象外
		if (Util.isListen(trackBean.listenFlg)) {
			AppMeasurementControl appMeasurementControl = new AppMeasurementControl(getApplicationContext());
			appMeasurementControl.setDefult();
			String currentControl = "/";
			String site_section = "/";
			String subSection = "/";

			switch (StaticInfo.getGenreType()) {
				case 1:
					// トップ
					currentControl = "/";
					site_section = "/";
					subSection = "/";
					break;
				case 2:
					currentControl = "/index_j";
					site_section = "/index_j";
					subSection = "/index_j";
					break;
				case 3:
					currentControl = "/index_i";
					site_section = "/index_i";
					subSection = "/index_i";
					break;
				case 4:
					currentControl = "/index_anime";
					site_section = "/index_anime";
					subSection = "/index_anime";
					break;
				case 5:
					currentControl = "/index_asia";
					site_section = "/index_asia";
					subSection = "/index_asia";
					break;
				case 6:
					currentControl = "/index_video";
					site_section = "/index_video";
					subSection = "/index_video";
					break;
				case 7:
					currentControl = "/index_hires";
					site_section = "/index_hires";
					subSection = "/index_hires";
					break;
			}
			appMeasurementControl.setScreenName(currentControl);
			appMeasurementControl.setSiteSection(site_section);
			appMeasurementControl.setSiteSubSection(subSection);
			appMeasurementControl.setMaterialNo(String.valueOf(trackBean.materialNo));
			appMeasurementControl.setArtistName(trackBean.artistName);
			appMeasurementControl.sendListenButton();
		}
	}
	
	/** おすすめリスト // 通常ページ内リスト */
	private void settingContentViewPackageList(Context context, int position, View convertView, ViewGroup parent,
			MusicTopBean _bean) throws Exception {
		// Fills an album row like settingContentViewPickup but for any MusicTopBean, choosing the
		// cover image by screen density.
		TextView txt = null;
		PackageBean bean = _bean.packageList[position];
		
		txt = (TextView) convertView.findViewById(R.id.Title);
		txt.setText(bean.title);
		txt = (TextView) convertView.findViewById(R.id.Artist);
		txt.setText(bean.artistName);
		
		// 配信開始日にNEWをつける
		String startDate = Util.getOnlyDateStr(bean.startDate);
		startDate = startDate.trim();
		txt = (TextView) convertView.findViewById(R.id.ReleaseDate);
		txt.setText(getString(R.string.COMMON_STR_START_DATE) + " " + startDate);
		if (Util.isDateNew(startDate, 14)) {
			ImageView img = (ImageView) convertView.findViewById(R.id.NewIcon);
			img.setVisibility(View.VISIBLE);
		}
		
		if (bean.packageComment != null) {
			txt = (TextView) convertView.findViewById(R.id.ReviewCount);
			txt.setText(bean.packageComment);
		} else {
			txt = (TextView) convertView.findViewById(R.id.ReviewCount);
			txt.setVisibility(View.GONE);
		}
		ProgressingJacketView pjw = (ProgressingJacketView) convertView.findViewById(R.id.CoverArt);
		pjw.setImgBgColor(0);
		/** リスト用画像サイズのためのDispMetrics */
		DisplayMetrics _disp = AndroidUtil.getDisplayMetrics(this);
		String imageUrl = null;
		// Only a density of exactly 2.0 takes the full-size image, falling back to the list image
		// when it is null; densities such as 1.5 or 3.0 always use the list image.
		if (_disp.density == 2) { // density 2.0ならフルサイズ画像（なければリスト画像）、他はリスト画像
			if (bean.fullsizeimage == null) {
				imageUrl = bean.listimage;
			} else {
				imageUrl = bean.fullsizeimage;
			}
		} else {
			imageUrl = bean.listimage;
		}
		pjw.setImageFrom(Uri.parse(imageUrl));
		
		setText1Color(convertView.findViewById(R.id.Title));
		setText1Color(convertView.findViewById(R.id.Artist));
		setText2Color(convertView.findViewById(R.id.ReleaseDate));
		setText2Color(convertView.findViewById(R.id.ReviewCount));
	}
	
	/**
	 * Opens the full ranking screen; callers pass 0 for singles and 1 for albums, and the genre
	 * extra follows mRankType with period 0.
	 */
	private void rankMoreClick(int type) {
		Intent intent = new Intent(this, Ranking.class);
		intent.putExtra("INTENT_PARAM_TYPE", type);
		switch (mRankType) {
			case RANK_TYPE_HIGH_RESO:
				intent.putExtra("INTENT_PARAM_GENRE", 1);
				intent.putExtra("INTENT_PARAM_PERIOD", 0);
				break;
			case RANK_TYPE_JAPAN:
				intent.putExtra("INTENT_PARAM_GENRE", 4);
				intent.putExtra("INTENT_PARAM_PERIOD", 0);
				break;
			case RANK_TYPE_VIDEO:
				intent.putExtra("INTENT_PARAM_GENRE", 7);
				intent.putExtra("INTENT_PARAM_PERIOD", 0);
				break;
			case RANK_TYPE_WEST:
				intent.putExtra("INTENT_PARAM_GENRE", 5);
				intent.putExtra("INTENT_PARAM_PERIOD", 0);
				break;
			case RANK_TYPE_TOTAL:
				intent.putExtra("INTENT_PARAM_GENRE", 0);
				intent.putExtra("INTENT_PARAM_PERIOD", 0);
				break;
			default:
				break;
		}
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Colors the rank number with the primary color; a null view is skipped.
	 */
	private void setRankNoTextColor(TextView txtView) {
		if (txtView != null) {
			txtView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
		}
	}
	
	/**
	 * The "more" link uses a selector, so its color follows the pressed state.
	 */
	private void setRankMoreTextColor(TextView txtView) {
		txtView.setTextColor(ContextCompat.getColorStateList(getApplicationContext(), R.drawable.text2_selector));
	}

	/**
	 * Horizontal pager for the single ranking where each item is a page whose slots start at
	 * position × HORIZON_ITEM_CNT. The ViewHolder looks up only slots 1 to 4, the fifth stays null
	 * and setItemView skips it, so page p shows entries 4p to 4p + 3, page 2 showing 8 to 11.
	 */
	private class RankSingleAdapter extends RecyclerView.Adapter<RankSingleAdapter.ViewHolder> {
		
		private static final int HORIZON_ITEM_CNT = 4;
		private static final int VERTICAL_ITEM_CNT = 5;
		/**
		 * Full length of the ranking list; getItemCount and setItemView bound pages and slots by
		 * it.
		 */
		private int mRankingCnt = 0;
		private RankingListBean mAdapterList; 
		
		public RankSingleAdapter(RankingListBean _list) {
			mAdapterList = _list;
			if (mAdapterList != null && mAdapterList.rankingList != null) {
				mRankingCnt = mAdapterList.rankingList.length;
			}
		}

		// Create new views (invoked by the layout manager)
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.music_top_ranking_single, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			
			// Index of the first entry on this page.
			int itemPosition = position * HORIZON_ITEM_CNT;
			setItemView(itemPosition, holder.mRootItem1, holder.mCoverArt1, holder.mListenLayout1,
					holder.mRank1, holder.mTitle1, holder.mHiresIcon1, holder.mArtist1, holder.mNewIcon1);
			setItemView(itemPosition + 1, holder.mRootItem2, holder.mCoverArt2, holder.mListenLayout2,
					holder.mRank2, holder.mTitle2, holder.mHiresIcon2, holder.mArtist2, holder.mNewIcon2);
			setItemView(itemPosition + 2, holder.mRootItem3, holder.mCoverArt3, holder.mListenLayout3,
					holder.mRank3, holder.mTitle3, holder.mHiresIcon3, holder.mArtist3, holder.mNewIcon3);
			setItemView(itemPosition + 3, holder.mRootItem4, holder.mCoverArt4, holder.mListenLayout4,
					holder.mRank4, holder.mTitle4, holder.mHiresIcon4, holder.mArtist4, holder.mNewIcon4);
			setItemView(itemPosition + 4, holder.mRootItem5, holder.mCoverArt5, holder.mListenLayout5,
					holder.mRank5, holder.mTitle5, holder.mHiresIcon5, holder.mArtist5, holder.mNewIcon5);
		}

		@Override
		public int getItemCount() {
			// horizontal is 4 items. vertical is 5 items.
			int result = 0;
			// With 20 or more entries there are 5 pages. Fewer entries give one page per started
			// group of four, e.g. 9 entries give ceil(2.25) = 3 pages.
			if (mRankingCnt >= RANK_MAX_CNT) {
				result = RANK_MAX_CNT / HORIZON_ITEM_CNT;
			} else {
				float rankCnt = mRankingCnt / (float) HORIZON_ITEM_CNT;
				result = (int) Math.ceil(rankCnt);
			}
			return result;
		}
		
		/**
		 * Rebinds every page so the preview overlays follow the player state.
		 */
		public void updateListenView() {
			this.notifyDataSetChanged();
		}
		
		/**
		 * Shows the progress overlay when the player reports status 2 and its current track is
		 * this entry, and sets the tap: stop that preview, or start a new preview list built from
		 * this ranking by getListenMaterialNoList from position on.
		 */
		private void setListenLayout(FrameLayout listenLayout, final int materialNo, final int position) {
			if (listenLayout != null) {
				FrameLayout progressLayout = (FrameLayout) listenLayout.findViewById(R.id.Progress_Layout);
				FrameLayout listenCoverArtOverLayout = (FrameLayout) listenLayout.findViewById(R.id.Listen_CoverArt_Over_Layout);
				ProgressCircle progressCircle = (ProgressCircle) listenLayout.findViewById(R.id.Progress_Circle);

				// 再生中のトラックかどうか
				final boolean isListenView;
				if (MusicTop_bk.this.mMoraPlayerListBean.getStatus() == 2 &&
						materialNo == MusicTop_bk.this.mMoraPlayerListBean.getCurrentTrackId()) {
					isListenView = true;
				} else {
					isListenView = false;
				}
				if (isListenView) {
					progressLayout.setVisibility(View.VISIBLE);
					setProgressCircle(progressCircle);
					listenCoverArtOverLayout.setVisibility(View.VISIBLE);
				} else {
					progressLayout.setVisibility(View.GONE);
					listenCoverArtOverLayout.setVisibility(View.GONE);
				}
				listenLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						try {
							// swipe更新中は試聴操作を許可しない
							if (MusicTop_bk.this.mSwipeRefreshLayout == null || !MusicTop_bk.this.mSwipeRefreshLayout.isRefreshing()) {
					            if (isListenView) {
									mMoraPlayerService.finish();
								} else {
									MoraPlayerMepListBean meplistbean = new MoraPlayerMepListBean();
									meplistbean.setIdList(mAdapterList.getListenMaterialNoList(position, 19));
									// The list is remembered before playback so
									// sendListenFromService can find the track that starts.
									mRankingListBeanListen = mAdapterList;
									mMoraPlayerService.setList(meplistbean);
									mMoraPlayerService.play();
								}
					        }								
						} catch (RemoteException e) {
                    		MLog.e("Listen_Layout onClick error" + e);
						}
					}
				});
			}
		}
		
		// ListView Items setter
		private void setItemView(int itemPosition, final View rootItem, final ImageView coverArt,
				final FrameLayout listenLayout, final TextView rank, final TextView title,
				final ImageView hiresIcon, final TextView artist, final ImageView newIcon) {
			
			// 未設定の行は表示しない
			if (rootItem == null) {
				return;
			}
			
			// Each slot starts hidden and is shown only at the end of a complete fill, so an index
			// past mRankingCnt or any exception, such as a non-numeric mediaFlg, leaves it hidden.
			rootItem.setVisibility(View.GONE);
			
			try {
				if (mRankingCnt > itemPosition) {
					
						final RankingBean rankBean = mAdapterList.rankingList[itemPosition];
						// The cover URL is packageUrl with fullsizeimage appended; Picasso loads
						// it into the slot's image view.
						String imageUrl = rankBean.packageUrl + rankBean.fullsizeimage;
						Picasso.with(getApplicationContext()).load(imageUrl).into(coverArt);
						rank.setText(String.valueOf(rankBean.rank) + ". ");
						title.setText(rankBean.title);
						artist.setText(rankBean.artistName);
						// 配信開始日にNEWをつける
						String startDate = Util.getOnlyDateStr(rankBean.startDate);
						newIcon.setVisibility(View.GONE);
						if (Util.isDateNew(startDate, 14)) {
							newIcon.setVisibility(View.VISIBLE);
						}

						// mediaFormatNo 12 and 13 show the hi-res icon; others hide it as
						// INVISIBLE so it keeps its space.
						switch (rankBean.mediaFormatNo) {
							// ハイレゾ
							case 12:
							case 13:
								hiresIcon.setVisibility(View.VISIBLE);
								break;
							default:
								hiresIcon.setVisibility(View.INVISIBLE);
								break;
						}
						
						rootItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								goPackage(rankBean.packageUrl, rankBean.materialNo);
							}
						});
						
						// Previews need listenFlg to allow them: mediaFlg 1 plays in place through
						// setListenLayout, 2 opens the purchase confirmation and sends the listen
						// measurement, other values set no new listener; without the right the tap
						// shows a toast.
						if (Util.isListen(rankBean.listenFlg)) {
							if (Integer.parseInt(rankBean.mediaFlg) == 1) {
								setListenLayout(listenLayout, rankBean.materialNo, itemPosition);
							} else if (Integer.parseInt(rankBean.mediaFlg) == 2) {
								listenLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											// 試聴ボタンを押しているコンテンツ
											PurchaseConfirm.start(MusicTop_bk.this, rankBean.packageUrl,
													rankBean.materialNo, true);
											sendListen(rankBean);
										} catch (Exception e) {
											MLog.e(e.getMessage(), e);
										}
									}
								});
							}
						} else {
							listenLayout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Toast.makeText(MusicTop_bk.this, R.string.COMMON_STR_NO_LISTEN,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
						
						LinearLayout adjustContentsMenuLayout = (LinearLayout) rootItem
								.findViewById(R.id.common_contents_menu_include);
						// The contents menu stays invisible unless distFlg says the item is
						// distributed; then it shows the price info and a tap starts a purchase. A
						// failure here is logged without hiding the slot.
						adjustContentsMenuLayout.setVisibility(View.INVISIBLE);
						
						// 配信中のみContentsMenuを設定する
						if (Util.isDist(rankBean.distFlg)) {
							try {
								setContentsMenuLayout(adjustContentsMenuLayout, false, true, false,
										rankBean.couponProduct, rankBean.prFlg, rankBean.price);
								adjustContentsMenuLayout.setVisibility(View.VISIBLE);
								adjustContentsMenuLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										goPurchase(rankBean.packageUrl, rankBean.materialNo);
									}
								});
							} catch (Exception e) {
								MLog.e(e.getMessage(), e);
							}
						}
						
						setRankNoTextColor(rank);
						setText1Color(title);
						setText2Color(artist);
						
						rootItem.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
		}
		
		/**
		 * Holds the views of slots 1 to 4, each found inside its own root_item view of RootLayout.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			
			public View mRootItem1;
			public ImageView mCoverArt1;
			public FrameLayout mListenLayout1;
			public TextView mRank1;
			public TextView mTitle1;
			public ImageView mHiresIcon1;
			public TextView mArtist1;
			public ImageView mNewIcon1;
			public View mRootItem2;
			public ImageView mCoverArt2;
			public FrameLayout mListenLayout2;
			public TextView mRank2;
			public TextView mTitle2;
			public ImageView mHiresIcon2;
			public TextView mArtist2;
			public ImageView mNewIcon2;
			public View mRootItem3;
			public ImageView mCoverArt3;
			public FrameLayout mListenLayout3;
			public TextView mRank3;
			public TextView mTitle3;
			public ImageView mHiresIcon3;
			public TextView mArtist3;
			public ImageView mNewIcon3;
			public View mRootItem4;
			public ImageView mCoverArt4;
			public FrameLayout mListenLayout4;
			public TextView mRank4;
			public TextView mTitle4;
			public ImageView mHiresIcon4;
			public TextView mArtist4;
			public ImageView mNewIcon4;
			public View mRootItem5;
			public ImageView mCoverArt5;
			public FrameLayout mListenLayout5;
			public TextView mRank5;
			public TextView mTitle5;
			public ImageView mHiresIcon5;
			public TextView mArtist5;
			public ImageView mNewIcon5;
			public LinearLayout mRootLayout;

			public ViewHolder(LinearLayout v) {
				super(v);
				mRootLayout = (LinearLayout) v.findViewById(R.id.RootLayout);
					mRootItem1 = mRootLayout.findViewById(R.id.root_item1);
						mCoverArt1 = (ImageView) mRootItem1.findViewById(R.id.CoverArt);
						mListenLayout1 = (FrameLayout) mRootItem1.findViewById(R.id.Listen_Layout);
						mRank1 = (TextView) mRootItem1.findViewById(R.id.Rank);
						mTitle1 = (TextView) mRootItem1.findViewById(R.id.Title);
						mHiresIcon1 = (ImageView) mRootItem1.findViewById(R.id.HiresIcon);
						mArtist1 = (TextView) mRootItem1.findViewById(R.id.Artist);
						mNewIcon1 = (ImageView) mRootItem1.findViewById(R.id.NewIcon);
					mRootItem2 = mRootLayout.findViewById(R.id.root_item2);
						mCoverArt2 = (ImageView) mRootItem2.findViewById(R.id.CoverArt);
						mListenLayout2 = (FrameLayout) mRootItem2.findViewById(R.id.Listen_Layout);
						mRank2 = (TextView) mRootItem2.findViewById(R.id.Rank);
						mTitle2 = (TextView) mRootItem2.findViewById(R.id.Title);
						mHiresIcon2 = (ImageView) mRootItem2.findViewById(R.id.HiresIcon);
						mArtist2 = (TextView) mRootItem2.findViewById(R.id.Artist);
						mNewIcon2 = (ImageView) mRootItem2.findViewById(R.id.NewIcon);
					mRootItem3 = mRootLayout.findViewById(R.id.root_item3);
						mCoverArt3 = (ImageView) mRootItem3.findViewById(R.id.CoverArt);
						mListenLayout3 = (FrameLayout) mRootItem3.findViewById(R.id.Listen_Layout);
						mRank3 = (TextView) mRootItem3.findViewById(R.id.Rank);
						mTitle3 = (TextView) mRootItem3.findViewById(R.id.Title);
						mHiresIcon3 = (ImageView) mRootItem3.findViewById(R.id.HiresIcon);
						mArtist3 = (TextView) mRootItem3.findViewById(R.id.Artist);
						mNewIcon3 = (ImageView) mRootItem3.findViewById(R.id.NewIcon);
					mRootItem4 = mRootLayout.findViewById(R.id.root_item4);
						mCoverArt4 = (ImageView) mRootItem4.findViewById(R.id.CoverArt);
						mListenLayout4 = (FrameLayout) mRootItem4.findViewById(R.id.Listen_Layout);
						mRank4 = (TextView) mRootItem4.findViewById(R.id.Rank);
						mTitle4 = (TextView) mRootItem4.findViewById(R.id.Title);
						mHiresIcon4 = (ImageView) mRootItem4.findViewById(R.id.HiresIcon);
						mArtist4 = (TextView) mRootItem4.findViewById(R.id.Artist);
						mNewIcon4 = (ImageView) mRootItem4.findViewById(R.id.NewIcon);
			}
		}
	}

	/**
	 * One card per album entry, horizontally scrolled, with at most RANK_MAX_CNT cards.
	 */
	private class RankAlbumAdapter extends RecyclerView.Adapter<RankAlbumAdapter.ViewHolder> {
		
		private int mRankingCnt = 0;
		private RankingListBean mAdapterList; 
		
		public RankAlbumAdapter(RankingListBean _list) {
			mAdapterList = _list;
			if (mAdapterList != null && mAdapterList.rankingList != null) {
				mRankingCnt = mAdapterList.rankingList.length;
			}
		}

		// Create new views (invoked by the layout manager)
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.music_top_ranking_album_item, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
		
			try {
				// An exception while binding is logged and leaves the card with whatever it showed
				// before.
				final RankingBean rankBean = mAdapterList.rankingList[position];
				String imageUrl = rankBean.packageUrl + rankBean.fullsizeimage;
				Picasso.with(getApplicationContext()).load(imageUrl).into(holder.mCoverArt);
				holder.mRank.setText(String.valueOf(rankBean.rank) + ". ");
				holder.mTitle.setText(rankBean.title);
				holder.mArtist.setText(rankBean.artistName);
				
				// Here a non hi-res entry removes the icon with GONE, unlike the single slots.
				switch (rankBean.mediaFormatNo) {
					// ハイレゾ
					case 12:
					case 13:
						holder.mHiresIcon.setVisibility(View.VISIBLE);
						break;
					default:
						holder.mHiresIcon.setVisibility(View.GONE);
						break;
				}
				
				// 配信開始日にNEWをつける
				String startDate = Util.getOnlyDateStr(rankBean.startDate);
				holder.mNewIcon.setVisibility(View.GONE);
				if (Util.isDateNew(startDate, 14)) {
					holder.mNewIcon.setVisibility(View.VISIBLE);
				}
				
				holder.mRootLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goPackage(rankBean.packageUrl, rankBean.materialNo);
					}
				});
				
				LinearLayout adjustContentsMenuLayout = (LinearLayout) holder.mRootLayout
						.findViewById(R.id.common_contents_menu_include);
				adjustContentsMenuLayout.setVisibility(View.INVISIBLE);
				
				// 配信中のみContentsMenuを設定する
				if (Util.isDist(rankBean.distFlg)) {
					setContentsMenuLayout(adjustContentsMenuLayout, false, true, false, rankBean.couponProduct,
							rankBean.prFlg, rankBean.price);
					adjustContentsMenuLayout.setVisibility(View.VISIBLE);
					adjustContentsMenuLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goPurchase(rankBean.packageUrl, rankBean.materialNo);
						}
					});
				}
				
				setRankNoTextColor(holder.mRank);
				setText1Color(holder.mTitle);
				setText2Color(holder.mArtist);
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
			}
		}

		/**
		 * 35 entries give 20 cards and 7 entries give 7.
		 */
		@Override
		public int getItemCount() {
			// return recycler's max item count
			if (mRankingCnt > RANK_MAX_CNT) {
				return RANK_MAX_CNT;
			} else {
				return mRankingCnt;
			}
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			
			public LinearLayout mRootLayout;
			public LinearLayout mContentsLayout;
			public ImageView mCoverArt;
			public TextView mRank;
			public TextView mTitle;
			public ImageView mHiresIcon;
			public TextView mArtist;
			public ImageView mNewIcon;

			public ViewHolder(LinearLayout v) {
				super(v);
				mRootLayout = (LinearLayout) v.findViewById(R.id.RootLayout);
				mContentsLayout = (LinearLayout) v.findViewById(R.id.ContentsLayout);
				mCoverArt = (ImageView) v.findViewById(R.id.CoverArt);
				mRank = (TextView) v.findViewById(R.id.Rank);
				mTitle = (TextView) v.findViewById(R.id.Title);
				mHiresIcon = (ImageView) v.findViewById(R.id.HiresIcon);
				mArtist = (TextView) v.findViewById(R.id.Artist);
				mNewIcon = (ImageView) v.findViewById(R.id.NewIcon);
			}
		}
	}
	
	/**
	 * One row with the empty message, used when a ranking list has no entries.
	 */
	private class RankEmptyAdapter extends RecyclerView.Adapter<RankEmptyAdapter.ViewHolder> {
		
		public RankEmptyAdapter() {
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.music_top_ranking_empty_item, parent, false);
			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			setText2Color(holder.mEmptyMsg);
		}

		@Override
		public int getItemCount() {
			return 1;
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			
			public TextView mEmptyMsg;

			public ViewHolder(LinearLayout v) {
				super(v);
				mEmptyMsg = (TextView) v.findViewById(R.id.EmptyMsg);
			}
		}
	}
	
	/**
	 * Fills the single part of the ranking row: a title by genre, empty for genres not listed, a
	 * "more" link only above RANK_MAX_CNT entries, and a horizontal RecyclerView scrolled back to
	 * its saved offset.
	 */
	private void setSingleLayout(View convertView) {
		
		String singleTitle = "";
		switch (StaticInfo.getGenreType()) {
			case 1:
			case 2:
			case 3:
			case 7:
				singleTitle = getString(R.string.COMMON_STR_RANKING_SINGLE);
				break;
			case 6:
				singleTitle = getString(R.string.COMMON_STR_RANKING_VIDEO_SINGLE);
				break;
			default:
				break;
		}
		
		TextView singleRankingTitle = (TextView) convertView.findViewById(R.id.ranking_single_title);
		singleRankingTitle.setText(singleTitle);
		setText1Color(singleRankingTitle);
		
		int singleRankCnt = 0;
		if (mRankingListBeanSingle != null && mRankingListBeanSingle.rankingList != null) {
			singleRankCnt = mRankingListBeanSingle.rankingList.length;
		}
		
		TextView singleRankingMore = (TextView) convertView.findViewById(R.id.ranking_single_more);
		singleRankingMore.setVisibility(View.GONE); // デフォルト非表示
		if (RANK_MAX_CNT < singleRankCnt) {
			singleRankingMore.setVisibility(View.VISIBLE);
			setRankMoreTextColor(singleRankingMore);
			singleRankingMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 0 means single.
					rankMoreClick(0);
				}
			});
		}
		
		mRankSingleRecyclerView = (RecyclerView) convertView.findViewById(R.id.rankingSingleRecyclerView);
		mRankSingleRecyclerView.setHasFixedSize(true);
		// 横スクロール
		MoraLinearLayoutManager layoutManager = new MoraLinearLayoutManager(this, 0, false);
		// Orientation 0 is LinearLayoutManager.HORIZONTAL, without reversed layout.
		mRankSingleRecyclerView.setLayoutManager(layoutManager);
		// A saved offset of 350 places item 0 at -350 px, where the user left the list.
		layoutManager.scrollToPositionWithOffset(0, mRankSingleRecyclerViewOffSet * -1);
		
		mRankSingleRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// dx is added each scroll, positive toward the right, building the offset restored
				// above.
				mRankSingleRecyclerViewOffSet += dx;
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

			}
		});

		// The view cache holds as many pages as the adapter has, at most 5, so every page stays
		// bound; an empty ranking shows the one-row empty adapter.
		if (singleRankCnt > 0) {
			mRankSingleAdapter = new RankSingleAdapter(mRankingListBeanSingle);
			mRankSingleRecyclerView.setAdapter(mRankSingleAdapter);
			mRankSingleRecyclerView.setItemViewCacheSize(mRankSingleAdapter.getItemCount());
		} else {
			RankEmptyAdapter rankEmptyAdapter = new RankEmptyAdapter();
			mRankSingleRecyclerView.setAdapter(rankEmptyAdapter);
		}
	}
	
	/**
	 * Fills the album part of the ranking row the same way as setSingleLayout, with the album
	 * title for genre types 1, 2, 3 and 7 and the album "more" link.
	 */
	private void setAlbumLayout(View convertView) {
		
		String singleTitle = "";
		switch (StaticInfo.getGenreType()) {
		
			case 1:
			case 2:
			case 3:
			case 7:
				singleTitle = getString(R.string.COMMON_STR_RANKING_ALBUM);
				break;
			default:
				break;
		}
		
		TextView rankingTitle = (TextView) convertView.findViewById(R.id.ranking_album_title);
		rankingTitle.setText(singleTitle);
		setText1Color(rankingTitle);
		
		int rankCnt = 0;
		if (mRankingListBeanAlbum != null && mRankingListBeanAlbum.rankingList != null) {
			rankCnt = mRankingListBeanAlbum.rankingList.length;
		}
		
		TextView rankingAlbumMore = (TextView) convertView.findViewById(R.id.ranking_album_more);
		rankingAlbumMore.setVisibility(View.GONE);
		if (RANK_MAX_CNT < rankCnt) {
			rankingAlbumMore.setVisibility(View.VISIBLE);
			setRankMoreTextColor(rankingAlbumMore);
			rankingAlbumMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 1 means album
					rankMoreClick(1);
				}
			});
		}

		mRankAlbumRecyclerView = (RecyclerView) convertView.findViewById(R.id.rankingAlbumRecyclerView);
		mRankAlbumRecyclerView.setHasFixedSize(true);
		// 横スクロール
		MoraLinearLayoutManager layoutManager = new MoraLinearLayoutManager(this, 0, false);
		mRankAlbumRecyclerView.setLayoutManager(layoutManager);
		layoutManager.scrollToPositionWithOffset(0, mRankAlbumRecyclerViewOffSet * -1);
		
		mRankAlbumRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				mRankAlbumRecyclerViewOffSet += dx;
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

			}
		});
		
		RecyclerView.Adapter adapter = null;
		if (rankCnt > 0) {
			adapter = new RankAlbumAdapter(mRankingListBeanAlbum);
		} else {
			adapter = new RankEmptyAdapter();
		}
		mRankAlbumRecyclerView.setAdapter(adapter);
		// The cache size equals the item count, at most RANK_MAX_CNT cards or 1 for the empty row.
		mRankAlbumRecyclerView.setItemViewCacheSize(adapter.getItemCount());
	}

	/**
	 * Divider of the list, saved after the first build and put back after tabAnim removes it.
	 */
	private Drawable mListViewDivider;
	
	/**
	 * Starts the purchase flow for one item from a ranking's contents menu.
	 */
	private void goPurchase(String packageUrl, int materialNo) {
		PurchaseBean purchase = new PurchaseBean(packageUrl, materialNo);
		new Purchase(MusicTop_bk.this, purchase, null).execute(true);
	}

	/**
	 * Opens the package screen from a ranking entry; unlike the other package paths it adds
	 * FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private void goPackage(String packageUrl, int materialNo) {
		Intent intent = getPackageIntent();
		intent.putExtra("packageurl", packageUrl);
		intent.putExtra("materialno", materialNo);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
