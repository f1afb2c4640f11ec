/*
 * Shows one purchasable item's details, streams a preview of it, and starts a purchase with an
 * optional coupon. The two start methods pack either a package URL with a material number or a
 * serialized PurchaseBean into the intent. threadOnCreateInit binds views and rebuilds the bean
 * from those extras. threadOnCreate builds the bean, loads the signed-in user profile and picks
 * colorId, and threadFinishListener fills the views and coupon radio buttons and may start a
 * preview at once. A preview runs the Listen task to fetch a URL, prepares a MediaPlayer, then
 * polls its position every 100 ms through mHandler until playback stops; the click listeners and
 * onPause share the static player and progress bar.
 */
package jp.co.selrolix.moraroid.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.selrolix.moraroid.activity.account.AccountAction;
import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.bean.meta.ListenDownloadParamBean;
import jp.co.selrolix.moraroid.bean.meta.ListenDownloadResBean;
import jp.co.selrolix.moraroid.bean.meta.SigninParamBean;
import jp.co.selrolix.moraroid.bean.meta.SigninResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResBean;
import jp.co.selrolix.moraroid.bean.meta.UserReferenceResultCouponResBean;
import jp.co.selrolix.moraroid.core.Messenger;
import jp.co.selrolix.moraroid.core.MoraThread;
import jp.co.selrolix.moraroid.core.MoraThreadListener;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.ThreadActivity;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MAPFException;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.net.ResultCode;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Purchase;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

/**
 * 試聴＆購入画面
 */
