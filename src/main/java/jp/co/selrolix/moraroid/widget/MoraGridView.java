package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that reports a double tap on an item to a DoubleTapListener (see ItemGestures).
 * While a DoubleTapListener is set, item clicks come after the double-tap timeout.
 */
public class MoraGridView extends GridView {
	private final ItemGestures mGestures = new ItemGestures(this);

	public MoraGridView(Context context) {
		super(context);
	}

	public MoraGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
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
