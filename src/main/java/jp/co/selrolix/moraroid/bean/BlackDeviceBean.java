package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * ブラックリスト機種Beanクラス
 * 機器情報
 */
public class BlackDeviceBean extends BaseResBean {

	/** serialVersionUID */
	private static final long serialVersionUID = -3387528539511335792L;

	/** ブラックリスト機種情報ID */
	public int blackDeviceId;
	/** BlackList機種区分 */
	public String deviceKbn;
	/** BlackList機種名 */
	public String filterString;
	/** 機種名 */
	public String manageName;
	/** ブロック有効無効 */
	public String blockLevel;
}
