/*
 * Favorite registration response that declares its own resultCode rather than extending
 * BaseResBean.
 */
package jp.co.selrolix.moraroid.bean.meta;

import jp.co.selrolix.moraroid.bean.BaseBean;

/**
 * お気に入り登録API用レスポンスbeanクラス
 * 
 */
public class FavoriteRegisterResBean implements BaseBean {
	private static final long serialVersionUID = 4751101213119703903L;
	
	public String resultCode;

}
