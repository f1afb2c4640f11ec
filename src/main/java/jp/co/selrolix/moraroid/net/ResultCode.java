/*
 * Turns the string result codes returned by the server layers into numeric kinds and on-screen
 * messages. getKind reads the second character as a system letter and parses the digits after it:
 * for '_', 'C' and 'M' it keeps the last three digits and adds that letter's base, and for 'H' it
 * uses the number unchanged. getDisp runs getKind, then switches over the KIND constants to pick
 * an Android string resource, or returns null when no message applies. isSuccess looks only at the
 * first character. Every member is static and getDisp reads a Context from StaticInfo on each
 * call.
 */
package jp.co.selrolix.moraroid.net;

import android.content.Context;

import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

/**
 * 上位レイヤから返されうる結果コードを定義するクラス.
 *
 */
public class ResultCode {

	/** IFのTAG */
	public static final String V100_IF_TAG = "ver_1.0.0_IF->";

	/** systemCode毎のKIND基準値 */
	public static final int INIT_ERRCODE_APP = 1000;
	/**
	 * getKind adds a value below 1000 to these bases, so kinds from '_', 'C' and 'M' codes fall in
	 * 1000–1999, 2000–2999 and 3000–3999 and cannot collide with each other; the HTK constants
	 * further down are seven-digit values above all three ranges.
	 */
	public static final int INIT_ERRCODE_CMN = 2000;
	public static final int INIT_ERRCODE_MEP = 3000;
	public static final int INIT_ERRCODE_HTK = 4000;

	/** KIND(systemCode="_":App) */
	public static final int KIND_APP_SEARCH_NO_ARTIST	= INIT_ERRCODE_APP + 101;	// アーティスト無し
	public static final int KIND_APP_SEARCH_NO_HIT		= INIT_ERRCODE_APP + 102;	// 検索結果無し
	public static final int KIND_APP_PURCHASE_BEAN_CANT_BUILD	= INIT_ERRCODE_APP + 103;	// 購入Bean生成不可
	public static final int KIND_APP_PURCHASE_CANCEL			= INIT_ERRCODE_APP + 106;	// 購入止め:汎用(3RD)
	public static final int KIND_APP_ERRCODE_REGISTERED_PURCHASE_ID	= INIT_ERRCODE_APP + 108;	// 既に登録済みの購入
	public static final int KIND_APP_ONLY_COUPON_CAUTION				= INIT_ERRCODE_APP + 111;	// クーポンのみでのダウンロードに関する注意
	/**
	 * Each App kind's offset equals the last three digits of the matching E_ code, e.g. E_0000112
	 * parses to 112, 112 % 1000 = 112, plus 1000 gives 1112.
	 */
	public static final int KIND_APP_APPLI_UPDATE_FORCE         		= INIT_ERRCODE_APP + 112;   // アップデート（強制）
	public static final int KIND_APP_APPLI_UPDATE_RECOMMEND     		= INIT_ERRCODE_APP + 113;   // アップデート（推奨）
	public static final int KIND_APP_AUTO_SIGNIN_UNMATCH_PASS   		= INIT_ERRCODE_APP + 114;   // 自動サインイン時パスワード変更による失敗
    /** アプリ側エラーコード */
    public static final String APP_ERRCODE_SEARCH_NO_ARTIST     = "E_0000101";  // アーティスト無し
    /**
     * E_0000102 has system letter '_' and digits 0000102, so getKind gives 1102, which getDisp
     * maps to the same no-hit text as KIND_MEP_NO_HIT.
     */
    public static final String APP_ERRCODE_SEARCH_NO_HIT        = "E_0000102";  // 検索結果無し
    public static final String APP_ERRCODE_REGISTERED_PURCHASE_ID   = "E_0000108";  // 既に登録済みの購入
    /** APP update */
    public static final String APP_ERRCODE_ONLY_COUPON_CAUTION  = "E_0000111";  // クーポンのみでのダウンロードに関する注意
    /**
     * getDisp has no case for kinds 1111 to 1114, so these codes return null from getDisp.
     */
    public static final String APP_ERRCODE_APPLI_UPDATE_FORCE   = "E_0000112";  // アップデート（強制）
    public static final String APP_ERRCODE_APPLI_UPDATE_RECOMMEND = "E_0000113";  // アップデート（推奨）

    /** 自動サインイン処理中のパスワードミスマッチ */
    public static final String APP_ERRCODE_AUTO_SIGNIN_UNMATCH_PASS = "E_0000114";

