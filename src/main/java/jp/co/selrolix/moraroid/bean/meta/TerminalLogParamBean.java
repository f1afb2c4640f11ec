package jp.co.selrolix.moraroid.bean.meta;

import java.util.ArrayList;

/**
 * TERMINALLOG取得リクエスト
 */
public class TerminalLogParamBean extends BaseRequestParams {

	/**
	 * AMS ユーザーID
	 */
	public String amsUserId;

    /**
     * ログリスト
     */
	public ArrayList<LogBean> logList = new ArrayList<LogBean>();

	/**
	 *  プロパティ
	 */
	private static final long serialVersionUID = 5201608379334388979L;

    /**
     * TerminalLog 詳細Bean
     */
	public static class LogBean extends BaseRequestParams {
		/**
		 * AMS ユーザーID
		 */
		public String amsUserId;

	    /**
	     * 優先度
	     */
		public int priority;

	    /**
	     * タイムスタンプ + TAB + ログタイプ + TAB + ログメッセージ
	     */
		public String log;

		/**
		 *  プロパティ
		 */
		private static final long serialVersionUID = -1581835085594520816L;
	}

}
