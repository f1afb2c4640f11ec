package jp.co.selrolix.moraroid.bean;

/**
 * Moaiバナーリストの要素<packageList>を格納するマスターBeanクラス。
 * 特集関連のMoaiリストBeanはこのBeanへ格納
 *
 */
public class MoaiBannerListBaseBean implements BaseBean {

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
	public MoaiBannerBaseBean[] packageList;

}
