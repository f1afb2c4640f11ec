/*
 * One entry of a PackageMoaiListBean, with artist and titles, separate app and PC image and intent
 * fields, package URLs, and raw image bytes.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

public class PackageMoaiBean extends BaseResBean implements BeanConst {

	
	private static final long serialVersionUID = 4049572367661486994L;

	
	/**
	 * id and materialNo start at Integer.MIN_VALUE, so an unset value differs from 0.
	 */
	public int id = Integer.MIN_VALUE;
	public String artistName;
	public String imageUrl;
	public String pcImagefile;
	public String intentType;
	public String intentUrl;
	public String pcIntentType;
	public String pcIntentUrl;
	public String dispStartDate;
	public int materialNo = Integer.MIN_VALUE;
	public String apTargetBlank;
	public String pcTargetBlank;
	public String packageTitle;
	public String startDate;
	public String packageUrl;
	public String packagePageUrl;
	/**
	 * Raw image data, kept beside the imageUrl string.
	 */
	public byte[] image;
	public String title;
	
	
}
