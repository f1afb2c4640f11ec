/*
 * Request parameters carrying one notice ID for a web view.
 */
package jp.co.selrolix.moraroid.bean.meta;

public class WebViewNoticeBean extends BaseRequestParams {

	/**
	 * WebViewNoticeBean
	 */
	private static final long serialVersionUID = 9218100460245444390L;


	//notice ID　
    public long webViewNoticeId;

	/**
	 * Starts the ID at -1 rather than 0.
	 */
	public WebViewNoticeBean() {
		this.webViewNoticeId = -1L;
	}
}
