/*
 * Builds the list of periods for the purchase-history spinner. The list holds, in order: the most
 * recent six months, the current year up to the present month, and then each earlier year back to
 * 2007 as a full twelve-month period. init must run before mList is read.
 */
package jp.co.selrolix.moraroid.bean;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * 購入履歴用の文字列、期間を保持
 * 
 */
public class PurchaseHistoryTermListBean implements BeanConst
{
	/**
	 * Null until init is called; each call replaces it with a new list.
	 */
	public ArrayList<PurchaseHistoryTermBean> mList;


	/**
	 * 表示用期間リストの初期化
	 * 
	 * @param ctx
	 *            コンテキスト
	 */
	public void init(final Context ctx)
	{
		// 初期化
		mList = new ArrayList<PurchaseHistoryTermBean>();

		// 1つ目は、直近6ヶ月
		mList.add(PurchaseHistoryTermBean
				.createInstanceRecent6month(ctx));

		// 今年から2007年までは年で検索
		for (int year = Integer.parseInt(getNowYear()), addFlag = 1;
				year >= 2007; --year, addFlag = 0) {
			// addFlag is 1 only on the first pass because the loop update resets it to 0. For
			// example, a current year of 2012 gives the six-month entry, a 2012 current-year entry
			// and full-year entries for 2011 down to 2007, seven entries in all.
			if (addFlag != 0) {
				mList.add(PurchaseHistoryTermBean
						.createInstanceCurrentYear(ctx, String.valueOf(year)));
			} else {
				mList.add(PurchaseHistoryTermBean
						.createInstanceBeforeYear(ctx, String.valueOf(year)));
			}
		}
	}


	/**
	 * 年を取得
	 * 
	 * @return 今年のyyyy形式
	 */
	private String getNowYear()
	{
		// The year is taken from StaticInfo.getNowTime().
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		return sdf.format(StaticInfo.getNowTime());
	}


	/**
	 * リストの内容をダンプ
	 */
	private void dump()
	{
		// Writes one debug line per period, listing its text, last month, month count and every
		// month in its list.
		if (mList != null) {
			for (Iterator<PurchaseHistoryTermBean> iterator = mList.iterator(); iterator.hasNext();) {
				PurchaseHistoryTermBean bean = iterator.next();
				String dump = "dispText:" + bean.getDispText();
				dump += " termlastMonth:" + bean.getTermLastMonth();
				dump += " term:" + bean.getTerm();
				if (bean.getMonthList() != null) {
					Iterator<String> monthIterator = bean.getMonthList().iterator();
					while (monthIterator.hasNext()) {
						dump += " month:" + monthIterator.next();
					}
				}
				MLog.d("PurchaseHistoryTermListBean dump() -> " + dump);
			}
		}
	}
}
