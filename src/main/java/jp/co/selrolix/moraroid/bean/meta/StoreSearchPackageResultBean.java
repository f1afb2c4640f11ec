/*
 * Holds one package (album) entry from a store search response and converts it into a
 * MusicPackageBean. convertMusicPackageBean copies the listing fields across, keeps startDate only
 * when Util.isDist accepts distFlg, accepts only a mediaFlg that parses to 1 or 2, and cuts the
 * list image path relative to packageUrl. Numeric fields default to Integer.MIN_VALUE until
 * filled. Any failure other than a bad mediaFormatNo makes the method return null.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;
import jp.co.selrolix.moraroid.bean.MusicPackageBean;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * 新譜・キャンペーンVIEW、アーティストページ、SEARCH検索などのストア情報（パッケージ）
 */
public class StoreSearchPackageResultBean implements BaseBean {

	/**
	 * PR表示タイプ
	 */
	public int viewType = 0;
	
	/**
	 * アーティストNo.
	 */
	public int artistNo = Integer.MIN_VALUE;

	/**
	 * アーティスト名
	 */
	public String artistName;

	/**
	 * アーティスト名（読み）
	 */
	public String artistNameKana;

	/**
	 * アーティスト頭文字
	 */
	public String capitalLetter;
	
	/**
	 * アーティストページフラグ
	 */
	public String artistPageFlg;

	/**
	 * ラベルコード
	 */
	public String labelCode;

	/**
	 * パッケージID
	 */
	public String packageId;

	/**
	 * 素材コード
	 */
	public int materialNo = Integer.MIN_VALUE;

	/**
	 * パッケージタイトル
	 */
	public String packageTitle;

	/**
	 * パッケージタイトル（読み）
	 */
	public String packageTitleKana;

	/**
	 * 種類
	 */
	public String mediaFlg;

	/**
	 * 素材フォーマット番号
	 */
	public String mediaFormatNo;

	/**
	 * 素材タイプ
	 */
	public int mediaType = Integer.MIN_VALUE;

	/**
	 * 素材パス
	 */
	public String packageUrl;

	/**
	 * リスト画像（公開）
	 */
	public String weblistsizeimage;

	/**
	 * フルサイズ画像（公開）
	 */
	public String fullsizeimage;

	/**
	 * キーワード
	 */
	public String keyWord1;

	/**
	 * キーワード2
	 */
	public String keyWord2;

	/**
	 * 新着フラグ
	 */
	public String newFlg;

	/**
	 * クーポン情報詳細
	 */
	public String containCoupon;

	/**
	 * クーポン対象商品
	 */
	public String couponProduct;

	/**
	 * パッケージ価格
	 */
	public int price = Integer.MIN_VALUE;

	/**
	 * 割引前価格
	 */
	public int priceWithoutTax = Integer.MIN_VALUE;

	/**
	 * パッケージ曲数
	 */
	public int packageTrack = Integer.MIN_VALUE;

	/**
	 * 配布開始日
	 */
	public String startDate;

	/**
	 * 配布終了日
	 */
	public String endDate;

	/**
	 * 配布表示開始日
	 */
	public String dispStartDate;

	/**
	 * ビット/サンプル
	 */
	public String bitPerSample;

	/**
	 * サンプリングレート
	 */
	public int samplingFreq = Integer.MIN_VALUE;
	
	/**
	 * チャンネル構成
	 * 1：モノラル
	 * 2：ステレオ
	 */
	public String channelConf;

	/**
	 * 解説
	 */
	public String packageComment;

	/**
	 * 配信状態
	 * 00：非配信/01：審査中/02：配信
	 */
	public String distFlg;

	/**
	 * 配信パートNo
	 */
	public String distPartNo;

	/**
	 * MusicPackegeBeanに変換
	 * @return 変換後の値
	 */
	public MusicPackageBean convertMusicPackageBean() {

		MusicPackageBean musicPackage = new MusicPackageBean();
		try {
			musicPackage.materialNo = materialNo;
			musicPackage.packageUrl = packageUrl;
			musicPackage.artistName = artistName;
			musicPackage.artistNameKana = artistNameKana;
			musicPackage.title = packageTitle;
			musicPackage.titleKana = packageTitleKana;
			// 配信フラグが配信中ではない場合キャッシュに影響がないように開始日をnullとする
			if (Util.isDist(distFlg)) {
				musicPackage.startDate = startDate;
			} else {
				musicPackage.startDate = null;
			}
			musicPackage.price = price;
			musicPackage.priceWithoutTax = priceWithoutTax;
			musicPackage.labelCode = labelCode;
			musicPackage.artistNo = artistNo;

			// Integer.parseInt throws for a null or non-numeric mediaFlg, which the outer catch
			// turns into a null result; on success the original string is kept, so "01" parses to
			// 1, passes, and is stored as "01".
			int mediaFlgInt = Integer.parseInt(mediaFlg);

			if (mediaFlgInt == 1 || mediaFlgInt == 2) {
				// 通常のフラグ、PASS
				musicPackage.mediaFlg = mediaFlg;

			} else {
				// 未定義のフラグ、想定外のためエラー
				MLog.e("convertTrackListBean error: unknown MediaFlg mediaFlg:" + mediaFlg);
				return null;
			}

			musicPackage.fullsizeimage = fullsizeimage;
			if (weblistsizeimage != null
				&& weblistsizeimage.length() > musicPackage.packageUrl.length()) {
				musicPackage.listimage = weblistsizeimage.substring(musicPackage.packageUrl.length() );

			} else {
				// Covers a missing image or one no longer than packageUrl, storing an empty string
				// rather than null.
				musicPackage.listimage = "";
			}

			musicPackage.musicComment = packageComment;

			// Only this field tolerates a parse failure: a null or non-numeric mediaFormatNo is
			// logged and the conversion carries on without setting it.
			try {
				musicPackage.mediaFormatNo = Integer.parseInt(mediaFormatNo);
			} catch (Exception e) {
				MLog.e("mediaFormatNo parseInt error:" + e.getMessage(), e);
			}

			musicPackage.mediaType = mediaType;

			musicPackage.couponProduct = couponProduct;

		} catch (Exception e) {
			MLog.e("convertTrackListBean error:" + e.getMessage(), e);
			return null;
		}

		return musicPackage;
	}

}
