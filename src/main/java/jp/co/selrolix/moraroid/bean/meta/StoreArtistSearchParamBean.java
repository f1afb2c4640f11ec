package jp.co.selrolix.moraroid.bean.meta;

import java.util.ArrayList;

/**
 * 新譜・キャンペーンVIEW、アーティストページ、SEARCH検索などのストア情報取得コマンド送信データ
 */
public class StoreArtistSearchParamBean extends BaseRequestParams {

	
	// 購入種別（02：パッケージ／03：楽曲）
	public static final String REQUEST_PARAM_KIND_PACKAGE = "02";
	/**
	 * Kind codes are two-digit strings and the leading zero is part of the value, so "3" would not
	 * equal REQUEST_PARAM_KIND_TRACK. Compare kind with equals, never as a number.
	 */
	public static final String REQUEST_PARAM_KIND_TRACK = "03";
	
	/**
	 * ソートタイプ 日付順
	 */
	public static final int REQUEST_PARAM_SORT_DATE = 1;
	/**
	 * ソートタイプ タイトル順
	 */
	public static final int REQUEST_PARAM_SORT_TITLE = 2;
	/**
	 * ソートタイプ 販売数順
	 */
	public static final int REQUEST_PARAM_SORT_SALES = 3;

	/**
	 * ソートオーダ
	 * 1 : 昇順
	 */
	public static final int REQUEST_PARAM_SORT_ORDER_ASC = 1;
	
	/**
	 * ソートオーダ
	 * 2 : 降順
	 */
	public static final int REQUEST_PARAM_SORT_ORDER_DESC = 2;

	/**
	 * 購入種別（02：パッケージ　03：楽曲　※指定無しの場合は楽曲パッケージ両方）
	 */
	public String kind;

	/**
	 * 素材タイプ
	 */
	public int mediaType = Integer.MIN_VALUE;

	/**
	 * 素材フォーマット番号
	 */
	public ArrayList<String> mediaFormatNoList = new ArrayList<String>();
	
	/**
	 * アーティストNo.
	 */
	public String artistNo;
	
	/**
	 * 一度に最大表示する件数
	 */
	public int count = Integer.MIN_VALUE;

	/**
	 * 取得ページ番号
	 */
	public int page = Integer.MIN_VALUE;

	/**
	 * ソートタイプ
	 * 1：日付順
	 * 2：タイトル順
	 * 3：販売数順
	 */
	public int sortColumn = Integer.MIN_VALUE;

	/**
	 * ソートオーダ
	 * 1：昇順
	 * 2：降順
	 */
	public int sortOrder = Integer.MIN_VALUE;

}
