/*
 * Adapts a list of SelectItemDialogBean to rows showing an icon and a title, both given as
 * resource ids. The host MoraActivity is held only weakly and is used for the layout inflater and
 * for resources in getView. Row views are recycled when they carry this adapter's tag and inflated
 * otherwise.
 */
package jp.co.selrolix.moraroid.fragment.dialod.adapter;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.selrolix.moraroid.bean.SelectItemDialogBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moratouch.R;

public class SelectItemDialogAdapter extends BaseAdapter{
		private static final String TAG = "SelectItemDialogAdapter";
		private static final String TAG_VIEW = "SelectItemDialogAdapterView";

		/**
		 * Weak so that a list held by the dialog does not keep the activity alive.
		 */
		private WeakReference<MoraActivity> mWeakReferenceActivity;
		private ArrayList<SelectItemDialogBean> mItems;

		public SelectItemDialogAdapter(ArrayList<SelectItemDialogBean> items, MoraActivity activity){
				mWeakReferenceActivity = new WeakReference<MoraActivity>(activity);
				if(items != null){
						mItems = items;
				}
		}

		@Override
		public int getCount(){
				return mItems.size();
		}

		@Override
		public SelectItemDialogBean getItem(int position){
				return mItems.get(position);
		}

		@Override
		public long getItemId(int position){
				// Ids are plain positions, so item ids equal row indices for click handling.
				return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){

				MoraActivity activity = mWeakReferenceActivity.get();
				SelectItemDialogBean item = getItem(position);

				View view = convertView;
				// A recycled view is reused only when it carries TAG_VIEW, which marks a row
				// inflated here; any other view is replaced by a fresh inflation.
				if((view == null) || (!view.getTag().toString().equals(TAG_VIEW))){
						LayoutInflater inflater = activity.getLayoutInflater();
						view = inflater.inflate(R.layout.select_item_dialog_item, parent, false);
						// The tag set here is what the reuse check on convertView looks for.
						view.setTag(TAG_VIEW);
				}
				int icon = item.getIconResId();
				// A resource id of 0 means none, so the icon or title is cleared.
				ImageView image1 = (ImageView) view.findViewById(R.id.image1);
				if(icon != 0){
						image1.setImageResource(icon);
				}else{
						image1.setImageDrawable(null);
				}
				int title = item.getTitleResId();
				TextView text1 = (TextView) view.findViewById(R.id.text1);
				if(title == 0){
						text1.setText("");
				}else{
						text1.setText(title);
						// On API levels below 11 the title is forced to white, and only when a
						// title is shown.
						if(Build.VERSION.SDK_INT < 11){
								text1.setTextColor(activity.getResources().getColor(android.R.color.white));
						}
				}
				return view;
		}

}