public class PurchaseConfirm extends ThreadActivity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** 楽曲パッケージオブジェクト　*/
	private PurchaseBean mPurchaseBean;

	/** ラジオボタンのベースID */
	private static final int RADIO_BUTTON_BASE_ID = 0;
	/** ラジオボタンのテキストサイズ */
	private static final float TEXT_SIZE_RADIO_BUTTON = 12f;

	/**
	 * Intent extra keys; the mode extra tells threadOnCreateInit which of the other keys carry the
	 * item.
	 */
	private static final String INTENTEXTRA_EXTRA_MODE = "intent_extra_mode";
	private static final String INTENTEXTRA_PACKAGE_URL = "intent_package_url";
	private static final String INTENTEXTRA_MATERIAL_NO = "intent_material_no";
	private static final String INTENTEXTRA_PURCHASE_BEAN = "intent_purchase_bean";
	private static final String INTENTEXTRA_START_LISTEN = "intent_listen";
	/**
	 * Normal mode carries a package URL and material number, bean mode a serialized PurchaseBean;
	 * any other mode value makes threadOnCreateInit throw.
	 */
	private static final int EXTRA_MODE_NORMAL = 0;
	private static final int EXTRA_MODE_PURCHASE_BEAN = 1;

	/**
	 * Held in static fields; clearAudioPlayer stops, releases and nulls the player, so a null
	 * player means no preview is loaded.
	 */
	private static ProgressBar mProgressBar = null;
	private static MediaPlayer mAudioPlayer = null;

	private TextView mListenString;
	private ImageView mPlayImage;
	private ImageView mPauseImage;
	private ProgressDialog mLoadingDlg;
	private AudioManager mAudioManager;
	// 文字列保持
	private String mContentTitle;
	/**
	 * Set from the bean in threadFinishListener: mDistFlag gates the price, start date, purchase
	 * button and coupons, and mContentType picks the preview path (1 audio, 3 video) and the
	 * comment source (2 uses the package comment).
	 */
	private boolean mDistFlag;
	private int mContentType;

	/** 再生ボタンのfadeOut時間 */
	private static final long FADE_OUT_TIME_MILLIS = 3000; // msec

	/**
	 * Stays null when the user is not logged in; mCouponLoaded mirrors that and decides whether a
	 * purchase click buys directly or goes through the login dialog first.
	 */
	private UserReferenceResBean mUserReferenceResBean;
	private Purchase mPurchase = null;
	private boolean mCouponLoaded = false;

	/**
	 * mIsDirectListen is true only when the preview started automatically, which makes
	 * startProgressBar hide the icons instead of fading them; mIsAudioPlayerPause stops the
	 * polling loop from rescheduling while the user has paused.
	 */
	private RadioGroupForLinear mCouponGroup;
	private boolean mIsDirectListen = false;
	private boolean mIsAudioPlayerPause = false;

	/**
	 * Copied from the sign-in result and passed to Util.isInAppPurchasePayment to decide whether
	 * coupons are offered.
	 */
	private String mDefaultPayCategory;
	private String mDefaultPayMethod;

	/** 試聴開始の引数 */
	private boolean mStartListen;

	/**
	 * 画面を起動する
	 * 
	 * @param moraActivity
	 * @param packageUrl
	 * @param materialNo
	 * @param startListen
	 */
	public static void start(Context moraActivity, String packageUrl, int materialNo, boolean startListen) {
		// Normal mode: the bean is rebuilt later from the URL and material number.
		Intent purchaseConf = new Intent(moraActivity, PurchaseConfirm.class);
		purchaseConf.putExtra(INTENTEXTRA_EXTRA_MODE, EXTRA_MODE_NORMAL);
		purchaseConf.putExtra(INTENTEXTRA_PACKAGE_URL, packageUrl);
		purchaseConf.putExtra(INTENTEXTRA_MATERIAL_NO, materialNo);
		purchaseConf.putExtra(INTENTEXTRA_START_LISTEN, startListen);
		moraActivity.startActivity(purchaseConf);
	}

	/**
	 * 画面を起動する
	 * 
	 * @param moraActivity
	 * @param purchaseBean
	 * @param startListen
	 */
	public static void start(Context moraActivity, PurchaseBean purchaseBean, boolean startListen) {
		// Bean mode: the bean goes in as a Serializable and is read back with
		// getSerializableExtra.
		Intent purchaseConf = new Intent(moraActivity, PurchaseConfirm.class);
		purchaseConf.putExtra(INTENTEXTRA_EXTRA_MODE, EXTRA_MODE_PURCHASE_BEAN);
		purchaseConf.putExtra(INTENTEXTRA_PURCHASE_BEAN, purchaseBean);
		purchaseConf.putExtra(INTENTEXTRA_START_LISTEN, startListen);
		moraActivity.startActivity(purchaseConf);
	}

	@Override
	public void threadOnCreateInit() throws Exception {
		// Every findViewById below depends on this layout having been set first.
		setContentView(R.layout.purchase_confirm);

		// タイトルバー設定
		Toolbar toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
		// The toolbar must be installed as the action bar before showActionBar and
		// setNavigationView use it.
		this.setSupportActionBar(toolbar);
		this.showActionBar();
		this.setNavigationView();

		// 再生部品、ボタンの初期化
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Assigning the static bar here makes it point at this instance's layout.
		mProgressBar = (ProgressBar) this.findViewById(R.id.Progressbar);
		mListenString = (TextView) this.findViewById(R.id.Listen_string);
		mCouponGroup = (RadioGroupForLinear) this.findViewById(R.id.CouponGroup);

		mPlayImage = (ImageView) findViewById(R.id.Img_play);
		mPauseImage = (ImageView) findViewById(R.id.Img_pause);

		// インテント種類の判定
		switch (getIntent().getIntExtra(INTENTEXTRA_EXTRA_MODE, EXTRA_MODE_NORMAL)) {
			case EXTRA_MODE_NORMAL:
				// 楽曲Action起動の場合
				// 楽曲パッケージURL、楽曲パッケージNoを取得する
				String packageUrl = getIntent().getStringExtra(INTENTEXTRA_PACKAGE_URL);
				// Defaults to material number 0 when the extra is absent.
				int materialNo = getIntent().getIntExtra(INTENTEXTRA_MATERIAL_NO, 0);
				MLog.d("PurchaseConfirm extraMode: normal");
				MLog.d("PurchaseConfirm packageUrl:" + packageUrl);
				MLog.d("PurchaseConfirm materialNo:" + materialNo);
				// Beanへ変換して保持
				mPurchaseBean = new PurchaseBean(packageUrl, materialNo);
				break;
			case EXTRA_MODE_PURCHASE_BEAN:
				// インテント種類がBeanの場合
				mPurchaseBean = (PurchaseBean) getIntent().getSerializableExtra(INTENTEXTRA_PURCHASE_BEAN);
				MLog.d("PurchaseConfirm extraMode: purchaseBean");
				break;
			default:
				throw new Exception("Unknown extra parameter");
		}
		// 起動時に試聴開始フラグを取得
		mStartListen = getIntent().getBooleanExtra(INTENTEXTRA_START_LISTEN, false);
		MLog.d("PurchaseConfirm startListen:" + mStartListen);
	}

	@Override
	public void threadOnCreate() throws Exception {
		// Only an unbuilt bean is built, so a bean passed in already built skips the work; a build
		// failure is wrapped in an MAPFException with a fixed result code, so it goes through the
		// same error handling as server errors.
		if (!mPurchaseBean.isBuild()) {
			try {
				mPurchaseBean.build();
			} catch (Exception e) {
				BaseResBean baseResBean = new BaseResBean();
				baseResBean.resultCode = "E_0000103";
				throw new MAPFException(baseResBean, e.getMessage());
			}
		}

		// Any sign-in or profile failure propagates out of threadOnCreate.
		mUserReferenceResBean = getUserReferenceResBean();
		mCouponLoaded = mUserReferenceResBean != null;

		// ファイルフォーマットNoの変換
		int mediaFormatNo = mPurchaseBean.getMediaFormatNo();
		// Maps the media format number to colorId: 12 or 13 give 2, 11 gives 4, and any other
		// value, for example 10, gives 1.
		switch (mediaFormatNo) {
			case 12:
			case 13:
				colorId = 2;
				break;
			case 11:
				colorId = 4;
				break;
			default:
				colorId = 1;
				break;
		}
	}

	/**
	 * Returns null without any network call unless InitAction reports login finished; otherwise it
	 * signs in automatically with the stored credentials, stores the default pay fields as a side
	 * effect and returns the profile. Exceptions propagate to the caller.
	 */
	private UserReferenceResBean getUserReferenceResBean() throws Exception {
		UserReferenceResBean ret = null;
		if (InitAction.isLoginFinish()) {
			// 自動サインインしてユーザー情報を取得する
			SigninParamBean signinParamBean = AccountAction.getSigninParamBean();
			SigninResBean signinResBean = AccountAction.signInAutoGetToken(signinParamBean.mailAddress, signinParamBean.password);
			mDefaultPayCategory = signinResBean.defaultPayCategory;
			mDefaultPayMethod = signinResBean.defaultPayMethod;
			ret = AccountAction.getUserProfile(signinResBean);
		}
		return ret;
	}

	/**
	 * Relies on threadOnCreate having built mPurchaseBean and loaded mUserReferenceResBean.
	 */
	@Override
	public void threadFinishListener() throws Exception {
		// タイトルバーに色をセットする
		setActionbarBG();

		// 配信フラグ判定
		mDistFlag = mPurchaseBean.isDist();
		// コンテンツタイプ判定処理
		mContentType = mPurchaseBean.getContentType();
		MLog.d("PurchaseConfirm mDistFlg:" + mDistFlag);
		MLog.d("PurchaseConfirm mContentType:" + mContentType);

		// 起動時の試聴確認
		boolean isUpdateBGColor = true;
		// A video is auto-played only if the item allows a preview; startVideo(true) then closes
		// this screen once the video player opens, so the background is left hidden.
		if (mStartListen) {
			// 動画の場合
			if (mContentType == 3 && mPurchaseBean.getListenFlg()) {
				isUpdateBGColor = false;
				startVideo(true);
			}
		}

		// The background stays hidden only in the auto-play video case.
		if (isUpdateBGColor) { // 背景を表示
			LinearLayout LL = (LinearLayout) this.findViewById(R.id.BG);
			LL.setVisibility(View.VISIBLE);
		}

		// アーティスト情報部品
		TextView artistNameView = (TextView) this.findViewById(R.id.Artist_name);
		artistNameView.setText(mPurchaseBean.getArtistName());

		// タイトル
		mContentTitle = mPurchaseBean.getTitle();
		TextView titleView = (TextView) this.findViewById(R.id.Title);
		titleView.setText(mContentTitle);
		// ヘッダータイトルの設定
		this.setToolBarTitle(mContentTitle);

		// A failure while filling the format labels is logged and the rest of the screen is still
		// set up.
		try {
			// レイアウト
			LinearLayout mediaFormatMusicLayout = (LinearLayout) this.findViewById(R.id.MediaFormatMusicLayout);
			TextView mediaFormatMusicText = (TextView) this.findViewById(R.id.MediaFormatMusicText);
			ImageView mediaFormatMusicIcon = (ImageView) this.findViewById(R.id.MediaFormatMusicIcon);
			LinearLayout mediaFormatVideoLayout = (LinearLayout) this.findViewById(R.id.MediaFormatVideoLayout);
			TextView mediaFormatVideoText = (TextView) this.findViewById(R.id.MediaFormatVideoText);
			ImageView mediaFormatVideoIcon = (ImageView) this.findViewById(R.id.MediaFormatVideoIcon);
			// Text type 1 shows the music bar, 2 the video bar, 3 both, and 10 or 11 the music bar
			// with the hi-res icon; any other type leaves both bars as inflated.
			switch (mPurchaseBean.getMediaFormatTextType()) {
				case 1:
					mediaFormatMusicIcon.setImageResource(R.drawable.bar_music);
					mediaFormatMusicText.setText(mPurchaseBean.getMediaFormatText(1));
					this.setText1Color(mediaFormatMusicText);
					mediaFormatMusicLayout.setVisibility(View.VISIBLE);
					break;
				case 2:
					mediaFormatVideoIcon.setImageResource(R.drawable.bar_video);
					mediaFormatVideoText.setText(mPurchaseBean.getMediaFormatText(2));
					this.setText1Color(mediaFormatVideoText);
					mediaFormatVideoLayout.setVisibility(View.VISIBLE);
					break;
				case 3:
					mediaFormatMusicIcon.setImageResource(R.drawable.bar_music);
					mediaFormatMusicText.setText(mPurchaseBean.getMediaFormatText(1));
					this.setText1Color(mediaFormatMusicText);
					mediaFormatMusicLayout.setVisibility(View.VISIBLE);
					mediaFormatVideoIcon.setImageResource(R.drawable.bar_video);
					mediaFormatVideoText.setText(mPurchaseBean.getMediaFormatText(2));
					this.setText1Color(mediaFormatVideoText);
					mediaFormatVideoLayout.setVisibility(View.VISIBLE);
					break;
				case 10:
					mediaFormatMusicIcon.setImageResource(R.drawable.bar_highreso);
					mediaFormatMusicText.setText(mPurchaseBean.getMediaFormatText(10));
					this.setText1Color(mediaFormatMusicText);
					mediaFormatMusicLayout.setVisibility(View.VISIBLE);
					break;
				case 11:
					mediaFormatMusicIcon.setImageResource(R.drawable.bar_highreso);
					mediaFormatMusicText.setText(mPurchaseBean.getMediaFormatText(11));
					this.setText1Color(mediaFormatMusicText);
					mediaFormatMusicLayout.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			MLog.e("mediaFormatNo error:" + e.getMessage());
		}

		// ジャケット画像
		Uri fullSizeUrl = mPurchaseBean.getFullSizeImegeUrl();
		// Without a full-size image URL, the jacket view keeps its layout default.
		if (fullSizeUrl != null) {
			ProgressingJacketView imgThum = (ProgressingJacketView) this.findViewById(R.id.Btn_jackeview);
			imgThum.setImgBgColor(0);
			imgThum.setNowLoadingImgId(R.drawable.nowloading_jacket_200);
			imgThum.setImageFrom(fullSizeUrl);
		}

		// クーポンをロード
		List<UserReferenceResultCouponResBean> couponList;
		// Coupons are offered only when a profile was loaded and the default payment counts as
		// in-app; otherwise the empty list hides the group.
		if (this.mUserReferenceResBean != null && Util.isInAppPurchasePayment(this.mDefaultPayCategory, this.mDefaultPayMethod)) {
			// 有効期限内、クーポンタイプ01の一覧を取得
			couponList = this.mUserReferenceResBean.getRegistedCouponBean(true, "01");
		} else {
			couponList = new ArrayList<UserReferenceResultCouponResBean>();
		}

		// レイアウトにクーポンの一覧を追加
		this.mCouponGroup.removeAllViews();
		// 有効期限内、クーポンタイプ01の一覧を追加
		if (couponList.size() > 0) {
			// 未使用の選択肢をリストに追加
			int selectedId = 0;
			// The first button means no coupon: it gets id RADIO_BUTTON_BASE_ID and an empty tag.
			// Each coupon after it gets the next id and its couponId as the tag, so two coupons
			// give ids 0, 1 and 2, and purcahseClick reads the tag back.
			CustomRadioButton rb = new CustomRadioButton(this, TEXT_SIZE_RADIO_BUTTON);
			rb.setId(RADIO_BUTTON_BASE_ID + selectedId++);
			rb.setTag("");
			rb.addText(" " + getString(R.string.PURCHASECONFIRM_COUPON_NOT_USE));
			// 行追加が終わったら必ず呼び出す
			rb.showText();
			this.mCouponGroup.addView(rb);
			for (UserReferenceResultCouponResBean couponBean : couponList) {
				rb = new CustomRadioButton(this, TEXT_SIZE_RADIO_BUTTON);
				rb.setId(RADIO_BUTTON_BASE_ID + selectedId++);
				rb.setTag(couponBean.couponId);
				rb.addText(" " + getString(R.string.PURCHASECONFIRM_COUPON_NAME) + couponBean.description);
				rb.addText(" " + getString(R.string.PURCHASECONFIRM_COUPON_ID) + couponBean.couponId);
				rb.addText(" " + getString(R.string.PURCHASECONFIRM_COUPON_DATE) + couponBean.enableFrom + "\uff5e" + couponBean.enableTo);
				rb.addText(" " + getString(R.string.PURCHASECONFIRM_COUPON_COUNT) + couponBean.useCount + getString(R.string.PURCHASECONFIRM_COUPON_COUNT_UNIT));
				// 行追加が終わったら必ず呼び出す
				rb.showText();
				this.mCouponGroup.addView(rb);
			}
			// Pre-selects the no-coupon button, so a purchase uses no coupon unless the user picks
			// one.
			this.mCouponGroup.check(RADIO_BUTTON_BASE_ID);
			// 色設定
			setRadioButtonColorVariation();
			this.mCouponGroup.setVisibility(View.VISIBLE);
		} else {
			this.mCouponGroup.setVisibility(View.GONE);
		}

		// 価格変更&配信開始日変更
		TextView price = (TextView) this.findViewById(R.id.Price);
		TextView startdate = (TextView) this.findViewById(R.id.Startdate);

		// The purchase button is made visible here and hidden again below when the item is not
		// distributed.
		Button btnPurcahse = (Button) this.findViewById(R.id.Btn_purcahse);
		btnPurcahse.setVisibility(View.VISIBLE);

		// 閉じる
		Button btnClose = (Button) this.findViewById(R.id.Btn_close);
		btnClose.setVisibility(View.VISIBLE);

		// 配信フラグ判定
		if (!mDistFlag) { // 配信フラグoff
			// With distribution off, price, date, purchase button and coupons are all hidden;
			// purcahseClick also returns early in this case.
			price.setVisibility(View.GONE);
			startdate.setVisibility(View.GONE);
			btnPurcahse.setVisibility(View.GONE);
			this.mCouponGroup.setVisibility(View.GONE);
		} else { // 配信フラグon
			btnPurcahse.setVisibility(View.VISIBLE);
			// 配信開始日設定
			startdate.setText(mPurchaseBean.getStartDateString(getApplicationContext()));
			// 価格表記の場合分け
			boolean isCouponProduct = mPurchaseBean.isCouponProduct();
			// A coupon product shows a fixed label in place of a price.
			if (isCouponProduct) {
				price.setText(getString(R.string.COMMON_STR_BUY_COUPON));
			} else {
				price.setText(mPurchaseBean.getPriceString(getApplicationContext()));
			}
		}

		// 解説のコメント
		LinearLayout commentLayout = (LinearLayout) this.findViewById(R.id.Comment_layout);
		commentLayout.setVisibility(View.VISIBLE);

		// tie up解析コメント部品
		TextView tieupTitle = (TextView) this.findViewById(R.id.Tie_up_comment_title);
		TextView tieupComment = (TextView) this.findViewById(R.id.Tie_up_comment_body);
		// tie upコメント説明
		String tie = mPurchaseBean.getTie();
		// An empty tie-up text hides both the tie-up title and the body.
		if (tie.length() > 0) {
			tieupComment.setText(tie);
		} else {
			tieupTitle.setVisibility(View.GONE);
			tieupComment.setVisibility(View.GONE);
		}

		// 収録時間
		TextView duration = (TextView) this.findViewById(R.id.Duration);

		// アーティスト解析コメント部品
		TextView artCommTitle = (TextView) this.findViewById(R.id.Artist_comment_title);
		TextView artCommBody = (TextView) this.findViewById(R.id.Artist_comment_body);
		artCommTitle.setVisibility(View.VISIBLE);
		artCommBody.setVisibility(View.VISIBLE);
		// 推奨環境解析コメント部品
		TextView rmdCommTitle = (TextView) this.findViewById(R.id.Caution_comment_title);
		TextView rmdCommBody = (TextView) this.findViewById(R.id.Caution_comment_body);

		// 解説コメント
		String rmdCommentBody;
		// アーティストコメントを取得
		if (mContentType == 2) {
			// アルバムの場合はパッケージコメントからを優先的に取得
			rmdCommentBody = mPurchaseBean.getPackageComment(true);
		} else {
			// 楽曲・ビデオ等の場合
			// 収録時間の表示
			duration.setVisibility(View.VISIBLE);
			duration.setText(mPurchaseBean.getDurationString(getApplicationContext(), true));
			// まずは、収録楽曲から取得を試みる
			rmdCommentBody = mPurchaseBean.getMusicComment(true);
			if (Util.isEmpty(rmdCommentBody)) {
				// 取得できない場合は、パッケージのコメントから取得
				rmdCommentBody = mPurchaseBean.getPackageComment(false);
			}
		}

		// 解説のコメントをチェックし、設定する
		if (Util.isEmpty(rmdCommentBody)) {
			// アーティストのコメントが無い場合は、推奨環境のコメントも無い
			artCommTitle.setVisibility(View.GONE);
			artCommBody.setVisibility(View.GONE);
			rmdCommTitle.setVisibility(View.GONE);
			rmdCommBody.setVisibility(View.GONE);
		} else {
			// 推奨環境のコメント
			rmdCommTitle.setVisibility(View.VISIBLE);
			rmdCommBody.setVisibility(View.VISIBLE);
			// アーティストコメント説明
			artCommBody.setText(Util.htmlTagRemover(rmdCommentBody));
		}

		// リスナー設定
		this.findViewById(R.id.Btn_jackeview).setOnClickListener(listenOnClick);
		btnPurcahse.setOnClickListener(purcahseClick);
		btnClose.setOnClickListener(closeOnClick);

		// 起動時の試聴開始（楽曲の場合）
		if (mStartListen && mPurchaseBean.getListenFlg() && mContentType == 1) {
			mIsDirectListen = true;
			startAudioPlayer();
		} else {
			initProgressBar();
		}

		// 画面色の設定
		setBGColor(R.id.BG);
		this.setText2Color(R.id.Listen_string);
		this.setText1Color(R.id.Artist_name);
		this.setText1Color(R.id.Title);
		this.setText1Color(R.id.Price);
		this.setText2Color(R.id.Startdate);
		this.setText2Color(R.id.Duration);
		this.setText1Color(R.id.Artist_comment_title);
		this.setText1Color(R.id.Artist_comment_body);
		this.setText1Color(R.id.Tie_up_comment_title);
		this.setText1Color(R.id.Tie_up_comment_body);
		this.setText3Color(R.id.Caution_comment_title);
		this.setText3Color(R.id.Caution_comment_body);
		this.setText1Color(R.id.Common_Usage);
		this.setText1Color(R.id.Common_Copyright);
		this.setText1Color(R.id.Common_LMark);
		this.setRadioButtonColorVariation();
	}

	/**
	 * Colors each coupon button by id, relying on the buttons having ids RADIO_BUTTON_BASE_ID up
	 * to RADIO_BUTTON_BASE_ID + childCount - 1; for example, three children color ids 0, 1 and 2.
	 * Nothing happens while the group is hidden.
	 */
	private void setRadioButtonColorVariation() {
		if (this.mCouponGroup != null && this.mCouponGroup.getVisibility() == View.VISIBLE) {
			for (int i = RADIO_BUTTON_BASE_ID; i < mCouponGroup.getChildCount() + RADIO_BUTTON_BASE_ID; i++) {
				this.setText2Color(i);
			}
		}
	}

	@Override
	public void customOnResume() throws Exception {
		super.customOnResume();
		MLog.d("PurchaseConfirm customOnResume");

		// 画面色の設定
		setBGColor(R.id.BG);
		this.setText2Color(R.id.Listen_string);
		this.setText1Color(R.id.Artist_name);
		this.setText1Color(R.id.Title);
		this.setText1Color(R.id.Price);
		this.setText2Color(R.id.Startdate);
		this.setText2Color(R.id.Duration);
		this.setText1Color(R.id.Artist_comment_title);
		this.setText1Color(R.id.Artist_comment_body);
		this.setText1Color(R.id.Tie_up_comment_title);
		this.setText1Color(R.id.Tie_up_comment_body);
		this.setText3Color(R.id.Caution_comment_title);
		this.setText3Color(R.id.Caution_comment_body);
		this.setText1Color(R.id.Common_Usage);
		this.setText1Color(R.id.Common_Copyright);
		this.setText1Color(R.id.Common_LMark);
		this.setRadioButtonColorVariation();
	}

	@Override
	protected void onPause() {
		MLog.d("PurchaseConfirm onPause");
		initProgressBar();
		clearAudioPlayer();
		closeDialog();
		super.onPause();
	}

	// ここから　<アニメーション>

	private void animPlay() {
		animIocnClear();
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(FADE_OUT_TIME_MILLIS);
		alpha.setFillAfter(true);
		alpha.setFillEnabled(true);
		mPlayImage.startAnimation(alpha);
	}

	/**
	 * The pause icon fades out over 3000 ms, and the play icon snaps back to opaque in 1 ms after
	 * a 3000 ms offset, so the play icon reappears just as the pause icon disappears.
	 */
	private void animPause() {
		animIocnClear();
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(FADE_OUT_TIME_MILLIS);
		alpha.setFillAfter(true);
		alpha.setFillEnabled(true);
		mPauseImage.startAnimation(alpha);
		alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(1);
		alpha.setStartOffset(FADE_OUT_TIME_MILLIS);
		alpha.setFillAfter(true);
		alpha.setFillEnabled(true);
		mPlayImage.startAnimation(alpha);
	}

	/**
	 * Shows the play icon at once, with no fade.
	 */
	private void animStop() {
		animIocnClear();
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(1);
		alpha.setFillAfter(true);
		alpha.setFillEnabled(true);
		mPlayImage.startAnimation(alpha);
	}

	//ここから　アニメーション後処理
	private void animIocnClear() {
		mPlayImage.clearAnimation();
		mPauseImage.clearAnimation();
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		alpha.setFillEnabled(true);
		mPauseImage.startAnimation(alpha);
		alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		alpha.setFillEnabled(true);
		mPlayImage.startAnimation(alpha);
	}

	// ここから　<プログレスバー関連>

	/**
	 * プログレスダイアログクローズ
	 */
	public void closeDialog() {
		try {
			if (mLoadingDlg != null) {
				mLoadingDlg.dismiss();
			}
		} catch (Exception e) {
			// 何もしない
		}
	}

	/**
	 * プログレスバーを初期化します
	 */
	private void initProgressBar() {
		MLog.d("PurchaseConfirm initProgressBar()");
		MLog.d("PurchaseConfirm mPurchaseBean.getListenFlag():" + mPurchaseBean.getListenFlg());
		this.mProgressBar.setVisibility(View.GONE);
		// プログレスバーの表示
		if (mPurchaseBean.getListenFlg()) {
			this.mListenString.setVisibility(View.VISIBLE);
			animPlay();
			mPlayImage.setVisibility(View.VISIBLE);
			mPauseImage.setVisibility(View.VISIBLE);
		} else {
			this.mListenString.setVisibility(View.GONE);
			mPlayImage.setVisibility(View.GONE);
			mPauseImage.setVisibility(View.GONE);
		}
	}

	/**
	 * 再生完了時のプログレスバーを初期化します
	 */
	private void completionProgressBar() {
		// プログレスバーの表示
		mProgressBar.setVisibility(View.GONE);
		this.mListenString.setVisibility(View.VISIBLE);
		mPlayImage.setVisibility(View.GONE);
		mPauseImage.setVisibility(View.GONE);
		animStop();
		mPlayImage.setVisibility(View.VISIBLE);
		mPauseImage.setVisibility(View.VISIBLE);
	}

	/**
	 * プログレスバーを開始状態に変更します
	 */
	private void startProgressBar() {
		// プログレスバーを表示
		this.mListenString.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		mPlayImage.setVisibility(View.GONE);
		mPauseImage.setVisibility(View.GONE);
		// プログレスバーの表示も再生状態のボタンを押しているのと一緒のため、例えプログレスバーの表示でもわかり易くしておく
		if (mIsDirectListen) {
			animIocnClear();
		} else {
			animPlay();
		}
		mPlayImage.setVisibility(View.VISIBLE);
		mPauseImage.setVisibility(View.VISIBLE);
	}

	// ここから　<再生処理>

	/**
	 * Android標準APIのオーディオプレイヤーにて再生します
	 */
	private void startAudioPlayer() {
		// 他のオーディオ再生を一時停止する
		Intent pause = new Intent("com.android.music.musicservicecommand");
		pause.putExtra("command", "pause");
		pause.putExtra("sender", "moratouch");
		sendBroadcast(pause);

		// 音楽のフォーカスを取得する(3はMusicStream)
		mAudioManager.requestAudioFocus(
				new MoraAudioFocusChangeListener(),
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		// フラグの初期化
		mIsAudioPlayerPause = false;
		Listen listen = new Listen(true, false, true);
		listen.customExecute();
	}

	/**
	 * オーディオプレイヤーを消去します
	 */
	private void clearAudioPlayer() {
		try {
			if (mAudioPlayer != null) {
				mAudioPlayer.stop();
				mAudioPlayer.release();
				mAudioPlayer = null;
				mIsAudioPlayerPause = false;
				if (mAudioManager != null) {
					mAudioManager.abandonAudioFocus(new MoraAudioFocusChangeListener());
				}
			}
		} catch (Exception e) {
			MLog.e(e.getMessage());
			doException(e);
		}
		// スリープ状態の制御
		setSleepMode(false);
	}

	/**
	 * 映像再生イベント
	 */
	private void startVideo(boolean isInit) {
		Listen listen = new Listen(true, true, isInit);
		listen.customExecute();
	}

	/**
	 * プログレスバーを更新します
	 */
	private void updateProgressBar() {
		mProgressBar.setProgress(mAudioPlayer.getCurrentPosition());
		mHandler.postDelayed(run, 100);
	}

	// ここから　イベント関連

	// ファイル再生のエラーイベント
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		MLog.e("PurchaseConfirm\u3000MediaPlayer - onError()");
		closeDialog();
		clearAudioPlayer();
		completionProgressBar();
		return false;
	}

	//ファイル再生終了イベント
	@Override
	public void onCompletion(MediaPlayer mp) {
		MLog.d("PurchaseConfirm\u3000MediaPlayer - onCompletion()");
		clearAudioPlayer();
	}

	/* ファイル再生の準備完了イベント */
	@Override
	public void onPrepared(MediaPlayer mp) {
		MLog.d("PurchaseConfirm\u3000MediaPlayer - onPrepared()");
		try {
			// プログレスダイアログのクローズ
			closeDialog();
			// 音楽を再生する
			mAudioPlayer.start();
			// プログレスバーの更新開始
			startProgressBar();
			mProgressBar.setMax(mAudioPlayer.getDuration());
			updateProgressBar();
		} catch (Exception e) {
			MLog.e("onPrepared() error:" + e.getMessage(), e);
		}
	}

	/**
	 * プログレスバー更新のRunnableオブジェクトを定義<br />
	 * 100msec毎に処理実行
	 */
	private Handler mHandler = new Handler();
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			try {
				if (!mIsAudioPlayerPause) {
					if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
						updateProgressBar();
					} else {
						if (mAudioPlayer != null) {
							mProgressBar.setProgress(mAudioPlayer.getDuration());
						}
						clearAudioPlayer();
						completionProgressBar();
					}
				}
			} catch (Exception e) {
				MLog.e("updateProgressBar() error:" + e.getMessage(), e);
			}
		}
	};

	// View.OnClickListener
	/* 再生ボタン押下時リスナー */
	private View.OnClickListener listenOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MLog.d("PurchaseConfirm listenOnClick");
			try {
				// 試聴フラグ
				if (!mPurchaseBean.getListenFlg()) {
					MLog.d("PurchaseConfirm getListenFlag():" + mPurchaseBean.getListenFlg());
				} else {
					if (mAudioPlayer != null) {
						MLog.d("PurchaseConfirm audioPlayer:not null");
						if (mAudioPlayer.isPlaying()) {
							MLog.d("PurchaseConfirm audioPlayer:Playing");
							mAudioPlayer.pause();
							mIsAudioPlayerPause = true;
							animPause();
						} else {
							MLog.d("PurchaseConfirm audioPlayer:Not Playing");
							mAudioPlayer.start();
							mIsAudioPlayerPause = false;
							animPlay();
							updateProgressBar();
						}
					}
					// Audio Playerが無い場合
					else {
						if (mContentType == 3) {
							startVideo(false);
						} else if (mContentType == 1) {
							// A manual start fades the play icon, unlike an auto-start.
							mIsDirectListen = false;
							startAudioPlayer();
						}
					}
				}
			} catch (Exception e) {
				MLog.e(e.getMessage());
			}
		}
	};

	/* 購入ボタン押下時リスナー */
	private View.OnClickListener purcahseClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// 配信フラグがfalseの場合は何もしない
			if (mDistFlag != true) {
				return;
			}

			MLog.d("PurchaseConfirm purcahseClick getSamplingFreq:" + mPurchaseBean.getSamplingFreq());
			// With a profile loaded, the checked button's tag chooses the coupon. An empty tag or
			// no buttons keeps couponId empty and paymentId at Integer.MIN_VALUE, while a lookup
			// failure or no checked button abandons the click. The bean is then marked as
			// confirmed and a new Purchase runs.
			if ( mCouponLoaded ) {
				// クーポン情報は取得済み
				String couponId = "";
				int paymentId = Integer.MIN_VALUE;
				if (mCouponGroup.getChildCount() > 0) {
					// クーポンの選択も行われている
					int id = mCouponGroup.getCheckedRadioButtonId();
					RadioButton rb = (RadioButton) findViewById(id);
					if (rb == null) {
						return;
					}
					couponId = (String) rb.getTag();
					if (!"".equals(couponId)) {
						try {
							paymentId = mUserReferenceResBean.getPaymentIdByCouponId(couponId);
						} catch (Exception e) {
							MLog.d("PurchaseConfirm purcahseClick", e);
							return;
						}
					}
				}
				mPurchaseBean.setCoupon(couponId, paymentId);
				MLog.d("PurchaseConfirm purcahseClick couponId:" + couponId + " paymentId:" + paymentId);
				mPurchaseBean.setPurchaseConfirm(true);
				mPurchase = new Purchase(PurchaseConfirm.this, mPurchaseBean,null);
				mPurchase.execute(true);
			} else {
				// With no profile, this click runs after login: it closes the waiting dialog and
				// loads the profile on a MoraThread. With a valid type 01 coupon and in-app
				// payment it restarts this screen with the bean, without auto-preview, so the
				// coupon list is built; otherwise it buys directly. Exceptions come back as the
				// result and go to doException.
				final View.OnClickListener viewClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogManager.closeWaittingDialog(PurchaseConfirm.this);
						MoraThread mt = new MoraThread(PurchaseConfirm.this);
						mt.start(new MoraThreadListener() {
							@Override
							public Object run() throws Exception {
								MLog.d("PurchaseConfirm purcahseClick OnClickListener onClick thread run");
								Object ret;
								try {
									ret = getUserReferenceResBean();
								} catch (Exception e) {
									ret = e;
								}
								return ret;
							}

							@Override
							public void finishSyncMainThread(Object result) throws Exception {
								MLog.d("PurchaseConfirm purcahseClick OnClickListener onClick thread finish");
								if (result instanceof UserReferenceResBean) {
									if (((UserReferenceResBean) result).haveCoupon(true, "01") && Util.isInAppPurchasePayment(mDefaultPayCategory, mDefaultPayMethod)) {
										PurchaseConfirm.start(PurchaseConfirm.this, mPurchaseBean, false);
										finish();
									} else {
										mPurchaseBean.setPurchaseConfirm(true);
										mPurchase = new Purchase(PurchaseConfirm.this, mPurchaseBean, null);
										mPurchase.execute(true);
									}
								} else if (result instanceof Exception) {
									Exception e = (Exception) result;
									MLog.e(e.getMessage());
									doException(e);
								}
							}
						});
					}
				};
				// The handler, wrapped in a Messenger for the login dialog, replays viewClick when
				// it receives a message.
				PurchaseConfirm.LoginOnClickHandler purchaseConfirmClickHandler = new PurchaseConfirm.LoginOnClickHandler(view, viewClick);
				DialogManager.showLoginDialog(PurchaseConfirm.this, new Messenger(purchaseConfirmClickHandler, 0), null, true);
			}
		}
	};

	/* 閉じるボタン押下時リスナー */
	private View.OnClickListener closeOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MLog.d("PurchaseConfirm closeOnClick");
			finish();
		}
	};

	/* 試聴ダウンロードの実行 */
	private class Listen extends AsyncTask<Void, Void, Object> {
		private boolean mShowDialog;
		private boolean mCloseDialog;
		private boolean mFinish;

		public Listen(boolean showDialog, boolean closeDialog, boolean finish) {
			this.mShowDialog = showDialog;
			this.mCloseDialog = closeDialog;
			this.mFinish = finish;
		}

		/**
		 * Runs the task only when the item allows a preview and reports whether it ran; an
		 * AsyncTask runs once, so each preview builds a new Listen.
		 */
		public boolean customExecute() {
			boolean ret = false;
			if (mPurchaseBean.getListenFlg()) {
				this.execute();
				ret = true;
			}

			return ret;
		}

		@Override
		protected void onPreExecute() {
			if (this.mShowDialog) {
				// The dialog is created once and reused; it is closed first so show is not stacked
				// on an open dialog.
				if (mLoadingDlg == null) {
					mLoadingDlg = new ProgressDialog(PurchaseConfirm.this);
					mLoadingDlg.setIndeterminate(true);
					mLoadingDlg.setMessage(getString(R.string.COMMON_STR_LISTEN_DATA_READING));
				}
				closeDialog();
				mLoadingDlg.show();
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object ret;
			try {
				// 試聴ダウンロードAPI実行
				ListenDownloadParamBean listenDownloadParamBean = new ListenDownloadParamBean();
				listenDownloadParamBean.materialNo = mPurchaseBean.getSourceMaterialNo();
				MoraHttpController mhc = new MoraHttpController(
						Http.Method.POST,
						Property.getMapfServer(),
						Property.getListenDownloadDo(),
						listenDownloadParamBean);
				mhc.setHeaderListenAuth();
				ret = mhc.getBean(ListenDownloadResBean.class);
			} catch (Exception e) {
				ret = e;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (this.mCloseDialog) {
				closeDialog();
			}

			// ストリーム音楽再生
			if (result instanceof ListenDownloadResBean) {
				ListenDownloadResBean listenDownloadResBean = (ListenDownloadResBean) result;
				MLog.d("PurchaseConfirm listenURL:" + listenDownloadResBean.listenUrl);
				// Anything other than type 3 is streamed through a new MediaPlayer prepared
				// asynchronously, with the screen kept awake until clearAudioPlayer; type 3 opens
				// the video player with the URL and title.
				if (mPurchaseBean.getContentType() != 0x03) {
					try {

						mAudioPlayer = new MediaPlayer();
						// STREAM再生
						mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// 音楽再生準備
						mAudioPlayer.setDataSource(listenDownloadResBean.listenUrl);
						mAudioPlayer.setOnPreparedListener(PurchaseConfirm.this);
						// 再生完了イベント
						mAudioPlayer.setOnCompletionListener(PurchaseConfirm.this);
						mAudioPlayer.setOnErrorListener(PurchaseConfirm.this);
						mAudioPlayer.prepareAsync();
						// スリープ状態の制御
						setSleepMode(true);
					} catch (Exception e) {
						MLog.e(e.getMessage());
						doException(e);
					}
				} else { // 映像の場合は、動画再生アクティビティを起動
					// 動画再生アクティビティを起動
					Intent videoPlayer = new Intent(PurchaseConfirm.this, NewVideoPlayer.class);
					videoPlayer.putExtra("listenURL", listenDownloadResBean.listenUrl);
					videoPlayer.putExtra("listenTitle", mContentTitle);
					startActivity(videoPlayer);
					if (this.mFinish) {
						finish();
					}
				}
			} else if (result instanceof Exception) {
				// Result kind 3204 shows its own alert and stops there; every other error goes to
				// doException.
				closeDialog();
				Exception e = (Exception) result;
				MLog.e(e.getMessage());

				if (e instanceof MAPFException) {
					MAPFException mapfE = (MAPFException) e;
					int errCode = ResultCode.getKind(mapfE);
					switch (errCode) {
					case 3204:
						DialogManager.alert(
								R.string.ERR_MSG_MATERIAL_NO,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						return;
					default:
						break;
					}
				}
				MLog.e(e.getMessage(), e);
				doException(e);
			}
		}
	}

	@Override
	public void showErrDialogRetryOKClick(Exception e) {
		// リトライ、キャンセルが表示されるExceptionの場合
		if (e instanceof MAPFException) {
			MAPFException mapfE = (MAPFException) e;
			int errCode = ResultCode.getKind(mapfE);
			switch (errCode) {
			case 1107:
			case 3209:
				// Wi-Fiを無効にして購入を再実行する
				if (this.mPurchase != null) {
					this.mPurchase.executeWithDisableWifi();
				}
				return;
			default:
				break;
			}
		}
		super.showErrDialogRetryOKClick(e);
	}

	@Override
	public void showErrDialogRetryNoClick(Exception e) {
		// リトライ、キャンセルが表示されるExceptionの場合
		if (e instanceof MAPFException) {
			MAPFException mapfE = (MAPFException) e;
			int errCode = ResultCode.getKind(mapfE);
			switch (errCode) {
			case 1107:
			case 3209:
				// なにもしない
				return;
			default:
				break;
			}
		}
		super.showErrDialogRetryNoClick(e);
	}

	@Override
	public void showErrDialogNoticeOKClick(Exception e) {
		if (e instanceof MAPFException) {
			MAPFException mapfE = (MAPFException) e;
			int errCode = ResultCode.getKind(mapfE);
			switch (errCode) {
			case 1103:
				// 購入確認画面を終了する
				finish();
				return;
			default:
				break;
			}
		}
		super.showErrDialogNoticeOKClick(e);
	}

	/**
	 * UI内で利用するAudioFocusのリスナクラス
	 */
	private class MoraAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				// このタイミングで再生が途中だった場合は再生を終了する
				if (mAudioManager != null) {
					mAudioManager.abandonAudioFocus(new MoraAudioFocusChangeListener());
				}
				if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
					clearAudioPlayer();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * ログイン終了後にダイアログを活性化する為のクラス
	 */
	public class LoginOnClickHandler extends Handler {
		private View.OnClickListener mOnClickListener;
		private View mView;

		public LoginOnClickHandler(View view, View.OnClickListener onClickListener) {
			super();
			this.mView = view;
			this.mOnClickListener = onClickListener;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (this.mOnClickListener != null) {
				this.mOnClickListener.onClick(mView);
			}
		}
	}

	/**
	 * 文字列を改行するラジオボタン
	 */
	class CustomRadioButton extends AppCompatRadioButton {
		List<String> mLines = new ArrayList<String>();
		Paint mPaint;
		float mScale;

		public CustomRadioButton(Context context, float textSize) {
			super(context);
			this.setTextSize(textSize);
			mPaint = new Paint();
			mPaint.setTextSize(textSize);
			mScale = context.getResources().getDisplayMetrics().density;
		}

		public void addText(String text) {
			mLines.add(text);
		}

		public void showText() {
			// テキスト表示領域幅算出
			int hspace = getRight() - getLeft() - getCompoundPaddingRight() - getCompoundPaddingLeft();

			// 画面幅の取得
			WindowManager wm = (WindowManager) PurchaseConfirm.this.getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// For example, a 1080 px display with 100 px of padding gives 1080 - 100 - 0.5 =
			// 979.5.
			float textArea = display.getWidth() + hspace - 0.5f; // ◎の直径分

			String text = "";
			int lineSize = mLines.size();
			for (int i = 0; i < lineSize; i++) {
				String line = mLines.get(i);
				// The paint width is scaled by density before comparing; a line measuring 300 at
				// density 3 gives 900, which fits within 979.5.
				if (mPaint.measureText(line) * mScale < textArea) { // この行を追加しても幅が大丈夫なら表示
					text = text + line;
				} else { // 表示領域に収まるまで「...」表示で行の長さを短くする
					// Tries ever shorter prefixes with "..." appended until one fits; if none
					// fits, the line is dropped but its newline is still added.
					for (int j = line.length() - 1; j > 0; j--) {
						String cutline = line.substring(0, j) + "...";
						if (mPaint.measureText(cutline) * mScale < textArea) {
							text = text + cutline;
							break;
						}
					}
				}
				// Newlines go between lines, never after the last one.
				if (i < lineSize - 1) {
					text = text + "\n";
				}
			}
			setText(text);
		}
	}
}
