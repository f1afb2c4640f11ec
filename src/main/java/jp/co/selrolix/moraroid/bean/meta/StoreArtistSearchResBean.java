/*
 * Groups a store search response into artist info, a package result list and a track result list,
 * each null until filled.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * 新譜・キャンペーンVIEW、アーティストページ、SEARCH検索などのストア情報取得
 */
public class StoreArtistSearchResBean extends BaseResBean {

	public static final String NEW_FLAG_ON = "1";
	
	/**
	 * アーティスト情報
	 */
	public StoreSearchArtistInfoBean artistInfo;
	
	/**
	 * パッケージ(アルバム)
	 */
	public StoreSearchPackageResultListBean packageResult;
	
	/**
	 * 楽曲
	 */
	public StoreSearchTrackResultListBean trackResult;

}
