/*
 * Holds one purchase target, either a whole album or a single track, with its payment, coupon and
 * screen-flow flags, and can be passed as a Serializable. It is filled in one of two ways. build()
 * fetches the package metadata JSON for the stored package URL and uses the stored material number
 * to decide whether the album or one of its tracks is meant. build(int, ...) instead creates the
 * package or track bean directly from the given values. Many getters then read from the package
 * bean when the purchase kind is album and from the track bean otherwise. Most text getters trim
 * their result and turn null into an empty string.
 */
package jp.co.selrolix.moraroid.bean;

import android.content.Context;
import android.net.Uri;

import java.io.Serializable;
import java.net.URI;

import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

/**
 * 購入・購入履歴のリストデータ
 * 
 */
public class PurchaseBean implements Serializable
{
	public static final int PURCHASE_KIND_UNKNOWN = 0; // 購入種別不明

	public static final int PURCHASE_KIND_ALBUM = 1; // アルバム購入

	public static final int PURCHASE_KIND_SINGLE = 2; // シングル購入

	public static final int CONTENT_TYPE_UNKNOWN = 0; // コンテンツ種別不明

	public static final int CONTENT_TYPE_AUDIO_SINGLE = 1; // オーディオ・シングル

	public static final int CONTENT_TYPE_AUDIO_ALBUM = 2; // オーディオ・アルバム

	public static final int CONTENT_TYPE_VIDEO = 3;


	/**
	 * Intent渡し使用用ハッシュキー
	 */
	public static final String INTENTEXTRA_PURCHASE_BEAN = "intent_purchase_bean";

	private static final long serialVersionUID = 450881069028137741L;


	/**
	 * Integer.MIN_VALUE until build() runs. build() then leaves -1 for an album purchase, or the
	 * index of the chosen track within the package's trackList for a single purchase. isValid()
	 * treats MIN_VALUE as not built.
	 */
	private int mTrackPosition = Integer.MIN_VALUE; // 購入データのトラックポジション

	private MusicPackageBean mMusicPackageBean = null;

	private TrackListBean mTrackListBean = null; // アルバムなら先頭のトラックデータ

	private int mPurchaseKind = PURCHASE_KIND_UNKNOWN; // 購入種別

	private String mPackageUrl; // パッケージURL

	private int mMaterialNo; // マテリアルNo

	private String mCouponId = null; // 購入決定で使用するクーポンID

	/**
	 * Integer.MIN_VALUE means no payment method has been chosen, and useCoupon() returns false
	 * while it holds that value.
	 */
	private int mPaymentId = Integer.MIN_VALUE; // 使用するクレジットカードID

	private boolean mIsConnectWiFiTo3G = false; // アルバム購入時に設定中のネットワークから3Gへ切替えを
												// 行ったことを示す

	private boolean isPurchaseConfirm = false; // 購入確認画面を表示したことを示す

	private boolean isShowSamplingFreqCaution = false; // サンプリング周波数変換の注意ダイアログを出す

	private boolean isShowHiresCaution = false; // Hires推奨購入注意ダイアログを出す

	private boolean isShowOnlyCoupon = false; // クーポン利用だけの注意ダイアログを出す

	/**
	 * Set to true when a build method reaches its end without throwing; a build that throws does
	 * not set it.
	 */
	private boolean mIsBuild;


	/**
	 * コンストラクタ
	 */
	public PurchaseBean()
	{
		mIsBuild = false;
	}


	/**
	 * コンストラクタ
	 * 
	 * @param packageUrl
	 * @param materialNo
	 */
	public PurchaseBean(String packageUrl, int materialNo)
	{
		// build() later reads these two values: the URL locates the package metadata, and the
		// material number decides album versus track.
		this.mPackageUrl = packageUrl;
		this.mMaterialNo = materialNo;
		mIsBuild = false;
	}


