/*
 * Builds the fixed, ordered list of help entries; each title string id becomes one HelpMenuBean.
 */
package jp.co.selrolix.moraroid.activity.menu;

import jp.co.selrolix.moraroid.bean.HelpMenuBean;
import jp.co.selrolix.moratouch.R;

/**
 * Help/MenuのAction/Business Logicクラス
 *
 */
public class HelpMenuAction {
	/**
	 * ヘルプメニュー情報取得
	 * @return 編集したHelpMenuBeanオブジェクト配列
	 */
	public HelpMenuBean[] getHelpMenuBeans(){
		// Array order is the on-screen row order. HelpMenu dispatches taps by these ids, so a new
		// id also needs a case there.
		return getMakeMenuBeans( new int[]{
				R.string.HELP_MENU_TITLE_HELP,
				R.string.HELP_MENU_TITLE_FREE_DOWNLOAD,
				R.string.HELP_MENU_TITLE_PRIVACY,
				R.string.HELP_PROFILE_TITLE,
				R.string.HELP_JASRAC_TITLE,
				R.string.HELP_MENU_TITLE_OPEN_SOURCE_LICENSE,
                R.string.HELP_MENU_TITLE_ABOUT,
		} );
	}

	/**
	 * 設定メニュー作成
	 * @param parms 設定値
	 * @return HelpMenuBeanオブジェクト配列
	 */
	private HelpMenuBean[] getMakeMenuBeans( final int[] parms ){
		// One bean per id, in the same order.
		HelpMenuBean[] bean = new HelpMenuBean[parms.length];
		for( int i=0; i < parms.length; i++ ){
			bean[i] = new HelpMenuBean( parms[i] );
		}
		return bean;
	}
}
