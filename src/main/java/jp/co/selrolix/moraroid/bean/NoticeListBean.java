/*
 * Publish response carrying an array of NoticeBean entries in noticelist.
 */
package jp.co.selrolix.moraroid.bean;

public class NoticeListBean extends PublishBean {
	
	private static final long serialVersionUID = -3517326216757265358L;

	public NoticeBean[] noticelist;
	
}
