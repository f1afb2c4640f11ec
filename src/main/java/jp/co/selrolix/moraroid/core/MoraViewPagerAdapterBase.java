/*
 * Base PagerAdapter whose subclasses also supply a tab view for each page and react to page
 * selection from MoraViewPagerHeader.
 */
package jp.co.selrolix.moraroid.core;

import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import jp.co.selrolix.moraroid.widget.MoraViewPagerHeader;

/**
 * - FragmentViewPager実装クラス
 * - 各ViewPager用Adapterはこのカスタムクラスを継承した実装を行う
 *
 *
 */
public abstract class MoraViewPagerAdapterBase extends PagerAdapter{

	public abstract TextView getTab(int position,  MoraViewPagerHeader viewPagerHeader);
	public abstract void MoraViewPagerHeaderOnPageSelected(int position);
}
