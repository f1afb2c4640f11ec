/*
 * Download completion response carrying only the inherited result code.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * ダウンロード完了確定API用レスポンスbeanクラス
 *
 */
public class DownloadCompleteResBean extends BaseResBean {
	private static final long serialVersionUID = 1L;
}