	/**
	 * 全ての値が設定されている場合のBean構築
	 * 
	 * @param purchaseKind
	 * @param paymentId
	 * @param materialNo
	 * @param price
	 * @param priceWithoutTax
	 * @param labelCode
	 * @param title
	 * @param artistName
	 * @param prFlg
	 * @throws Exception
	 */
	public void build(
		int purchaseKind, int paymentId, int materialNo, int price, int priceWithoutTax,
		String labelCode, String title, String artistName, String prFlg) throws Exception
	{
		// Only the album and single kinds are accepted, and any other value throws before mIsBuild
		// is set. This overload fills only the bean that matches the kind and leaves
		// mTrackPosition unchanged.
		switch (purchaseKind) {
		case PURCHASE_KIND_ALBUM:
			// アルバム購入
			mMusicPackageBean = new MusicPackageBean();
			// 購入種別
			mPurchaseKind = PURCHASE_KIND_ALBUM;
			// 支払方法ID
			mPaymentId = paymentId;
			// MusicPackageBean へセット
			mMusicPackageBean.materialNo = materialNo;
			mMusicPackageBean.price = price;
			mMusicPackageBean.priceWithoutTax = priceWithoutTax;
			mMusicPackageBean.labelCode = labelCode;
			mMusicPackageBean.title = title;
			mMusicPackageBean.artistName = artistName;
			mMusicPackageBean.prFlg = prFlg;
			break;
		case PURCHASE_KIND_SINGLE:
			// シングル購入
			mTrackListBean = new TrackListBean();
			// 購入種別
			mPurchaseKind = PURCHASE_KIND_SINGLE;
			// 支払方法ID
			mPaymentId = paymentId;
			// TrackListBean へセット
			mTrackListBean.materialNo = materialNo;
			mTrackListBean.price = price;
			mTrackListBean.priceWithoutTax = priceWithoutTax;
			mTrackListBean.labelCode = labelCode;
			mTrackListBean.title = title;
			mTrackListBean.artistName = artistName;
			mTrackListBean.prFlg = prFlg;
			break;
		default:
			throw new Exception("PurchaseBean unKnown purchaseKind:" + purchaseKind);
		}
		mIsBuild = true;
	}


	/**
	 * PackageUrl, MaterialNo からパッケージデータを取得し購入データの構築を行う
	 * 
	 * @throws Exception
	 */
	public void build() throws Exception
	{
		// The metadata URL is the stored package URL with the suffix from Property appended. A
		// string that is not a valid URI makes the URI constructor throw URISyntaxException, which
		// propagates to the caller.
		URI uri = new URI(mPackageUrl + Property.getPackageMetaJson());
		MLog.d("ver_1.0.0:PurchaseBean uri:" + uri.toString());
		StaticInfo.updateLastHttpAccessTime();
		MoraHttpController mhc =
				new MoraHttpController(uri.toString());
		// getBean maps the response onto a MusicPackageBean, and a null result is treated below as
		// a failed fetch.
		mMusicPackageBean = mhc.getBean(MusicPackageBean.class);

		// メタの取得に失敗した
		if (mMusicPackageBean == null) {
			throw new Exception("MusicPackage is null, packageUrl = " + mPackageUrl);
		}
		// If the requested material number is the package's own, the whole album is being bought;
		// otherwise it must belong to one of the package's tracks.
		if (mMusicPackageBean.materialNo != mMaterialNo) {
			// アルバム内で指定されてきた
			// mMaterialNo からトラックタイトルの materialNo と同じのを MusicPackage から検索
			mTrackListBean = null;
			// The loop index is the field itself, so after a match mTrackPosition holds the
			// track's index. For example, a match at trackList[2] leaves mTrackPosition at 2 and
			// the kind SINGLE. With no match the loop ends with mTrackPosition equal to
			// trackList.length and mTrackListBean still null.
			for (mTrackPosition = 0; mTrackPosition < mMusicPackageBean.trackList.length; mTrackPosition++) {
				if (mMusicPackageBean.trackList[mTrackPosition].materialNo == mMaterialNo) {
					mTrackListBean = mMusicPackageBean.trackList[mTrackPosition];
					mPurchaseKind = PURCHASE_KIND_SINGLE;
					break;
				}
			}

			// そんな素材は無い
			if (mTrackListBean == null) {
				// Throwing here leaves mIsBuild unchanged, although mMusicPackageBean and
				// mTrackPosition have already been overwritten.
				throw new Exception("Invalid parameter, packageUrl = " + mPackageUrl
						+ ", materialNo = " + mMaterialNo);
			}
		} else {
			// アルバム購入で指定されてきた
			// とりあえず第一トラック目を指定
			mTrackListBean = mMusicPackageBean.trackList[0];
			// -1 is what getTrackPosition() reports for an album. Taking trackList[0] requires the
			// package to list at least one track.
			mTrackPosition = -1;
			mPurchaseKind = PURCHASE_KIND_ALBUM;
		}

		// Set only after both beans are resolved, so a throw earlier in the method never marks the
		// bean as built.
		mIsBuild = true;
		MLog.d("PurchaseBean:build MusicPackageBean.title = " + mMusicPackageBean.title);
		MLog.d("PurchaseBean:build MusicPackageBean.materialNo = "
				+ mMusicPackageBean.materialNo);
		MLog.d("PurchaseBean:build TrackListBean.title = " + mTrackListBean.title);
		MLog.d("PurchaseBean:build TrackListBean.materialNo = " + mTrackListBean.materialNo);
		MLog.d("PurchaseBean:build trackPosition = " + mTrackPosition);
		MLog.d("PurchaseBean:build purchaeKind = " + mPurchaseKind);
	}


