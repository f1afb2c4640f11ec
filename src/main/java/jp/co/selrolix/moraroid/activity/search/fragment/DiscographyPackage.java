/*
 * Package variant of the discography list. It fills DiscographyBase's hooks with
 * StoreSearchPackageResultBean rows. mPackageList is the same list handed to PackageAdapter, so
 * each hook edits it and then notifies the adapter. Marker rows are empty beans with only viewType
 * set.
 */
package jp.co.selrolix.moraroid.activity.search.fragment;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.adapter.discography.PackageAdapter;
import jp.co.selrolix.moraroid.bean.meta.StoreSearchPackageResultBean;
import jp.co.selrolix.moraroid.core.MoraActivity;

public class DiscographyPackage extends DiscographyBase {
	/**
	 * Backing list shared with mAdapter. Data rows and marker rows live in it side by side.
	 */
	private ArrayList<StoreSearchPackageResultBean> mPackageList = new ArrayList<>();
	protected PackageAdapter mAdapter;

	@Override
	protected void notifyItemRangeInserted(int positionStart, int size) {
		mAdapter.notifyItemRangeInserted(positionStart, size);
	}

	@Override
	protected int getListSize() {
		return mPackageList.size();
	}

	@Override
	protected void addListData() {
		for (StoreSearchPackageResultBean bean : mArtistSearch.getPackageList()) {
			mPackageList.add(bean);
		}
	}

	@Override
	protected void showNoDataItem() {
		if (mAdapter != null) {
			StoreSearchPackageResultBean bean = new StoreSearchPackageResultBean();
			bean.viewType = VIEW_TYPE_NO_DATA;
			mPackageList.add(bean);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void showErrorItem() {
		if (mAdapter != null) {
			StoreSearchPackageResultBean bean = new StoreSearchPackageResultBean();
			bean.viewType = VIEW_TYPE_ERROR;
			// Existing rows are dropped, so the error row is the only one shown.
			mPackageList.clear();
			mPackageList.add(bean);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void addLMarkItem() {
		if (mAdapter != null) {
			// Marker rows are added only after data rows. No adapter notify happens here, because
			// the caller's notifyItemRangeInserted covers the new row.
			if (getListSize() > 0) {
				StoreSearchPackageResultBean bean = new StoreSearchPackageResultBean();
				bean.viewType = VIEW_TYPE_L_MARK;
				mPackageList.add(bean);
			}
		}
	}

	@Override
	protected void addLoadingItem() {
		if (mAdapter != null) {
			if (getListSize() > 0) {
				StoreSearchPackageResultBean bean = new StoreSearchPackageResultBean();
				bean.viewType = VIEW_TYPE_MORE;
				mPackageList.add(bean);
			}
		}
	}
	@Override
	protected int deleteLoadingItem() {
		if (mAdapter != null) {
			// Scans from the end so that removing a row does not shift indexes not yet visited.
			// Each removal is notified at its own index.
			for (int i = mPackageList.size() - 1; i >= 0; i--) {
				if (mPackageList.get(i).viewType == VIEW_TYPE_MORE) {
					mPackageList.remove(i);
					mAdapter.notifyItemRemoved(i);
				}
			}
		}
		// The size after removal is where the new page's rows will start.
		return mPackageList.size();
	}

	@Override
	protected void setupRecyclerView() {
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

		// The adapter gets this same list instance, so changes to mPackageList are what the
		// adapter shows.
		mAdapter = new PackageAdapter((MoraActivity) getActivity(), mPackageList);

		mRecyclerView.setAdapter(mAdapter);
	}
}
