/*
 * Robolectric tests check that RadioGroupForLinear and FooterLayout each keep exactly one child
 * chosen and report the choice through their listeners. The listeners append to local lists, which
 * are then compared with the expected sequences.
 */
package jp.co.selrolix.moraroid.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment and coupon choice (RadioGroupForLinear) and the bookmark filter bar (FooterLayout)
 * keep one item picked and report it.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionWidgetsTest {
	/**
	 * JUnit builds a new test instance per test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private RadioButton radio(int id) {
		RadioButton radio = new RadioButton(activity);
		radio.setId(id);
		return radio;
	}

	@Test
	public void radioGroupKeepsOneCheckedAcrossNestedLayoutsAndReportsChanges() {
		RadioGroupForLinear group = new RadioGroupForLinear(activity);
		List<Integer> changes = new ArrayList<>();
		group.setOnCheckedChangeListener((g, checkedId) -> changes.add(checkedId));
		LinearLayout row = new LinearLayout(activity);
		RadioButton nested = radio(200);
		row.addView(nested);
		group.addView(row);
		RadioButton card = radio(100);
		// The card goes in at index 0 after the nested row, so the group has to find radio buttons
		// both as direct children and inside a LinearLayout.
		group.addView(card, 0);

		group.check(100);
		nested.performClick();
		assertEquals(200, group.getCheckedRadioButtonId());
		assertFalse(card.isChecked());
		// One change comes from check(100) and one from the click, so each change is reported
		// exactly once.
		assertEquals(List.of(100, 200), changes);

		// the coupon list is rebuilt with the same ids and checked again
		group.removeAllViews();
		RadioButton again = radio(200);
		group.addView(again);
		// The group was already on id 200, yet checking 200 must still mark the new button that
		// replaced the removed one.
		group.check(200);
		assertTrue(again.isChecked());
	}

	@Test
	public void footerReportsThePickedItemOnceAndMarksIt() {
		FooterLayout footer = new FooterLayout(activity);
		List<Integer> picked = new ArrayList<>();
		footer.setFooterChangeListener(picked::add);
		for (int i = 0; i < 3; i++) {
			footer.addView(new Button(activity));
		}

		footer.getChildAt(2).performClick();
		// Clicking the already picked item again reports nothing, which is why 2 appears only once
		// in the expected list.
		footer.getChildAt(2).performClick();
		footer.getChildAt(0).performClick();

		assertEquals(List.of(2, 0), picked);
		// Picking item 0 marks it selected and clears the mark on item 2.
		assertTrue(footer.getChildAt(0).isSelected());
		assertFalse(footer.getChildAt(2).isSelected());
	}
}