	/**
	 * buildメソッドが呼ばれた状態かどうか
	 * 
	 * @return isBuild状態であればtrue
	 */
	public boolean isBuild()
	{
		return this.mIsBuild;
	}


	/**
	 * クーポン発行権がある状態かを返す
	 * 
	 * @return クーポン発権がある状態の場合はtrue
	 */
	public boolean isCallCoupon()
	{
		// The package bean's callCoupon counts as set only when it is exactly "1"; null or any
		// other string gives false. It is read from the package bean whatever the purchase kind.
		return ("1".equals(mMusicPackageBean.callCoupon));
	}


	/**
	 * クーポン購入不可かどうかチェック
	 * 
	 * @return クーポン購入不可な場合はtrue、可能な場合はfalse
	 */
	public boolean isCouponProduct()
	{
		// Album purchases read the package's flag and every other kind reads the track's; only the
		// string "1" returns true.
		String flg = (mPurchaseKind == PURCHASE_KIND_ALBUM)
				? mMusicPackageBean.couponProduct : mTrackListBean.couponProduct;
		if ("1".equals(flg)) {
			// クーポン購入不可
			return true;
		}
		return false;
	}


	/**
	 * メディアフォーマットNoを返す
	 * 
	 * @return
	 */
	public int getMediaFormatNo()
	{
		// Any kind other than album, including unknown, reads the track bean.
		return (mPurchaseKind == PURCHASE_KIND_ALBUM) ? mMusicPackageBean.mediaFormatNo
				: mTrackListBean.mediaFormatNo;
	}


	/**
	 * メディアフォーマット表記の種別を返す(1:AAC 2:AVC 10:FLAC 11:DSD)
	 */
	public int getMediaFormatTextType()
	{
		// The media flag comes from the same bean as the format number, so Util receives a
		// matching pair.
		return Util.getMediaFormatTextType(getMediaFormatNo(),
				(mPurchaseKind == PURCHASE_KIND_ALBUM) ? mMusicPackageBean.mediaFlg : mTrackListBean.mediaFlg);
	}


	/**
	 * メディアフォーマット表記を返す
	 * 
	 * @param textType 表記の種別(getMediaFormatTextType)
	 */
	public String getMediaFormatText(final int textType)
	{
		final String bitPerSample = (mPurchaseKind == PURCHASE_KIND_ALBUM) ? mMusicPackageBean.bitPerSample
				: mTrackListBean.bitPerSample;
		// Values 11, 10 and 2 select DSD, FLAC and AVC text, and every other value, including 1,
		// falls through to AAC. The DSD and FLAC texts combine sampling frequency and bit depth,
		// separated by " | ".
		switch (textType) {
		case 11:
			return Util.getDsdText(false, ((mPurchaseKind == PURCHASE_KIND_ALBUM) ? mMusicPackageBean : mTrackListBean).mediaType,
					getSamplingFreq(), bitPerSample, " | ");
		case 10:
			return Util.getFlacText(getSamplingFreq(), bitPerSample, " | ");
		case 2:
			return Util.getAvcText();
		default:
			return Util.getAacText();
		}
	}


