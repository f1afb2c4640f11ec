package jp.co.selrolix.moraroid.bean;

/**
 * 特集リストBeanクラス
 * サーバーとの送受信などに用いる、Json、XMLパース用オブジェクト
 */
public class FeatureListBean extends PackageMoaiListBean {

	/** serialVersionUID */
	private static final long serialVersionUID = 2781975990980539430L;

}
