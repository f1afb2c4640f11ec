package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that reports a horizontal flick on a row to a FlickListener and a double tap on a row
 * to a DoubleTapListener (see ItemGestures). While a DoubleTapListener is set, item clicks come
 * after the double-tap timeout.
 */
public class FlickListView extends ListView {
	private final ItemGestures mGestures = new ItemGestures(this);

	public FlickListView(Context context) {
		super(context);
	}

	public FlickListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFlickListener(FlickListener listener) {
		mGestures.mFlickListener = listener;
	}

	public void setDoubleTapListener(DoubleTapListener listener) {
		mGestures.mDoubleTapListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return mGestures.dispatchTouchEvent(ev, super::dispatchTouchEvent);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		return mGestures.performItemClick(() -> super.performItemClick(view, position, id));
	}
}
