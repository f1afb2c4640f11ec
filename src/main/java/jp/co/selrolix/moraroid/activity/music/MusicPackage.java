/*
 * Shows the detail page of one music package: threadOnCreate downloads the package metadata, the
 * label list and optional recommendations, and derives file sizes and a future-release flag from
 * them. threadFinishListener then checks whether the package may be shown, sets the toolbar title
 * and flattens the metadata into a list of typed MainItem rows. MainRecyclerAdapter inflates one
 * holder per row type and binds it, wiring purchase, preview playback, lyrics, bookmark, banner
 * and share actions. The activity and the adapter share mPackageMeta, mIsFavorite, mIsCallCoupon,
 * mIsReleaseFuture, mLyricsLayoutListBean and mRecommendOffSet, so a change to any of them needs a
 * rebuild or rebind. The player service is bound in customOnResume and unbound in onPause.
 */
package jp.co.selrolix.moraroid.activity.music;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.search.Discography;
import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.adapter.musicpackage.RecommendAdapter;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.bean.LabelListBean;
import jp.co.selrolix.moraroid.bean.LyricsLayoutBean;
import jp.co.selrolix.moraroid.bean.LyricsLayoutListBean;
import jp.co.selrolix.moraroid.bean.MusicPackageBean;
import jp.co.selrolix.moraroid.bean.PackageMetaBannerBean;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.RecommendListBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.LyricsReferenceParamBean;
import jp.co.selrolix.moraroid.bean.meta.LyricsReferenceResBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.db.TableBookmark;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.player.service.MoraPlayerMepListBean;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Purchase;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.valueobject.MainItem;
import jp.co.selrolix.moraroid.widget.ProgressCircle;
import jp.co.selrolix.moraroid.widget.VideoPlayer;
import jp.co.selrolix.moratouch.R;

/**
 * @summary パッケージ詳細
 *
 */
public class MusicPackage extends ThreadActivity {

	/* extraキー */
	/** パッケージページURL */
	public static final String INTENT_PACKAGE_URL		= "packageurl";
	/** 素材番号 */
	public static final String INTENT_MATERIAL_NO		= "materialno";

	/** アイテムタイプ：アルバム情報 */
	private static final int ITEM_TYPE_PACKAGE			= 1;
	/** アイテムタイプ：ハイレゾバナー */
	private static final int ITEM_TYPE_HIGH_RESO		= 2;
	/** アイテムタイプ：境界線 */
	private static final int ITEM_TYPE_BORDER			= 3;
	/** アイテムタイプ：トラック情報 */
	private static final int ITEM_TYPE_TRACK			= 4;
	/** アイテムタイプ：レーベル情報 */
	private static final int ITEM_TYPE_LABEL			= 5;
	/** アイテムタイプ：作品一覧 */
	private static final int ITEM_TYPE_DISCOGRAPHY		= 6;
	/** アイテムタイプ：バナー１個目 */
	private static final int ITEM_TYPE_BANNER_IMAGE_1	= 7;
	/** アイテムタイプ：バナー２個目 */
	private static final int ITEM_TYPE_BANNER_IMAGE		= 8;
	/** アイテムタイプ：コメント */
	private static final int ITEM_TYPE_COMMENT			= 9;
	/** アイテムタイプ：楽天Pバナー */
	private static final int ITEM_TYPE_BANNER_RAKUTEN	= 10;
	/** アイテムタイプ：レコメンド */
	private static final int ITEM_TYPE_RECOMMEND		= 11;
	/** アイテムタイプ：コピーライト */
	private static final int ITEM_TYPE_COPY_RIGHT		= 99;

	/** メインレイアウト */
	private RecyclerView				mMainRecyclerView;
	/**
	 * The layout manager and adapter are created only in setMainRecyclerView, so the adapter stays
	 * null until the package has loaded; resume and listen-update callbacks check for null before
	 * notifying it.
	 */
	private LinearLayoutManager			mMainLayoutManager;
	private MainRecyclerAdapter			mMainRecyclerAdapter;
	/** ショートカット時のパッケージのポジション */
	private int							mIntentMaterialNoPosition	= Integer.MIN_VALUE;

	/** パッケージメタ */
	private MusicPackageBean			mPackageMeta				= null;
	/** 歌詞 */
	private LyricsLayoutListBean		mLyricsLayoutListBean		= new LyricsLayoutListBean();
	/** 表示リスト */
	private ArrayList<MainItem>			mMainList					= new ArrayList<MainItem>();
	/** 素材番号 */
	private int							mIntentMaterialNo;
	/** レーベル制御 */
	private LabelListBean				mLabelListBean;
	/** 購入ボタンでのコールクーポン判定結果 */
	boolean								mIsCallCoupon				= false;

	/**
	 * Horizontal scroll offset of the recommendation strip in pixels, summed from onScrolled dx
	 * values. setMainList resets it to 0, and each bind of the recommend row scrolls back by it,
	 * so a recycled row keeps its place. Example: 150 px to the right and then 40 px back leaves
	 * 110, which is restored as scrollToPositionWithOffset(0, -110).
	 */
	private int							mRecommendOffSet			= 0;
	/** お気に入り */
	private boolean						mIsFavorite					= false;
	/** 配信日付制限 */
	private boolean						mIsReleaseFuture			= false;

	/**
	 * Builds the empty screen shell (layout, toolbar with the app name, navigation) before any
	 * data exists; threadFinishListener replaces the title once the metadata is known.
	 */
	@Override
	public void threadOnCreateInit() throws Exception {
		setContentView(R.layout.layout_recycler);
		setSupportActionBar((Toolbar)findViewById(R.id.mora_toolbar));
		showActionBar();
		setToolBarTitle(getString(R.string.app_name));
		setNavigationView();

		mRetryType = 1;

		return ;
	}

	/**
	 * Loading step: every network read happens in setListData, and the last-HTTP-access time is
	 * stamped just before them.
	 */
	@Override
	public void threadOnCreate() throws Exception {
		/* Httpアクセス時間更新 */
		StaticInfo.updateLastHttpAccessTime();
		setListData();

		return ;
	}

	/**
	 * Needs mPackageMeta as filled in by setListData. When checkShowPackage fails it has already
	 * shown the dialog that closes the screen, so returning here leaves the list unbuilt. The
	 * title shows the coming-soon text for future releases and the artist name otherwise.
	 */
	@Override
	public void threadFinishListener() throws Exception {
		if (!checkShowPackage()) return ;

		/* 配信日が未来の場合はタイトルを差し替える */
		if (mIsReleaseFuture) {
			setToolBarTitle(getString(R.string.ACTIVITY_TITLE_MUSIC_COMMING_SOON));
		} else {
			setToolBarTitle(mPackageMeta.artistName);
		}

		/* 表示リスト */
		setMainList();
		// setMainList has to come first, because the adapter is built around the list object
		// mMainList refers to at this moment; a list assigned later would not reach the adapter.
		setMainRecyclerView();

		return ;
	}

	/**
	 * パッケージ表示可否チェック
	 * @return true/false
	 */
	private boolean checkShowPackage() throws Exception {

		// The package is shown only when its display flag is on and its display start date has
		// passed. In every other case a single-button dialog appears whose positive, negative and
		// cancel callbacks all call finish, so the user cannot stay on a hidden package.
		if (Util.isDisp(mPackageMeta.dispFlg) && Util.isDatePast(mPackageMeta.dispStartDate)) {
			return true;
		}

		showAlertDialog(0, null, getString(R.string.ERR_MSG_CAN_NOT_DISPLAY_PACKAGE), null, getString(R.string.COMMON_STR_BACK), false, new AlertDialogFragment.AlertDialogListener() {

			@Override
			public void onAlertDialogPositiveClick() {
				finish();
			}

			@Override
			public void onAlertDialogNegativeClick() {
				finish();
			}

			@Override
			public void onAlertDialogCancel() {
				finish();
			}
		});

		return false;
	}

