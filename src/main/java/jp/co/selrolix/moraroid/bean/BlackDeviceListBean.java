package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * ブラックリスト機種リストBeanクラス
 * サーバーとの送受信などに用いる、Json、XMLパース用オブジェクト
 */
public class BlackDeviceListBean extends BaseResBean {

	/** serialVersionUID */
	private static final long serialVersionUID = 3672119021381259978L;

	/** バージョン */
	public long version;
	/** ブラックリスト機種情報 */
	public BlackDeviceBean[] deviceList;
}
