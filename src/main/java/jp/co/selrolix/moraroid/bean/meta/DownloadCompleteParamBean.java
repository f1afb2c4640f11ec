/*
 * Download completion request; the int fields are sent even when 0, because they lack the
 * Integer.MIN_VALUE default.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * ダウンロード完了確定API用リクエストbeanクラス
 *
 */
public class DownloadCompleteParamBean extends BaseRequestParams {
	private static final long serialVersionUID = 1L;
	
	/** ダウンロード確定対象ファイルの入ったURL */
	public String fileUrl;
	/** 再生ダウンロード結果 */
	public int result;
	/** 転送通信種別 */
	public int commoChannel;
}
