/*
 * Extends PublishBean with an app more-link and item type, and redeclares caption and moreLinkPC.
 */
package jp.co.selrolix.moraroid.bean;

public class PublishMoaiBean extends PublishBean {
	
	private static final long serialVersionUID = 2306826242733815172L;
	
	
	public String caption;
	public String moreLinkPC;
	public String moreLinkAP;

	public String itemType;

}
