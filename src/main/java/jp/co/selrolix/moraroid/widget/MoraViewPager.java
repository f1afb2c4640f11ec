package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The view pager of the app's tabbed screens.
 */
public class MoraViewPager extends ViewPager {

	public MoraViewPager(Context context) {
		super(context);
	}

	public MoraViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