	/**
	 * サンプリング周波数を返す
	 */
	public int getSamplingFreq()
	{
		return (mPurchaseKind == PURCHASE_KIND_ALBUM) ? mMusicPackageBean.samplingFreq
				: mTrackListBean.samplingFreq;
	}


	/**
	 * コンストラクタで渡されたpackageURLを返す
	 * 
	 * @return
	 */
	public String getSourcePackageUrl()
	{
		// Unlike getPackageUrl(), this returns the constructor value untouched: not trimmed,
		// possibly null, and independent of build().
		return mPackageUrl;
	}


	/**
	 * コンストラクタで渡されたmaterialNoを返す
	 * 
	 * @return
	 */
	public int getSourceMaterialNo()
	{
		return mMaterialNo;
	}


	/**
	 * トラックポジション取得
	 * 
	 * @return
	 */
	public int getTrackPosition()
	{
		return mTrackPosition;
	}


	/**
	 * MusicPackageBean取得
	 * 
	 * @return
	 */
	public MusicPackageBean getMusicPackageBean()
	{
		return mMusicPackageBean;
	}


	/**
	 * TrackListBean取得
	 * 
	 * @return
	 */
	public TrackListBean getTrackListBean()
	{
		return mTrackListBean;
	}


	/**
	 * 購入種別取得
	 * 
	 * @return
	 */
	public int getPurchaseKind()
	{
		return mPurchaseKind;
	}


	/**
	 * Normalises text for the getters: null becomes "" and other strings are trimmed, so callers
	 * can display the result without a null check.
	 */
	private String getReturnValue(String value)
	{
		if (value != null) {
			value = value.trim();
		} else {
			value = "";
		}
		return value;
	}


	/**
	 * コンテンツ種別の取得
	 * 
	 * @return コンテンツ種別
	 */
	public int getContentType()
	{
		// Album purchases are always audio albums. For singles, Util.isMediaFlg maps the track's
		// media flag: 1 gives audio single and 2 gives video. Any other result, or an unknown
		// purchase kind, stays CONTENT_TYPE_UNKNOWN.
		int ret = CONTENT_TYPE_UNKNOWN;
		switch (mPurchaseKind) {
		case PURCHASE_KIND_ALBUM:
			ret = CONTENT_TYPE_AUDIO_ALBUM;
			break;

		case PURCHASE_KIND_SINGLE:
			switch (Util.isMediaFlg(mTrackListBean.mediaFlg)) {
			case 1:
				// オーディオ・シングル
				ret = CONTENT_TYPE_AUDIO_SINGLE;
				break;

			case 2:
				// ビデオ
				ret = CONTENT_TYPE_VIDEO;
				break;
			}
			break;
		}

		return ret;
	}


	/**
	 * タイトル取得
	 * 
	 * @return タイトル
	 */
	public String getTitle()
	{
		// An unknown purchase kind leaves ret null, which getReturnValue turns into an empty
		// string.
		String ret = null;
		switch (mPurchaseKind) {
		case PURCHASE_KIND_ALBUM:
			ret = mMusicPackageBean.title;
			break;
		case PURCHASE_KIND_SINGLE:
			ret = mTrackListBean.title;
			break;
		}
		ret = getReturnValue(ret);
		return ret;
	}


	/**
	 * アーティスト名を取得
	 * 
	 * @return アーチィスト名
	 */
	public String getArtistName()
	{
		String ret = null;
		switch (mPurchaseKind) {
		case PURCHASE_KIND_ALBUM:
			ret = mMusicPackageBean.artistName;
			break;
		case PURCHASE_KIND_SINGLE:
			ret = mTrackListBean.artistName;
			break;
		}

		ret = getReturnValue(ret);
		return ret;
	}


