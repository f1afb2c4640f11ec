/*
 * Holds a ranking response, made of a package comment and the totalRank array, with lookups over
 * that array.
 */
package jp.co.selrolix.moraroid.bean;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.bean.meta.BaseResBean;
import jp.co.selrolix.moraroid.util.Util;

public class RankPrefBean extends BaseResBean
{
	private static final long serialVersionUID = -1680468688163529346L;

	public String packageComment;

	public RankingBean[] totalRank;


	/**
	 * 視聴可能なオーディオ楽曲のうち、指定位置以降のマテリアルNoを取得
	 * 
	 * @param topCount
	 *            取得開始位置
	 * @return
	 */
	public ArrayList<Integer> getListenMaterialNoList(int topCount)
	{
		ArrayList<Integer> listenMaterialNo = new ArrayList<Integer>();

		// counter advances for every entry, including skipped ones, so topCount is an index into
		// totalRank, not a count of results. For example, topCount 3 skips entries 0 to 2 whatever
		// their flags.
		int counter = 0;
		for (RankingBean rankingBean : totalRank) {
			if (counter >= topCount && Util.isListen(rankingBean.listenFlg)) {
				// A mediaFlg that is absent or parses to 1 counts as audio. A non-numeric mediaFlg
				// makes parseInt throw NumberFormatException.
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
		// Starts as an empty RankingBean, so a missing material number yields a blank bean rather
		// than null. The first match wins.
		RankingBean resultBean = new RankingBean();

		for (RankingBean bean : this.totalRank) {
			if (bean.materialNo == targetMaterialNo) {
				resultBean = bean;
				break;
			}
		}
		return resultBean;
	}
}
