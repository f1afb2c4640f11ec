package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * お知らせ/メンテナンス Beanクラス
 * 各要素を保持する
 *
 */
public class MaintenanceBean extends BaseResBean {

	/** serialVersionUID */
	private static final long serialVersionUID = -3265848362720584841L;
	/** お知らせ/メンテナンスID */
	public int maintenanceId;
	/** タイトル */
	public String title;
	/** 開始日時 */
	public String startDate;
	/** 終了日時 */
	public String endDate;
	/** 内容 */
	public String content;
	/** モバイル機能制限情報 */
	public String webBlockLevel;
	/** 	タッチアプリ機能制限情報 */
	public String touchBlockLevel;
	/** 	更新日時：yyyyMMddHHmmss　サーバ側の更新日時 */
	public long version;

}
