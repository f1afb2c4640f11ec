/*
 * Draws a light grey ring and, over it, a blue arc of the same stroke that starts at the top and
 * sweeps progress out of progressMax of the full circle. The setters only store values, so nothing
 * changes on screen until the next draw.
 */
package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top with the preview's progress (progress of progressMax).
 * The caller invalidates after setting the values.
 */
public class ProgressCircle extends View {
	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private int mProgress = 0;
	private int mProgressMax = 100;

	public ProgressCircle(Context context) {
		this(context, null);
	}

	public ProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		float stroke = 3 * getResources().getDisplayMetrics().density;
		mTrackPaint.setStyle(Paint.Style.STROKE);
		mTrackPaint.setStrokeWidth(stroke);
		mTrackPaint.setColor(Color.LTGRAY);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(stroke);
		mProgressPaint.setColor(Color.rgb(0x00, 0x7a, 0xcc));
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	public void setProgressMax(int progressMax) {
		mProgressMax = progressMax;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the oval's edge, so the bounds move in by half its width to
		// keep the whole ring inside the padding.
		float inset = mTrackPaint.getStrokeWidth() / 2;
		mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
		canvas.drawOval(mBounds, mTrackPaint);
		// For a max of zero or below, or no progress, only the track is drawn; progress above max
		// is clamped, e.g. 150 of 100 sweeps 360 degrees and 25 of 100 sweeps 90.
		if (mProgressMax > 0 && mProgress > 0) {
			float sweep = 360f * Math.min(mProgress, mProgressMax) / mProgressMax;
			canvas.drawArc(mBounds, -90f, sweep, false, mProgressPaint);
		}
	}
}
