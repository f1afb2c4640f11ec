package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * デバイス情報のBean
 * 各キャリア対応端末一覧API
 * 各OSバージョン対応端末一覧API
 *
 */
public class SupportDeviceBean extends BaseResBean {
	private static final long serialVersionUID = -3265848362720584841L;

	/** サポートのデバイスID */
	public int supportDeviceId;
	/** 販売グループコード:キャリアのコード(0:非対応1:NTTドコモ 2:KDDI 3:ソフトバンク 99:その他端末<PC等>) */
	public int carrierCode = 0;
	/** 製品名(メーカー名+Model) */
	public String productName;
	/** 管理名（製品名（メーカー名相当号＋Model))) */
	public String manageName;
	/**
	 * 0～:android API version
	 * 100:baida
	 * 101:spicebook
	 * 102:symbian
	 */
	public String guiType = "0";
	/** 端末名 */
	public String deviceName;
	/** 高精細フラグ */
	public String highResolutionFlg = "99";
}