	/** トライアルダウンロードエラー */
    public static final String APP_ERRCODE_TRIAL_UNDEFINED_ERROR = "E_0001299";
    /**
     * E_0001209 parses to 1209 and only 209 survives the modulo, giving kind 1209; none of the
     * trial kinds 1201–1299 has a case in getDisp, so it returns null for all of them.
     */
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CA_NETWORK_ERROR = "E_0001209";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CA_RESPONSE_ERROR = "E_0001210";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CA_SERVER_RESULT_ERROR = "E_0001211";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CA_INVALID_PERIOD = "E_0001212";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CA_API_DISABLED = "E_0001213";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CA_PIN_NOT_FOUND = "E_0001214";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CA_CONSUME_CHECK_CONSUME_ERROR = "E_0001215";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CA_CONSUME_MAX_OVER = "E_0001216";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CC_NETWORK_ERROR = "E_0001217";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CC_RESPONSE_ERROR = "E_0001218";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CC_SERVER_RESULT_ERROR = "E_0001219";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_KGW_CC_CONSUME_MAX_OVER = "E_0001220";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_NETWORK_ERROR = "E_0001201";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_RESPONSE_ERROR = "E_0001202";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_RESUME_ERROR = "E_0001203";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_DOWNLOAD_WRITE_ERROR = "E_0001204";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_DISCONNECT = "E_0001205";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_LENGTH_DISCREPANCY = "E_0001206";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_NOT_FOUND = "E_0001207";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_DEPLOY_ERROR = "E_0001208";
    /**
     * Numbering resumes at 1221 after the KGW CC block ends at 1220, so every trial code here has
     * a distinct last three digits and thus a distinct kind.
     */
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_WRITE_ACCESS_ERROR = "E_0001221";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_RENAME_FILE_NOT_FOUND_ERROR = "E_0001222";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_RENAME_UNKNOWN_ERROR = "E_0001223";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_RENAME_RETURN_NULL_ERROR = "E_0001224";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_MOVE_FILE_NOT_FOUND_ERROR = "E_0001225";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_MOVE_UNKNOWN_ERROR = "E_0001226";
    public static final String APP_ERRCODE_TRIAL_DOWNLOAD_CMN_CDL_MOVE_RETURN_NULL_ERROR = "E_0001227";

	/** KIND(Dispで利用) */
	public static final int KIND_HTK_SORRY_SERVER			= INIT_ERRCODE_CMN + 1;

	/** 結果ステータスコード(トランザクションID発行) */
	public static final String RC_START_PURCHASE	 		= "SM0306000";
	/**
	 * These codes start with 'S', so isSuccess returns true for them; getKind still reads 'M' and
	 * keeps only the last three digits, e.g. SM0306000 gives 306000 % 1000 = 0 + 3000 = 3000,
	 * which matches no case in getDisp.
	 */
	public static final String RC_START_PURCHASE_AU	 		= "SM0306001";
	public static final String RC_START_PURCHASE_SP	 		= "SM0306002";
	public static final String RC_START_PURCHASE_SBM 		= "SM0306003";
	/**
	 * SM0306010 gives kind 3010 and SM0308000 gives 3000, so the kind cannot tell apart success
	 * codes that share their last three digits.
	 */
	public static final String RC_GET_DOWNLOAD_URL_WAIT 	= "SM0306010";
	public static final String RC_GET_DOWNLOAD_URL_OK		= "SM0308000";
	public static final String RC_DOWNLOAD_COMPLETE_OK		= "SM0309000";
	/** 購入処理期間後処理結果ステータスコード */
	public static final String RC_AUTHORY_SOLD_ACTION_OK		= "SM0317000";
	/**
	 * Like the codes above, these pass isSuccess because of the leading 'S'.
	 */
	public static final String RC_SBM_SOLD_ACTION_OK 		= "SM0320000";
	public static final String RC_OPENID_PRE_PROCESSING_OK	= "SM0315000";
	public static final String RC_OPENID_POST_PROCESSING_OK	= "SM0316000";

	/** パラメータエラー */
	public static final int KIND_MEP_ETC		= INIT_ERRCODE_MEP + 999; //その他
	/**
	 * Reached from any code whose second character is 'M' and whose digits end in 100, e.g. digits
	 * 0001100 give 1100 % 1000 = 100, plus 3000 is 3100.
	 */
	public static final int KIND_MEP_REQUIRED 	= INIT_ERRCODE_MEP + 100; //必須
	public static final int KIND_MEP_FORMAT 	= INIT_ERRCODE_MEP + 101; //形式
	public static final int KIND_MEP_LENGTH 	= INIT_ERRCODE_MEP + 102; //長さ
	public static final int KIND_MEP_RANGE 		= INIT_ERRCODE_MEP + 103; //範囲
	public static final int KIND_MEP_ERR_TOKEN 	= INIT_ERRCODE_MEP + 104; //トークン
	public static final int KIND_MEP_NO_ACCOUNT = INIT_ERRCODE_MEP + 105; //未アカウント
	/**
	 * In getDisp, 3800, 3801 and 3803 break out to return null, while 3802 returns the common
	 * sorry-server message.
	 */
	public static final int KIND_MEP_ERR_BLACK_ALL 			= INIT_ERRCODE_MEP + 800; //全体 ブラックリスト超過
	public static final int KIND_MEP_ERR_BLACK_LIMIT 		= INIT_ERRCODE_MEP + 801; //全体 ブラックリスト上限超過
	public static final int KIND_MEP_ERR_MAINTENANCE_ALL 	= INIT_ERRCODE_MEP + 802; //全体 メンテナンス中
	public static final int KIND_MEP_ERR_MAINTENANCE_LIMIT 	= INIT_ERRCODE_MEP + 803; //全体 メンテナンス制限中
	/**
	 * Kind 3899 has no case in getDisp and returns null there.
	 */
	public static final int KIND_MEP_ERR_MAXIMUM_SEARCH_CNT_OVER 	= INIT_ERRCODE_MEP + 899; //登録上限を越えました。

