/*
 * Adapter for a toolbar spinner over a plain string array. The closed spinner and its dropdown
 * rows use two different layouts. Each method tags the views it inflates, so a recycled view is
 * reused only by the method whose layout produced it. Both methods put getItem(position) into
 * text1.
 */
package jp.co.selrolix.moraroid.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moratouch.R;

public class ToolBarSpinnerAdapter extends BaseAdapter {

	private static final String TAG = ToolBarSpinnerAdapter.class.getSimpleName();

	private static final String TAG_DROP_DOWN_VIEW = "ToolBarSpinnerAdapterDropDownView";
	private static final String TAG_VIEW = "ToolBarSpinnerAdapterView";

	private WeakReference<MoraActivity> mWeakReferenceActivity;

	/**
	 * Starts empty and is never null: the constructor keeps the empty array when given null, and
	 * clear resets to one.
	 */
	private String[] mItems = new String[0];

	public ToolBarSpinnerAdapter(MoraActivity MoraActivity, String[] items) {
		mWeakReferenceActivity = new WeakReference<MoraActivity>(MoraActivity);
		if (items != null) {
			mItems = items;
		}
	}

	public void clear() {
		// Only the array is replaced, so getCount becomes 0; nothing in this method sends a
		// data-change notification.
		mItems = new String[0];
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public String getItem(int position) {
		// Positions past the end give an empty string instead of throwing; for example, position 0
		// after clear returns "".
		return (position < mItems.length ? mItems[position] : "");
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		MoraActivity mActivity = mWeakReferenceActivity.get();

		View view;

		// The tag check stops a title view made by getView from being reused as a dropdown row;
		// getView applies the same check in reverse.
		if (convertView != null && convertView.getTag().toString().equals(TAG_DROP_DOWN_VIEW)) {
			view = convertView;
		} else {
			view = mActivity.getLayoutInflater().inflate(R.layout.common_toolbar_spinner_item,
					parent, false);
			view.setTag(TAG_DROP_DOWN_VIEW);
		}
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		text.setText(getItem(position));
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MoraActivity mActivity = mWeakReferenceActivity.get();

		View view;

		if (convertView != null && convertView.getTag().toString().equals(TAG_VIEW)) {
			view = convertView;
		} else {
			view = mActivity.getLayoutInflater().inflate(R.layout.common_toolbar_spinner_title,
					parent, false);
			view.setTag(TAG_VIEW);
		}

		TextView text = (TextView) view.findViewById(android.R.id.text1);
		text.setText(getItem(position));

		return view;
	}
}
