package jp.co.selrolix.moraroid.bean;

/**
 * Moaiリストの要素<packageList>を格納するBeanクラス。
 * 特集関連のMoaiリストBeanはこのBeanへ格納
 *
 */
public class MoaiPackageListBaseBean implements BaseBean {

	/**	itemType */
	public String itemType;

	/**	caption */
	public String caption;

	/**	version */
	public int version;

	/**	moreLinkAP */
	public String moreLinkAP;

	/**	moreLinkPC */
	public String moreLinkPC;

	/**	packageList */
	public MoaiPackageBaseBean[] packageList;

}
