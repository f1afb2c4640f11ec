/*
 * Lists up to RANK_MAX_CNT ranking entries in a RecyclerView. Each row shows cover art, rank,
 * title, artist, Hires and New icons, plus a purchase menu for entries that pass Util.isDist. The
 * constructor counts the entries once into mRankingCnt. When that count is zero, getItemCount
 * reports one row and getItemViewType returns 1, so onCreateViewHolder inflates the empty layout
 * into ViewHolderEmpty and onBindViewHolder skips it. Otherwise every row is type 2 with
 * ViewHolder; a tap on the row opens the package screen and a tap on the menu opens purchase.
 */
package jp.co.selrolix.moraroid.adapter.musictop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.bean.RankingBean;
import jp.co.selrolix.moraroid.bean.RankingListBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

/**
 * ミュージックトップランキングアダプタ(ジャケット有バージョン）
 */
public class RankingAlbumAdapter extends BaseRecyclerViewAdapter {
	
	/**
	 * リストのセット
	 */
	private RankingListBean	mAdapterList;

	/**
	 * ランキング件数
	 */
	private int mRankingCnt = 0;

	/**
	 * Music Topで表示するランキングの件数最大値
	 */
	private final static int RANK_MAX_CNT = 20;
	
	/**
	 * コンストラクタ
	 * 
	 * @param a MoraActivityクラス
	 * @param bean ランキングBean
	 */
	public RankingAlbumAdapter(MoraActivity a, RankingListBean bean) {
		
		init(a);
		mAdapterList = bean;

		// A null bean or a null array leaves mRankingCnt at 0, which selects the single empty row.
		if (bean != null && bean.rankingList != null) {
			mRankingCnt = mAdapterList.rankingList.length;
		}
	}

	@Override
	public int getItemViewType(int position) {

		// The type depends only on whether any ranking exists, so all positions share one type.
		if (mRankingCnt > 0) {

			// 通常アイテム
			return 2;

		} else {

			// ランキング無し
			return 1;
		}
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
		 * コンテントレイアウト
		 */
		public View mContentsLayout;
		
		/**
		 * カバーアート
		 */
		public ImageView mCoverArt;
		
		/**
		 * ランキング番号
		 */
		public TextView mRank;
		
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
		 * Newアイコン
		 */
		public ImageView mNewIcon;
		
		/**
		 * コンストラクタ
		 */
		public ViewHolder(View v) {
			
			super(v);

			// ControlViews
			mRootLayout 	= (View)v.findViewById(R.id.RootLayout);
			mContentsLayout = (View)v.findViewById(R.id.ContentsLayout);
			mCoverArt   	= (ImageView)v.findViewById(R.id.CoverArt);
			mRank   		= (TextView)v.findViewById(R.id.Rank);
			mTitle      	= (TextView)v.findViewById(R.id.Title);
			mHiresIcon   	= (ImageView)v.findViewById(R.id.HiresIcon);
			mArtist     	= (TextView)v.findViewById(R.id.Artist);
			mNewIcon    	= (ImageView)v.findViewById(R.id.NewIcon);
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		if (viewType == 1) {

			// ランキングが無い場合の表示
			View v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.item_ranking_empty_, parent, false);

			return new ViewHolderEmpty(v);

		} else {

			// Create a new item.
			View v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.music_top_ranking_album_item, parent, false);

			return new ViewHolder(v);
		}

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder1, int pos) {

		try {

			// ランキング無しのときは ViewHolderEmpty が設定されているので何もしない
			if (holder1.getItemViewType() == 1) {
				return;
			}

			ViewHolder holder = (ViewHolder) holder1;

			final MoraActivity a = mWeakReferenceActivity.get();

			// pos indexes rankingList directly, and getItemCount caps the rows at RANK_MAX_CNT, so
			// pos stays below 20 even when the array is longer.
			final RankingBean rankBean = mAdapterList.rankingList[pos];

			String url;

			url = rankBean.packageUrl + rankBean.fullsizeimage;

			Picasso.with(a.getApplicationContext())
					.load(url)
					.placeholder(R.drawable.nowloading_jacket_200)
					.into(holder.mCoverArt);

			// The rank text is the number followed by the delimiter string resource, for example
			// rank 3 then the delimiter.
			String txt = String.valueOf(rankBean.rank)+ a.getString(R.string.COMMON_STR_RANKING_NO_DELIMITER);
			holder.mRank.setText(txt);

			holder.mTitle.setText(rankBean.title);
			holder.mArtist.setText(rankBean.artistName);

			if (rankBean.mediaFormatNo == 12 || rankBean.mediaFormatNo == 13) {

				holder.mHiresIcon.setVisibility(View.VISIBLE);

			} else {

				holder.mHiresIcon.setVisibility(View.GONE);
			}

			// startDate is reduced to its date part before the age check.
			String date = Util.getOnlyDateStr(rankBean.startDate);
			// The icon is hidden first because holders are recycled; without this reset a row
			// could keep the New icon of an older row.
			holder.mNewIcon.setVisibility(View.GONE);
			// 14日以内ならNewアイコンを表示
			if (Util.isDateNew(date, 14)) {
				holder.mNewIcon.setVisibility(View.VISIBLE);
			}

			// rootlayoutにonClickを設定
			holder.mRootLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// アルバム詳細画面へ遷移
					goMusicPackage(rankBean.packageUrl, rankBean.materialNo);
				}
			});

			// コンテントメニューの表示
			LinearLayout contentsMenuLayout = holder.mRootLayout.findViewById(R.id.common_contents_menu_include);
			// INVISIBLE hides the menu but keeps its space; the menu is made visible again only
			// for entries that pass Util.isDist.
			contentsMenuLayout.setVisibility(View.INVISIBLE);
			if (Util.isDist(rankBean.distFlg)) {
				// The activity fills the menu from the coupon flag, PR flag and price before it is
				// shown.
				a.setContentsMenuLayout(
						contentsMenuLayout,
						false,
						true,
						false,
						rankBean.couponProduct,
						rankBean.prFlg,
						rankBean.price);

				contentsMenuLayout.setVisibility(View.VISIBLE);

				contentsMenuLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// 購入画面へ遷移
						goPurchase(rankBean.packageUrl, rankBean.materialNo);

					}
				});

				// クーポン商品はテキストサイズを小さくする
				TextView titleView = contentsMenuLayout.findViewById(R.id.Music_Price);
				// Both branches set a size, so a recycled menu does not keep the coupon size of 9;
				// entries whose couponProduct is not "1" get 14.
				if ("1".equals(rankBean.couponProduct)) {
					titleView.setTextSize(9.0F);
				} else {
					titleView.setTextSize(14.0F);
				}
			}
		} catch (Exception e) {

			// Any failure while binding, including a gone activity, is only logged, and the row
			// stays as far as it got.
			MLog.e(e.getMessage(), e);
		}
	}	
	
	@Override
	public int getItemCount() {
		
		if (mRankingCnt == 0) {

			return 1;	// ランキングが無い旨を表示するアイテムが一つ必要

		} else if (mRankingCnt > RANK_MAX_CNT){

			// For example, 35 entries show 20 rows, while 12 entries show 12.
			return RANK_MAX_CNT;

		} else {

			return mRankingCnt;
		
		}
	}
}
