/*
 * Fills the inherited playlist with MoraPlayerMepBean entries built from integer ids or ranking
 * beans. The set methods replace the list, and addIdList appends to it. None of them touch mIndex
 * or status.
 */
package jp.co.selrolix.moraroid.player.service;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.selrolix.moraroid.bean.RankingBean;

public class MoraPlayerMepListBean extends MoraPlayerListBean
{
    public void setIdList(final ArrayList<Integer> list) {
        // mIndex is not reset, so an earlier index can point past the new, shorter list until
        // setIndex or clear is called.
        mMoraPlayerBeanList.clear();
        final Iterator<Integer> iterator = list.iterator();
        while (iterator.hasNext()) {
            // Unboxing a null element in the list throws NullPointerException.
            mMoraPlayerBeanList.add(new MoraPlayerMepBean(iterator.next().intValue()));
        }
    }

    public void addIdList(final ArrayList<Integer> list) {
        final Iterator<Integer> iterator = list.iterator();
        while (iterator.hasNext()) {
            mMoraPlayerBeanList.add(new MoraPlayerMepBean(iterator.next().intValue()));
        }
    }

    /**
     * ランキングBeanから再生対象の音源を設定します。
     *
     * @param rankingBeans
     */
    public void setIdListByRankingBean(final ArrayList<RankingBean> rankingBeans) {
        // Each entry takes materialNo as its id and prefecture as its store name.
        mMoraPlayerBeanList.clear();
        for (final RankingBean rankingBean : rankingBeans) {
            mMoraPlayerBeanList.add(new MoraPlayerMepBean(rankingBean.materialNo, rankingBean.prefecture));
        }
    }

    /**
     * ランキングBeanから再生対象の音源を設定します。
     *
     * @param rankingBean
     */
    public void setIdByRankingBean(final RankingBean rankingBean) {
        mMoraPlayerBeanList.clear();
        mMoraPlayerBeanList.add(new MoraPlayerMepBean(rankingBean.materialNo, rankingBean.prefecture));
    }
}
