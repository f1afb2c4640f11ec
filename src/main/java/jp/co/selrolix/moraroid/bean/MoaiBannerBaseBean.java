package jp.co.selrolix.moraroid.bean;

import java.io.Serializable;

/**
 * Moaiバナーリストの要素<packageList>を格納するBeanクラス。
 * 特集関連のMoaiリストBeanはこのBeanへ格納
 *
 */
public class MoaiBannerBaseBean  implements Serializable {

	/** パッケージ情報のサーバーURL */
	public String packageUrl;

	/** パッケージ情報のAp用ネイティブ側固定URL */
	public String packagePageUrl;

	/** パッケージタイトル */
	public String packageTitle;

	/** アーティスト名 */
	public String artistName;

	/** 販売開始日時 */
	public String startDate;

	/** 販売開始日時（表示用） */
	public String dispStartDate;

	/** 素材No */
	public int materialNo;

	/** バナー画像（Ap） */
	public String imageUrl;

	/** バナー画像(PC) */
	public String pcImagefile;

	/** 遷移先画面（Ap） */
	public String apTargetBlank;

	/** 遷移先Appタイプ（Ap） */
	public String intentType;

	/** AppURI(Ap)  */
	public String intentUrl;

	/** 遷移先画面(PC)  */
	public String pcTargetBlank;

	/** 遷移先Appタイプ（PC） */
	public String pcIntentType;

	/** AppURI(PC) */
	public String pcIntentUrl;

}
