/*
 * Moai publish response whose packageList holds PackageMoaiBean entries; NextBreakListBean
 * inherits it.
 */
package jp.co.selrolix.moraroid.bean;

public class PackageMoaiListBean extends PublishMoaiBean {
	
	private static final long serialVersionUID = 1820383281026171059L;

	
	public PackageMoaiBean[] packageList;

}