	/**
	 * UI用データ設定
	 * @throws Exception
	 */
	private void setListData() throws Exception {
		// The package URL and the target material number come from the launching Intent; a missing
		// material number becomes -1, so no row is highlighted or scrolled to unless a track
		// carries that number.
		String packageUrl	= getIntent().getStringExtra(MusicPackage.INTENT_PACKAGE_URL);
		mIntentMaterialNo	= getIntent().getIntExtra(MusicPackage.INTENT_MATERIAL_NO, -1);

		MoraHttpController controller;

		/* パッケージメタ取得 */
		String packageMetaUrl	= packageUrl + Property.getPackageMetaJson();
		MLog.d("packageMetaUrl:" + packageMetaUrl);
		MLog.d("materialNo:" + mIntentMaterialNo);
		// The metadata URL is the package URL with the suffix from Property appended. A failure
		// here or in the label request propagates out of threadOnCreate, unlike the recommendation
		// request further down, which is guarded.
		controller				= new MoraHttpController(packageMetaUrl);
		mPackageMeta			= controller.getBean(MusicPackageBean.class);
		/* トラックサイズ算出 */
		double totalFileSize = 0;
		// Each track's size comes from DownloadUtils.calculateFileSize with its duration; it is
		// stored back on that track for its row and summed into mPackageMeta.fileSize for the
		// purchase block. The index cnt moves in step with the for-each loop, so trackList[cnt] is
		// the same object as track. Example: sizes 40.0 and 60.5 give a total of 100.5. A null
		// track list leaves the total at 0.
		if (mPackageMeta.trackList != null) {
			int cnt = 0;
			for(TrackListBean track : mPackageMeta.trackList){
				double fileSize = DownloadUtils.calculateFileSize(track, track.duration);
				totalFileSize += fileSize;
				mPackageMeta.trackList[cnt].fileSize = fileSize;
				++cnt;
			}
		}
		mPackageMeta.fileSize = totalFileSize;

		/* レーベル取得 */
		controller		= new MoraHttpController(Http.Method.GET, Property.getDownloadServer(), Property.getLabelJsonUrl(), null);
		// The label list comes from the download server and is told this package's label id; its
		// getIsDisp result later decides whether track rows get a lyrics button.
		mLabelListBean	= controller.getBean(LabelListBean.class);
		mLabelListBean.setLabel(mPackageMeta.labelId);
		/* 歌詞 */
		if (mLyricsLayoutListBean != null) mLyricsLayoutListBean.clear();
		mLyricsLayoutListBean = new LyricsLayoutListBean();
		/* レコメンド */
		mPackageMeta.recommendListBean = null;
		// The recommendations file lies under the package URL. Any failure is only logged, which
		// leaves recommendListBean null, and setMainList then omits the recommend row.
		String recommendUrl	= mPackageMeta.packageUrl + "recommend.json";
		try {
			controller			= new MoraHttpController(recommendUrl);
			mPackageMeta.recommendListBean	= controller.getBean(RecommendListBean.class);
		} catch (Exception e) {
			/* レコメンド取得失敗は無視 */
			MLog.e(e.getMessage(), e);
		}
		// Coupon mode is on only when callCoupon is exactly the string "1"; null or any other
		// value leaves it off. It hides the share icon and the discography row.
		mIsCallCoupon = "1".equals(mPackageMeta.callCoupon);

		/* ライブラリ更新 */
		setIsFavorite();

		/* 配信日での制限 */
		ArrayList<String> disables = new ArrayList<String>();
		/* パッケージ日付チェック */
		disables.add(mPackageMeta.startDate);
		/* 子供の曲のエリア期間チェック */
		if(mPackageMeta.trackList != null){
			// The package start date and every track start date go into one list, and only the
			// oldest of them is compared with now. The page therefore counts as a future release
			// only while even the earliest date has not arrived. Example: a future package date
			// with one track already started gives false.
			for(TrackListBean track : mPackageMeta.trackList){
				disables.add(track.startDate);
			}
		}
		/* もっとも古い日付を取得 来てなくて良い日付 */
		String dateStr = Util.getMostOldDateTime(disables);
		/* 日付チェック */
		mIsReleaseFuture = Util.isDateFuture(dateStr);

		return ;
	}

	/**
	 * Rebinds the player service, which pairs with the unbind in onPause. Once the package is
	 * loaded it re-reads the bookmark table and rebinds the whole list only when the favourite
	 * state has changed, so the heart icon follows changes made on other screens.
	 */
	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
		/* モラプレイヤーサービス接続 */
		bindMoraPlayerService();
		/* パッケージ情報取得完了済なら再取得して表示 */
		if (mPackageMeta != null) {
			boolean temp = mIsFavorite;
			setIsFavorite();
			if (temp != mIsFavorite && mMainRecyclerAdapter != null) mMainRecyclerAdapter.notifyDataSetChanged();
		}

