/*
 * Holds a ranking list with its period, plus lookups used to pick out material numbers or beans.
 * The list methods keep only entries whose listen flag passes and whose media flag is absent or 1.
 * The lookup methods return an empty RankingBean instead of null when nothing matches.
 */
package jp.co.selrolix.moraroid.bean;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.util.Util;

/**
 * rankPrefBeanを汎用化
 * ランキング一覧のマテリアルNo取得のためにも使用
 */
public class RankingListBean extends PublishBean
{
	private static final long serialVersionUID = -4917539367022571476L;

	/**
	 * Starts as an empty array, so the loops below run zero times when no list has been assigned.
	 */
	public RankingBean[] rankingList = new RankingBean[0];

	// ランキング取得期間
	public String periodStart;

	public String periodEnd;

	// RankingList取得位置
	public static final int UNLIMITED_POSITION = 0; // 無制限


	/**
	 * 視聴可能なオーディオ楽曲のうち、指定範囲のマテリアルNoを取得
	 * 
	 * @param position
	 *            取得開始位置
	 * @param topCount
	 *            取得MAXカウント
	 * @return 取得マテリアルNoリスト
	 */
	public ArrayList<Integer> getListenMaterialNoList(final int position, final int topCount)
	{
		ArrayList<Integer> listenMaterialNo = new ArrayList<Integer>();

		// counter is the entry's index in rankingList, so position and topCount are indexes, not
		// counts of results. Entries from position through topCount inclusive are examined. For
		// example, position 2 and topCount 5 examine indexes 2 to 5 and stop at 6. A topCount of
		// UNLIMITED_POSITION (0) removes the upper bound.
		int counter = 0;
		for (RankingBean rankingBean : this.rankingList) {

			// 上限
			if (topCount != UNLIMITED_POSITION && counter > topCount) {
				break;
			}

			// 下限
			if (counter < position) {
				++counter;
				continue;
			}

			if (Util.isListen(rankingBean.listenFlg)) {
				// Kept only when Util.isListen accepts the entry and its mediaFlg is absent or
				// parses to 1. A mediaFlg that is not an integer makes Integer.parseInt throw
				// NumberFormatException.
				if (rankingBean.mediaFlg == null ||
						Integer.parseInt(rankingBean.mediaFlg) == 1) {
					listenMaterialNo.add(rankingBean.materialNo);
				}
			}
			++counter;
		}

		return listenMaterialNo;
	}


	/**
	 * 渡したmaterialNoのRankingBeanを取得
	 * 
	 * @param targetMaterialNo
	 *            検索マテリアルNo
	 * @return RankingBeanインスタンス
	 */
	public RankingBean getRankingBeanByMaterialNo(final int targetMaterialNo)
	{
		// Starts as an empty RankingBean, so an unknown material number yields a blank bean, never
		// null. The first matching entry wins.
		RankingBean resultBean = new RankingBean();

		for (RankingBean bean : this.rankingList) {
			if (bean.materialNo == targetMaterialNo) {
				resultBean = bean;
				break;
			}
		}
		return resultBean;
	}


	/**
	 * 視聴可能なオーディオ楽曲のListを取得
	 * 
	 * @param position
	 *            取得開始位置
	 * @return RankingBeanインスタンスのリスト
	 */
	public ArrayList<RankingBean> getListenRankingBeanList(final int position)
	{
		ArrayList<RankingBean> rankingBeanList = new ArrayList<RankingBean>();

		int counter = 0;
		// Uses the same lower bound and filter as getListenMaterialNoList(int, int) but has no
		// upper bound, and returns the beans themselves.
		for (RankingBean rankingBean : this.rankingList) {

			// 下限
			if (counter < position) {
				++counter;
				continue;
			}

			if (Util.isListen(rankingBean.listenFlg)) {
				if (rankingBean.mediaFlg == null ||
						Integer.parseInt(rankingBean.mediaFlg) == 1) {
					rankingBeanList.add(rankingBean);
				}
			}
			++counter;
		}

		return rankingBeanList;
	}


	/**
	 * 渡したmaterialNo、prefectureのRankingBeanを取得
	 * 
	 * @param targetMaterialNo
	 *            検索マテリアルNo
	 * @param targetPrefecture
	 *            検索県
	 * @return RankingBeanインスタンス
	 */
	public RankingBean getRankingBeanByMaterialNoAndPrefecture(final int targetMaterialNo, final String targetPrefecture)
	{
		RankingBean resltBean = new RankingBean();

		for (RankingBean bean : this.rankingList) {
			// Both the material number and the prefecture must match, and entries without a
			// prefecture are skipped. With no match, the empty bean is returned.
			if (bean.materialNo == targetMaterialNo && bean.prefecture != null
					&& bean.prefecture.equals(targetPrefecture)) {
				resltBean = bean;
				break;
			}
		}

		return resltBean;
	}
}