	/** MEP(検索・リスト) */
	public static final int KIND_MEP_NO_HIT = INIT_ERRCODE_MEP + 200; //登録商品なし
	/**
	 * Ordering is not numeric: 3212 sits between 3204 and 3207. Switch case labels must be
	 * distinct constants, so a new kind that repeats an existing value will not compile.
	 */
	public static final int KIND_MEP_PRODUCT_CHANGED = INIT_ERRCODE_MEP + 201; //ロケーション移動
	public static final int KIND_MEP_NO_PURCHASE_HISTORY_ID = INIT_ERRCODE_MEP + 203; //購入履歴がない (未ロケーション移動・プレミアムないダウンロード)
	public static final int KIND_MEP_NO_RECEIPT_NO 			= INIT_ERRCODE_MEP + 204; //受付番号が異なる(未ロケーション移動)
	/**
	 * getDisp has no case for 3212, so an invalid transaction id gives null.
	 */
	public static final int KIND_MEP_INVALID_TRANSACTION_ID = INIT_ERRCODE_MEP + 212; //不正なトランザクションID
	public static final int KIND_MEP_NO_REST_DOWNLOAD_CNT = INIT_ERRCODE_MEP + 207; //ダウンロード回数が残っていません。
	public static final int KIND_MEP_NO_REST_DOWNLOAD_LIMIT = INIT_ERRCODE_MEP + 208; //ダウンロードリミットを超えた。
	public static final int KIND_MEP_NO_DOWNLOAD_PR_CNT = INIT_ERRCODE_MEP + 210; //ダウンロードが無い。

	/** MEP(外部サーバー接続) */
	public static final int KIND_MEP_ERR_CONNECT_HTK					= INIT_ERRCODE_MEP + 900; //HTKに接続失敗
	/**
	 * Each server-connection failure maps to its own string resource in getDisp.
	 */
	public static final int KIND_MEP_ERR_HTK_RESPONSE					= INIT_ERRCODE_MEP + 901; //HTKからのレスポンス不正
	public static final int KIND_MEP_ERR_CONNECT_3DS					= INIT_ERRCODE_MEP + 902; //3DSに接続失敗
	public static final int KIND_MEP_ERR_3DS_RESPONSE					= INIT_ERRCODE_MEP + 903; //3DSからのレスポンス不正

