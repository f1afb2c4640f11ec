/*
 * Serializable holder for purchase-flow settings: a cookie parameter name plus the URLs, single or
 * as arrays, that the purchase WebView flow uses. It has no behavior and only carries data between
 * the code that fills it and the code that reads it.
 */
package jp.co.selrolix.moraroid.bean;

/**
 * 購入関連定義情報格納用Bean
 *
 */
public class SBMPurchaseConfigBean implements BaseBean {
	private static final long serialVersionUID = -7392351512898550526L;
	
	/** 購入の際にWebView内でセッションIDを引き継ぐCookieParam */
	public String sbmDoneCookieParam;
	/** 購入完了時にネットワーク事前接続完了とするURL */
	public String[] sbmDonePreConnectFinishUrl;
	/** 決済完了後に画面確認が必要なURL */
	public String[] sbmInnerBrowserUrl;
	/** 認証URL */
	public String sbmLoginUrl;
	/** 認証後に遷移するURL */
	public String sbmLoginIndexUrl;
	/** パスワード再設定URL */
	public String sbmPwReissuUrl;
	/** 購入受付完了画面URL */
	public String sbmPurchConfirmUrl;
	/** サービス利用規約同意画面URL */
	public String sbmAgreementUrl;
	/** サービス利用規約同意URL */
	public String sbmAgreeUrl;
	/** 決済開始時にネットワークの事前接続リクエストを開始するURL */
	public String sbmSetPreConnectStartUrl;
	/** 決済確定画面のURL */
	public String sbmSetPreConnectFinishUrl;

}
