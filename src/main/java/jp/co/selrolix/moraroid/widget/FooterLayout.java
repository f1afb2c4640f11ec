package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Footer bar whose children are the items to pick from (the bookmark filters): a tap on a child
 * marks it selected and, when another item than before is picked, reports its index to the
 * FooterChangeListener.
 */
public class FooterLayout extends LinearLayout {
	private FooterChangeListener mFooterChangeListener;
	private int mSelectedIndex = -1;

	private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = indexOfChild(v);
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setSelected(i == index);
			}
			if (index != mSelectedIndex) {
				mSelectedIndex = index;
				if (mFooterChangeListener != null) {
					mFooterChangeListener.onChanged(index);
				}
			}
		}
	};

	public FooterLayout(Context context) {
		super(context);
	}

	public FooterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		child.setOnClickListener(mItemClickListener);
	}

	public void setFooterChangeListener(FooterChangeListener listener) {
		mFooterChangeListener = listener;
	}
}
