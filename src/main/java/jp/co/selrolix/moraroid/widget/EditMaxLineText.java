package jp.co.selrolix.moraroid.widget;

import android.text.Html;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Cuts the text of a TextView so that, followed by the replacer (HTML, e.g. a "read more" mark),
 * it takes at most maxLine lines at the view's width. The result is HTML: the view shows it
 * through Html.fromHtml, and getmEditResultText gives it for showing again. Text that fits is left
 * whole, without the replacer.
 */
public class EditMaxLineText {
	private final TextView mTextView;
	private final int mMaxLine;
	private final String mReplacer;
	private String mEditResultText;

	public EditMaxLineText(TextView textView, int maxLine, String replacer) {
		mTextView = textView;
		mMaxLine = maxLine;
		mReplacer = replacer;
	}

	/**
	 * Cuts the view's current text; a view not laid out yet (no width) is cut after its layout.
	 */
	public void editMaxLine() {
		final String text = mTextView.getText().toString();
		if (getTextWidth() > 0) {
			edit(text);
			return;
		}
		mTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (getTextWidth() <= 0) {
					return;
				}
				v.removeOnLayoutChangeListener(this);
				// the text is not changed in the middle of a layout pass
				v.post(new Runnable() {
					@Override
					public void run() {
						edit(text);
					}
				});
			}
		});
	}

	private void edit(String text) {
		String whole = toHtml(text);
		if (getLineCount(whole) <= mMaxLine) {
			mEditResultText = whole;
			return;
		}
		// the longest start of the text that still fits together with the replacer
		int low = 0;
		int high = text.length();
		while (low < high) {
			int mid = (low + high + 1) / 2;
			if (getLineCount(toHtml(text.substring(0, mid)) + mReplacer) <= mMaxLine) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		if (low > 0 && Character.isHighSurrogate(text.charAt(low - 1))) {
			low--;
		}
		mEditResultText = toHtml(text.substring(0, low)) + mReplacer;
		mTextView.setText(Html.fromHtml(mEditResultText));
	}

	private int getLineCount(String html) {
		CharSequence shown = Html.fromHtml(html);
		return StaticLayout.Builder.obtain(shown, 0, shown.length(), mTextView.getPaint(), getTextWidth())
				.setLineSpacing(mTextView.getLineSpacingExtra(), mTextView.getLineSpacingMultiplier())
				.setIncludePad(mTextView.getIncludeFontPadding())
				.build()
				.getLineCount();
	}

	private int getTextWidth() {
		return mTextView.getWidth() - mTextView.getCompoundPaddingLeft() - mTextView.getCompoundPaddingRight();
	}

	private static String toHtml(String text) {
		return TextUtils.htmlEncode(text).replace("\n", "<br>");
	}

	public String getmEditResultText() {
		return mEditResultText;
	}
}