	/** HTK_AllOpenIDの購読 */
	public static final int KIND_HTK_REMOVED_ACCOUNT_1011		= 1011105; //削除済み　利用不可
	/**
	 * HTK kinds are compared against the full seven-digit number, because getKind passes 'H' codes
	 * through unchanged, e.g. digits 1011105 give kind 1011105.
	 */
	public static final int KIND_HTK_REMOVED_ACCOUNT_1021		= 1021105; //削除済み　利用不可
	public static final int KIND_HTK_REMOVED_ACCOUNT_1041		= 1041105; //削除済み　利用不可
	public static final int KIND_HTK_DIFFERENT_PASSWORD			= 1011203; //パスワード相違
	public static final int KIND_HTK_DUPLICATE_MAIL_ADDRESS_1021	= 1021201; //ニックネーム重複
	public static final int KIND_HTK_DUPLICATE_MAIL_ADDRESS_1031	= 1031201; //ニックネーム重複
	public static final int KIND_HTK_DUPLICATE_MAIL_ADDRESS_1041	= 1041202; //ニックネーム重複
	/**
	 * getDisp lists this kind, then breaks, so it yields null.
	 */
	public static final int KIND_HTK_ROCK_PRICE_LIMIT_OVER = 1081102; //ロックアカウントの利用上限金額
	// ログイン処理
	public static final int KIND_HTK_NO_ACCOUNT_1011	= 1011201; // アカウント未登録
	/**
	 * The same trailing digits carry different meanings in different groups: 105 means a removed
	 * account in 1011, 1021 and 1041 but an unregistered account in 1051 to 1091, while 1011 and
	 * 1041 use 201 for unregistered. Match on the whole value and never on the suffix.
	 */
	public static final int KIND_HTK_NO_ACCOUNT_1041	= 1041201; // アカウント未登録
	/**
	 * Suffix 101 in every group maps to one password message, 103 to the rights-server message and
	 * 104 to the admin-lock message in getDisp.
	 */
	public static final int KIND_HTK_ROCK_SIGNIN_1011	= 1011101; // パスワード無効
	public static final int KIND_HTK_ROCK_SIGNIN_1021	= 1021101; // パスワード無効
	public static final int KIND_HTK_ROCK_SIGNIN_1041	= 1041101; // パスワード無効
	public static final int KIND_HTK_ROCK_SIGNIN_1051	= 1051101; // パスワード無効
	public static final int KIND_HTK_ROCK_SIGNIN_1061	= 1061101; // パスワード無効(KUID)
	public static final int KIND_HTK_ROCK_SIGNIN_1071	= 1071101; // パスワード無効(AIDID)
	public static final int KIND_HTK_ROCK_SIGNIN_1081	= 1081101; // パスワード無効
	public static final int KIND_HTK_ROCK_SIGNIN_1091	= 1091101; //パスワード無効(YID)
	public static final int KIND_HTK_ROCK_AUTHORI_1011	= 1011103; //権利サーバー側利用不可
	public static final int KIND_HTK_ROCK_AUTHORI_1021	= 1021103; //権利サーバー側利用不可
	public static final int KIND_HTK_ROCK_AUTHORI_1041	= 1041103; //権利サーバー側利用不可
	public static final int KIND_HTK_ROCK_AUTHORI_1051	= 1051103; //権利サーバー側利用不可
	public static final int KIND_HTK_ROCK_AUTHORI_1061	= 1061103; //権利サーバー側利用不可(KUID)
	public static final int KIND_HTK_ROCK_AUTHORI_1071	= 1071103; //権利サーバー側利用不可(AIDID)
	public static final int KIND_HTK_ROCK_AUTHORI_1081	= 1081103; //権利サーバー側利用不可
	public static final int KIND_HTK_ROCK_AUTHORI_1091	= 1091103; //権利サーバー側利用不可(YID)
	public static final int KIND_HTK_ROCK_ACCOUNT_1011	= 1011104; //外部利用不可
	public static final int KIND_HTK_ROCK_ACCOUNT_1021	= 1021104; //外部利用不可
	public static final int KIND_HTK_ROCK_ACCOUNT_1041	= 1041104; //外部利用不可
	public static final int KIND_HTK_ROCK_ACCOUNT_1051	= 1051104; //外部利用不可
	public static final int KIND_HTK_ROCK_ACCOUNT_1061	= 1061104; //外部利用不可(KUID)
	public static final int KIND_HTK_ROCK_ACCOUNT_1071	= 1071104; //外部利用不可(AIDID)
	public static final int KIND_HTK_ROCK_ACCOUNT_1081	= 1081104; //外部利用不可
	public static final int KIND_HTK_ROCK_ACCOUNT_1091	= 1091104; //外部利用不可(YID)
	public static final int KIND_HTK_NO_ACCOUNT_1051	= 1051105; //アカウント未登録
	public static final int KIND_HTK_NO_ACCOUNT_1061	= 1061105; //アカウント未登録(KUID)
	public static final int KIND_HTK_NO_ACCOUNT_1071	= 1071105; //アカウント未登録(AIDID)
	public static final int KIND_HTK_NO_ACCOUNT_1081	= 1081105; //アカウント未登録
	public static final int KIND_HTK_NO_ACCOUNT_1091	= 1091105; //アカウント未登録(YID)
	// 各種処理共通エラー
	public static final int KIND_HTK_ERR_TOKEN_1021_800	= 1021800; //ニックネーム取得_トークン不備
	/**
	 * Both 800 and 801 in each group, together with KIND_MEP_ERR_TOKEN (3104), lead to the same
	 * token-error message.
	 */
	public static final int KIND_HTK_ERR_TOKEN_1021_801	= 1021801; //ニックネーム取得_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1041_800	= 1041800; //ユーザ登録_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1041_801	= 1041801; //ユーザ登録_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1051_800	= 1051800; //ユーザ登録無しのgacha連携_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1051_801	= 1051801; //ユーザ登録無しのgacha連携_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1061_800	= 1061800; //購入OpenID連携_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1061_801	= 1061801; //購入OpenID連携_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1071_800	= 1071800; //購入無しのgacha連携_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1071_801	= 1071801; //購入無しのgacha連携_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1081_800	= 1081800; //購入_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1081_801	= 1081801; //購入_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1091_800	= 1091800; //YIDアカウント連携_トークン不備
	public static final int KIND_HTK_ERR_TOKEN_1091_801	= 1091801; //YIDアカウント連携_トークン不備
	// 購入OpenID連携
	public static final int KIND_HTK_ERR_EXPIRE_COUPON_1061_208		= 1061208; // クーポン使用期限切れ
	/**
	 * Payment registration failure is 201 in this group but 202 in the 1071 group, and a duplicate
	 * payment is 202 here but 203 there, so one group's values cannot be derived from the other's.
	 */
	public static final int KIND_HTK_ERR_PAYMENT_REGIST_1061		= 1061201; // 支払い方法登録失敗
	public static final int KIND_HTK_ERR_UNPUBLISH_COUPON_1061_207 = 1061207; // クーポン未発券
	public static final int KIND_HTK_ERR_PAYMENT_DUPLICATE_1061	= 1061202; // 既に支払い方法が登録されている
	public static final int KIND_HTK_ERR_JOIN_ERR_CARD_INCORRECT_1061	= 1061204; // カード引き落とし日入力値不備
	public static final int KIND_HTK_ERR_REGISTED_COUPON_1061	  = 1061206; // 既に紐づいているクーポン
	public static final int KIND_HTK_ERR_UNPUBLISH_COUPON_1061_209 = 1061209; // クーポン未発券
	public static final int KIND_HTK_OPENID_AUTH_CANCEL_1061 = 1061211; // 認証キャンセル
	public static final int KIND_HTK_OPENID_INVALID_SESSION_1061 = 1061210; // OpenIDCheckStatus発行の引数不備
	public static final int KIND_HTK_OPENID_VERIFICATION_ERR_1061_212 = 1061212; //パラメータ検証でNG
	public static final int KIND_HTK_OPENID_VERIFICATION_ERR_1061_213 = 1061213; //不正パラメータ、不正サイン
	// 購入無しのgacha連携
	public static final int KIND_HTK_ERR_EXPIRE_COUPON_1071_208		= 1071208; // クーポン使用期限切れ
	/**
	 * Note the suffixes differ from the 1061 group for the same meanings: 202 and 203 here against
	 * 201 and 202 there.
	 */
	public static final int KIND_HTK_ERR_PAYMENT_REGIST_1071		= 1071202; // 支払い方法登録失敗
	public static final int KIND_HTK_ERR_UNPUBLISH_COUPON_1071_207 = 1071207; // 未発券
	public static final int KIND_HTK_ERR_PAYMENT_DUPLICATE_1071	= 1071203; // 既に支払い方法が登録されている
	public static final int KIND_HTK_ERR_JOIN_ERR_CARD_INCORRECT_1071	= 1071204; // カード引き落とし日入力値不備
	public static final int KIND_HTK_ERR_REGISTED_COUPON_1071	  = 1071206; // 既に紐づいているクーポン
	public static final int KIND_HTK_ERR_UNPUBLISH_COUPON_1071_209 = 1071209; // クーポン未発券
	public static final int KIND_HTK_OPENID_AUTH_CANCEL_1071 = 1071211; // 認証キャンセル
	public static final int KIND_HTK_OPENID_INVALID_SESSION_1071 = 1071210; // OpenIDCheckStatus発行の引数不備
	public static final int KIND_HTK_OPENID_VERIFICATION_ERR_1071_212 = 1071212; //パラメータ検証でNG
	public static final int KIND_HTK_OPENID_VERIFICATION_ERR_1071_213 = 1071213; //不正パラメータ、不正サイン
	// ユーザ購入処理
    public static final int KIND_HTK_NOPURCHASE = 1081201; // 未OpenID連携 ：クーポンも無い場合
    /**
     * getDisp lists 1081307 and 1081202 only to break, so both yield null.
     */
    public static final int KIND_HTK_NOT_SUCCESS_PURCHASE_START = 1081307; // クーポン申請がされていない購入の場合
    public static final int KIND_HTK_INVALID_COUPON = 1081306; // 使用済みクーポンコード
    public static final int KIND_HTK_OPENID_NOT_CONNECTED_1081_202 = 1081202; // OpenID認証未完了：クーポンがある場合
	/**
	 * The plain and SP limit-over kinds both reach the final null in getDisp, as does
	 * KIND_HTK_ROCK_PRICE_LIMIT_OVER.
	 */
	public static final int KIND_HTK_PRICE_LIMIT_OVER = 1081302; // アカウントの利用限度金額が超えた場合
	public static final int KIND_HTK_PRICE_LIMIT_OVER_SP = 1081308; //アカウントの利用限度金額が超えた場合（SP）
    public static final int KIND_HTK_DUPLICATE_PURCHASE = 1081301; // トランザクションID重複エラー
    public static final int KIND_HTK_JOIN_ERR_CARD_INCORRECT = 1081303; // カード引き落とし日入力値不備
    /**
     * 1081399 and 1091399 share the suffix 399 but are separate constants, and both break to null
     * in getDisp.
     */
    public static final int KIND_HTK_PURCHASE_ERR_1081 = 1081399; // 従量制登録失敗
    public static final int KIND_HTK_PURCHASE_ERR_1091 = 1091399; // 決済エラー
    public static final int KIND_HTK_OPENID_AUTH_ERROR = 1091301; // ログインエラー(YahooJAPANでログインに失敗)


