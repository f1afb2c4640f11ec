package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * 購入完了レスポンスのパッケージ情報形式
 *
 */
public class PurchasePackageInfoBean implements BaseBean {

    /**
     * アーティスト名
     */
    public String artist;

    /**
     * 素材コード
     */
    public int materialNo;

    /**
     * 動画フラグ
     */
    public int mediaFlg;

    /**
     * 素材フォーマットNO.
     */
    public int mediaFormatNo;

    /**
     * パッケージのタイトル
     */
    public String title;

    /**
     * パッケージ画像のURL
     */
    public String imageUrl;

}
