/*
 * Preview-file request sending materialNo, which goes out as 0 when it is unset.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * 楽曲の聴取用ファイル取得API用リクエストbeanクラス
 *
 */
public class ListenDownloadParamBean extends BaseRequestParams {

	private static final long serialVersionUID = 1L;
	
	/** マテリアルNo. */
	public int materialNo;
	
}
