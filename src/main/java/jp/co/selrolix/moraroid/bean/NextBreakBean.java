/*
 * Subtype of PackageMoaiBean adding only its own serialVersionUID.
 */
package jp.co.selrolix.moraroid.bean;

public class NextBreakBean extends PackageMoaiBean {

	private static final long serialVersionUID = 7377184360952838268L;

}
