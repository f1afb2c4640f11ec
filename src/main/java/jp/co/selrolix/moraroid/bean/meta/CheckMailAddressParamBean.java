/*
 * Request for the mail address check API; its mailAddress field becomes the single parameter.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * メールアドレス生存チェック用リクエストbeanクラス
 *
 */
public class CheckMailAddressParamBean extends BaseRequestParams {

	private static final long serialVersionUID = 1249933289373299559L;
	
	public String mailAddress;
}
