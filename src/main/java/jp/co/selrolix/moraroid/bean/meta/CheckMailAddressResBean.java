/*
 * Mail address check response; only the inherited result code carries the outcome.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * メールアドレス生存チェック用レスポンスbeanクラス
 *
 */
public class CheckMailAddressResBean extends BaseResBean {

	private static final long serialVersionUID = 7152321146963679471L;

}
