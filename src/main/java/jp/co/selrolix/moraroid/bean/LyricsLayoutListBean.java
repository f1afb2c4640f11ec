package jp.co.selrolix.moraroid.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 歌詞レイアウトListBeanクラス
 */
public class LyricsLayoutListBean {

	/**
	 * 開いている位置（初期値は無効値）
	 */
	private int mOpenPosition = BeanConst.INVALID_INT;

	/**
	 * 初回時フラグ
	 */
	private boolean mIsFirstOpen = false;

	/**
	 * 歌詞レイアウトのManager
	 */
	private Map<String, LyricsLayoutBean> mMap;

	/**
	 * コンストラクタ
	 */
	public LyricsLayoutListBean() {
		mMap = new HashMap<String, LyricsLayoutBean>();
	}

	/**
	 * 管理マップの消去
	 */
	public void clear() {
		// Clears only the map; the open position and the first-open flag keep their values.
		mMap.clear();
	}

	/**
	 * マップに追加
	 * @param key Key
	 * @param value Value
	 */
	public void put(String key, LyricsLayoutBean value) {
		// A second put with the same key replaces the earlier bean; HashMap also accepts a null
		// key and value.
		mMap.put(key, value);
	}

	/**
	 * Valueを取得
	 * @param key Key
	 * @return Value
	 */
	public LyricsLayoutBean get(String key) {
		// Null for an unknown key or after clear().
		return mMap.get(key);
	}

	/**
	 * Position設定取得
	 * @return Position
	 */
	public int getOpenPosition() {
		return mOpenPosition;
	}

	/**
	 * Position設定
	 * @param mOpenPosition Position
	 */
	public void setOpenPosition(int mOpenPosition) {
		this.mOpenPosition = mOpenPosition;
	}

	/**
	 * 歌詞レイアウトの状態
	 * @return true：初回呼び出しfalse：以降の呼び出し
	 */
	public boolean getIsFirstOpen() {
		return mIsFirstOpen;
	}

	/**
	 * 歌詞レイアウトの状態
	 * @param isFirstOpen 歌詞レイアウトの状態
	 */
	public void setIsFirstOpen(boolean isFirstOpen) {
		this.mIsFirstOpen = isFirstOpen;
	}
}
