package jp.co.selrolix.moraroid.bean;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;

/**
 * Holds one long per area. Most groups (anm, asa, edu, home, int, jap, highreso) have TopBanner,
 * NextBreak, NewRelease and Special fields. asa and video have no Special field.
 */
public class VersionBean extends BaseResBean {
	/**
	 * Every field is a primitive long, so any value not filled in reads as 0, never null.
	 */
	private static final long serialVersionUID = -3001506180423975685L;

	/** アーティストリスト */
	public long artistList;

	/** 新着アルバム */
	public long newRelease;

	/** 广告更新信息 */
	public long anmTopBanner;

	/** 即将更新 */
	public long anmNextBreak;

	/** anime新着アルバム */
	public long anmNewRelease;

	/** anime特設ページ */
	public long anmSpecial;

	/** 广告更新信息 */
	public long asaTopBanner;

	/** 即将更新 */
	public long asaNextBreak;

	/** 新着アルバム */
	public long asaNewRelease;

	/** 广告更新信息 */
	public long eduTopBanner;

	/** 即将更新 */
	public long eduNextBreak;

	/** 新着アルバム */
	public long eduNewRelease;

	/** 特設ページ */
	public long eduSpecial;

	/** 广告更新信息 */
	public long homeTopBanner;

	/** 即将更新 */
	public long homeNextBreak;

	/** 新着アルバム */
	public long homeNewRelease;

	/** 特設ページ */
	public long homeSpecial;

	/** 广告更新信息 */
	public long intTopBanner;

	/** 即将更新 */
	public long intNextBreak;

	/** 新着アルバム */
	public long intNewRelease;

	/** 特設ページ */
	public long intSpecial;

	/** 广告更新信息 */
	public long japTopBanner;

	/** 即将更新 */
	public long japNextBreak;

	/** 新着アルバム */
	public long japNewRelease;

	/** 特設ページ */
	public long japSpecial;

	/** 广告更新信息 */
	public long highresoTopBanner;

	/** 即将更新 */
	public long highresoNextBreak;

	/** 新着アルバム */
	public long highresoNewRelease;

	/** 特設ページ */
	public long highresoSpecial;

	/** 广告更新信息 */
	public long videoTopBanner;

	/** 即将更新 */
	public long videoNextBreak;

	/** 新着アルバム */
	public long videoNewRelease;

	/** MORA着うた＆着メロ設定 */
	public long moraAppSetting;

	/** 通知新着履歴一覧 */
	public long notice;

	/** 日間ランキング */
	public long rankingDaily;

	/** 週間ランキング */
	public long rankingWeekly;

	/** 月間ランキング */
	public long rankingMonthly;

	/** パッケージURL一括取得 */
	public long packageURLConfig;

	/** 对应设备情报 */
	public long supportDevice;

	/** 采用Root处理的设备情报 */
	public long blackDevice;

	/** メンテナンス */
	public long maintenance;
}
