package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * レーベルBeanクラス
 */
public class LabelBean extends BaseResBean {
	/** ラベルID */
	public String labelId;
	/** ラベル名 */
	public String labelName;
	/** ラベル名カナ */
	public String labelNameKana;
	/** 号付きラベル名 */
	public String displayLabelname;
	/** Coming Soon表示フラグ */
	public String comingSoonFlg;
	/** 歌詞表示フラグ */
	public String lyricsDispFlg;
	/** SCNコード */
	public String scnCode;
}