		return ;
	}

	/**
	 * Releases the player service before the base pause handling; customOnResume binds it again.
	 */
	@Override
	protected void onPause() {
		/* モラプレイヤーサービス 接続解除*/
		unBindMoraPlayerService();
		super.onPause();

		return ;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in priority order: an open popup is dismissed first, then an open lyrics
		// panel is closed. In both cases the method returns without calling super, so the screen
		// stays open; only when neither is open does back reach the base handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN &&
				mListPopupWindow != null && mListPopupWindow.isShowing()){
			mListPopupWindow.dismiss();
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && mLyricsLayoutListBean.getOpenPosition() != Integer.MIN_VALUE) {
			// The position is read before it is reset because notifyItemChanged needs the row that
			// was open; that rebind then finds no open position and hides the panel.
			int position = mLyricsLayoutListBean.getOpenPosition();
			mLyricsLayoutListBean.setOpenPosition(Integer.MIN_VALUE);
			mMainRecyclerAdapter.notifyItemChanged(position);
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void updateListenView(int type,String state) {
		// Rebinding every row makes setListenLayout re-read the player list bean, so each preview
		// button switches between its progress and idle look.
		if(mMainRecyclerAdapter != null) mMainRecyclerAdapter.notifyDataSetChanged();
	}

	/**
	 * 選んだアルバムがすでにお気に入りに入っているかチェック
	 * intMinimum : int 最小値 -2147483648
	 */
	private void setIsFavorite() {
		// Integer.MIN_VALUE is the not-bookmarked sentinel returned by getFavoriteId, so any other
		// id counts as bookmarked.
		mIsFavorite = getFavoriteId() != Integer.MIN_VALUE;
		return ;
	}
	/**
	 * Looks up the bookmark id for this package's material number. A database exception is logged
	 * and the sentinel is returned, so a failed lookup reads as not bookmarked instead of
	 * throwing.
	 */
	private int getFavoriteId() {
		int favoriteId = Integer.MIN_VALUE;

		try {
			favoriteId = TableBookmark.getFavoriteId(mPackageMeta.materialNo);
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}

		return favoriteId;
	}

	/**
	 * UIリストセット
	 */
	private void setMainList() {
		mMainList		= new ArrayList<MainItem>();
		mRecommendOffSet = 0;

		/* インフォ */
		mMainList.add(new MainItem(ITEM_TYPE_PACKAGE, mPackageMeta));
		/* ハイレゾ */
		if (isSetBannerBean(mPackageMeta.bannerimage0, mPackageMeta.bannerLinkUrl0, mPackageMeta.bannerTargetBlank0)) {
			// Banner slot 0 becomes the hi-res row; the image name is relative and is joined to
			// packageUrl here, so binding can load it directly.
			mMainList.add(new MainItem(ITEM_TYPE_HIGH_RESO, new PackageMetaBannerBean(mPackageMeta.bannerLinkUrl0, mPackageMeta.bannerTargetBlank0, mPackageMeta.packageUrl + mPackageMeta.bannerimage0)));
		}
		/* バナー１個目 */
		if (isSetBannerBean(mPackageMeta.bannerimage1, mPackageMeta.bannerLinkUrl1, mPackageMeta.bannerTargetBlank1)) {
			mMainList.add(new MainItem(ITEM_TYPE_BANNER_IMAGE_1, new PackageMetaBannerBean(mPackageMeta.bannerLinkUrl1, mPackageMeta.bannerTargetBlank1, mPackageMeta.packageUrl + mPackageMeta.bannerimage1)));
		}
		/* 境界線 */
		mMainList.add(new MainItem(ITEM_TYPE_BORDER, null));
		/* トラックリスト */
		if (mPackageMeta.trackList != null) {
			for (TrackListBean trackListBean : mPackageMeta.trackList) {
				// Records the list index of the track whose number came in the Intent, for the
				// shortcut scroll. With duplicate numbers the last match wins; with no match the
				// field keeps its previous value, which is Integer.MIN_VALUE on the first load.
				if (trackListBean.materialNo == mIntentMaterialNo) mIntentMaterialNoPosition = mMainList.size();
				mMainList.add(new MainItem(ITEM_TYPE_TRACK, trackListBean));
			}
		}
		/* 境界線 */
		mMainList.add(new MainItem(ITEM_TYPE_BORDER, null));
		/* レーベル情報 */
		mMainList.add(new MainItem(ITEM_TYPE_LABEL, mPackageMeta.labelcompanyname));
		/* 作品一覧 */
		if(!mIsCallCoupon){
			// Coupon mode drops this row, and its click handler tests mIsCallCoupon again as well.
			mMainList.add(new MainItem(ITEM_TYPE_DISCOGRAPHY, mPackageMeta));
		}
		/* バナー2,3個目 */
		if (isSetBannerBean(mPackageMeta.bannerimage2, mPackageMeta.bannerLinkUrl2, mPackageMeta.bannerTargetBlank2)) {
			mMainList.add(new MainItem(ITEM_TYPE_BANNER_IMAGE, new PackageMetaBannerBean(mPackageMeta.bannerLinkUrl2, mPackageMeta.bannerTargetBlank2, mPackageMeta.packageUrl + mPackageMeta.bannerimage2)));
		}
		// Banners 2 and 3 share one item type and holder; unlike banner 1, their margins do not
		// depend on the hi-res banner.
		if (isSetBannerBean(mPackageMeta.bannerimage3, mPackageMeta.bannerLinkUrl3, mPackageMeta.bannerTargetBlank3)) {
			mMainList.add(new MainItem(ITEM_TYPE_BANNER_IMAGE, new PackageMetaBannerBean(mPackageMeta.bannerLinkUrl3, mPackageMeta.bannerTargetBlank3, mPackageMeta.packageUrl + mPackageMeta.bannerimage3)));
		}
		/* コメント */
		mMainList.add(new MainItem(ITEM_TYPE_COMMENT, mPackageMeta));
		/* 楽天ポイントバナー */
		mMainList.add(new MainItem(ITEM_TYPE_BANNER_RAKUTEN, null));
		/* レコメンド */
		if (   mPackageMeta.recommendListBean != null
			&& mPackageMeta.recommendListBean.getLength() > 0) {
			mMainList.add(new MainItem(ITEM_TYPE_RECOMMEND, mPackageMeta.recommendListBean));
		}
		/* コピーライト */
		mMainList.add(new MainItem(ITEM_TYPE_COPY_RIGHT, null));

		return ;
	}
	/**
	 * A banner counts only when its image, link URL and target flag are all non-null and
	 * non-empty; any missing piece drops it. The method is public and static, and binding banner 1
	 * also uses it to test whether the hi-res banner exists.
	 */
	public static boolean isSetBannerBean(String bannerImage, String bannerLinkUrl, String targetBlank) {
		if (   bannerImage != null && bannerImage.length() >= 1
			&& bannerLinkUrl != null && bannerLinkUrl.length() >= 1
			&& targetBlank != null && targetBlank.length() >= 1
			) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * メインレコータビューセット
	 */
	private void setMainRecyclerView() {
		// Runs after each successful load and wraps the current mMainList in a new adapter.
		mMainRecyclerView		= (RecyclerView) findViewById(R.id.main_recycler_view);
		mMainLayoutManager		= new LinearLayoutManager(getApplicationContext());
		mMainRecyclerView.setLayoutManager(mMainLayoutManager);
		mMainRecyclerAdapter	= new MainRecyclerAdapter(this, mMainList);
		mMainRecyclerView.setAdapter(mMainRecyclerAdapter);
		// Tells RecyclerView that adapter changes do not change the size of the view itself.
		mMainRecyclerView.setHasFixedSize(true);

		/* ショートカットでページが開いた場合は指定のトラックまでスクロールする */
		if (mIntentMaterialNoPosition != Integer.MIN_VALUE) {
			// The scroll is posted 300 ms later on the view, after the adapter is attached. It
			// targets one row past the track when a next row exists, so the track comes fully on
			// screen when scrolling down. Example: a track at index 2 in a 20-row list scrolls to
			// 3; a track on the last row scrolls to itself.
			mMainRecyclerView.postDelayed(new Runnable() {

				@Override
				public void run() {
					int position = mIntentMaterialNoPosition;
					if (position + 1 < mMainRecyclerAdapter.getItemCount()) ++position;
					mMainRecyclerView.smoothScrollToPosition(position);
				}
			}, 300L);
		}

		return ;
	}

	/**
	 * モラプレイヤーサービスから送信された履歴通知
	 */
	@Override
	protected void sendListenFromService() {
		try {
			// Looks up the player's current track id in this package and sends a listen event
			// unless the returned bean's materialNo is Integer.MIN_VALUE. Any exception, including
			// a null result from the lookup, is logged and dropped.
			TrackListBean trackListBean = mPackageMeta.getTrackListBeanByMaterialNo(mMoraPlayerListBean.getCurrentTrackId());
			if (trackListBean.materialNo != Integer.MIN_VALUE) {
				sendListen(trackListBean, mPackageMeta);
			}
		} catch (Exception e) {
			MLog.e("sendListenFromService error:" + e.getMessage(), e);
		}

		return ;
	}

	/**
	 * TrackListBeanを受け取り視聴通知を行う。<br>
	 * @param trackBean		:再生するTrackListBean
	 * @param packageMeta		:再生するMusicPackageBean
	 */
	private void sendListen(TrackListBean trackBean, MusicPackageBean packageMeta) {
		// Only tracks whose listen flag allows preview are measured. The page name and section are
		// filled from templates; for example, labelCode 12 and packageId 345 give
		// "/package/12/345" and "/package/12/". The material number and artist name come from the
		// track.
		if (!Util.isListen(trackBean.listenFlg)) return ;

		AppMeasurementControl measurement	= new AppMeasurementControl(getApplicationContext());
		measurement.setDefult();

		/* ページ名	/package/{labelCode}/{packageId} */
		String pageName	= "/package/{labelCode}/{packageId}".replace("{labelCode}", String.valueOf(trackBean.labelCode)).replace("{packageId}", String.valueOf(packageMeta.packageId));
		String section		= "/package/{labelCode}/".replace("{labelCode}", String.valueOf(trackBean.labelCode));
		measurement.setScreenName(pageName);
		measurement.setSiteSection("/package/");
		measurement.setSiteSubSection(section);
		measurement.setMaterialNo(String.valueOf(trackBean.materialNo));
		measurement.setArtistName(trackBean.artistName);

		measurement.sendListenButton();

		return ;
	}

	/**
	 * Adapter over the activity's row list. As an inner class it reads and writes the activity's
	 * fields directly, mainly mPackageMeta, mIsFavorite, mLyricsLayoutListBean and
	 * mRecommendOffSet. mIsFavoriteProcess blocks a second bookmark toggle until the first one has
	 * finished.
	 */
	public class MainRecyclerAdapter extends BaseRecyclerViewAdapter {

		private ArrayList<MainItem> mMainList;
		private boolean				mIsFavoriteProcess	= false;

		/**
		 * コンストラクター
		 * @param activity
		 * @param mainList
		 */
		public MainRecyclerAdapter(MoraActivity activity,
				ArrayList<MainItem> mainList) {

			// init comes from BaseRecyclerViewAdapter. The list is kept by reference, so later
			// changes to it show only after a notify call.
			init(activity);
			mMainList	= mainList;

			return ;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder	= null;
			View layout;

			switch (viewType) {
			case ITEM_TYPE_PACKAGE :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_package_item, parent, false);
				holder	= new ViewHolderPackage(layout);
				break;
			case ITEM_TYPE_HIGH_RESO :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_high_reso_item, parent, false);
				holder	= new ViewHolderRootLayout(layout);
				break;
			case ITEM_TYPE_BORDER :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_border_item, parent, false);
				holder	= new ViewHolderRootLayout(layout);
				break;
			case ITEM_TYPE_TRACK :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_track_item, parent, false);
				holder	= new ViewHolderTrack(layout);
				break;
			case ITEM_TYPE_LABEL :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_label_item, parent, false);
				holder	= new ViewHolderTextLayout(layout);
				break;
			case ITEM_TYPE_DISCOGRAPHY :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_discography_item, parent, false);
				holder	= new ViewHolderTextLayout(layout);
				break;
			case ITEM_TYPE_BANNER_IMAGE_1 :
			case ITEM_TYPE_BANNER_IMAGE :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_banner_image_item, parent, false);
				holder	= new ViewHolderImageLayout(layout);
				break;
			case ITEM_TYPE_COMMENT :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_comment_item, parent, false);
				holder	= new ViewHolderComment(layout);
				break;
			case ITEM_TYPE_BANNER_RAKUTEN :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_rakuten_item, parent, false);
				holder	= new ViewHolderWebViewLayout(layout);
				break;
			case ITEM_TYPE_RECOMMEND :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.music_package_recommend, parent, false);
				holder	= new ViewHolderRecommend(layout);
				break;
			case ITEM_TYPE_COPY_RIGHT :
				layout	= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_copy_right, parent, false);
				holder	= new ViewHolderRootLayout(layout);
				break;
			default :
				break;
			}

			return holder;
		}

		@Override
		public int getItemViewType(int position) {
			// The row's itemType is used as the view type, so the holder chosen in
			// onCreateViewHolder and the casts in onBindViewHolder both follow it.
			return mMainList.get(position).itemType;
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			// Holders are recycled between rows of the same type, which is why the branches below
			// set both the shown and the hidden state of visibilities and colours rather than only
			// one of them.
			switch (holder.getItemViewType()) {
			case ITEM_TYPE_PACKAGE:
				/**
				 * パッケージ情報
				 */
				final MusicPackageBean packageMeta = (MusicPackageBean) mMainList.get(position).itemData;
				final ViewHolderPackage vhp = (ViewHolderPackage) holder;
				/* ジャケットイメージ */
				Picasso
				.with(getApplicationContext())
				.load(packageMeta.packageUrl + packageMeta.fullsizeimage)
				.placeholder(R.drawable.nowloading_jacket_200)
				.into(vhp.mCoverArt);
				/* タイトル */
				vhp.mTitle.setText(packageMeta.title);
				/* トラック数 */
				StringBuilder tmpBuilder = new StringBuilder();
				// The track-count label is the "all" string, the number of tracks and the song
				// suffix string, e.g. the prefix, "12", then the suffix.
				tmpBuilder.append(getString(R.string.COMMON_STR_ALL));
				tmpBuilder.append(packageMeta.trackList.length);
				tmpBuilder.append(getString(R.string.COMMON_STR_MELODY));
				vhp.mTrackCount.setText(tmpBuilder.toString());
				// setFavoriteIcon picks the heart from mIsFavorite and also installs the toggle
				// listener.
				setFavoriteIcon(vhp.mFavoriteIcon);
				/* コードクーポンの時はSNS非表示 */
				if(mIsCallCoupon){
					// INVISIBLE keeps the icon's space in the layout while hiding it in coupon
					// mode.
					vhp.mSNSIcon.setVisibility(View.INVISIBLE);
				}else{
					vhp.mSNSIcon.setVisibility(View.VISIBLE);
					vhp.mSNSIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								// The share tap finishes the player service first, logging any
								// error, and opens the share screen either way.
								if (mMoraPlayerService != null) mMoraPlayerService.finish();
							} catch (Exception e) {
								MLog.e(e.getMessage(), e);
							}
							OtherTell4Friends.start(MusicPackage.this, packageMeta);
						}
					});
				}
				/* フォーマット */
				try {
					/* データを消去 */
					vhp.mFormatLayoutHighReso.setVisibility(View.GONE);
					// All three format rows start hidden because a recycled holder may still show
					// rows from an earlier bind; the checks below turn on only the rows that
					// apply.
					vhp.mFormatLayoutMusic.setVisibility(View.GONE);
					vhp.mFormatLayoutVideo.setVisibility(View.GONE);

					// A non-numeric mediaFlg throws here; the catch at the end of this block logs
					// it, and the date and purchase setup for this bind is skipped. Values 1, 3
					// and 4 enter the audio switch, 2 and 3 show the video row, and 4 also shows
					// the music row. Example: mediaFlg 3 with format 12 shows the hi-res and video
					// rows; mediaFlg 4 with format 10 writes the music row twice with the same
					// content.
					int mediaFlgInt = Integer.parseInt(packageMeta.mediaFlg);
					/* hi-res/music */
					if(mediaFlgInt == 1 || mediaFlgInt == 3 || mediaFlgInt == 4){
						// Only formats 12, 13 and 10 fill an audio row; any other number leaves
						// the audio rows hidden.
						switch (packageMeta.mediaFormatNo) {
							/* HIRES */
						case 12:
							vhp.mFormatIconHighReso.setImageResource(R.drawable.bar_highreso);
							vhp.mFormatTextHighReso2.setText(
									Util.getFlacText(
											packageMeta.samplingFreq,
											packageMeta.bitPerSample,
											" "));
							vhp.mFormatLayoutHighReso.setVisibility(View.VISIBLE);
							break;
							/* HIRES DSD */
						case 13:
							vhp.mFormatIconHighReso.setImageResource(R.drawable.bar_highreso);
							vhp.mFormatTextHighReso2.setText(
									Util.getDsdText(
                                        true,
                                        packageMeta.mediaType,
                                        packageMeta.samplingFreq,
                                        packageMeta.bitPerSample,
                                        " "));
							vhp.mFormatLayoutHighReso.setVisibility(View.VISIBLE);
							break;
							/* AAC */
						case 10:
							vhp.mFormatIconMusic.setImageResource(R.drawable.bar_music);
							vhp.mFormatTextMusic2.setText(Util.getAacText());
							vhp.mFormatLayoutMusic.setVisibility(View.VISIBLE);
							break;
						}
					}
					/* video / music */
					if(mediaFlgInt == 2 || mediaFlgInt == 3){
						vhp.mFormatIconVideo.setImageResource(R.drawable.bar_video);
						vhp.mFormatTextVideo2.setText(Util.getAvcText());
						vhp.mFormatLayoutVideo.setVisibility(View.VISIBLE);
					}
					/* music */
					if(mediaFlgInt == 4){
						vhp.mFormatIconMusic.setImageResource(R.drawable.bar_music);
						vhp.mFormatTextMusic2.setText(Util.getAacText());
						vhp.mFormatLayoutMusic.setVisibility(View.VISIBLE);
					}
					/* 配信予定日表示 */
					String dateStr	= Util.getNoticeDateStr(packageMeta.dispStartDate);
					vhp.mReleaseDate.setVisibility(View.VISIBLE);
					if (dateStr != null && dateStr.length() != 0) {
						/* 配信日が未来の場合の表記を制御 */
						if (mIsReleaseFuture) {
							vhp.mReleaseDate.setText(dateStr + " " + getString(R.string.COMMON_STR_RELEASE));
							vhp.mReleaseDate.setTextColor(Color.parseColor("#f1c40f"));
						} else {
							vhp.mReleaseDate.setText(dateStr + "配信");
							vhp.mReleaseDate.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_color2));
						}
					} else {
						vhp.mReleaseDate.setVisibility(View.GONE);
					}

					/* 購入ボタン */
					vhp.mPurchase.setVisibility(View.VISIBLE);

					/* 配信可能かつ配信期間内の場合 */
					if (Util.isDist(packageMeta.distFlg) && Util.isDispDate(packageMeta.startDate, packageMeta.endDate)) {
						/* 通常購入 */
						setContentsMenuLayout(
								vhp.mPurchase,
								true,
								true,
								false,
								packageMeta.couponProduct,
								packageMeta.prFlg,
								packageMeta.price
								);

						// Purchase is offered only when distribution is allowed and now lies
						// between the start and end dates; otherwise the button becomes INVISIBLE
						// and the size GONE. The click builds its request from mPackageMeta, the
						// same object this row was bound with.
						vhp.mPurchase.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								/* purchase */
								PurchaseBean purchaseBean = new PurchaseBean(mPackageMeta.packageUrl, mPackageMeta.materialNo);
								Purchase purchase = new Purchase(MusicPackage.this, purchaseBean, null);
								purchase.execute(true);
							}
						});

						/* ファイルサイズ表示 */
						String dlFileSizeStr = DownloadUtils.getDisplayFileSizeText(getApplicationContext(), mPackageMeta.fileSize, R.string.MUSICPACKAGE_TOTAL_FILE_SIZE_MB, R.string.MUSICPACKAGE_TOTAL_FILE_SIZE_GB);
						// The package total is formatted with the MB or GB string that
						// DownloadUtils chooses.
						vhp.mFileSize.setText(dlFileSizeStr);
					} else {
						/* 購入ボタン非表示 */
						vhp.mPurchase.setVisibility(View.INVISIBLE);
						/* ファイルサイズ非表示 */
						vhp.mFileSize.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					// Errors in format, date or purchase setup are only logged at debug level; the
					// row keeps whatever the earlier statements had already set.
					MLog.d(e.getMessage(), e);
				}

				break;
			case ITEM_TYPE_HIGH_RESO:
				/**
				 * ハイレゾ
				 */
				final PackageMetaBannerBean highResoBean = (PackageMetaBannerBean) mMainList.get(position).itemData;
				final ViewHolderRootLayout highResoLayout = (ViewHolderRootLayout) holder;
				// The whole hi-res row is the tap target and goes through the shared bannerClick.
				highResoLayout.mRootLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bannerClick(highResoBean);
					}
				});

				break;
			// The border row carries no data, so there is nothing to bind.
			case ITEM_TYPE_BORDER:
				/**
				 * 境界線
				 */
				break;
			case ITEM_TYPE_TRACK:
				/**
				 * トラック情報
				 */
				final TrackListBean trackBean		= (TrackListBean) mMainList.get(position).itemData;
				final ViewHolderTrack viewHolder	= (ViewHolderTrack) holder;

				// For tracks that may be previewed, mediaFlg 1 uses the player preview from
				// setListenLayout, mediaFlg 2 opens the video player and also sends a listen
				// event, and any other value removes the listener. Tracks that may not be
				// previewed still get a listener, which only shows a toast. Parsing mediaFlg is
				// not guarded in this branch.
				if (Util.isListen(trackBean.listenFlg)) {
					/* 視聴 */
					if (Integer.parseInt(trackBean.mediaFlg) == 1) {
						setListenLayout(viewHolder.mListenLayout, trackBean.materialNo);
					} else if (Integer.parseInt(trackBean.mediaFlg) == 2){
						viewHolder.mListenLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								VideoPlayer.start(MusicPackage.this, trackBean.materialNo);
								sendListen(trackBean, mPackageMeta);
							}
						});
					} else {
						viewHolder.mListenLayout.setOnClickListener(null);
					}
				} else {
					/* 視聴不可 */
					viewHolder.mListenLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Toast.makeText(MusicPackage.this, R.string.COMMON_STR_NO_LISTEN, Toast.LENGTH_SHORT).show();
						}
					});
				}
				/* no */
				viewHolder.mTrackNo.setText(String.valueOf(trackBean.trackNo));
				if (Util.isListen(trackBean.listenFlg)) {
					viewHolder.mPlayIcon.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the play icon's space in the layout, so rows with and
					// without preview keep the same shape.
					viewHolder.mPlayIcon.setVisibility(View.INVISIBLE);
				}
				/* タイトル */
				viewHolder.mTitle.setText(trackBean.title);
				/* 強調 */
				if (mIntentMaterialNo == trackBean.materialNo) {
					// The track named in the Intent is drawn in a fixed highlight colour; every
					// other row is set back to the normal colour, because the holder may
					// previously have shown the highlighted track.
					viewHolder.mTitle.setTextColor(Color.parseColor("#0080FD"));
				} else {
					viewHolder.mTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.text_color1));
				}
				/* アーティスト */
				viewHolder.mArtist.setText(trackBean.artistName);
				/* 再生時間 */
				String timeText = getString(R.string.COMMON_STR_PLAY_TIME) + " " + Util.getSecToMin(trackBean.duration);
				viewHolder.mPlayTime.setText(timeText);
				/* トラックファイルサイズ */
				String fileSizeStr = DownloadUtils.getDisplayFileSizeText(getApplicationContext(), trackBean.fileSize, R.string.MUSICPACKAGE_FILE_SIZE_MB, R.string.MUSICPACKAGE_FILE_SIZE_GB);
				viewHolder.mFileSize.setText(fileSizeStr);
				/* ハイレゾアイコン */
				if (trackBean.mediaFormatNo == 12 || trackBean.mediaFormatNo == 13) {
					viewHolder.mHiresIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mHiresIcon.setVisibility(View.GONE);
				}
				/* フォーマット表示 */
				String formatStr = "";
				// The result of Util.getMediaFormatTextType picks the label: 11 the DSD text, 10
				// the FLAC-style sampling text, 1 the AAC text and 2 the AVC text; any other
				// result leaves the format text empty.
				switch (Util.getMediaFormatTextType(trackBean.mediaFormatNo, trackBean.mediaFlg)) {
				case 11	:
					/* DSDと表記する */
					formatStr = Util.getDsdText(false, trackBean.mediaType, trackBean.samplingFreq, trackBean.bitPerSample, " | ");
					break;
				case 10	:
					formatStr = Util.getFlacText(trackBean.samplingFreq, trackBean.bitPerSample, " | ");
					break;
				case 1	:
					formatStr = Util.getAacText();
					break;
				case 2	:
					formatStr = Util.getAvcText();
					break;
				}
				viewHolder.mFormatText.setText(formatStr);
				/* 購入ボタン */
                /* 配信期間 */
				boolean isDispDate = false;
                try {
					// A date check that throws is logged and treated as outside the distribution
					// period.
					isDispDate = Util.isDispDate(trackBean.startDate, trackBean.endDate);
				} catch (Exception e) {
					MLog.e(e.getMessage(), e);
				}
                // A track can be bought only when it is distributable and inside its period; the
                // click builds a purchase for this track's material number. Otherwise the button
                // is made non-clickable.
                if (Util.isDist(trackBean.distFlg) && isDispDate) {
					/* 配信中 */
					viewHolder.mPurchase.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							/* purchase */
							PurchaseBean purchaseBean = new PurchaseBean(mPackageMeta.packageUrl, (int)trackBean.materialNo);
							Purchase purchase = new Purchase(MusicPackage.this, purchaseBean, null);
							purchase.execute(true);
						}
					});
				} else {
					viewHolder.mPurchase.setClickable(false);
				}

				TextView priceText = (TextView) viewHolder.mPurchase.findViewById(R.id.Music_Price);
				// The button look is chosen in priority order: a coupon product ("1") first, even
				// when it is distributable, then not distributable (album-only text), then outside
				// the period (coming-soon text), and otherwise the price text. The first two use 9
				// sp text and the others 14 sp.
				if("1".equals(trackBean.couponProduct)){
					viewHolder.mPurchase.setBackgroundResource(R.drawable.btn_white_blue_selector);
					priceText.setTextColor(ContextCompat.getColorStateList(getApplicationContext(), R.drawable.btn_white_blue_text_selector));
					priceText.setTextSize(9);
					priceText.setText(getString(R.string.COMMON_STR_BUY_COUPON));
				}else if (!Util.isDist(trackBean.distFlg)) {
					viewHolder.mPurchase.setBackgroundResource(R.drawable.btn_white_blue_small_selector);
					priceText.setTextColor(ContextCompat.getColorStateList(getApplicationContext(), R.drawable.btn_white_blue_text_selector));
					priceText.setTextSize(9);
					priceText.setText(getString(R.string.MUSICPACKAGE_ALBUM_ONLY));
					/* 配信期間 */
				}else if (!isDispDate) {
					viewHolder.mPurchase.setBackgroundResource(R.drawable.btn_white_blue_selector);
					priceText.setTextColor(ContextCompat.getColorStateList(getApplicationContext(), R.drawable.btn_white_blue_text_selector));
					priceText.setTextSize(14);
					priceText.setText(getString(R.string.COMMON_STR_COMMING_SOON));
				} else {
					viewHolder.mPurchase.setBackgroundResource(R.drawable.btn_blue_lighatblue_selector);
					priceText.setTextColor(Color.parseColor("#FFFFFF"));
					priceText.setTextSize(14);
					priceText.setText(getContentsMenuPriceText(trackBean.prFlg, trackBean.price));
				}
				/* 歌詞 */
				/* 再表示時の表示タイミング */
				final String lyricsPositionString = String.valueOf(position);
				LyricsLayoutBean lyricsLayoutBean = mLyricsLayoutListBean.get(lyricsPositionString);
				if (lyricsLayoutBean == null) {
					lyricsLayoutBean = new LyricsLayoutBean(trackBean.materialNo);
					mLyricsLayoutListBean.put(lyricsPositionString, lyricsLayoutBean);
				}
				// Only the row at the open position shows lyrics, using the cached text. The
				// posted runnable acts once per opening: while the first-open flag is set it
				// clears the flag, jumps to the row above and fades the panel in. Later rebinds
				// only make the panel visible, without scrolling or animating again.
				if (mLyricsLayoutListBean.getOpenPosition() == position) {
					/* 歌詞表示 */
					((TextView)viewHolder.mLyricsLayout.findViewById(R.id.LyricsText)).setText(lyricsLayoutBean.getLyric());
					mMainRecyclerView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mLyricsLayoutListBean.getIsFirstOpen()) {
								mLyricsLayoutListBean.setIsFirstOpen(false);
								mMainRecyclerView.scrollToPosition(position - 1);
								Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.frame_fade_in);
								viewHolder.mLyricsLayout.startAnimation(anim);
							}
							viewHolder.mLyricsLayout.setVisibility(View.VISIBLE);
						}
					}, 0);
				} else {
					/* 表示しない */
					viewHolder.mLyricsLayout.setVisibility(View.GONE);
				}
				// The lyrics button appears only when the label allows it and the track has a
				// non-empty tid. Tapping the open row closes it. Tapping another row opens cached
				// lyrics at once or fetches them first; since there is a single open position,
				// opening one panel closes any other on the next rebind.
				if (mLabelListBean.getIsDisp() && trackBean.tid != null && trackBean.tid.length() > 0) {
					viewHolder.mLyricsOpen.setImageResource(R.drawable.btn_kashi_aac_selector);
					viewHolder.mLyricsOpen.setVisibility(View.VISIBLE);
					viewHolder.mLyricsOpen.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mLyricsLayoutListBean.getOpenPosition() == position) {
								mLyricsLayoutListBean.setOpenPosition(Integer.MIN_VALUE);
								viewHolder.mLyricsLayout.setVisibility(View.GONE);
							} else {
								LyricsLayoutBean lyricsLayoutBean = mLyricsLayoutListBean.get(lyricsPositionString);

								if (lyricsLayoutBean.isSetLyricsReferenceResBean()) {
									/* 表示 */
									showLyricsLayout(position);
								} else {
									/* 取得 */
									getLyricsReferenceDo(position, lyricsLayoutBean);
								}
							}
						}
					});
				} else {
					viewHolder.mLyricsOpen.setVisibility(View.GONE);
				}
				// The close button resets the open position and hides this panel directly, without
				// rebinding the row.
				viewHolder.mLyricsClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mLyricsLayoutListBean.setOpenPosition(Integer.MIN_VALUE);
						viewHolder.mLyricsLayout.setVisibility(View.GONE);
					}
				});

				break;
			case ITEM_TYPE_LABEL:
				// The label row shows the label company name that setMainList stored as its data.
				String labelName = (String) mMainList.get(position).itemData;
				((ViewHolderTextLayout) holder).mText1.setText(labelName);

				break;
			case ITEM_TYPE_DISCOGRAPHY:
				final MusicPackageBean packageMetaDisco = (MusicPackageBean) mMainList
						.get(position).itemData;
				final ViewHolderTextLayout viewHolderDisco = (ViewHolderTextLayout) holder;
				StringBuilder sb = new StringBuilder();
				sb.append(packageMetaDisco.artistName);
				sb.append(getString(R.string.COMMON_STR_VIEW_WORK_LIST));
				viewHolderDisco.mText1.setText(sb.toString());
				// The text is the artist name plus the view-works suffix. The click opens the
				// discography for artistNo, but does nothing in coupon mode.
				viewHolderDisco.mRootLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mIsCallCoupon){
							return ;
						}else{
							Discography.start(MusicPackage.this, packageMetaDisco.artistNo);
						}
					}
				});

				break;
			case ITEM_TYPE_BANNER_IMAGE_1:
				final PackageMetaBannerBean bannerBean1 = (PackageMetaBannerBean) mMainList.get(position).itemData;
				final ViewHolderImageLayout viewHolderImage1 = (ViewHolderImageLayout) holder;
				// The image URL was already joined to the package URL in setMainList.
				Picasso
				.with(getApplicationContext())
				.load(bannerBean1.getBannerImage())
				.placeholder(R.drawable.gg_nowloading418_50)
				.into(viewHolderImage1.mImage1);
				viewHolderImage1.mRootLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bannerClick(bannerBean1);
					}
				});
				/* ハイレゾバナーがある場合は余白を詰める */
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewHolderImage1.mRootLayout.getLayoutParams();
				// Vertical margins are 12 dp, or -1 dp when a hi-res banner row sits above, and
				// are converted to pixels as dp times density plus 0.5, then cast to int. Example:
				// at density 3.0, 12 dp gives 36.5, which becomes 36 px; -1 dp gives -2.5, which
				// becomes -2 px, since the cast truncates toward zero. The left and right margins
				// are kept.
				float density = 12;
				if (isSetBannerBean(mPackageMeta.bannerimage0, mPackageMeta.bannerLinkUrl0, mPackageMeta.bannerTargetBlank0)) {
					density = -1;
				}
				int mergen = (int) (density * getResources().getDisplayMetrics().density + 0.5f);
				layoutParams.setMargins(layoutParams.leftMargin, mergen, layoutParams.rightMargin, mergen);
				viewHolderImage1.mRootLayout.setLayoutParams(layoutParams);

				break;
			case ITEM_TYPE_BANNER_IMAGE:
				final PackageMetaBannerBean bannerBean = (PackageMetaBannerBean) mMainList.get(position).itemData;
				final ViewHolderImageLayout viewHolderImage = (ViewHolderImageLayout) holder;
				Picasso
				.with(getApplicationContext())
				.load(bannerBean.getBannerImage())
				.placeholder(R.drawable.gg_nowloading418_50)
				.into(viewHolderImage.mImage1);
				// Banners 2 and 3 bind like banner 1 but keep their layout margins unchanged.
				viewHolderImage.mRootLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bannerClick(bannerBean);
					}
				});

				break;
			case ITEM_TYPE_COMMENT:
				MusicPackageBean packageMetaComment = (MusicPackageBean) mMainList.get(position).itemData;
				ViewHolderComment viewHolderComment = (ViewHolderComment) holder;
				// When Util.isEmpty reports no package comment, the comment title and body and the
				// caution title and body are hidden together; the tie-up pair is shown or hidden
				// on its own test.
				if (Util.isEmpty(packageMetaComment.packageComment)) {
					viewHolderComment.mCommentTitle.setVisibility(View.GONE);
					viewHolderComment.mComment.setVisibility(View.GONE);
					viewHolderComment.mCautionTitle.setVisibility(View.GONE);
					viewHolderComment.mCaution.setVisibility(View.GONE);
				} else {
					viewHolderComment.mCommentTitle.setVisibility(View.VISIBLE);
					viewHolderComment.mComment.setText(packageMetaComment.packageComment);
					viewHolderComment.mComment.setVisibility(View.VISIBLE);
					viewHolderComment.mCautionTitle.setVisibility(View.VISIBLE);
					viewHolderComment.mCaution.setVisibility(View.VISIBLE);
				}
				/* タイアップが無かった場合は非表示 */
				if (Util.isEmpty(packageMetaComment.tie)) {
					viewHolderComment.mTieUpTitle.setVisibility(View.GONE);
					viewHolderComment.mTieUp.setVisibility(View.GONE);
				} else {
					viewHolderComment.mTieUpTitle.setVisibility(View.VISIBLE);
					viewHolderComment.mTieUp.setText(packageMetaComment.tie);
					viewHolderComment.mTieUp.setVisibility(View.VISIBLE);
				}

				break;
			case ITEM_TYPE_BANNER_RAKUTEN:
				final ViewHolderWebViewLayout viewHolderWeb = (ViewHolderWebViewLayout) holder;
				String originalUA = viewHolderWeb.mWebView1.getSettings().getUserAgentString();
				// The suffix is appended only when the user agent does not already end with it, so
				// rebinding a recycled web view does not append it again.
				if (!originalUA.endsWith(AndroidUtil.getMoraUAStr())) {
					viewHolderWeb.mWebView1.getSettings().setUserAgentString(originalUA + AndroidUtil.getMoraUAStr());
				}
				MLog.d("setWebViewSetting() UA:" + viewHolderWeb.mWebView1.getSettings().getUserAgentString());
				// JavaScript is enabled and zoom controls are off. Multiple windows and
				// script-opened windows are allowed so that onCreateWindow below is called. Mixed
				// content is always allowed, and third-party cookies are accepted for this web
				// view only.
				viewHolderWeb.mWebView1.getSettings().setJavaScriptEnabled(true);
				viewHolderWeb.mWebView1.getSettings().setBuiltInZoomControls(false);
				viewHolderWeb.mWebView1.getSettings().setSupportMultipleWindows(true);
				viewHolderWeb.mWebView1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				viewHolderWeb.mWebView1.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
				/* Allows third party cookies */
				CookieManager.getInstance().setAcceptThirdPartyCookies(viewHolderWeb.mWebView1, true);
				MLog.d("MusicPackage.onBindViewHolder() - Allowed third party cookies.");
				// A new-window request first checks that some activity can handle a view intent
				// for the feature-more URL; if none can, it returns false and no window opens.
				// Otherwise a throwaway WebView is handed back through the transport. Its first
				// navigation is caught by shouldOverrideUrlLoading and sent to an external app as
				// ACTION_VIEW, and returning true there keeps the throwaway view from loading
				// anything.
				viewHolderWeb.mWebView1.setWebChromeClient(new WebChromeClient() { //もっと見るを外部ブラウザに飛ばす
					@Override
					public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
						/* ACTION_VIEWを指定してintentを作成 */
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Property.getFeatureMoreUrl()));
						/* intentを処理する事が出来るactivityが有るかチェック */
						if (AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1) == false) return false;
						/* ブラウザ飛ばす */
						WebView newWebView = new WebView(view.getContext());
						newWebView.setWebViewClient(new WebViewClient(){
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(intent);
								return true;
							}
						});
						WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
						transport.setWebView(newWebView);
						resultMsg.sendToTarget();
						return true;
					}
				});
				// The point-banner page is loaded again on every bind of this row.
				viewHolderWeb.mWebView1.loadUrl(Property.getRakutenPointPartsUrl());
				break;
			case ITEM_TYPE_RECOMMEND:
				// Each bind creates a fresh horizontal layout manager and adapter and sizes the
				// view cache to the item count, then restores the saved offset. Old scroll
				// listeners are cleared before one is added, because a recycled row would
				// otherwise pile up listeners, each adding dx to mRecommendOffSet.
				final RecommendListBean recommendList = (RecommendListBean) mMainList.get(position).itemData;
				final ViewHolderRecommend viewHolderRecommend = (ViewHolderRecommend) holder;
				viewHolderRecommend.mRecyclerView.setHasFixedSize(true);
				LinearLayoutManager recommendLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
				viewHolderRecommend.mRecyclerView.setLayoutManager(recommendLayoutManager);
				RecommendAdapter recommendAdapter = new RecommendAdapter(MusicPackage.this, recommendList);
				viewHolderRecommend.mRecyclerView.setAdapter(recommendAdapter);
				viewHolderRecommend.mRecyclerView.setItemViewCacheSize(recommendList.getLength());
				/* スクロールポジションを復元 */
				recommendLayoutManager.scrollToPositionWithOffset(0, mRecommendOffSet * -1);
				viewHolderRecommend.mRecyclerView.clearOnScrollListeners();
				viewHolderRecommend.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
						/* スクロール量を保存 */
						mRecommendOffSet += dx;

						return ;
					}

					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					}
				});

				break;
			default:
				break;
			}

			return ;
		}

		@Override
		public int getItemCount() {
			// The number of rows is the size of the list passed to the constructor.
			return mMainList.size();
		}

		/**
		 * バナ処理共通
		 * @param bannerBean
		 */
		private void bannerClick(PackageMetaBannerBean bannerBean) {
			// A target flag of "1" opens the link in an external app after checking that some
			// activity can handle it; "0" opens the in-app web view screen, with
			// FLAG_ACTIVITY_NEW_TASK because it is started from the application context. Any other
			// flag value does nothing.
			if ("1".equals(bannerBean.getBannerTargetBlank())) {
				/* 別ブラウザ */
				// ACTION_VIEWを指定してintentを作成
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerBean.getBannerLinkUrl()));
				// intentを処理する事が出来るactivityが有るかチェック
				if (AndroidUtil.checkStartIntent(getApplicationContext(), intent, 1) == false) return ;
				startActivity(intent);
			} else if ("0".equals(bannerBean.getBannerTargetBlank())) {
				/* アプリ内ブラウザ */
				// 画面表示
				MoraWebView.start(getApplicationContext(), Intent.FLAG_ACTIVITY_NEW_TASK, bannerBean.getBannerLinkUrl());
			}

			return ;
		}
		/**
		 * 歌詞リストを表示
		 * @param position
		 */
		private void showLyricsLayout(int position) {
			// Sets the open position and the first-open flag, then rebinds every row rather than
			// just one, so a previously open row is also rebound and hidden.
			mLyricsLayoutListBean.setOpenPosition(position);
			mLyricsLayoutListBean.setIsFirstOpen(true);
			mMainRecyclerAdapter.notifyDataSetChanged();

			return ;
		}
		/**
		 * Fetches lyrics by a POST with the material number and the listen-auth header on a worker
		 * thread. run returns either the response bean or the caught exception instead of
		 * throwing. finishSyncMainThread sorts the result by type: a bean is cached in
		 * lyricsLayoutBean and the panel opened; an exception is logged and a long toast shown,
		 * with the panel left closed. A null result matches neither branch, so nothing happens.
		 */
		private void getLyricsReferenceDo(final int position, final LyricsLayoutBean lyricsLayoutBean) {
			MoraThread thread = new MoraThread(MusicPackage.this);
			thread.start(
				new MoraThreadListener() {

					@Override
					public Object run() throws Exception {
						try {
							/* material no */
							LyricsReferenceParamBean paramBean = new LyricsReferenceParamBean();
							paramBean.materialNo = lyricsLayoutBean.getMaterialNo();

							/* 取得 */
							MoraHttpController controller = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getLyricsReferenceDo(), paramBean);
							controller.setHeaderListenAuth();
							LyricsReferenceResBean resBean = controller.getBean(LyricsReferenceResBean.class);

							return resBean;
						} catch (Exception e) {
							return e;
						}
					}

					@Override
					public void finishSyncMainThread(Object result) throws Exception {
						if (result instanceof LyricsReferenceResBean) {
							LyricsReferenceResBean resBean = (LyricsReferenceResBean) result;
							lyricsLayoutBean.setLyricsReferenceResBean(resBean);
							showLyricsLayout(position);
						} else if (result instanceof Exception) {
							Exception e = (Exception) result;
							MLog.e("getLyricsReferenceDo error:" + e.getMessage(), e);
							Toast.makeText(StaticInfo.getBaseContext(), R.string.MUSICPACKAGE_GET_LYRICS_ERR, Toast.LENGTH_LONG).show();
						}
					}
				});

			return ;
		}

		/**
		 * お気に入りアイコンをセット
		 * @param favoriteIcon
		 */
		private void setFavoriteIcon(final ImageView favoriteIcon) {
			// Chooses the red or grey heart from mIsFavorite and re-installs the toggle listener
			// each time it is called.
			if (mIsFavorite) {
				favoriteIcon.setImageResource(R.drawable.ic_favorite_red600_48dp);
			} else {
				favoriteIcon.setImageResource(R.drawable.ic_favorite_b1b1b1_48dp);
			}
			favoriteIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Re-entry guard: a second tap is ignored until the UI step below clears the
					// flag. The database work runs on a plain thread and the result is posted back
					// to the main looper through the Handler.
					if (mIsFavoriteProcess) return ;
					mIsFavoriteProcess = true;
					final Handler handler = new Handler(Looper.getMainLooper());
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// Deletes by the id looked up again, or inserts a new bookmark; an
								// error is only logged, and the UI step runs either way.
								if (mIsFavorite) {
									TableBookmark.delete(getFavoriteId());
								} else {
									insertBookmark();
								}
							} catch (Exception e) {
								MLog.e(e.getMessage(), e);
							}
							handler.post(new Runnable() {

								@Override
								public void run() {
									// The message depends on the state before the refresh: a
									// package that was a favourite gets the removed message.
									// setIsFavorite then re-reads the table, so the icon follows
									// what is actually stored, and the guard is released last.
									String message;
									if (mIsFavorite) {
										message	= getString(R.string.COMMON_STR_DONE_DEL_BOOKMARK);
									} else {
										message	= getString(R.string.COMMON_STR_DONE_ADD_BOOKMARK);
									}
									setIsFavorite();
									Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
									setFavoriteIcon((ImageView)v);
									mIsFavoriteProcess = false;
								}
							});
						}
					});
					thread.start();
				}
			});

			return ;
		}

		private void insertBookmark() throws Exception {
			// The media type is taken from the first track: mediaFlg "1" maps to 2 and anything
			// else to 4. For a package that is not distributable, the start and end dates are
			// cleared for the insert and restored afterwards. An empty or null track list throws
			// here, and the caller's catch logs it.
			String type = mPackageMeta.trackList[0].mediaFlg;
			String startDate = mPackageMeta.startDate;
			String endDate	= mPackageMeta.endDate;
			if (!Util.isDist(mPackageMeta.distFlg)) {
				mPackageMeta.startDate = null;
				mPackageMeta.endDate = null;
			}
			int mediaIntType;
			if (String.valueOf(1).equals(type)) {
				mediaIntType = 2;
			} else {
				mediaIntType = 4;
			}
			MusicAction action = new MusicAction();
			action.insertBookmark(mPackageMeta, mediaIntType);
			mPackageMeta.startDate = startDate;
			mPackageMeta.endDate = endDate;

			return ;
		}

		/**
		 * 視聴ボタンのレイアウトをセット
		 * @param listenLayout
		 * @param materialNo
		 */
		private void setListenLayout(FrameLayout listenLayout, final int materialNo) {
			// A null layout is skipped. The row counts as the one in the player when the player
			// status is 2 and its current track is this material; it then shows the progress
			// circle, otherwise the idle layout. The click uses the state captured at bind time,
			// so it changes only after a rebind: in that state it finishes the service, otherwise
			// it loads the preview id list from getListenMaterialNoList(materialNo) and plays it.
			// A RemoteException is logged.
			if(listenLayout == null){
				return;
			}
			FrameLayout progress_layout	= (FrameLayout) listenLayout.findViewById(R.id.Progress_Layout);
			ProgressCircle progressCircle	= (ProgressCircle) listenLayout.findViewById(R.id.Progress_Circle);
			LinearLayout no_listen_layout	= (LinearLayout) listenLayout.findViewById(R.id.no_listen_progress_layout);
			boolean isListenView = false;
            if(getMoraPlayerListBean().getStatus() == 2 &&
                    materialNo == getMoraPlayerListBean().getCurrentTrackId()){
				isListenView = true;
			}
            if(isListenView){
				progress_layout.setVisibility(View.VISIBLE);
				no_listen_layout.setVisibility(View.GONE);
				setProgressCircle(progressCircle);
			}else{
				progress_layout.setVisibility(View.GONE);
				no_listen_layout.setVisibility(View.VISIBLE);
			}

			final boolean listenView = isListenView;
			listenLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if(listenView){
							/* 再生中は停止する */
							getMoraPlayerService().finish();
						}else{
							/* パッケージ再生 */
							MoraPlayerMepListBean bean = new MoraPlayerMepListBean();
							bean.setIdList(mPackageMeta.getListenMaterialNoList(materialNo));
							getMoraPlayerService().setList(bean);
							getMoraPlayerService().play();
						}
					} catch (RemoteException e) {
						MLog.e("Listen_Layout onClick error" + e);
					}
				}
			});

			return ;
		}



		/*
		 * ViewHolders
		 */
		public class ViewHolderRootLayout extends RecyclerView.ViewHolder {


			public View mRootLayout;

			public ViewHolderRootLayout(View v) {
				super(v);

				mRootLayout = v;
			}
		}

		/**
		 * Holder shared by the label and discography rows; the discography row uses mRootLayout as
		 * its tap target.
		 */
		public class ViewHolderTextLayout extends RecyclerView.ViewHolder {

			public View mRootLayout;
			public TextView mText1;

			public ViewHolderTextLayout(View v) {
				super(v);

				mRootLayout = v;

				mText1 = (TextView) v.findViewById(R.id.Text1);
			}
		}

		/**
		 * Holder for the banner-image rows; the image view is found once per inflated view.
		 */
		public class ViewHolderImageLayout extends RecyclerView.ViewHolder {

			public View mRootLayout;
			public ImageView mImage1;

			public ViewHolderImageLayout(View v) {
				super(v);

				mRootLayout = v;

				mImage1 = (ImageView) v.findViewById(R.id.Image1);
			}
		}

		/**
		 * Holder for the package-info row; each view is looked up once when the layout is inflated
		 * and reused on every bind.
		 */
		public class ViewHolderPackage extends RecyclerView.ViewHolder {

			public View mRootLayout;
			public ImageView mCoverArt;
			public ImageView mFavoriteIcon;
			public ImageView mSNSIcon;
			public TextView mTitle;
			public View mFormatLayoutHighReso;
			public ImageView mFormatIconHighReso;
			public TextView mFormatTextHighReso1;
			public TextView mFormatTextHighReso2;
			public View mFormatLayoutMusic;
			public ImageView mFormatIconMusic;
			public TextView mFormatTextMusic1;
			public TextView mFormatTextMusic2;
			public View mFormatLayoutVideo;
			public ImageView mFormatIconVideo;
			public TextView mFormatTextVideo1;
			public TextView mFormatTextVideo2;
			public TextView mFileSize;
			public TextView mTrackCount;
			public TextView mReleaseDate;
			public View mPurchase;

			public ViewHolderPackage(View v) {
				super(v);

				mRootLayout = v;

				mCoverArt = (ImageView) v.findViewById(R.id.CoverArt);
				mFavoriteIcon = (ImageView) v.findViewById(R.id.FavoriteIcon);
				mSNSIcon = (ImageView) v.findViewById(R.id.SNSIcon);

				mTitle = (TextView) v.findViewById(R.id.Title);

				mFormatLayoutHighReso = (View) v.findViewById(R.id.FormatLayoutHighReso);
				mFormatIconHighReso = (ImageView) v.findViewById(R.id.FormatIconHighReso);
				mFormatTextHighReso1 = (TextView) v.findViewById(R.id.FormatTextHighReso1);
				mFormatTextHighReso2 = (TextView) v.findViewById(R.id.FormatTextHighReso2);

				mFormatLayoutMusic = (View) v.findViewById(R.id.FormatLayoutMusic);
				mFormatIconMusic = (ImageView) v.findViewById(R.id.FormatIconMusic);
				mFormatTextMusic1 = (TextView) v.findViewById(R.id.FormatTextMusic1);
				mFormatTextMusic2 = (TextView) v.findViewById(R.id.FormatTextMusic2);

				mFormatLayoutVideo = (View) v.findViewById(R.id.FormatLayoutVideo);
				mFormatIconVideo = (ImageView) v.findViewById(R.id.FormatIconVideo);
				mFormatTextVideo1 = (TextView) v.findViewById(R.id.FormatTextVideo1);
				mFormatTextVideo2 = (TextView) v.findViewById(R.id.FormatTextVideo2);

				mFileSize = (TextView) v.findViewById(R.id.FileSize);

				mTrackCount = (TextView) v.findViewById(R.id.TrackCount);
				mReleaseDate = (TextView) v.findViewById(R.id.ReleaseDate);

				mPurchase = (View) v.findViewById(R.id.Purchase);
			}
		}

		/**
		 * Holder for a track row, including the preview, purchase and lyrics views that
		 * onBindViewHolder and setListenLayout update.
		 */
		public class ViewHolderTrack extends RecyclerView.ViewHolder {

			public View mRootLayout;
			public FrameLayout mListenLayout;
			public TextView mTrackNo;
			public ImageView mPlayIcon;
			public TextView mTitle;
			public TextView mArtist;
			public TextView mPlayTime;
			public TextView mFileSize;
			public TextView mFormatText;
			public ImageView mHiresIcon;
			public LinearLayout mPurchase;
			public FrameLayout mLyricsLayout;
			public ImageView mLyricsOpen;
			public FrameLayout mLyricsClose;

			public ViewHolderTrack(View v) {
				super(v);

				mRootLayout = v;

				mListenLayout = (FrameLayout) v.findViewById(R.id.ListenLayout);
				mTrackNo = (TextView) v.findViewById(R.id.TrackNo);
				mPlayIcon = (ImageView) v.findViewById(R.id.PlayIcon);
				mTitle = (TextView) v.findViewById(R.id.Title);
				mArtist = (TextView) v.findViewById(R.id.Artist);
				mPlayTime = (TextView) v.findViewById(R.id.PlayTime);
				mFileSize = (TextView) v.findViewById(R.id.FileSize);
				mFormatText = (TextView) v.findViewById(R.id.FormatText);
				mHiresIcon = (ImageView) v.findViewById(R.id.HiresIcon);
				mPurchase = (LinearLayout) v.findViewById(R.id.Purchase);
				mLyricsLayout = (FrameLayout) v.findViewById(R.id.LyricsLayout);
				mLyricsOpen = (ImageView) v.findViewById(R.id.LyricsOpen);
				mLyricsClose = (FrameLayout) v.findViewById(R.id.LyricsClose);
			}
		}

		/**
		 * Holder for the comment row, whose title, tie-up and caution views are shown or hidden in
		 * pairs.
		 */
		public class ViewHolderComment extends RecyclerView.ViewHolder {

			public View mRootLayout;
			public TextView mCommentTitle;
			public TextView mComment;
			public TextView mTieUpTitle;
			public TextView mTieUp;
			public TextView mCautionTitle;
			public TextView mCaution;

			public ViewHolderComment(View v) {
				super(v);

				mRootLayout = v;

				mCommentTitle = (TextView) v.findViewById(R.id.CommentTitle);
				mComment = (TextView) v.findViewById(R.id.Comment);
				mTieUpTitle = (TextView) v.findViewById(R.id.TieUpTitle);
				mTieUp = (TextView) v.findViewById(R.id.TieUp);
				mCautionTitle = (TextView) v.findViewById(R.id.CautionTitle);
				mCaution = (TextView) v.findViewById(R.id.Caution);
			}
		}

		/**
		 * Holder for the point-banner row, whose web view keeps its settings and user agent across
		 * rebinds.
		 */
		public class ViewHolderWebViewLayout extends RecyclerView.ViewHolder {

			public View mRootLayout;
			public WebView mWebView1;

			public ViewHolderWebViewLayout(View v) {
				super(v);

				mRootLayout = v;

				mWebView1 = (WebView)v.findViewById(R.id.WebView1);
			}
		}

		/**
		 * Holder for the recommendation row, whose inner RecyclerView gets a new adapter on each
		 * bind.
		 */
		public class ViewHolderRecommend extends RecyclerView.ViewHolder {

			public View mRootLayout;
			public TextView mTitle;
			public RecyclerView mRecyclerView;

			public ViewHolderRecommend(View v) {
				super(v);

				mRootLayout = v;

				mTitle = (TextView) v.findViewById(R.id.Title);
				mRecyclerView = (RecyclerView) v.findViewById(R.id.RecyclerView);
			}
		}
	}
}
