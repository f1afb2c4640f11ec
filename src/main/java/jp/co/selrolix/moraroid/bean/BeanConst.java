package jp.co.selrolix.moraroid.bean;

/**
 * 汎用ストアApp用のBean層の定義Interface
 */
public interface BeanConst {

	/** 会員情報カテゴリ：未登録 */
	String PAYCATEGORY_NO_REGIST = "00";
	/** 会員情報カテゴリ：CDエディト */
    String PAYCATEGORY_CDEDIT = "01";
	/** 会員情報カテゴリ：プリペイド決済 */
	String PAYCATEGORY_PREPAID = "02";
	/** 会員情報カテゴリ：キャリア決済 */
	String PAYCATEGORY_CARRIER = "03";
	/** 会員情報カテゴリ：提携事業者 */
	String PAYCATEGORY_TEIKEI_JIGYOSYA = "05";
	/** 会員情報カテゴリ：その他 */
	String PAYCATEGORY_OTHER = "99";
	/** 会員情報カテゴリ決済種別：未登録 */
	String PAYMETHOD_NO_REGIST = "00";
	/** 会員情報カテゴリ決済種別：プリペイド決済ネットキャッシュ */
	String PAYMETHOD_PREPAID_NETCASH = "01";
	/** 会員情報カテゴリ決済種別：プリペイド決済ビットキャッシュ */
	String PAYMETHOD_PREPAID_BITCASH = "02";
	/** 会員情報カテゴリ決済種別：プリペイド決済ウェブマネー */
	String PAYMETHOD_PREPAID_WEBMONEY = "03";
	/** 会員情報カテゴリ決済種別：キャリア決済旧SP */
	String PAYMETHOD_CARRIER_OLD_SP = "01";
	/** 会員情報カテゴリ決済種別：キャリア決済au */
	String PAYMETHOD_CARRIER_AU = "03";
	/** 会員情報カテゴリ決済種別：キャリア決済SBM/Y!モバイル */
	String PAYMETHOD_CARRIER_SBM = "04";
	/** 会員情報カテゴリ決済種別：キャリア決済SP */
	String PAYMETHOD_CARRIER_SP = "06";
	/** 会員情報カテゴリ決済種別：CDエディットSP/CDエディット */
	String PAYMETHOD_CDEDIT_CDEDIT = "01";

	/** 会員情報カテゴリ決済種別：提携事業者楽天ID */
	String PAYMETHOD_TEIKEI_JIGYOSYA_RAKUTEN_ID = "01";
	/** 会員情報カテゴリ決済種別：提携事業者YahooWallet */
	String PAYMETHOD_TEIKEI_JIGYOSYA_YAHOO_WALLET = "02";
	/** 会員情報カテゴリ決済種別：その他クーポン */
	String PAYMETHOD_OTHER_COUPON = "01";

	/** 決済情報登録デフォルトフラグ：OFF */
	String PAYMENTREGISTER_DEFAULTFLG_OFF = "0";
	/** 決済情報登録デフォルトフラグ：ON */
	String PAYMENTREGISTER_DEFAULTFLG_ON = "1";

	/** 決済状態クレカ情報なし */
	int PAYMENTSTATUS_CARD_NG = 1;
	/** 決済状態クレカ情報あり */
	int PAYMENTSTATUS_CARD_OK = 0;
	/** 基準：クーポン可否フラグ　ON */
	String PAY_COUPON_ENABLED = "0";
	/** 基準：クーポン可否フラグ　OFF */
	String PAY_COUPON_NOT_ENABLED = "1";
	/** 本登録フラグ：新規本登録会員 */
	String REGISTER_NEW = "1";
	/** 本登録フラグ：更新本登録会員 */
	String REGISTER_UPDATE = "2";
	/** BlackList機種区分：モラアプリ */
	String BLACK_LIST_DEVICEKBN_MORA = "2";
	/** ブロック有効無効：無効 */
	String BLOCK_LEVEL_NONE = "0";
	/** ブロック有効無効：制限有効 */
	String BLOCK_LEVEL_LIMIT = "1";
	/** ブロック有効無効：全面禁止 */
	String BLOCK_LEVEL_ALL = "2";

	/** メールマガジンフラグ：OFF */
	String MAIL_MAGAZIN_OFF = "0";

	/** メールマガジンフラグ：ON */
	String MAIL_MAGAZIN_ON = "1";

	/** BeanConst内で定義したINTEGER型用無効値 */
	int INVALID_INT = Integer.MIN_VALUE;

	/** 共通で使用する無効値：int(Shared Preference用) */
	int INVALID_INT_PREF = 99;

	/** ストアコード */
	String STORE_CODE = "10400010";

	/** セッションID POSTパラメータ */
	String STORE_MORA_SESSION_ID_POST_PARM = "morasessionId";

	/** Cookieセッション */
	String COOKIE_MORA_SESSION_ID = "MORASESSIONID";

	/** アーティストインデックスソート項目：フリガナ */
	int SORT_COLUMN_KANA_DESC = 2;

	/** アーティストインデックスソート項目：カテゴリ開始日時 */
	int SORT_COLUMN_START_DATE = 3;

	/** フラグOn（文字列） */
	String FLG_ON_STRING = "1";

