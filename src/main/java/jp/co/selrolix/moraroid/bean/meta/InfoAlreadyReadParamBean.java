/*
 * Read-mark request that sends the noticeSeq of one notice; 0 is sent when it is unset.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * 既読登録用リクエストbeanクラス
 *
 */
public class InfoAlreadyReadParamBean extends BaseRequestParams {
	private static final long serialVersionUID = 8645174665703641037L;

	public int noticeSeq;
}
