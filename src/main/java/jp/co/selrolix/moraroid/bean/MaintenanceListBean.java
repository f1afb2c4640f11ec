package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * お知らせ/メンテナンスリストBeanクラス
 *
 */
public class MaintenanceListBean extends BaseResBean {

	/** serialVersionUID */
	private static final long serialVersionUID = 7805860774223936502L;
	/** 	更新日時：yyyyMMddHHmmss　サーバ側の更新日時 */
	public long version;

	/** お知らせ/メンテナンス情報群 */
	public MaintenanceBean[] maintenanceList;
}
