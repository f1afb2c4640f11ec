package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * 素材リストBeanクラス
 * サーバーとの送受信などに用いる、Json、XMLパース用オブジェクト
 */
public class MaterialListBean extends BaseResBean {

	/** serialVersionUID */
	private static final long serialVersionUID = -1865935440333763453L;

	/** 素材情報群 */
	public MaterialBean[] materialList;
}
