/*
 * Holds one track entry from a store search response and converts it into a TrackListBean.
 * convertTrackListBean copies title, price, duration, label, PR, listen and tie-up fields, keeps
 * startDate only when Util.isDist accepts distFlg, and stores mediaFlg only when it parses to 1 or
 * 2. The list image is taken relative to packageUrl, and only mediaFormatNo may fail to parse
 * without aborting; every other exception, like an unknown mediaFlg, yields null.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;

/**
 * 新譜・キャンペーンVIEW、アーティストページ、SEARCH検索などのストア情報（楽曲）
 */
public class StoreSearchTrackResultBean implements BaseBean {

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
	 * 種類
	 */
	public String mediaFlg;
	
    /**
     * 素材コード
     */
	public int materialNo = Integer.MIN_VALUE;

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
	 * クーポン対象商品
	 */
	public String couponProduct;

	/**
	 * 配布開始日
	 */
	public String startDate;

	/**
	 * 配布終了日
	 */
	public String endDate;

	/**
	 * パッケージNo.
	 */
	public int packageNo = Integer.MIN_VALUE;

	/**
	 * トラックNO
	 */
	public int trackNo = Integer.MIN_VALUE;

	/**
	 * アルバムタイトル
	 */
	public String packageTitle;

	/**
	 * アルバムタイトル名（読み）
	 */
	public String packageTitleKana;

	/**
	 * 音楽タイトル
	 */
	public String trackTitle;

	/**
	 * 音楽タイトル（読み）
	 */
	public String trackTitleKana;

	/**
	 * 音楽価格
	 */
	public int price = Integer.MIN_VALUE;

	/**
	 * 割引前の価格
	 */
	public int priceWithoutTax = Integer.MIN_VALUE;

	/**
	 * 楽曲秒数
	 */
	public int duration = Integer.MIN_VALUE;

	/**
	 * PRフラグ
	 */
	public String prFlg;

	/**
	 * 配信状態
	 * 00：非配信/01：審査中/02：配信
	 */
	public String distFlg;
	
	/**
	 * 聴取フラグ
	 */
	public String listenFlg;
	
	/**
	 * 配信パートNo
	 */
	public String distPartNo;
	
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
	 * タイアップ情報
	 */
	public String tieupInfo;

	/**
	 * ミュージックコメント
	 */
	public String musicComment;

	/**
	 * 新着フラグ
	 */
	public String newFlg;
	
	/**
	 * TrackListBeanに変換
	 * @return 変換後の値
	 */
	public TrackListBean convertTrackListBean() {

		TrackListBean track = new TrackListBean();
		try {
			track.materialNo = materialNo;
			track.packageUrl = packageUrl;
			track.artistName = artistName;
			track.artistNameKana = artistNameKana;
			track.title = trackTitle;
			track.titleKana = trackTitleKana;
			// 配信フラグが配信中ではない場合キャッシュに影響がないように開始日をnullとする
			if (Util.isDist(distFlg)) {
				track.startDate = startDate;
			} else {
				track.startDate = null;
			}
			track.price = price;
			track.duration = duration;
			track.priceWithoutTax = priceWithoutTax;
			track.labelCode = labelCode;
			track.prFlg = prFlg;
			track.artistNo = artistNo;
			track.listenFlg = listenFlg;

			// A null or non-numeric mediaFlg makes parseInt throw, caught below as a null return;
			// a value such as "3" parses but fails the 1-or-2 check, is logged, and also returns
			// null.
			int mediaFlgInt = Integer.parseInt(mediaFlg);

			if (mediaFlgInt == 1 || mediaFlgInt == 2) {
				// 通常のフラグ、PASS
				track.mediaFlg = mediaFlg;

			} else {
				// 未定義のフラグ、想定外のためエラー
				MLog.e("convertTrackListBean error: unknown MediaFlg mediaFlg:" + mediaFlg);
				return null;
			}

			track.fullsizeimage = fullsizeimage;

			if (weblistsizeimage != null
				&& weblistsizeimage.length() > track.packageUrl.length()) {
				// Keeps the characters after packageUrl's length, e.g. a 10-character packageUrl
				// and a 20-character weblistsizeimage leave the last 10; only the lengths are
				// compared, and a null packageUrl throws into the outer catch.
				track.listimage = weblistsizeimage.substring(track.packageUrl.length() );

			} else {
				// An empty string, not null, marks a missing or too-short list image.
				track.listimage = "";
			}

			track.musicComment = musicComment;
			track.tie = tieupInfo;

			// The nested catch keeps a bad mediaFormatNo from discarding the whole track: the
			// error is logged and the TrackListBean value for that field stays as it was.
			try {
				track.mediaFormatNo = Integer.parseInt(mediaFormatNo);
			} catch (Exception e) {
				MLog.e("mediaFormatNo parseInt error:" + e.getMessage(), e);
			}

			track.mediaType = mediaType;

			track.couponProduct = couponProduct;

		} catch (Exception e) {
			MLog.e("convertTrackListBean error:" + e.getMessage(), e);
			return null;
		}

		return track;
	}

}
