package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * 新譜・キャンペーンVIEW、アーティストページ、SEARCH検索などのストア情報(楽曲)リスト
 */
public class StoreSearchTrackResultListBean implements BaseBean {

	/**
	 * トータルレコード数
	 */
	public int total = Integer.MIN_VALUE;

	/**
	 * 楽曲リスト
	 */
	public StoreSearchTrackResultBean[] list;

}
