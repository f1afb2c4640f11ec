/*
 * Track variant of the discography list. It keeps StoreSearchTrackResultBean rows in mTrackList,
 * which is shared with TrackAdapter, and fills the DiscographyBase hooks the same way the package
 * variant does. It also forwards listening calls to the adapter, and it tells the hosting
 * Discography activity which filter type started playback. Unlike the package variant, the no-data
 * row replaces any existing rows.
 */
package jp.co.selrolix.moraroid.activity.search.fragment;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.search.Discography;
import jp.co.selrolix.moraroid.adapter.discography.TrackAdapter;
import jp.co.selrolix.moraroid.bean.meta.StoreSearchTrackResultBean;
import jp.co.selrolix.moraroid.core.MoraActivity;

public class DiscographyTrack extends DiscographyBase {

	/**
	 * Public, and shared by reference with mAdapter.
	 */
	public ArrayList<StoreSearchTrackResultBean> mTrackList = new ArrayList<>();
	protected TrackAdapter mAdapter;

	/**
	 * 自身の再生情報を更新
	 */
	public void updateListenView() {
		// The adapter is null until onCreateView has run, so earlier calls do nothing.
		if (mAdapter != null) {
			mAdapter.updateListenView();
		}
	}

	/**
	 * サーバへ視聴情報を送信
	 */
	public void sendListenFromService() {
		if (mAdapter != null) {
			mAdapter.sendListenFromService();
		}
	}

	@Override
	protected void notifyItemRangeInserted(int positionStart, int size) {
		mAdapter.notifyItemRangeInserted(positionStart, size);
	}

	@Override
	protected int getListSize() {
		return mTrackList.size();
	}

	@Override
	protected void addListData() {
		for (StoreSearchTrackResultBean bean : mArtistSearch.getTrackList()) {
			mTrackList.add(bean);
		}
	}
	@Override
	protected void showNoDataItem() {
		if (mAdapter != null) {
			StoreSearchTrackResultBean bean = new StoreSearchTrackResultBean();
			bean.viewType = VIEW_TYPE_NO_DATA;
			// Cleared before the message row is added, so only the no-data row remains.
			mTrackList.clear();
			mTrackList.add(bean);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void showErrorItem() {
		if (mAdapter != null) {
			StoreSearchTrackResultBean bean = new StoreSearchTrackResultBean();
			bean.viewType = VIEW_TYPE_ERROR;
			mTrackList.clear();
			mTrackList.add(bean);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void addLMarkItem() {
		if (mAdapter != null) {
			// Needs at least one data row first. The caller's range notify covers the added
			// marker.
			if (getListSize() > 0) {
				StoreSearchTrackResultBean bean = new StoreSearchTrackResultBean();
				bean.viewType = VIEW_TYPE_L_MARK;
				mTrackList.add(bean);
			}
		}
	}

	@Override
	protected void addLoadingItem() {
		if (mAdapter != null) {
			if (getListSize() > 0) {
				StoreSearchTrackResultBean bean = new StoreSearchTrackResultBean();
				bean.viewType = VIEW_TYPE_MORE;
				mTrackList.add(bean);
			}
		}
	}
	@Override
	protected int deleteLoadingItem() {
		if (mAdapter != null) {
			// Scans backward so that removals do not skip rows. The returned size is where the
			// next page's rows begin.
			for (int i = mTrackList.size() - 1; i >= 0; i--) {
				if (mTrackList.get(i).viewType == VIEW_TYPE_MORE) {
					mTrackList.remove(i);
					mAdapter.notifyItemRemoved(i);
				}
			}
		}
		return mTrackList.size();
	}

	@Override
	protected void setupRecyclerView() {
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

		mAdapter = new TrackAdapter((MoraActivity) getActivity(), mTrackList, mRecyclerView);
		// When a listen starts, the host activity records this fragment's mFilterType in
		// mListenItem. The cast requires the host to be Discography.
		mAdapter.setListenStartListener(new TrackAdapter.ListenStartListener() {
			@Override
			public void onListenStart() {
				((Discography)getActivity()).mListenItem = mFilterType;
			}
		});

		mRecyclerView.setAdapter(mAdapter);
	}
}
