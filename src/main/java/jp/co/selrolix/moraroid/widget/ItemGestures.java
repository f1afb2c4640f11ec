package jp.co.selrolix.moraroid.widget;

import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Touch handling of FlickListView and MoraGridView.
 * - A flick: a swipe that starts on a row, leaves the touch slop sideways before it does
 *   vertically, and ends at least a quarter of the list's width away. Once the swipe is seen as
 *   horizontal the list gets a cancel, so it neither scrolls nor clicks.
 * - A double tap: while a DoubleTapListener is set, an item click waits for the double-tap
 *   timeout and is dropped when a second tap follows, so a double tap does not also click.
 * Positions are adapter positions, as in AdapterView.OnItemClickListener.
 */
final class ItemGestures extends GestureDetector.SimpleOnGestureListener {
	private static final int UNDECIDED = 0;
	private static final int FLICK = 1;
	private static final int LIST = -1;

	private final AbsListView mList;
	private final GestureDetector mDetector;
	private final int mTouchSlop;

	FlickListener mFlickListener;
	DoubleTapListener mDoubleTapListener;

	private float mDownX;
	private float mDownY;
	private int mDownPosition = AdapterView.INVALID_POSITION;
	private int mSwipe = UNDECIDED;
	private Runnable mPendingClick;
	private long mDropClicksUntil;

	ItemGestures(AbsListView list) {
		mList = list;
		mDetector = new GestureDetector(list.getContext(), this);
		mDetector.setIsLongpressEnabled(false);
		mTouchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
	}

	/**
	 * Takes the events of a flick and hands every other event to the list.
	 */
	boolean dispatchTouchEvent(MotionEvent ev, Predicate<MotionEvent> list) {
		if (mDoubleTapListener != null) {
			mDetector.onTouchEvent(ev);
		}
		boolean wasFlick = mSwipe == FLICK;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownPosition = mList.pointToPosition((int) mDownX, (int) mDownY);
			mSwipe = UNDECIDED;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mSwipe == UNDECIDED) {
				decide(ev.getX() - mDownX, ev.getY() - mDownY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (wasFlick) {
				float dx = ev.getX() - mDownX;
				if (Math.abs(dx) >= mList.getWidth() / 4f && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
					mFlickListener.onFlick(rowAt(mDownPosition), mDownPosition,
							mList.getItemIdAtPosition(mDownPosition), dx > 0 ? 1 : -1);
				}
			}
			mSwipe = UNDECIDED;
			break;
		case MotionEvent.ACTION_CANCEL:
			mSwipe = UNDECIDED;
			break;
		default:
			break;
		}
		if (mSwipe == FLICK && !wasFlick) {
			// The list may have pressed the row or started a long press: it is told the touch is
			// over.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			list.test(cancel);
			cancel.recycle();
		}
		if (wasFlick || mSwipe == FLICK) {
			return true;
		}
		return list.test(ev);
	}

	private void decide(float dx, float dy) {
		if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
			return;
		}
		mSwipe = LIST;
		if (mFlickListener != null && Math.abs(dx) > Math.abs(dy)
				&& mDownPosition != AdapterView.INVALID_POSITION
				&& mFlickListener.isFlickable(rowAt(mDownPosition), mDownPosition,
						mList.getItemIdAtPosition(mDownPosition))) {
			mSwipe = FLICK;
		}
	}

	/**
	 * Runs the list's item click, held back while a double tap may still follow.
	 */
	boolean performItemClick(BooleanSupplier click) {
		if (mDoubleTapListener == null) {
			return click.getAsBoolean();
		}
		if (SystemClock.uptimeMillis() < mDropClicksUntil) {
			// the click of a tap that made a double tap
			return true;
		}
		cancelPendingClick();
		mPendingClick = new Runnable() {
			@Override
			public void run() {
				mPendingClick = null;
				click.getAsBoolean();
			}
		};
		mList.postDelayed(mPendingClick, ViewConfiguration.getDoubleTapTimeout());
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		cancelPendingClick();
		mDropClicksUntil = SystemClock.uptimeMillis() + ViewConfiguration.getDoubleTapTimeout();
		int position = mList.pointToPosition((int) e.getX(), (int) e.getY());
		if (position != AdapterView.INVALID_POSITION && mDoubleTapListener != null) {
			mDoubleTapListener.onDoubleTap(rowAt(position), position, mList.getItemIdAtPosition(position));
		}
		return true;
	}

	private void cancelPendingClick() {
		if (mPendingClick != null) {
			mList.removeCallbacks(mPendingClick);
			mPendingClick = null;
		}
	}

	private View rowAt(int position) {
		return mList.getChildAt(position - mList.getFirstVisiblePosition());
	}
}
