package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * LinearLayout that works as a radio group for every RadioButton inside it, also those nested in
 * child layouts (a RadioGroup only sees its direct children): checking one unchecks the others.
 */
public class RadioGroupForLinear extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(RadioGroupForLinear group, int checkedId);
	}

	private int mCheckedId = View.NO_ID;
	private OnCheckedChangeListener mOnCheckedChangeListener;
	private boolean mProtectFromCheckedChange = false;

	private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!mProtectFromCheckedChange && isChecked) {
				check(buttonView.getId());
			}
		}
	};

	public RadioGroupForLinear(Context context) {
		super(context);
	}

	public RadioGroupForLinear(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		join(child);
	}

	/**
	 * Takes in the radio buttons of a view added to the group (the view itself or its
	 * descendants). An inflated child comes here with its subtree already built.
	 */
	private void join(View view) {
		if (view instanceof RadioButton) {
			RadioButton button = (RadioButton) view;
			if (button.getId() == View.NO_ID) {
				button.setId(View.generateViewId());
			}
			button.setOnCheckedChangeListener(mChildListener);
			if (button.isChecked()) {
				check(button.getId());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				join(group.getChildAt(i));
			}
		}
	}

	/**
	 * Checks the radio button with the id (View.NO_ID: none) and unchecks the one checked before.
	 * The listener hears of it when the checked id changes.
	 */
	public void check(int id) {
		if (mCheckedId != View.NO_ID && mCheckedId != id) {
			setCheckedStateForView(mCheckedId, false);
		}
		if (id != View.NO_ID) {
			setCheckedStateForView(id, true);
		}
		if (id != mCheckedId) {
			mCheckedId = id;
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(this, id);
			}
		}
	}

	private void setCheckedStateForView(int id, boolean checked) {
		View view = findViewById(id);
		if (view instanceof RadioButton) {
			mProtectFromCheckedChange = true;
			((RadioButton) view).setChecked(checked);
			mProtectFromCheckedChange = false;
		}
	}

	/**
	 * @return the id of the checked radio button, View.NO_ID when none is
	 */
	public int getCheckedRadioButtonId() {
		return mCheckedId;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}
}