	/**
	 * Returns the numeric kind for a result code, or -1 when the code is null or its second
	 * character is not '_', 'C', 'M' or 'H'. For example, E_0000101 has letter '_' and digits 101,
	 * giving 101 % 1000 + 1000 = 1101.
	 */
	public static int getKind(String resultCode) {
		try {
			MLog.d(V100_IF_TAG + "ResultCode getKind() resultCode:" + resultCode);
			// Parsing happens before the letter is checked, so a code shorter than two characters
			// or with non-digits after the second character throws out of this method instead of
			// returning -1; only a null code is caught below.
			int kindCode = Integer.parseInt(resultCode.substring(2));
			char systemCode = resultCode.charAt(1);

			switch (systemCode) {
			case '_': // APP
				// Only the last three digits are kept, so '_' codes that differ above them, such
				// as E_0000101 and E_0001101, both give 1101.
				kindCode = (kindCode % 1000) + INIT_ERRCODE_APP;
				break;
			case 'C': // CMN
				// A 'C' code whose digits end in 001 gives 1 + 2000 = 2001, which is
				// KIND_HTK_SORRY_SERVER and shows the sorry-server message in getDisp.
				kindCode = (kindCode % 1000) + INIT_ERRCODE_CMN;
				break;
			case 'M': // MEP
				// For example, digits ending in 200 give 3200, KIND_MEP_NO_HIT.
				kindCode = (kindCode % 1000) + INIT_ERRCODE_MEP;
				break;
			// A code with letter 'H' and digits 1081301 keeps kind 1081301, which is
			// KIND_HTK_DUPLICATE_PURCHASE.
			case 'H': // HTK: コード値をそのまま利用
				break;
			default:
				// -1 matches no case in getDisp, so unknown letters end in its default branch and
				// a null message.
				MLog.d(V100_IF_TAG + "ResultCode getKind() Unknown systemCode:" + systemCode);
				return -1;
			}
			return kindCode;
		} catch (NullPointerException e) {
			// A null resultCode fails at substring and is mapped to -1.
			return -1;
		}
	}

