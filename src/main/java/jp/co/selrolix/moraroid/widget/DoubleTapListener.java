package jp.co.selrolix.moraroid.widget;

import android.view.View;

/**
 * Receives a double tap on an item of a FlickListView, FlickListViewBookmark or MoraGridView.
 */
public interface DoubleTapListener {
	void onDoubleTap(View v, int position, long rowId);
}
