/*
 * Download URL request; the long id is sent through toString and left out only when it equals
 * -2147483648.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * ダウンロードURL取得API用リクエストbeanクラス
 *
 */
public class GetDownloadUrlParamBean extends BaseRequestParams {
	private static final long serialVersionUID = 1L;
	
	/** ダウンロードURL取得ID */
	public long downloadUrlId;
}
