/*
 * Download URL response: a waitTime value plus one result entry per downloadable item.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * ダウンロードURL取得API用レスポンスbeanクラス
 *
 */
public class GetDownloadUrlResBean extends BaseResBean {
	private static final long serialVersionUID = 1L;
	
	public int waitTime;
	
	public GetDownloadUrlResResultBean[] resultList;
	
}
