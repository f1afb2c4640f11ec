/*
 * Response bean holding a version number and the array of supported devices.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * デバイス情報一覧のBean
 * 各OSバージョン対応端末一覧
 */
public class SupportDeviceListBean extends BaseResBean {
	private static final long serialVersionUID = 7805860774223936502L;

	/** バージョン：更新日付(YYYYMMDD形式) */
	public long version;

	/** サポートのデバイスタイプのリスト **/
	public SupportDeviceBean[] supportList;
}
