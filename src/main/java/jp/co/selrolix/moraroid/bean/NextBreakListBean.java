/*
 * Subtype of PackageMoaiListBean adding only its own serialVersionUID.
 */
package jp.co.selrolix.moraroid.bean;

public class NextBreakListBean extends PackageMoaiListBean {
	
	private static final long serialVersionUID = -7699875382758496378L;
}
