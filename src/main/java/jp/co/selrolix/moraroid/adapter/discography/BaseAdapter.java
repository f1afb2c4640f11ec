/*
 * Shared base for the discography adapters. It stores the activity through init, then builds and
 * binds holders for the shared view types, so a subclass handles only its own item rows.
 * ITEM_VIEW_TYPE_LIST inflates the item_copy_right layout and ITEM_VIEW_TYPE_EMPTY a progress row.
 * Types 3 and 4 inflate a text row that gets a message resource.
 */
package jp.co.selrolix.moraroid.adapter.discography;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moratouch.R;

public abstract class BaseAdapter extends jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter {
	
	public BaseAdapter(MoraActivity MoraActivity) {
		init(MoraActivity);
	}

	/**
	 * 共通ViewHolderを作成
	 * @param parent
	 * @param viewType
	 * @return
	 */
	RecyclerView.ViewHolder onCreateCommonViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder result;
		switch (viewType) {
			case ITEM_VIEW_TYPE_LIST:
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_copy_right, parent, false);
				result = new BaseRecyclerViewAdapter.ViewHolderRootLayout(view);
				break;
			case ITEM_VIEW_TYPE_EMPTY:
				LinearLayout emptyLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false);
				result = new BaseRecyclerViewAdapter.ViewHolderProgress(emptyLayout);
				break;
			// 3: ディスコグラフィーなし, 4: 不明なエラー
			case 3:
			case 4:
				LinearLayout textLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text, parent, false);
				result = new BaseRecyclerViewAdapter.ViewHolderNotify(textLayout);
				break;
			default:
				// Any other type yields null, so a subclass must build its own holder for it
				// before reaching here.
				result = null;
		}
		return result;
	}

	/**
	 * 共通ViewHolderをバインド
	 * @param holder
	 */
	void onBindCommonViewHolder(RecyclerView.ViewHolder holder) {
		// The type is read back from the holder's current adapter position rather than passed in,
		// so it reflects the data at bind time.
		int itemViewType = getItemViewType(holder.getAdapterPosition());
		switch (itemViewType) {
			// ITEM_VIEW_TYPE_LIST needs no binding and has no case; its layout is shown as
			// inflated.
			case ITEM_VIEW_TYPE_EMPTY:
				((BaseRecyclerViewAdapter.ViewHolderProgress) holder).mProgressBar.setIndeterminate(true);
				break;
			case 3:
				((BaseRecyclerViewAdapter.ViewHolderNotify) holder).mViewText.setText(R.string.ERR_MSG_NOT_HAVE_DISCO_GRAPHY_ITEM);
				break;
			case 4:
				((BaseRecyclerViewAdapter.ViewHolderNotify) holder).mViewText.setText(R.string.ERR_MSG_UNKNOWN_ETC);
				break;
		}
	}
}
