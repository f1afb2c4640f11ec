/*
 * Bookmark API response holding one BookmarkKindResBean per bookmark kind.
 */
package jp.co.selrolix.moraroid.bean.meta;

public class BookmarkResBean extends BaseResBean {
	private static final long serialVersionUID = -7220371570611273463L;
	
	public BookmarkKindResBean[] kindList;
	
}
