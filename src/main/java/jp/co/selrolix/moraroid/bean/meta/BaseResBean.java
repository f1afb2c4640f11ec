/*
 * Base response bean whose only field is the API result code that its response subclasses share.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

public class BaseResBean implements BaseBean {
	/** serialVersionUID */
	private static final long serialVersionUID = 4867677851910269923L;
	
	public String resultCode;
}
