package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * FlickListView whose flicks can be switched off (setFlickable) and that takes one flick at a
 * time: after a flick no other row flicks until clearFlicking() is called or the window gets
 * the focus back (the flicked row opened another screen and the user came back).
 */
public class FlickListViewBookmark extends FlickListView {
	private volatile boolean mFlickable = true;
	private volatile boolean mFlicking = false;

	public FlickListViewBookmark(Context context) {
		super(context);
	}

	public FlickListViewBookmark(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setFlickListener(final FlickListener listener) {
		super.setFlickListener(listener == null ? null : new FlickListener() {
			@Override
			public boolean isFlickable(View v, int position, long rowId) {
				return mFlickable && !mFlicking && listener.isFlickable(v, position, rowId);
			}

			@Override
			public void onFlick(View v, int position, long rowId, int direction) {
				mFlicking = true;
				listener.onFlick(v, position, rowId, direction);
			}
		});
	}

	public void setFlickable(boolean flickable) {
		mFlickable = flickable;
	}

	/**
	 * Ends the flick in progress, e.g. when the flicked row leads nowhere; may be called from any
	 * thread.
	 */
	public void clearFlicking() {
		mFlicking = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			mFlicking = false;
		}
	}
}
