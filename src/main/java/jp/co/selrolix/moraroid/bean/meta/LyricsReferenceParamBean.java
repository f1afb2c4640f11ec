/*
 * Lyrics lookup request whose only parameter is materialNo.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * 歌詞照会API用リクエストbeanクラス
 *
 */
public class LyricsReferenceParamBean extends BaseRequestParams {
	
	public int materialNo;
	
}