	/**
	 * 価格取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 価格
	 */
	public String getPriceString(final Context context)
	{
		String ret = null;
		try {
			switch (mPurchaseKind) {
			case PURCHASE_KIND_ALBUM:
				// When Util.isPrFlag reports a free-play item, the zero-price resource is shown
				// instead of the price; otherwise the price is formatted by Util.getMoneyComma. In
				// both cases the currency resource is appended.
				if (Util.isPrFlag(mMusicPackageBean.prFlg)) {
					// 無料再生項目
					ret = context.getString(R.string.COMMON_STR_MONEY_ZERO_EN)
							+ context.getString(R.string.COMMON_STR_MONEY_EN);
				} else {
					ret = Util.getMoneyComma(mMusicPackageBean.price)
							+ context.getString(R.string.COMMON_STR_MONEY_EN);
				}
				break;
			case PURCHASE_KIND_SINGLE:
				if (Util.isPrFlag(mTrackListBean.prFlg)) {
					// 無料再生項目
					ret = context.getString(R.string.COMMON_STR_MONEY_ZERO_EN)
							+ context.getString(R.string.COMMON_STR_MONEY_EN);
				} else {
					ret = Util.getMoneyComma(mTrackListBean.price)
							+ context.getString(R.string.COMMON_STR_MONEY_EN);
				}
				break;
			}
		} catch (Exception e) {
		}

		// Any exception in the switch is swallowed and leaves ret null, so the caller receives an
		// empty string rather than an error.
		ret = getReturnValue(ret);
		return ret;
	}


	/**
	 * 公開日の取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 公開日
	 */
	public String getStartDateString(final Context context)
	{
		String ret = null;
		try {
			switch (mPurchaseKind) {
			case PURCHASE_KIND_ALBUM:
				// The date label resource and the output of Util.getOnlyDateStr are joined with a
				// space. As in getPriceString, a failure yields an empty string.
				ret = context.getString(R.string.COMMON_STR_START_DATE) + " "
						+ Util.getOnlyDateStr(mMusicPackageBean.startDate);
				break;
			case PURCHASE_KIND_SINGLE:
				ret = context.getString(R.string.COMMON_STR_START_DATE) + " "
						+ Util.getOnlyDateStr(mTrackListBean.startDate);
				break;
			}
		} catch (Exception e) {
		}

		ret = getReturnValue(ret);
		return ret;
	}


	/**
	 * 視聴フラグ取得
	 * 
	 * @return 視聴フラグ
	 */
	public boolean getListenFlg()
	{
		boolean ret = false;
		switch (mPurchaseKind) {
		case PURCHASE_KIND_ALBUM:
			// アルバムは常に視聴不可扱い
			ret = false;
			break;

		case PURCHASE_KIND_SINGLE:
			// Only singles consult the track's listen flag.
			ret = Util.isListen(mTrackListBean.listenFlg);
			break;
		}
		return ret;
	}


	/**
	 * PackageURL 取得
	 * 
	 * @return PackageURL
	 */
	public String getPackageUrl()
	{
		String ret = null;
		switch (mPurchaseKind) {
		case PURCHASE_KIND_ALBUM:
			ret = mMusicPackageBean.packageUrl;
			break;
		case PURCHASE_KIND_SINGLE:
			// トラックに無ければパッケージのURLを使う
			ret = (mTrackListBean.packageUrl != null)
					? mTrackListBean.packageUrl : mMusicPackageBean.packageUrl;
			break;
		}
		ret = getReturnValue(ret);
		return ret;
	}


	/**
	 * アルバムジャケ写URL取得
	 * 
	 * @return URIフルURL、画像が無い場合はnull
	 */
	public Uri getFullSizeImegeUrl()
	{
		// The image path is appended to the package URL. When fullsizeimage is null, null is
		// returned instead of a parsed Uri.
		String urlStr = mMusicPackageBean.packageUrl + mMusicPackageBean.fullsizeimage;
		return mMusicPackageBean.fullsizeimage != null ? Uri.parse(urlStr) : null;
	}


