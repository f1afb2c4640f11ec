/*
 * Supplies a purchase configuration without any network access. The constructor fills one
 * SBMPurchaseConfigBean with fixed values for pre-connect, login, agreement, password reissue,
 * purchase confirmation and inner-browser URLs. readCofig returns that same instance on every
 * call, and setSMBConfigBean replaces it for later reads.
 */
package jp.co.selrolix.moraroid.core.smbpurchase;

import jp.co.selrolix.moraroid.bean.SBMPurchaseConfigBean;

public class SMBPurchaseMockConfigure extends SMBPurchaseConfigure {
	
	/**
	 * Public constant that is also added as the last entry of the inner-browser URL list built in
	 * the constructor.
	 */
	public static final String _mock_id_string = "__MOCK_DEFAULT_CONFIG__";
	/**
	 * The bean is returned by reference, so any change a caller makes to it is seen by later
	 * readCofig calls.
	 */
	private SBMPurchaseConfigBean _mockBean;
	
	public SMBPurchaseMockConfigure() {
		_mockBean = new SBMPurchaseConfigBean();

		
		
		_mockBean.sbmSetPreConnectStartUrl = "http://mb.softbank.jp/mb/r/mysoftbank/auth/news/";
		_mockBean.sbmSetPreConnectFinishUrl = "https://id.my.softbank.jp/ucs/end.php";
		// Pre-connect completion accepts either of two URLs, whereas sbmSetPreConnectFinishUrl
		// holds only a single one.
		String[] defFinUrls = new String[] {
				"https://id.my.softbank.jp/ucs/end.php",
				"https://id.my.softbank.jp/config/login.php"
		};
		_mockBean.sbmDonePreConnectFinishUrl = defFinUrls;
		_mockBean.sbmDoneCookieParam = "authses";
		
		
		
		_mockBean.sbmAgreementUrl = "https://po.id.my.softbank.jp/login/login.php";
		_mockBean.sbmLoginUrl = "https://id.my.softbank.jp/login/login.php";
		_mockBean.sbmLoginIndexUrl = "https://id.my.softbank.jp/login/index.php";
		_mockBean.sbmAgreeUrl = "https://my.softbank.jp/msb/d/webLink/doSend/CAS010003";
		_mockBean.sbmPwReissuUrl = "https://id.my.softbank.jp/pw/reissue.php";
		_mockBean.sbmPurchConfirmUrl = "https://po.id.my.softbank.jp/purchconfirm/purchconfirm.php";
		
		// The entries are not all of one form: most are absolute URLs, but one is a
		// server-relative path, one is a data: prefix and one is about:blank.
		String[] _defUrls = new String[] {
			"https://id.my.softbank.jp/service/idp/server.php",
			"https://id.my.softbank.jp/login/index.php",
			"https://id.my.softbank.jp/login/login.php",
			"https://mep.mora.jp/meta/sbmSold.do",
			"https://po.id.my.softbank.jp/purchconfirm/purchconfirm.php",
			"/meta/openIDPostProcessing.do",
			"https://id.my.softbank.jp/service/idp/redirect.php",
			"data:text/html;UTF-8",
			"https://id.my.softbank.jp/pw/reissue.php",
			"about:blank",
			"https://my.softbank.jp/msb/d/auth/login",
			"https://my.softbank.jp/msb/d/webLink/doSend/MSB020030",
			"https://my.softbank.jp/msb/d/webLink/doSend/CAS010003",
			"https://my.softbank.jp/msb/d/user/auth/config/doInit",
			"https://my.softbank.jp/msb/d/error/error",
			"https://id.my.softbank.jp/ucs/show_config.php",
			"https://id.my.softbank.jp/ucs/confirm.php",
			"https://id.my.softbank.jp/ucs/end.php",
			_mock_id_string
		};
		_mockBean.sbmInnerBrowserUrl = _defUrls;
	}
	
	
	
	@Override
	public SBMPurchaseConfigBean readCofig() throws Exception {
		return _mockBean;
	}
	
	
	
	/**
	 * Replaces the bean that readCofig returns; passing null makes every later read return null.
	 */
	public void setSMBConfigBean(SBMPurchaseConfigBean bean){
		_mockBean = bean;
	}

}
