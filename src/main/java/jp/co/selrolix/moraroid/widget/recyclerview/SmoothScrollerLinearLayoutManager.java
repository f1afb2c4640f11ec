package jp.co.selrolix.moraroid.widget.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose smoothScrollToPosition brings the item's start to the start of the
 * list, so that a carousel snaps to a whole item (the plain manager only scrolls until the item is
 * visible, and a partly visible one does not move).
 */
public class SmoothScrollerLinearLayoutManager extends LinearLayoutManager {

	public SmoothScrollerLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
			@Override
			protected int getHorizontalSnapPreference() {
				return SNAP_TO_START;
			}

			@Override
			protected int getVerticalSnapPreference() {
				return SNAP_TO_START;
			}
		};
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
	}
}
