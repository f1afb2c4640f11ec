package jp.co.selrolix.moraroid.bean.meta;

/**
 * SP MODE決済エラー通知リクエストレスポンス
 *
 */
public class SpModeErrorNotifyResBean extends BaseResBean {

	/*
     * プロパティ
     */
	private static final long serialVersionUID = -7283624033132112351L;

}
