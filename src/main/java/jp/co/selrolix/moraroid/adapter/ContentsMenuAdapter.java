/*
 * Backs a popup menu list in which each entry is a ContentsMenuBean holding a title string
 * resource and optional prefix text. A static table maps title resources to icons, and the
 * constructor appends a closing entry to the list it is given. getView inflates or reuses a row,
 * sets the icon from the table, and writes the prefix followed by the title.
 */
package jp.co.selrolix.moraroid.adapter;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.selrolix.moraroid.bean.ContentsMenuBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moratouch.R;

public class ContentsMenuAdapter extends BaseAdapter {

	private static final String TAG = ContentsMenuAdapter.class.getSimpleName();
	private static final String TAG_VIEW = "ContentsMenuAdapterView";

	private WeakReference<MoraActivity> mWeakReferenceActivity;
	private ArrayList<ContentsMenuBean> mItems = new ArrayList<ContentsMenuBean>();

	/**
	 * Keys are title string resource ids and values are drawable ids; search-artist and
	 * show-discography share the same library icon.
	 */
	private static final SparseIntArray ICON_ARRAY = new SparseIntArray();

	static {
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_ARTIST_SPECIAL_PAGE, R.drawable.ic_visibility_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_AUDIENCE, R.drawable.ic_play_circle_fill_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_LYRICS, R.drawable.ic_comment_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_BOOKMARK_ADD, R.drawable.ic_favorite_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_BOOKMARK_DEL, R.drawable.ic_cancel_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_PACKAGE, R.drawable.ic_album_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_PURCHASE, R.drawable.ic_shopping_cart_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_RANK_OF_PREF_SUFFIX, R.drawable.ic_trending_up_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_SEARCH_ARTIST, R.drawable.ic_my_library_music_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_SHOW_DISCOGRAPHY, R.drawable.ic_my_library_music_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_SHOW_TRACK_COMMENT, R.drawable.ic_announcement_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_TELL_FOR_FRIENDS, R.drawable.ic_share_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_SHOW_PROFILE, R.drawable.ic_people_grey600_48dp);
		ICON_ARRAY.append(R.string.DIALOG_BTN_STR_MENU_CLOSE, R.drawable.ic_close_grey600_48dp);
	}

	public ContentsMenuAdapter(ArrayList<ContentsMenuBean> items, MoraActivity MoraActivity) {
		mWeakReferenceActivity = new WeakReference<MoraActivity>(MoraActivity);
		// With a null list, mItems stays the empty list and no close entry is added, so getCount
		// returns 0.
		if (items != null) {
			// メニューを閉じるを追加
			items.add(new ContentsMenuBean(R.string.DIALOG_BTN_STR_MENU_CLOSE, null));
			mItems = items;
		}
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public ContentsMenuBean getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id is not stable when the list changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MoraActivity MoraActivity = mWeakReferenceActivity.get();
		
		View view;
		ContentsMenuBean item = getItem(position);
		
		// Only a view carrying this adapter's tag is reused; any other view is replaced by a
		// freshly inflated popup row that gets the tag.
		if (convertView != null && convertView.getTag().toString().equals(TAG_VIEW)) {
			view = convertView;
		} else {
			view = MoraActivity.getLayoutInflater().inflate(R.layout.list_popup_window_item_icon,
					parent, false);
			view.setTag(TAG_VIEW);
		}

		// SparseIntArray returns 0 for an unmapped title; the image is then cleared.
		final int icon = ICON_ARRAY.get(item.getTitleResId());

		ImageView image = (ImageView) view.findViewById(R.id.image1);
		if ( icon != 0 ) {
			image.setImageResource(icon);
		} else {
			image.setImageDrawable(null);
		}

		TextView text = (TextView) view.findViewById(R.id.text1);
		// The prefix is joined with no separator: a prefix "X" and a title string "Y" give "XY",
		// and a null prefix leaves only the title.
		text.setText(
				(
						(item.getmBeforeAddText() != null) ? ("" + item.getmBeforeAddText()) : ""
				) + (MoraActivity.getString(item.getTitleResId())));
		
		return view;
	}
}
