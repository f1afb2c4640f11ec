/*
 * Preview-file response that gives the URL of the listening file in listenUrl.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * 楽曲の聴取用ファイル取得API用レスポンスbeanクラス
 *
 */
public class ListenDownloadResBean extends BaseResBean {
	private static final long serialVersionUID = 1L;

	/** 聴取用ファイルURL */
	public String listenUrl;
	
}
