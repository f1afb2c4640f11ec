package jp.co.selrolix.moraroid.bean;

import android.content.Context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

/**
 * 購入履歴の検索期間を保持、期間スピナーで必要な文字列を保持、文字列の月数を保持
 * 
 */
public class PurchaseHistoryTermBean implements Serializable
{
	// 期間スピナーに入れる文字列
	private String mDispText;

	// 対象期間の最終月（yyyy/MM形式）
	// 現時点の月 or 12月
	private String mTermLastMonth;

	// mTermLastMonthまでの月数（対象期間）
	private int mTerm;

	/**
	 * Rebuilt by setMonthList(), which the constructor calls. The newest month comes first.
	 */
	private ArrayList<String> mMonthList;


	/**
	 * 文字列を返す
	 * 
	 * @return 文字列
	 */
	public String getDispText()
	{
		return mDispText;
	}


	/**
	 * 期間の最後の月を返す
	 * 
	 * @return 期間の最後の月
	 */
	public String getTermLastMonth()
	{
		return mTermLastMonth;
	}


	/**
	 * 何ヶ月（対象月数）か返す
	 * 
	 * @return 何ヶ月
	 */
	public int getTerm()
	{
		return mTerm;
	}


	/**
	 * 期間に含まれる月のリストを返す
	 * 
	 * @return 期間に含まれる月のリスト
	 */
	public ArrayList<String> getMonthList()
	{
		return mMonthList;
	}


	/**
	 * 期間に含める月リストを作成して取得
	 * 例えば 最終月：2010/08 だったら mMonthList = { 2010/08, 2010/07, 2010/06, 2010/05, 2010/04, 2010/03 }
	 */
	public void setMonthList()
	{
		mMonthList = new ArrayList<String>();
		// i starts at 1 to cancel the one-month shift in addMonth(). A term of 0 gives an empty
		// list.
		for (int i = 1; this.mTerm >= i; ++i) {
			mMonthList.add(addMonth(this.mTermLastMonth, -i));
		}
	}


	/**
	 * コンストラクタ
	 * 
	 * @param disptext
	 *            文字列
	 * @param termLastMonth
	 *            期間の最後の月
	 * @param term
	 *            対象月数
	 */
	public PurchaseHistoryTermBean(String disptext, String termLastMonth, int term)
	{
		this.mDispText = disptext;
		this.mTermLastMonth = termLastMonth;
		this.mTerm = term;
		this.setMonthList();
	}


	/**
	 * 直近6ヶ月のコンテナを生成し返す
	 * 以下の要素を持つ
	 * ・【直近6ヶ月】 ：文字列
	 * ・現時点の月：最後の月
	 * ・6：対象月数
	 * 
	 * @param ctx
	 *            コンテキスト
	 * @return 直近6ヶ月のコンテナ
	 */
	public static PurchaseHistoryTermBean createInstanceRecent6month(final Context ctx)
	{
		PurchaseHistoryTermBean bean = new PurchaseHistoryTermBean(
				ctx.getString(R.string.PURCHASEHISTORY_TERM_RECENT_6MONTH)
						+ ctx.getString(R.string.PURCHASEHISTORY_TERM_TEXT_END),
				getNowMonth(), 6);
		return bean;
	}


	/**
	 * 今年の購入履歴指定のコンテナを生成し返す
	 * 以下の要素を持つ
	 * ・【2010年購入】
	 * ・2010/08（year入れただけ）
	 * ・8
	 * 
	 * @param ctx
	 *            コンテキスト
	 * @param year
	 *            yyyy
	 * @return 今年の購入履歴指定のコンテナ
	 */
	public static PurchaseHistoryTermBean createInstanceCurrentYear(final Context ctx,
			final String year)
	{
		// The term equals the current month number. In August the list covers months 08 down to 01
		// of the given year.
		PurchaseHistoryTermBean bean = new PurchaseHistoryTermBean(
				year + ctx.getString(R.string.PURCHASEHISTORY_TERM_TEXT_END), year + "/"
						+ getMonth(), Integer.parseInt(getMonth()));
		return bean;
	}


	/**
	 * 去年以前の購入履歴指定のコンテナを生成し返す
	 * 以下の要素を持つ
	 * ・【2009年購入】：文字列
	 * ・2009/12（いつも12月）：最後の月
	 * ・12：対象月数
	 * 
	 * @param ctx
	 *            コンテキスト
	 * @param year
	 *            yyyy
	 * @return 去年以前の購入履歴指定のコンテナ
	 */
	public static PurchaseHistoryTermBean createInstanceBeforeYear(final Context ctx,
			final String year)
	{
		// Past years always end in December and span 12 months.
		PurchaseHistoryTermBean bean = new PurchaseHistoryTermBean(
				year + ctx.getString(R.string.PURCHASEHISTORY_TERM_TEXT_END), year
						+ "/12", 12);
		return bean;
	}


	/**
	 * 全期間指定のコンテナを生成し返す
	 * 以下の要素を持つ
	 * ・【全期間の購入履歴】
	 * ・現時点の月
	 * ・2007年以来の月数
	 * 
	 * @return 全期間指定のコンテナ
	 */
	public static PurchaseHistoryTermBean createInstanceAllTerm()
	{
		MLog.d("term: " + getAllTermMonth());
		PurchaseHistoryTermBean bean =
				new PurchaseHistoryTermBean(
						"全期間の購入履歴",
						getNowMonth(), getAllTermMonth());
		return bean;
	}


	/**
	 * 与えられた日付にtimeMonth足す（減らす）
	 * 
	 * @param date
	 *            元の日付
	 * @param timeMonth
	 *            足す月数
	 * @return 足した後の日付のyyyy/MMの形の文字列
	 */
	private String addMonth(String date, int timeMonth)
	{
		Calendar calendar = Calendar.getInstance();
		// The Calendar month is zero-based, so passing MM unchanged lands one month ahead. For
		// "2010/08" this sets September, and -1 gives 2010/08. The day is fixed at 1 so that
		// adding months never rolls over a short month. The input must be yyyy/MM or parsing
		// throws.
		calendar.set(Integer.parseInt(date.substring(0, 4)),
				Integer.parseInt(date.substring(5, 7)), 1);
		calendar.add(Calendar.MONTH, timeMonth);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
		return sdf.format(calendar.getTime());
	}


	/**
	 * 今の日付をyyyy/MM形式で返す
	 * 
	 * @return yyyy/MM形式
	 */
	private static String getNowMonth()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
		return sdf.format(StaticInfo.getNowTime());
	}


	/**
	 * 今の日付の月をMM形式で返す
	 * 
	 * @return 今の日付の月のMM形式
	 */
	private static String getMonth()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MM");
		return sdf.format(StaticInfo.getNowTime());
	}


	/**
	 * 2007年から数えて何ヶ月目かを返す
	 * 
	 * @return 2007年から数えて何ヶ月目か
	 */
	public static int getAllTermMonth()
	{
		Date date = StaticInfo.getNowTime();
		// This counts months from 2007/01 inclusive. For 2010/08 it gives 3*12+8 = 44, and 2007/01
		// itself gives 1.
		int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(date)) - 2007;
		int month = Integer.parseInt(new SimpleDateFormat("MM").format(date));

		return year * 12 + month;
	}
}
