/*
 * Holds the label list from the server and decides whether lyrics may be shown for one label:
 * setLabel records the target label ID and recomputes the flag that getIsDisp returns. The flag is
 * computed only in setLabel, so changing labellist afterwards has no effect until setLabel is
 * called again.
 */
package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * レーベルリストBeanクラス
 * サーバーとの送受信などに用いる、Json、XMLパース用オブジェクト
 */
public class LabelListBean extends BaseResBean {

	/** 歌詞表示フラグ ON(定数値) */
	private static final String LYRICS_DISP_FLG_ON = "1";

	/** バージョン */
	public long version;

	/** レーベルリスト */
	public LabelBean[] labellist;

	/**
	 * 歌詞表示状態　true:歌詞表示する、false: 歌詞表示しない
	 */
	private boolean mIsDisp = false;
	/**
	 * 対象のレーベルID
	 */
	private String mTargetLabelId;

	/**
	 * 対象のレーベルIDによるLabelListから、歌詞表示する、歌詞表示しないを設定する
	 *
	 * @param	targetLabelId	楽曲のLabelID
	 */
	public void setLabel(String targetLabelId) {
		this.mTargetLabelId = targetLabelId;
		setIsDisp();
		MLog.d("LabelListBean" + " init()" +
				" mTargetLabelId:" + mTargetLabelId + " mIsDisp:" + mIsDisp);
	}

	/**
	 * 歌詞表示状態を返す
	 *
	 * @return	歌詞表示状態　true:歌詞表示する、false: 歌詞表示しない
	 */
	public boolean getIsDisp() {
		return mIsDisp;
	}

	/**
	 * 歌詞要否設定
	 */
	private void setIsDisp() {
		// Resetting first means a null or empty list, or a null target, yields false.
		mIsDisp = false;
		if ((labellist != null) && (labellist.length > 0)) {
			if (mTargetLabelId != null) {
				//LabelListの中のlabelIDを一件一件比較し、対象の歌詞が表示するものか否かをマッピングする
				for (LabelBean label : labellist) {
					//labellistにあるレーベルと対象のラベルが一致し、歌詞表示フラグが有効か判定する
					if (mTargetLabelId.equals(label.labelId) && LYRICS_DISP_FLG_ON.equals(label.lyricsDispFlg)) {
						// A match needs both the same label ID and a lyricsDispFlg of "1"; for
						// example, target "A" with entries (A,"0") then (A,"1") turns true at the
						// second entry.
						mIsDisp = true;
						break;
					}
				}
			}
		}
	}
}
