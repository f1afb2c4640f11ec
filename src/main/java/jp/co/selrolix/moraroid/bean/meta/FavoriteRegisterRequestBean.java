/*
 * Favorite registration request. materialNo and artistNo start at Integer.MIN_VALUE, so whichever
 * one is not set is left out of the parameters. favoriteKind is sent even when it is 0.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * お気に入り登録API用リクエストbeanクラス
 * 
 */
public class FavoriteRegisterRequestBean extends BaseRequestParams {
	private static final long serialVersionUID = 7063805265486875687L;

	/** マテリアル番号（素材ID）*/
	public int materialNo = Integer.MIN_VALUE;
	
	/** お気に入り種別 */
	public int favoriteKind;
	
	/** アーティストNo */
	public int artistNo = Integer.MIN_VALUE;
    
    /** 住所 */
	public String address;
	
	/** 都道府県コード */
	public String prefectureCode;

    /** 経度 */
	public String longitude;
	
	/** 緯度 */
	public String latitude;
	
	/** 変換 */
	public String conversion;
}