	/** フラグOff（文字列） */
	String FLG_OFF_STRING = "0";

	/** 購入済みアイテム表示期間の最小年 */
	int PURCHASE_HISTORY_MIN_YEAR = 2007;

	/** 年齢SPモード限定情報取得完了フラグ */
	int SPMODE_COMPLETE_FLG = 1;

	/** クーポン商品コード未設定：0 */
	String COUPON_PRODUCT_OFF = "0";

	/** クーポン商品コード設定あり：1 */
	String COUPON_PRODUCT_ON = "1";

	/** クーポン種別：通常購入 */
	String COUPON_TYPE_NORMAL = "01";

	/** クーポン種別：認証鍵 */
	String COUPON_TYPE_AUTH_KEY = "14";

	/** 電話からのクーポン: 1 */
	String CALL_COUPON_ON = "1";

	/** クーポン告知バナーペイメントフラグ */
	int MEDIA_FORMAT_NO_POINT_COUPON = 70;

	/** 今後マイグレーションが必要か判断用：1 */
	String MIGRATION_FLG = "1";

	/** ダウンロード済みフラグ：1 */
	int DOWNLOADED_FLAG = 1;

	/** ダウンロード完了通知結果フラグ：2 正常 */
	int DOWNLOAD_COMPLETE_RESULT_SUCCESS = 2;

	/** ダウンロード完了通知結果フラグ：9 異常 */
	int DOWNLOAD_COMPLETE_RESULT_FAILURE = 9;

	/** 楽曲ダウンロード制限  */
	int DOWNLOAD_LIMIT_MAX = 10;

	/** メディアフラグ：音楽 */
	int MEDIA_FLG_AUDIO = 1;

	/** メディアフラグ：動画 */
	int MEDIA_FLG_VIDEO = 2;

	/** メディアフラグ：接続アルバム */
	int MEDIA_FLG_MIXTURE_AUDIO_VIDEO = 3;

	/** メディアフラグ：AAC+ハイレゾ接続アルバム */
	int MEDIA_FLG_MIXTURE_AAC_HIGHRESO = 4;

	/**  種別タイプ：アルバム  */
	int KIND_ALBUM = 1;

	/**  種別タイプ：単品  */
	int KIND_SINGLE = 2;

	/** 楽曲タイプ：シングル */
	int ITEM_TYPE_SINGLE = 1;

	/** 楽曲タイプ：アルバム */
	int ITEM_TYPE_ALBUM = 2;

	/** 楽曲タイプ：ビデオ */
	int ITEM_TYPE_VIDEO = 3;

	/** ダウンロードファイルの種類：DSF */
	int MEDIA_TYPE_DSF = 9;

	/** ダウンロードファイルの種類：DSDIFF */
	int MEDIA_TYPE_DSDIFF = 10;

	/** ダウンロードファイルの種類：FLAC */
	int MEDIA_TYPE_FLAC = 8;

	/** ダウンロードファイルの種類：MP4 */
	int MEDIA_TYPE_MP4 = 7;

	/** ダウンロードファイルの種類：AAC */
	int MEDIA_TYPE_AAC = 6;

	/** メディアフォーマット：AAC */
	int MEDIA_FORMAT_NO_NONDRM_AAC = 10;

	/** メディアフォーマット：FLAC */
	int MEDIA_FORMAT_NO_NONDRM_FLAC = 12;

	/** メディアフォーマット：DSD **/
	int MEDIA_FORMAT_NO_NONDRM_DSD = 13;

	/** メディアフォーマット：LOSSLESS */
	int MEDIA_FORMAT_NO_NONDRM_LOSSLESS = 15;

	/** メディアフォーマット：MP4 */
	int MEDIA_FORMAT_NO_NONDRM_MP4 = 11;

	/** メディアフォーマット文字列：AAC */
	int MEDIA_FORMAT_TEXT_TYPE_AAC = 1;

	/** メディアフォーマット文字列：AVC */
	int MEDIA_FORMAT_TEXT_TYPE_AVC = 2;

	/** メディアフォーマット文字列：混成AAC/AVC */
	int MEDIA_FORMAT_TEXT_TYPE_MIXTURE_AAC_AVC = 3;

	/** メディアフォーマット文字列：DSD */
	int MEDIA_FORMAT_TEXT_TYPE_DSD = 11;

	/** メディアフォーマット文字列：FLAC */
	int MEDIA_FORMAT_TEXT_TYPE_FLAC = 10;

	/** メディアフォーマット文字列：LOSSLESS */
	int MEDIA_FORMAT_TEXT_TYPE_LOSSLESS = 12;

	/** 素材種別：アルバム */
	String MATERIAL_TYPE_ALBUM = "0";

	/** 素材種別：シングル */
	String MATERIAL_TYPE_SINGLE = "1";
	/** 遷移先Appタイプ：パッケージ */
	String ORGANIZATION_INTENT_TYPE_PACKAGE = "0";
	/** 遷移先Appタイプ：URL */
	String ORGANIZATION_INTENT_TYPE_URL = "1";
	/** 遷移先画面（Webview）：アプリ内 */
	String ORGANIZATION_APTARGETBLANK_IN = "0";
	/** 遷移先画面（Webview）：アプリ外 */
	String ORGANIZATION_APTARGETBLANK_OUT = "1";
}
