/*
 * Robolectric tests drive FlickListView and FlickListViewBookmark with made-up touch streams and
 * check which callbacks fire, and in what order. Each listener, including the item-click listener
 * that attach installs, appends a string to the one shared events list, and each test compares
 * that list with the expected sequence. The order of calls in a test matters: attach first, so
 * rows exist and rowY can measure them, then the flick or double-tap listener, then the swipes.
 * Each swipe idles the main looper so that delayed callbacks are logged before the next gesture.
 */
package jp.co.selrolix.moraroid.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A flick on a row and a double tap on a row reach the list's listeners with the row's position,
 * apart from the list's own scroll and click.
 */
@RunWith(RobolectricTestRunner.class)
public class FlickListViewTest {
	/**
	 * Every callback appends here in the order it fires, and the assertions compare whole lists,
	 * so an extra click or flick fails the test. JUnit makes a fresh instance per test, so the
	 * list starts empty each time.
	 */
	private final List<String> events = new ArrayList<>();
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private <T extends ListView> T attach(T list) {
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
				new String[] {"row0", "row1", "row2", "row3"}));
		list.setOnItemClickListener((parent, view, position, id) -> events.add("click " + position));
		activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Idling lets layout run. Without it the list would have no children, and the size check
		// and rowY would fail.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// rowY looks rows up by child index, so rows 0 to 2 must be on screen for the tests to
		// reach them.
		assertTrue(list.getChildCount() > 2);
		return list;
	}

	private FlickListener recordFlicks() {
		return new FlickListener() {
			@Override
			public boolean isFlickable(View v, int position, long rowId) {
				return true;
			}

			@Override
			public void onFlick(View v, int position, long rowId, int direction) {
				// The row's text is logged along with its position, which checks that v is the row
				// view itself and not the list.
				events.add("flick " + position + " " + direction + " " + ((android.widget.TextView) v).getText());
			}
		};
	}

	/** Sends a touch on the list: the points are (x, y) pairs, from down to up. */
	private void swipe(ListView list, float... points) {
		// All events share one down time. Event time grows by 10 ms per array index, so points
		// (x0,y0,x1,y1,x2,y2) give DOWN at +0, MOVE at +20 and UP at +40. A call with only two
		// points becomes DOWN then UP, which is a tap.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(down, down + i * 10L, action, points[i], points[i + 1], 0);
			list.dispatchTouchEvent(ev);
			ev.recycle();
		}
		// The 1000 ms idle lets any delayed single-tap click land before the next gesture starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private float rowY(ListView list, int position) {
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted from the adapter position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return (row.getTop() + row.getBottom()) / 2f;
	}

	@Test
	public void flickOnRowReachesListenerWithPositionAndDirection() {
		FlickListView list = attach(new FlickListView(activity));
		list.setFlickListener(recordFlicks());
		float y = rowY(list, 1);
		float w = list.getWidth();

		// A rightward drag across row 1, from 20% to 80% of the width with at most 3 px of
		// vertical drift, is expected as direction 1. The next swipe goes left on row 2 and is
		// expected as -1.
		swipe(list, w * 0.2f, y, w * 0.3f, y + 2, w * 0.8f, y + 3, w * 0.8f, y + 3);
		swipe(list, w * 0.8f, rowY(list, 2), w * 0.7f, rowY(list, 2), w * 0.2f, rowY(list, 2), w * 0.2f, rowY(list, 2));
		// a drag that leaves the slop vertically first is the list's
		swipe(list, w * 0.2f, y, w * 0.2f + 1, y + 40, w * 0.8f, y + 40, w * 0.8f, y + 40);
		// too short to be a flick
		swipe(list, w * 0.2f, y, w * 0.3f, y, w * 0.3f, y);

		// Only the two flicks appear, and no click entries, so a flick is not also reported as an
		// item click.
		assertEquals(List.of("flick 1 1 row1", "flick 2 -1 row2"), events);
	}

	@Test
	public void doubleTapReachesListenerWithoutClickingAndSingleTapClicksLater() {
		FlickListView list = attach(new FlickListView(activity));
		list.setDoubleTapListener((v, position, rowId) -> events.add("double tap " + position));
		float x = list.getWidth() / 2f;
		float y = rowY(list, 2);

		// Two separate taps, each followed by the long idle, arrive as ordinary clicks and never
		// reach the double-tap listener.
		swipe(list, x, y, x, y);
		swipe(list, x, rowY(list, 1), x, rowY(list, 1));
		assertEquals(List.of("click 2", "click 1"), events);
		events.clear();

		long down = SystemClock.uptimeMillis();
		for (int tap = 0; tap < 2; tap++) {
			MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
			list.dispatchTouchEvent(ev);
			ev.setAction(MotionEvent.ACTION_UP);
			list.dispatchTouchEvent(ev);
			ev.recycle();
			// The 100 ms gap between the two taps is short enough for this list to treat them as
			// one double tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// After a further second of idling no click has arrived, so the double tap replaced the
		// clicks it was made of.
		assertEquals(List.of("double tap 2"), events);
	}

	@Test
	public void bookmarkListTakesOneFlickUntilClearedAndNoneWhenNotFlickable() {
		FlickListViewBookmark list = attach(new FlickListViewBookmark(activity));
		list.setFlickListener(recordFlicks());
		float y = rowY(list, 0);
		float w = list.getWidth();
		float[] flick = {w * 0.2f, y, w * 0.3f, y, w * 0.8f, y, w * 0.8f, y};

		swipe(list, flick);
		// This second flick before clearFlicking adds no entry, since the bookmark list reports
		// one flick until it is cleared.
		swipe(list, flick);
		list.clearFlicking();
		swipe(list, flick);
		list.clearFlicking();
		list.setFlickable(false);
		// The listener still answers true from isFlickable, so only setFlickable(false) keeps this
		// flick out of the log.
		swipe(list, flick);

		// Click entries are dropped so that only flicks are compared.
		events.removeIf(e -> e.startsWith("click"));
		assertEquals(List.of("flick 0 1 row0", "flick 0 1 row0"), events);
	}
}