	/**
	 * e.getResultCode() runs outside getKind's try block, so a null exception throws here rather
	 * than returning -1.
	 */
	public static int getKind(MAPFException e) {
		return getKind(e.getResultCode());
	}

	/**
	 * Only the first character decides: 'S' or 'W' gives true, e.g. SM0309000 is a success and
	 * E_0000101 is not. An empty string gives false, and a null code throws at startsWith after
	 * the log line.
	 */
	public static boolean isSuccess(String resultCode) {
		MLog.d(V100_IF_TAG + "ResultCode isSuccess() resultCode:" + resultCode);
		if (resultCode.startsWith("S")) {
			return true;
		} else if (resultCode.startsWith("W")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the message text for a result code, or null when its kind has no message. This
	 * includes -1 from getKind, kinds with no case, and kinds that are listed but break.
	 */
	public static String getDisp(String resultCode) {
		int kind = getKind(resultCode);
		Context context = StaticInfo.getBaseContext();
		switch (kind) {
		// A MEP no-hit (3200) and an App no-hit (1102, from E_0000102) show the same text.
		case KIND_MEP_NO_HIT:
		case KIND_APP_SEARCH_NO_HIT:
			return context.getString(R.string.result_code_kind_no_hit);	// "検索結果はありません";
		case KIND_MEP_REQUIRED:
			return context.getString(R.string.result_code_kind_required);	// "必須項目が未指定です
		case KIND_MEP_FORMAT:
			return context.getString(R.string.result_code_kind_format);	// "入力値のフォーマットが不正です。
		case KIND_MEP_LENGTH:
			return context.getString(R.string.result_code_kind_length);	// "入力値の長さが不正です。
		case KIND_MEP_RANGE:
			return context.getString(R.string.result_code_kind_range);	// "入力値の範囲が異なります。
		case KIND_MEP_ERR_TOKEN:
		// Token errors from every HTK group share one message with the MEP token kind.
		case KIND_HTK_ERR_TOKEN_1021_800:
		case KIND_HTK_ERR_TOKEN_1021_801:
		case KIND_HTK_ERR_TOKEN_1041_800:
		case KIND_HTK_ERR_TOKEN_1041_801:
		case KIND_HTK_ERR_TOKEN_1051_800:
		case KIND_HTK_ERR_TOKEN_1051_801:
		case KIND_HTK_ERR_TOKEN_1061_800:
		case KIND_HTK_ERR_TOKEN_1061_801:
		case KIND_HTK_ERR_TOKEN_1071_800:
		case KIND_HTK_ERR_TOKEN_1071_801:
		case KIND_HTK_ERR_TOKEN_1081_800:
		case KIND_HTK_ERR_TOKEN_1081_801:
		case KIND_HTK_ERR_TOKEN_1091_800:
		case KIND_HTK_ERR_TOKEN_1091_801:
			return context.getString(R.string.result_code_kind_err_token);	// "権利用トークンが不正です。
		case KIND_MEP_NO_ACCOUNT:
			return context.getString(R.string.result_code_kind_htk_invalid_member); // "会員が見つかりません";
		// These MEP kinds break and so reach the final return null, unlike
		// KIND_MEP_ERR_MAINTENANCE_ALL, which has a message.
		case KIND_MEP_ERR_BLACK_ALL:
			break;
		case KIND_MEP_ERR_BLACK_LIMIT:
			break;
		case KIND_MEP_ERR_MAINTENANCE_ALL:
			return context.getString(R.string.ERR_MSG_SORRY_SERVER); // SORRY COMMON
		case KIND_MEP_ERR_MAINTENANCE_LIMIT:
			break;
		case KIND_MEP_PRODUCT_CHANGED:
			return context.getString(R.string.result_code_kind_product_changed); //商品移動
		// A missing purchase history (3203) and a differing receipt number (3204) show the same
		// message.
		case KIND_MEP_NO_PURCHASE_HISTORY_ID:
		case KIND_MEP_NO_RECEIPT_NO:
			return context.getString(R.string.result_code_kind_no_purchase_history_id);  //購入履歴無し
		case KIND_MEP_NO_REST_DOWNLOAD_CNT:
			return context.getString(R.string.result_code_kind_no_rest_download_cnt); //ダウンロード回数残りなし
		case KIND_MEP_NO_REST_DOWNLOAD_LIMIT:
			return context.getString(R.string.result_code_kind_no_rest_download_limit); //ダウンロードリミット
		case KIND_MEP_NO_DOWNLOAD_PR_CNT:
			return context.getString(R.string.result_code_kind_no_downlaod_pr_cnt); // ダウンロード無し
		case KIND_MEP_ERR_CONNECT_HTK:
			return context.getString(R.string.result_code_kind_err_connect_htk);
		case KIND_MEP_ERR_HTK_RESPONSE:
			return context.getString(R.string.result_code_kind_err_htk_response);
		case KIND_MEP_ERR_CONNECT_3DS:
			return context.getString(R.string.result_code_kind_err_connect_3ds);
		case KIND_MEP_ERR_3DS_RESPONSE:
			return context.getString(R.string.result_code_kind_err_3ds_response);
		// Kind 3999 comes from an 'M' code whose digits end in 999.
		case KIND_MEP_ETC:
			return context.getString(R.string.result_code_kind_etc);
			// HTK_AllOpenID
		case KIND_HTK_REMOVED_ACCOUNT_1011:
		case KIND_HTK_REMOVED_ACCOUNT_1021:
		case KIND_HTK_REMOVED_ACCOUNT_1041:
			return context.getString(R.string.result_code_kind_removed_account);
		case KIND_HTK_DIFFERENT_PASSWORD:
			return context.getString(R.string.result_code_kind_htk_different_password);
		case KIND_HTK_DUPLICATE_MAIL_ADDRESS_1031:
		case KIND_HTK_DUPLICATE_MAIL_ADDRESS_1041:
			return context.getString(R.string.result_code_kind_htk_duplicate_mail_address);

			// ロックアカウントの利用上限金額
		case KIND_HTK_ROCK_PRICE_LIMIT_OVER:
			break;

			// ログイン処理
		case KIND_HTK_ROCK_SIGNIN_1011:
		case KIND_HTK_ROCK_SIGNIN_1021:
		case KIND_HTK_ROCK_SIGNIN_1041:
		case KIND_HTK_ROCK_SIGNIN_1051:
		case KIND_HTK_ROCK_SIGNIN_1061:
		case KIND_HTK_ROCK_SIGNIN_1071:
		case KIND_HTK_ROCK_SIGNIN_1081:
		case KIND_HTK_ROCK_SIGNIN_1091:
			return context.getString(R.string.result_code_kind_rock_password);

		case KIND_HTK_ROCK_AUTHORI_1011:
		case KIND_HTK_ROCK_AUTHORI_1021:
		case KIND_HTK_ROCK_AUTHORI_1041:
		case KIND_HTK_ROCK_AUTHORI_1051:
		case KIND_HTK_ROCK_AUTHORI_1061:
		case KIND_HTK_ROCK_AUTHORI_1071:
		case KIND_HTK_ROCK_AUTHORI_1081:
		case KIND_HTK_ROCK_AUTHORI_1091:
			return context.getString(R.string.result_code_kind_rock_member);

		case KIND_HTK_ROCK_ACCOUNT_1011:
		case KIND_HTK_ROCK_ACCOUNT_1021:
		case KIND_HTK_ROCK_ACCOUNT_1041:
		case KIND_HTK_ROCK_ACCOUNT_1051:
		case KIND_HTK_ROCK_ACCOUNT_1061:
		case KIND_HTK_ROCK_ACCOUNT_1071:
		case KIND_HTK_ROCK_ACCOUNT_1081:
		case KIND_HTK_ROCK_ACCOUNT_1091:
			return context.getString(R.string.result_code_kind_rock_admin);

		// 1011201 and 1041201 join the 105-suffixed kinds of groups 1051 to 1091 in the no-account
		// message.
		case KIND_HTK_NO_ACCOUNT_1011:
		case KIND_HTK_NO_ACCOUNT_1041:
		case KIND_HTK_NO_ACCOUNT_1051:
		case KIND_HTK_NO_ACCOUNT_1061:
		case KIND_HTK_NO_ACCOUNT_1071:
		case KIND_HTK_NO_ACCOUNT_1081:
		case KIND_HTK_NO_ACCOUNT_1091:
			return context.getString(R.string.result_code_kind_no_account);

		// ユーザ購入処理
		case KIND_HTK_DUPLICATE_PURCHASE:
			return context.getString(R.string.result_code_kind_htk_duplicate_purchase);
		// A used coupon code (1081306) is shown with the nopurchase_nocoupon resource.
		case KIND_HTK_INVALID_COUPON:
			return context.getString(R.string.result_code_kind_htk_nopurchase_nocoupon);
		case KIND_HTK_JOIN_ERR_CARD_INCORRECT:
			return context.getString(R.string.result_code_kind_htk_join_err_card_incorrect);
		// Every kind in this list is matched on purpose but then breaks, so each one still reaches
		// the final return null.
		case KIND_HTK_NOT_SUCCESS_PURCHASE_START:
		case KIND_HTK_OPENID_AUTH_CANCEL_1061:
		case KIND_HTK_OPENID_AUTH_CANCEL_1071:
		case KIND_HTK_ERR_EXPIRE_COUPON_1061_208:
		case KIND_HTK_ERR_EXPIRE_COUPON_1071_208:
		case KIND_HTK_ERR_PAYMENT_REGIST_1061:
		case KIND_HTK_ERR_PAYMENT_REGIST_1071:
		case KIND_HTK_ERR_UNPUBLISH_COUPON_1061_207:
		case KIND_HTK_ERR_UNPUBLISH_COUPON_1071_207:
		case KIND_HTK_ERR_PAYMENT_DUPLICATE_1061:
		case KIND_HTK_ERR_PAYMENT_DUPLICATE_1071:
		case KIND_HTK_ERR_JOIN_ERR_CARD_INCORRECT_1061:
		case KIND_HTK_ERR_JOIN_ERR_CARD_INCORRECT_1071:
		case KIND_HTK_ERR_REGISTED_COUPON_1061:
		case KIND_HTK_ERR_REGISTED_COUPON_1071:
		case KIND_HTK_ERR_UNPUBLISH_COUPON_1061_209:
		case KIND_HTK_ERR_UNPUBLISH_COUPON_1071_209:
		case KIND_HTK_OPENID_INVALID_SESSION_1061:
		case KIND_HTK_OPENID_NOT_CONNECTED_1081_202:
			break;
		// Purchase failures and limit-over kinds, plain or SP, also break through to null.
		case KIND_HTK_PURCHASE_ERR_1081:
		case KIND_HTK_PURCHASE_ERR_1091:
		case KIND_HTK_PRICE_LIMIT_OVER:
		case KIND_HTK_PRICE_LIMIT_OVER_SP:
			break;
		// 2001 is only reachable from a 'C' code ending in 001, since getKind puts 'C' kinds in
		// 2000–2999.
		case KIND_HTK_SORRY_SERVER:
			return context.getString(R.string.ERR_MSG_SORRY_SERVER); // SORRY COMMON
		// OpenID verification failures in both groups break to null.
		case KIND_HTK_OPENID_VERIFICATION_ERR_1061_212:
		case KIND_HTK_OPENID_VERIFICATION_ERR_1061_213:
		case KIND_HTK_OPENID_VERIFICATION_ERR_1071_212:
		case KIND_HTK_OPENID_VERIFICATION_ERR_1071_213:
			break;
		// Covers -1 from getKind, every trial-download kind (1201–1299) and any other unlisted
		// kind.
		default:
			break;
		}
		// 表示文言の無い結果コード
		return null;
	}
}