	/**
	 * パッケージコメント取得
	 * 
	 * @return パッケージコメント
	 */
	public String getPackageComment(final boolean isLicenseProduct)
	{
		String ret = mMusicPackageBean.packageComment;
		ret = getReturnValue(ret);
		return ret;
	}


	/**
	 * 楽曲コメント取得
	 * 
	 * @param isLicenseProduct
	 *            権利保留商品ならtrue
	 * @return 楽曲コメント
	 */
	public String getMusicComment(final boolean isLicenseProduct)
	{
		// 権利保留商品のアルバムは楽曲コメントを出さない
		String ret = null;
		switch (mPurchaseKind) {
		case PURCHASE_KIND_ALBUM:
			if (!isLicenseProduct) {
				ret = mMusicPackageBean.musicComment;
			}
			break;
		case PURCHASE_KIND_SINGLE:
			ret = mTrackListBean.musicComment;
			break;
		}
		ret = getReturnValue(ret);
		return ret;
	}


	/**
	 * 再生時間を文字列で取得
	 * 
	 * @return 再生時間
	 */
	public String getDurationString(final Context context, final boolean isLicenseProduct)
	{
		// 権利保留商品のアルバムはトータル演奏時間を出さない
		String ret = null;
		try {
			switch (mPurchaseKind) {
			case PURCHASE_KIND_ALBUM:
				if (!isLicenseProduct) {
					ret = context.getString(R.string.COMMON_STR_PLAY_TIME) + " "
							+ Util.getSecToMin(mMusicPackageBean.duration);
				}
				break;
			case PURCHASE_KIND_SINGLE:
				ret = context.getString(R.string.COMMON_STR_PLAY_TIME) + " "
						+ Util.getSecToMin(mTrackListBean.duration);
				break;
			}
		} catch (Exception e) {
		}

		ret = getReturnValue(ret);
		return ret;
	}


	/**
	 * タイアップの取得
	 * 
	 * @return タイアップ文字列
	 */
	public String getTie()
	{
		String ret = null;

		switch (mPurchaseKind) {
		case PURCHASE_KIND_ALBUM:
			ret = mMusicPackageBean.tie;
			break;
		case PURCHASE_KIND_SINGLE:
			ret = mTrackListBean.tie;
			break;
		}

		ret = getReturnValue(ret);
		return ret;
	}


	/**
	 * 配信中・配信予定か
	 * 
	 * @return true 配信中・配信予定
	 */
	public boolean isDist()
	{
		boolean ret = false;
		try {
			switch (mPurchaseKind) {
			case PURCHASE_KIND_ALBUM:
				// Counts as distributing only when Util.isDist accepts the flag and
				// Util.isDispDate accepts the start and end dates. An exception in either check
				// leaves the result false.
				if (Util.isDist(mMusicPackageBean.distFlg) &&
						Util.isDispDate(mMusicPackageBean.startDate, mMusicPackageBean.endDate)) {
					ret = true;
				}
				break;
			case PURCHASE_KIND_SINGLE:
				if (Util.isDist(mTrackListBean.distFlg) &&
						Util.isDispDate(mTrackListBean.startDate, mTrackListBean.endDate)) {
					ret = true;
				}
				break;
			}
		} catch (Exception e) {
		}

		return ret;
	}


	/**
	 * The coupon and the payment method are set together because useCoupon() needs both.
	 */
	public void setCoupon(String couponId, int paymentId)
	{
		mCouponId = couponId;
		mPaymentId = paymentId;
	}


	public boolean useCoupon()
	{
		// A coupon is in use only when its ID is non-null and non-empty and a payment method has
		// been set. For example, setCoupon("A1", Integer.MIN_VALUE) still gives false.
		if (mCouponId == null) {
			return false;
		}

		if ("".equals(mCouponId)) {
			return false;
		}

		if (mPaymentId == Integer.MIN_VALUE) {
			return false;
		}

		return true;
	}


