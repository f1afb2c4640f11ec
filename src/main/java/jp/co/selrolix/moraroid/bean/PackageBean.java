/*
 * MaterialBean subtype with no fields of its own, used in PackageListBean.
 */
package jp.co.selrolix.moraroid.bean;

public class PackageBean extends MaterialBean {
	private static final long serialVersionUID = -4020995585632321186L;
	
	public PackageBean(){
	}
}
