/*
 * One bookmark category in a bookmark response: its kind, its count and total figures, and the
 * entries themselves.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

public class BookmarkKindResBean implements BaseBean {
	private static final long serialVersionUID = -5576320896406051413L;
	
	public String kind;
    public int count;
    public int total;
    public BookmarkResultResBean[] list;
    
}
