package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import jp.co.selrolix.moraroid.core.MoraViewPagerAdapterBase;

/**
 * Tab strip over a ViewPager: a row of the adapter's tabs that scrolls sideways, a bottom bar
 * under the current tab that follows the pager's scrolling, and a thin line along the bottom.
 * Set it as the pager's OnPageChangeListener. It holds its own row of tabs, so it takes no child
 * views in a layout.
 */
public class MoraViewPagerHeader extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	private final LinearLayout mTabs;
	private final Paint mPaint = new Paint();
	private final float mBarHeight;
	private final float mLineHeight;
	private MoraViewPagerAdapterBase mAdapter;
	private int mBottomBarColor = Color.rgb(0x00, 0x7a, 0xcc);
	private int mBottomLineColor = Color.LTGRAY;
	private int mTextColor = Color.BLACK;
	private int mScrollPosition = 0;
	private float mScrollOffset = 0f;

	public MoraViewPagerHeader(Context context) {
		this(context, null);
	}

	public MoraViewPagerHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mBarHeight = 3 * density;
		mLineHeight = 1 * density;
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabs = new LinearLayout(context);
		mTabs.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Fills the strip with the adapter's tabs, one per page.
	 */
	public void setAdapter(MoraViewPagerAdapterBase adapter) {
		mAdapter = adapter;
		mTabs.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = adapter.getTab(i, this);
			tab.setTextColor(mTextColor);
			mTabs.addView(tab);
		}
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mScrollPosition = position;
		mScrollOffset = positionOffset;
		invalidate();
	}

	/**
	 * Marks the page's tab, scrolls it to the middle of the strip and tells the adapter.
	 */
	@Override
	public void onPageSelected(int position) {
		mScrollPosition = position;
		mScrollOffset = 0f;
		for (int i = 0; i < mTabs.getChildCount(); i++) {
			mTabs.getChildAt(i).setSelected(i == position);
		}
		View tab = mTabs.getChildAt(position);
		if (tab != null) {
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
		invalidate();
		if (mAdapter != null) {
			mAdapter.MoraViewPagerHeaderOnPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public void setmBottomBarColor(int color) {
		mBottomBarColor = color;
		invalidate();
	}

	public void setmBottomLineColor(int color) {
		mBottomLineColor = color;
		invalidate();
	}

	public void setmTextColor(int color) {
		mTextColor = color;
		for (int i = 0; i < mTabs.getChildCount(); i++) {
			View tab = mTabs.getChildAt(i);
			if (tab instanceof TextView) {
				((TextView) tab).setTextColor(color);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int height = getHeight();
		mPaint.setColor(mBottomLineColor);
		canvas.drawRect(getScrollX(), height - mLineHeight, getScrollX() + getWidth(), height, mPaint);
		View tab = mTabs.getChildAt(mScrollPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = mTabs.getChildAt(mScrollPosition + 1);
		if (next != null && mScrollOffset > 0f) {
			// between two pages the bar slides from one tab to the next
			left += (next.getLeft() - left) * mScrollOffset;
			right += (next.getRight() - right) * mScrollOffset;
		}
		mPaint.setColor(mBottomBarColor);
		canvas.drawRect(mTabs.getLeft() + left, height - mBarHeight, mTabs.getLeft() + right, height, mPaint);
	}
}
