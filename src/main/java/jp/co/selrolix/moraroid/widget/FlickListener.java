package jp.co.selrolix.moraroid.widget;

import android.view.View;

/**
 * Receives a horizontal flick on a row of a FlickListView or FlickListViewBookmark.
 */
public interface FlickListener {
	/**
	 * Asked when a horizontal swipe starts on a row; false leaves the touch to the list (scroll,
	 * click).
	 */
	boolean isFlickable(View v, int position, long rowId);

	/**
	 * @param direction 1 when flicked to the right, -1 to the left
	 */
	void onFlick(View v, int position, long rowId, int direction);
}
