/*
 * Holds a list of NewReleaseBean entries plus version and file-split counts.
 */
package jp.co.selrolix.moraroid.bean;

public class NewReleaseListBean  implements BaseBean {
	public long version;
	public int totalItemCnt;
	public int splitFileCnt;
	public int maxItemPerFile;
	public NewReleaseBean[] newReleaseList;
	public NewReleaseListBean(){
		// Starts as an empty array, not null, so it can be iterated before it is filled.
		newReleaseList = new NewReleaseBean[0];
	}
}
