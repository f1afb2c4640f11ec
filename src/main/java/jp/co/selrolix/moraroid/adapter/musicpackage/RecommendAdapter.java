/*
 * Fills a RecyclerView with recommended packages taken from a RecommendListBean.
 * onCreateViewHolder inflates one item layout and keeps its views in ViewHolder. onBindViewHolder
 * fills the cover art, title, artist and Hires icon from the entry at the same index. A tap on a
 * row opens that package's screen and finishes the current activity. getItemCount reads its length
 * from the bean, so the bean given to the constructor must be non-null.
 */
package jp.co.selrolix.moraroid.adapter.musicpackage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.bean.RecommendBean;
import jp.co.selrolix.moraroid.bean.RecommendListBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

/**
 * オススメアダプタクラス.
 */
public class RecommendAdapter extends BaseRecyclerViewAdapter {

	/**
	 * リストのセット
	 */
	private RecommendListBean mAdapterList = null;
	
	/**
	 * コンストラクタ
	 * @param a MoraActivityクラス
	 * @param bean オススメリストBean
	 */
	public RecommendAdapter(MoraActivity a, RecommendListBean bean) {
		
		init(a);
		mAdapterList = bean;
	}

	/**
	 * ビューホルダー
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		
		/**
		 * ルートレイアウト
		 */
		public View mRootLayout;
		
		/**
		 * カバーアート
		 */
		public ImageView mCoverArt;
		
		/**
		 * タイトル
		 */
		public TextView mTitle;
		
		/**
		 * Hiresアイコン
		 */
		public ImageView mHiresIcon;
		
		/**
		 * アーティスト名
		 */
		public TextView mArtist;

		/**
		 * コンストラクタ
		 */
		public ViewHolder(View v) {
			
			super(v);
			// ControlViews
			mRootLayout = (View)v.findViewById(R.id.RootLayout);
			mCoverArt   = (ImageView)v.findViewById(R.id.CoverArt);
			mTitle      = (TextView)v.findViewById(R.id.Title);
			mHiresIcon  = (ImageView)v.findViewById(R.id.HiresIcon);
			mArtist     = (TextView)v.findViewById(R.id.Artist);
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		// Create a new item.
		View v = LayoutInflater.from(parent.getContext())
		        .inflate(R.layout.music_package_recommend_item, parent, false);
		ViewHolder vh = new ViewHolder(v);
		
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
		
		try {
			
			ViewHolder holder = (ViewHolder)holder1;
			
			// The activity comes from a weak reference and is used for the Picasso context and for
			// finishing on tap; if it is gone, the exception this causes is caught below and the
			// row stays unfilled.
			final MoraActivity a = mWeakReferenceActivity.get();
			
			final RecommendBean bean = mAdapterList.recommendList[position];
			
			String	 url;
			
			// The cover URL is packageUrl and fullsizeimage joined with no separator, so
			// packageUrl must end exactly where the image name begins.
			url = bean.packageUrl + bean.fullsizeimage;
			
			// Picasso shows the loading jacket until the image arrives, and loading into the same
			// ImageView replaces any request still pending from the row this holder showed before.
			Picasso
				.with(a.getApplicationContext())
				.load(url)
				.placeholder(R.drawable.nowloading_jacket_200)
				.into(holder.mCoverArt)
				;
			
			holder.mTitle.setText(bean.title);
			
			holder.mArtist.setText(bean.artistName);
			
			// Only media format numbers 12 and 13 show the Hires icon; every other value sets
			// GONE, so a recycled holder never keeps an earlier row's icon and the layout closes
			// the gap.
			if (bean.mediaFormatNo == 12 || bean.mediaFormatNo == 13) {
				holder.mHiresIcon.setVisibility(View.VISIBLE);
			} else {
				holder.mHiresIcon.setVisibility(View.GONE);
			}

			// rootlayoutにonClickを設定
			holder.mRootLayout.setOnClickListener(new View.OnClickListener() {

				// Opens the package screen for this entry, then finishes the activity captured at
				// bind time.
				@Override
				public void onClick(View v) {
					// アルバム詳細画面へ遷移
					goMusicPackage(bean.packageUrl, bean.materialNo);
					// 現在の画面を終了する
					a.finish();
				}
			});
			
		} catch (Exception e) {

			// A failure while binding is only logged, and the row is left as far as it got.
			MLog.e(e.getMessage(), e);
		}
	}	
	
	@Override
	public int getItemCount() {
		
		// There is one row per entry that the bean's getLength reports.
		return mAdapterList.getLength();
	}
	
    /**
     * Every position returns the same type 2, so all rows share the single holder layout.
     */
    @Override
    public int getItemViewType(int position) {
    	
    	// 通常アイテム
    	return 2;
    }
}
