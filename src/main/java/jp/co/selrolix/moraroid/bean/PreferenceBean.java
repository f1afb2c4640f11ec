/*
 * Groups four int values for one preference entry, namely title, description, key and default, all
 * set by the constructor.
 */
package jp.co.selrolix.moraroid.bean;

public class PreferenceBean {
	

	public PreferenceBean(int title,int description,int key,int defaultvalue){
		this.mTitle = title;
		this.mDescription = description;
		this.mKey = key;
		this.mDefault = defaultvalue;
	}	
	public int mTitle;
	public int mDescription;
	public int mKey;
	public int mDefault;
}
