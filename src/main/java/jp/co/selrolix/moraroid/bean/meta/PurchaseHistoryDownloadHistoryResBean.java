package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * 購入履歴リクエストダウンロード履歴形式
 *
 */
public class PurchaseHistoryDownloadHistoryResBean implements BaseBean {

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = -1372401572385146993L;

	/**
	 * ダウンロードID
	 */
	public int downloadId;

	/**
	 * ダウンロードステータス
	 */
	public int downloadStatus;

	/**
	 * ダウンロード開始日時
	 */
	public String downloadStartDate;

	/**
	 * ダウンロード終了日時
	 */
	public String downloadEndDate;

	/**
	 * 通信チャネル
	 */
	public String commoChannel;

}
