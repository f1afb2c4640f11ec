/*
 * Holds configuration values: a version, two listen strings, latest and minimum app version codes
 * and names, and help and organization URLs.
 */
package jp.co.selrolix.moraroid.bean;

public class PackageURLConfigBean implements BaseBean {
	private static final long serialVersionUID = 6830565468659678538L;
	
	public long version;
	public String listenP;
	public String listenU;
	/**
	 * Integer.MIN_VALUE widened to long, so an unset code stays below any non-negative version
	 * code.
	 */
	public long latestVersionCode = Integer.MIN_VALUE;
	public long minVersionCode = Integer.MIN_VALUE;
	public String latestVersionName;
	public String minVersionName;
	public String packageMeta;
	public String helpPageUrl;
	public String organizationURL;
}
