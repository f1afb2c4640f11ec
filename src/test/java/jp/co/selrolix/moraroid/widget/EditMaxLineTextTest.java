package jp.co.selrolix.moraroid.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The artist comment is cut to its lines with the "read more" mark, once the view has a width.
 */
@RunWith(RobolectricTestRunner.class)
public class EditMaxLineTextTest {
	private static final String REPLACER = "<br><b>…続きを読む</b>";

	@Test
	public void longTextIsCutToMaxLinesWithReplacerAndShortTextStaysWhole() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView longText = new TextView(activity);
		TextView shortText = new TextView(activity);
		root.addView(longText, new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(shortText, new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(root);
		// (under Robolectric, text breaks into lines at line feeds only)
		longText.setText("first line\nsecond line\nthird line");
		shortText.setText("short & sweet");

		// the views are not laid out yet: the cut waits for their width
		EditMaxLineText longEdit = new EditMaxLineText(longText, 2, REPLACER);
		longEdit.editMaxLine();
		EditMaxLineText shortEdit = new EditMaxLineText(shortText, 2, REPLACER);
		shortEdit.editMaxLine();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals("first line\n…続きを読む", longText.getText().toString());
		assertEquals("first line" + REPLACER, longEdit.getmEditResultText());
		assertEquals("short & sweet", shortText.getText().toString());
		assertEquals("short &amp; sweet", shortEdit.getmEditResultText());
	}
}
