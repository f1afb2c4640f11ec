/*
 * Draws one line of text read once from XML, with a default size of 14sp and black colour.
 * onMeasure sizes the height to one line of the font plus padding. onDraw draws the text still at
 * the left when it fits. When it is too wide, onDraw moves it by the time since construction,
 * draws two copies and asks for the next frame.
 */
package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * One line of text (android:text, android:textSize) that scrolls from right to left when it is
 * wider than the view, and stands still otherwise.
 */
public class MarqueeView extends View {
	private static final float SPEED_DP_PER_SECOND = 30f;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final CharSequence mText;
	private final long mStartTime = SystemClock.uptimeMillis();

	public MarqueeView(Context context) {
		this(context, null);
	}

	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// obtainStyledAttributes wants the attribute ids in ascending order
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textSize, android.R.attr.text});
		// Index 0 is textSize because of the array order.
		mPaint.setTextSize(a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics())));
		CharSequence text = a.getText(1);
		a.recycle();
		mText = text == null ? "" : text;
		mPaint.setColor(Color.BLACK);
	}

	public void setTextColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
		// ascent is negative, so descent minus ascent is one line's height; resolveSize lets an
		// exact height spec win.
		int height = fm.descent - fm.ascent + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String text = mText.toString();
		float textWidth = mPaint.measureText(text);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Subtracting the negative ascent puts the top of the glyphs at the top padding.
		float baseline = getPaddingTop() - mPaint.getFontMetrics().ascent;
		canvas.save();
		canvas.clipRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
		if (textWidth <= width) {
			canvas.drawText(text, getPaddingLeft(), baseline, mPaint);
		} else {
			// the text runs past the left edge and comes in again after a gap of half the view
			float loop = textWidth + width / 2;
			float speed = SPEED_DP_PER_SECOND * getResources().getDisplayMetrics().density;
			// Example: density 2 gives 60 px/s, and after 5 s that is 300 px. With a 400 px text
			// in a 200 px view, loop is 500, so the offset is 300 and the second copy starts 200
			// px right of the left padding.
			float offset = ((SystemClock.uptimeMillis() - mStartTime) * speed / 1000f) % loop;
			canvas.drawText(text, getPaddingLeft() - offset, baseline, mPaint);
			canvas.drawText(text, getPaddingLeft() - offset + loop, baseline, mPaint);
			// Redraws on every frame for as long as the text is too wide.
			postInvalidateOnAnimation();
		}
		canvas.restore();
	}
}