	public String getCouponId()
	{
		// Passes through getReturnValue, so an unset coupon comes back as an empty string.
		return getReturnValue(mCouponId);
	}


	public void setPaymentId(int paymentId)
	{
		mPaymentId = paymentId;
	}


	public int getPaymentId()
	{
		return mPaymentId;
	}


	/**
	 * 正当なデータか
	 * 
	 * @return
	 */
	public boolean isValid()
	{
		// mTrackPosition is assigned only in build(), so this check passes only after build() has
		// resolved a package. The remaining checks require both beans and a known purchase kind.
		if (mTrackPosition == Integer.MIN_VALUE) {
			return false;
		}
		if (mMusicPackageBean == null) {
			return false;
		}
		if (mTrackListBean == null) {
			return false;
		}
		if (mPurchaseKind == PURCHASE_KIND_UNKNOWN) {
			return false;
		}
		return true;
	}


	/**
	 * アルバム購入時に設定中のネットワークから3Gへ切替えを行ったことを示す
	 * 
	 * @return 3Gへ切り替えを行ったことを示す
	 */
	public boolean getIsConnectWiFiTo3G()
	{
		return mIsConnectWiFiTo3G;
	}


	/**
	 * アルバム購入時に設定中のネットワークから3Gへ切替えを行ったことを示す
	 * 
	 * @param is3G
	 *            3Gへ切り替えを行ったことを示す
	 */
	public void setConnectWiFiTo3G(final boolean is3G)
	{
		mIsConnectWiFiTo3G = is3G;
	}


	/**
	 * 購入確認画面を表示したことを示す
	 * 
	 * @return 購入確認画面を表示したことを示す
	 */
	public boolean getIsPurchaseConfirm()
	{
		return isPurchaseConfirm;
	}


	/**
	 * 購入確認画面を表示したことを示す
	 * 
	 * @param isPurchaseConfirm
	 *            購入確認画面を表示したことを示す
	 */
	public void setPurchaseConfirm(final boolean isPurchaseConfirm)
	{
		this.isPurchaseConfirm = isPurchaseConfirm;
	}


	/**
	 * サンプリング周波数変換の注意ダイアログを出すかどうか
	 * 
	 * @return サンプリング周波数変換の注意ダイアログを出すかどうか
	 */
	public boolean isShowSamplingFreqCaution()
	{
		return isShowSamplingFreqCaution;
	}


	/**
	 * サンプリング周波数変換の注意ダイアログを出すかどうかを設定
	 * 
	 * @param isShowSamplingFreqCaution
	 *            サンプリング周波数変換の注意ダイアログを出すかどうか
	 */
	public void setShowSamplingFreqCaution(final boolean isShowSamplingFreqCaution)
	{
		this.isShowSamplingFreqCaution = isShowSamplingFreqCaution;
	}


	/**
	 * Hires推奨購入注意ダイアログを出すかどうか
	 * 
	 * @return Hires推奨購入注意ダイアログを出すかどうか
	 */
	public boolean isShowHiresCaution()
	{
		return isShowHiresCaution;
	}


	/**
	 * Hires推奨購入注意ダイアログを出すかどうかを設定
	 * 
	 * @param isShowHiresCaution
	 *            Hires推奨購入注意ダイアログを出すかどうか
	 */
	public void setShowHiresCaution(final boolean isShowHiresCaution)
	{
		this.isShowHiresCaution = isShowHiresCaution;
	}


	/**
	 * クーポン利用だけの注意ダイアログを出すかどうか
	 * 
	 * @return クーポン利用だけの注意ダイアログを出すかどうか
	 */
	public boolean isShowOnlyCoupon()
	{
		return isShowOnlyCoupon;
	}


	/**
	 * クーポン利用だけの注意ダイアログを出すかどうかを設定
	 * 
	 * @param isShowOnlyCoupon
	 *            クーポン利用だけの注意ダイアログを出すかどうか
	 */
	public void setShowOnlyCoupon(final boolean isShowOnlyCoupon)
	{
		this.isShowOnlyCoupon = isShowOnlyCoupon;
	}
}
