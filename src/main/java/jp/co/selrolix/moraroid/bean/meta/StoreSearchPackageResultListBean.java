package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * 新譜・キャンペーンVIEW、アーティストページ、SEARCH検索などのストア情報(パッケージ)リスト
 */
public class StoreSearchPackageResultListBean implements BaseBean {

	/**
	 * トータルレコード数
	 */
	public int total = Integer.MIN_VALUE;

	/**
	 * パッケージリスト
	 */
	public StoreSearchPackageResultBean[] list;

}
