/*
 * Base fragment for a paged discography list that loads from ArtistSearch into a RecyclerView as
 * the user scrolls. setArguments stores the filter, sort and artist number. onCreate reads them
 * back, builds mArtistSearch and starts the first fetch. onScrolled asks for the next page when
 * the last row comes into view and more remain. Each fetch runs on a worker thread and then, on
 * the main thread, removes the loading row, appends the results, adds a loading or end row, and
 * notifies the adapter through the abstract hooks. mIsLoading blocks overlapping fetches, and it
 * is reset only when more pages remain.
 */
package jp.co.selrolix.moraroid.activity.search.fragment;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.selrolix.moraroid.net.ArtistSearch;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

public abstract class DiscographyBase extends Fragment {
	private static final String BK_FILTER_TYPE = "FILTER_TYPE";
	private static final String BK_SORT_ORDER = "SORT_ORDER";
	private static final String BK_ARTIST_NO = "ARTIST_NO";

	/**
	 * Row kinds the subclasses store in each bean's viewType: a data row, the loading row, the end
	 * row, a no-data row and an error row.
	 */
	public static final int VIEW_TYPE_ITEM = 0;
	public static final int VIEW_TYPE_MORE = 1;
	public static final int VIEW_TYPE_L_MARK = 2;
	public static final int VIEW_TYPE_NO_DATA = 3;
	public static final int VIEW_TYPE_ERROR = 4;

	protected int mFilterType;
	protected ArtistSearch mArtistSearch;
	/**
	 * Page last asked for. It is raised before each get, so the first fetch asks for page 1; a
	 * failed fetch still keeps the raised value.
	 */
	private int mPage = 0;
	/**
	 * Total reported by mArtistSearch after the last fetch. Comparing it with the list size
	 * decides whether more pages exist.
	 */
	private int mTotalCount;
	private boolean mIsLoading = false;

    /**
     * Must be applied before the fragment is created, since onCreate reads the arguments without a
     * null check.
     */
    public static Fragment setArguments(Fragment fragment, int filterType, int sortOrder, int artistNo) {
		// 表示内容のセット
		Bundle bundle = new Bundle();
		bundle.putInt(BK_FILTER_TYPE, filterType);
		bundle.putInt(BK_SORT_ORDER, sortOrder);
		bundle.putInt(BK_ARTIST_NO, artistNo);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		mFilterType = arguments.getInt(BK_FILTER_TYPE);
		int sortOrder = arguments.getInt(BK_SORT_ORDER);
		int artistNo = arguments.getInt(BK_ARTIST_NO);

		mArtistSearch = new ArtistSearch(20, mFilterType, sortOrder);
		mArtistSearch.setArtistNo(artistNo);
		// 初回のみデータ取得
		if (mPage == 0) {
			// This fetch can finish before onCreateView has built the adapter. The marker-row
			// hooks in the subclasses do nothing while their adapter is null.
			getListData();
		}
	}

	protected RecyclerView mRecyclerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mRecyclerView = (RecyclerView) inflater.inflate(R.layout.item_recycler, container, false);
		setupRecyclerView();
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (mIsLoading) {
					return;
				}
				LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
				// Uses the last partly visible row, despite the variable name.
				int lastCompletelyVisibleItemPositions  = layoutManager.findLastVisibleItemPosition();
				// データが存在しない場合
				if (layoutManager.getItemCount() == 0) {
					return;
				}

				// 総件数が表示件数より大きい場合のみ発動
				if (mTotalCount <= layoutManager.getItemCount() - 1) {
					return;
				}

				// 最後のアイテムが表示された場合は次の取得
				if (lastCompletelyVisibleItemPositions >= layoutManager.getItemCount() - 1) {
					getListData();
				}
			}
		});
		return mRecyclerView;
	}

	abstract void setupRecyclerView();
	abstract void notifyItemRangeInserted(int positionStart, int itemCount);
	abstract int getListSize();
	abstract int deleteLoadingItem();
	abstract void addLoadingItem();
	abstract void addLMarkItem();
	abstract void showErrorItem();
	abstract void showNoDataItem();
	abstract void addListData();

	/**
	 * データの取得 スレッドを作成し、そこで取得する。 取得済みのデータを蓄積する。
	 */
	private synchronized void getListData() {
		// The synchronized check-then-set keeps two quick callers from starting two fetches.
		if (mIsLoading) {
			// すでに読み込み中の場合は、何もしない。
			return;
		}
		mIsLoading = true;
    	// Android11以降はRunnableで処理する。
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			new GetListDataTaskRunnable().execute();
		} else {
			new GetListDataTask().execute();
		}
	}

	private class GetListDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			try {
				mPage++;
				mArtistSearch.get(mPage);
			} catch (Exception e) {
				MLog.e(e.getMessage(), e);
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread. The total is read even after a failure, when it may still
			// hold the value from an earlier page.
			mTotalCount = mArtistSearch.getTotalCount();
			// データの取得に成功し、データが存在する場合
			if (result && mTotalCount > 0) {
				// Trace: 20 data rows plus the loading row make 21; the delete returns 20, 20 more
				// rows make 40, the total of 45 exceeds 40 so a loading row makes 41, and the
				// notify covers (20, 21).
				int positionStart = deleteLoadingItem();
				addListData();
				// 続きがあれば読み込み中表示、なければLマークを追加
				if (mTotalCount > getListSize()) {
					addLoadingItem();
					mIsLoading = false;
				} else {
					addLMarkItem();
				}
				notifyItemRangeInserted(positionStart, getListSize() - positionStart);
			} else {
				// データ０件の場合
				// データの取得時にエラーが発生
				if (result) {
					// A successful fetch with a total of 0 shows the no-data row; a failed fetch
					// shows the error row.
					showNoDataItem();
				} else {
					showErrorItem();
				}

			}
		}
	}
	private class GetListDataTaskRunnable {

		// 非同期処理のメソッドを定義
		void execute() {
			// バックグラウンド処理を実行を依頼.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.submit(new AsyncRunnable());
			executor.shutdown();
		}

		// 非同期処理のクラスを定義
		private class AsyncRunnable implements Runnable {
			/**
			 * Bound to the main looper so onPostExecute touches the list and adapter on the UI
			 * thread, as AsyncTask does.
			 */
			Handler handler = new Handler(Looper.getMainLooper());
			private boolean result;
			@Override
			public void run() {
				result = true;
				try {
					mPage++;
					mArtistSearch.get(mPage);
				} catch (Exception e) {
					MLog.e(e.getMessage(), e);
					result = false;
				}
				// メインUIスレッドで動かす場合はハンドラを用いて処理を記述する.
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		}
		/**
		 * Same logic as GetListDataTask.onPostExecute; a change to one must be made to the other.
		 */
		void onPostExecute(Boolean result) {
			mTotalCount = mArtistSearch.getTotalCount();
			// データの取得に成功し、データが存在する場合
			if (result && mTotalCount > 0) {
				int positionStart = deleteLoadingItem();
				addListData();
				// 続きがあれば読み込み中表示、なければLマークを追加
				if (mTotalCount > getListSize()) {
					addLoadingItem();
					mIsLoading = false;
				} else {
					addLMarkItem();
				}
				notifyItemRangeInserted(positionStart, getListSize() - positionStart);
			} else {
				// データ０件の場合
				// データの取得時にエラーが発生
				if (result) {
					showNoDataItem();
				} else {
					showErrorItem();
				}

			}
		}
	}
}
