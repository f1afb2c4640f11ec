/*
 * Holds one notice: id, position, title, context text, intent URL, read flag, and start, end and
 * update date strings.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

public class NoticeBean extends BaseResBean {

	private static final long serialVersionUID = 5856653094867769175L;

	public int id;

	public int position;

	public String title;

	public String context;

	public String intentUrl;

	public boolean readFlg;

	public String startDate;

	public String endDate;

	public String updDate;
	
	public boolean comfirmTop;
	
}
