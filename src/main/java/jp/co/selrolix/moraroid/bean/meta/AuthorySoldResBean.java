/*
 * Sold-out check API response carrying one purchase result per entry in resultList.
 */
package jp.co.selrolix.moraroid.bean.meta;

/**
 * 売り切れ判定API用レスポンスBeanクラス
 *
 */
public class AuthorySoldResBean extends BaseResBean{
	private static final long serialVersionUID = 8270663785463363296L;
	
	public PurchaseResultResBean[] resultList;

}
