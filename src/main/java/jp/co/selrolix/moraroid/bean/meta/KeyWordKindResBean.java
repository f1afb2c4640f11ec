/*
 * One result category of a keyword search: its kind, its total hit count and its list of items.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

public class KeyWordKindResBean implements BaseBean {
	private static final long serialVersionUID = -8976032166237810823L;
	
	public String kind;
    public int total;
    public KeyWordResultResBean[] list;
    
}
