/*
 * Pull-to-refresh layout that adds nothing to SwipeRefreshLayout; both constructors pass straight
 * through, and the AttributeSet one is what XML inflation calls.
 */
package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh layout of the app's screens.
 */
public class MoraSwipeRefreshLayout extends SwipeRefreshLayout {

	public MoraSwipeRefreshLayout(Context context) {
		super(context);
	}

	public MoraSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
