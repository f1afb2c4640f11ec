/*
 * Read-mark response carrying only the inherited result code.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * 既読登録用レスポンスbeanクラス
 *
 */
public class InfoAlreadyReadResBean extends BaseResBean {
	private static final long serialVersionUID = -4981899312115133639L;
}
