/*
 * Pairs a material number with an optional lyrics lookup result and formats that result as display
 * text.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.LyricsReferenceResBean;

/**
 * 歌詞レイアウトBeanクラス
 */
public class LyricsLayoutBean {

	/** 素材ID */
	private int mMaterialNo;

	/** 歌詞判定結果 */
	private LyricsReferenceResBean mLyricsReferenceResBean;

	/**
	 * コンストラクタ
	 *
	 * @param	materialNo	素材ID
	 */
	public LyricsLayoutBean(int materialNo) {
		mMaterialNo = materialNo;
	}

	/**
	 * 素材IDを取得
	 * @return 素材ID
	 */
	public int getMaterialNo() {
		return mMaterialNo;
	}

	/**
	 * 歌詞判定結果を設定
	 * @param lyricsReferenceResBean 歌詞判定結果
	 */
	public void setLyricsReferenceResBean(LyricsReferenceResBean lyricsReferenceResBean) {
		mLyricsReferenceResBean = lyricsReferenceResBean;
	}

	/**
	 * 歌詞情報を整形
	 * @return 歌詞情報
	 */
	public String getLyric() {
		// Without a result the text is empty; with one it is a newline, "作詞:" and the words, a
		// newline, "作曲:" and the music, two newlines, the lyrics and a trailing newline. Null
		// fields appear as the text "null".
		String lyric = "";
		if (mLyricsReferenceResBean != null) {
			lyric += "\n作詞:" + mLyricsReferenceResBean.words;
			lyric += "\n作曲:" + mLyricsReferenceResBean.music;
			lyric += "\n\n" + mLyricsReferenceResBean.lyrics + "\n";
		}
		return lyric;
	}

	/**
	 * 歌詞判定結果が設定されているか
	 * @return true：設定済みfalse：未設定
	 */
	public boolean isSetLyricsReferenceResBean() {
		// Lets callers check whether a lookup result has been set before relying on getLyric.
		if (mLyricsReferenceResBean != null) {
			return true;
		}
		return false;
	}

}
