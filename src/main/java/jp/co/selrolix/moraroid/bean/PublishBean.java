/*
 * Base for published list responses, holding a version, caption and PC more-link.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

public class PublishBean extends BaseResBean {
	
	
	private static final long serialVersionUID = 9149035945313396486L;
	
	public long version;
	public String caption;
	public String moreLinkPC;
	
	public PublishBean()
	{
		// An unset version stays at Integer.MIN_VALUE, which differs from a real 0.
		version = Integer.MIN_VALUE;
	}
}
