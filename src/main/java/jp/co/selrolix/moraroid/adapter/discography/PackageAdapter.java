/*
 * Lists discography packages in a RecyclerView, one row per StoreSearchPackageResultBean. Each
 * bean's viewType field picks the row: 1 to 4 go to the base class's shared holders, and any other
 * value gets the package item layout. Binding a package row loads the cover and derives the format
 * icon and text from mediaFormatNo. It also shows the date, track count and new badge. The
 * purchase menu appears only when the package passes both the distribution and date checks, and
 * the row and menu are wired to the base class's package and purchase helpers.
 */
package jp.co.selrolix.moraroid.adapter.discography;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.bean.meta.StoreSearchPackageResultBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

/**
 * ディスコグラフィーパッケージAdapter
 *
 */
public class PackageAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this with the caller's list object itself, so edits the caller
	 * makes to that list appear on the next refresh.
	 */
	private ArrayList<StoreSearchPackageResultBean> mPackageList = new ArrayList<>();

	/**
	 * 1要素のView
	 */
	private static class ViewHolderItem extends RecyclerView.ViewHolder {
		/**
		 * Holds the views of one package row, looked up once when the row is inflated.
		 */
		private LinearLayout mRootLayout;
		private ImageView mCoverArt;
		private ImageView mTypeIcon;
		private TextView mPackageTitle;
		private TextView mReleaseDate;
		private ImageView mNewIcon;
		private TextView mTrackCount;
		private TextView mMediaFormatText;
		private LinearLayout mCommonContentsMenuIncludeLayout;
		
		private ViewHolderItem(View itemView) {
			super(itemView);
			mRootLayout = (LinearLayout) itemView.findViewById(R.id.RootLayout);
			mCoverArt = (ImageView) itemView.findViewById(R.id.CoverArt);
			mTypeIcon = (ImageView) itemView.findViewById(R.id.TypeIcon);
			mPackageTitle = (TextView) itemView.findViewById(R.id.PackageTitle);
			mReleaseDate = (TextView) itemView.findViewById(R.id.ReleaseDate);
			mNewIcon = (ImageView) itemView.findViewById(R.id.NewIcon);
			mTrackCount = (TextView) itemView.findViewById(R.id.TrackCount);
			mMediaFormatText = (TextView) itemView.findViewById(R.id.MediaFormatText);
			mCommonContentsMenuIncludeLayout = (LinearLayout) itemView.findViewById(R.id.common_contents_menu_include);
		}
	}
	
	/**
	 * コンストラクタ
	 * @param MoraActivity
	 * @param packageList
	 */
	public PackageAdapter(MoraActivity MoraActivity, ArrayList<StoreSearchPackageResultBean> packageList) {
		super(MoraActivity);
		mPackageList = packageList;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The view type is stored on each bean, so progress and message rows sit in the same list
		// as packages.
		return mPackageList.get(position).viewType;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder result;
		switch (viewType) {
			case ITEM_VIEW_TYPE_LIST:
			case ITEM_VIEW_TYPE_EMPTY:
			case 3:
			case 4:
				result = onCreateCommonViewHolder(parent, viewType);
				break;
			// Every value outside 1 to 4 becomes a package row, so package beans must carry such a
			// viewType.
			default:
				LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.discography_item_package, parent, false);
				result = new ViewHolderItem(view);
		}
		return result;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final MoraActivity MoraActivity;
		final StoreSearchPackageResultBean bean;
		// Starts empty, so a row whose format gives no text, or whose number failed to parse,
		// shows nothing instead of a recycled row's text.
		String mMediaFormatTextStr = "";
		switch (getItemViewType(position)) {
			case ITEM_VIEW_TYPE_LIST:
			case ITEM_VIEW_TYPE_EMPTY:
			case 3:
			case 4:
				onBindCommonViewHolder(holder);
				break;
			default:
				bean = mPackageList.get(position);
				MoraActivity = mWeakReferenceActivity.get();
				
				final ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
				
				// The placeholder shows while the cover loads, and Picasso drops any earlier
				// request aimed at the same ImageView when the row is rebound.
				Picasso.with(MoraActivity).load(bean.weblistsizeimage)
						.placeholder(R.drawable.nowloading_jacket_200)
						.into(viewHolderItem.mCoverArt);
				
				int mediaFormatNo;
				try {
					// A format number that cannot be parsed becomes Integer.MIN_VALUE. The type
					// icon is then cleared and the format text stays empty.
					mediaFormatNo = Integer.parseInt(bean.mediaFormatNo);
				} catch (Exception e) {
					MLog.e("onGetView error:" + e.getMessage(), e);
					mediaFormatNo = Integer.MIN_VALUE;
				}
				
				// 10 is music, 11 is video, and 12 and 13 are high-res. Any other number clears
				// the icon, so none is left over from a recycled row.
				switch (mediaFormatNo) {
					case 10:
						viewHolderItem.mTypeIcon.setImageResource(R.drawable.bar_music);
						break;
					case 11:
						viewHolderItem.mTypeIcon.setImageResource(R.drawable.bar_video);
						break;
					case 12:
					case 13:
						viewHolderItem.mTypeIcon.setImageResource(R.drawable.bar_highreso);
						break;
					default:
						viewHolderItem.mTypeIcon.setImageDrawable(null);
						break;
				}
				
				// パッケージ表示
				viewHolderItem.mPackageTitle.setText(bean.packageTitle);
				// 発売日表示
				try {
					String onlyDateStr = Util.getOnlyDateStr(bean.dispStartDate);
					viewHolderItem.mReleaseDate.setText(MoraActivity.getString(R.string.COMMON_STR_START_DATE) + " : " + onlyDateStr);
				} catch (Exception e) {
					MLog.e("onGetView error:" + e.getMessage(), e);
					// Blanking the date keeps a recycled row from showing another package's date.
					viewHolderItem.mReleaseDate.setText("");
				}
				// 収録曲数表示
				String trackCountStr = bean.packageTrack + MoraActivity.getString(R.string.COMMON_STR_MELODY);
				viewHolderItem.mTrackCount.setText(trackCountStr);
				
				// フォーマットテキスト表示
				if (mediaFormatNo != Integer.MIN_VALUE) {
					// Result codes other than 10, 11, 1 and 2 leave the format text empty.
					switch (Util.getMediaFormatTextType(mediaFormatNo, bean.mediaFlg)) {
						// ハイレゾ(FLAC)
						case 10:
							mMediaFormatTextStr = Util.getFlacText(bean.samplingFreq, bean.bitPerSample, " | ");
							break;
						// ハイレゾ(DSD)
						case 11:
							mMediaFormatTextStr = Util.getDsdText(false, bean.mediaType, bean.samplingFreq, bean.bitPerSample, " | ");
							break;
						// 音楽(AAC)
						case 1:
							mMediaFormatTextStr = Util.getAacText();
							break;
						// 映像(AVC)
						case 2:
							mMediaFormatTextStr = Util.getAvcText();
							break;
					}
				}
				viewHolderItem.mMediaFormatText.setText(mMediaFormatTextStr);
				
				// NEWアイコン表示
				if ("1".equals(bean.newFlg)) {
					viewHolderItem.mNewIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolderItem.mNewIcon.setVisibility(View.GONE);
				}
				
				// 購入可能な場合のみボタンを表示
				try {
					// The menu shows only when both checks return true; a thrown exception is
					// logged below.
					boolean isDispContentsMenu = Util.isDist(bean.distFlg) && Util.isDispDate(bean.startDate, bean.endDate);
					
					if (isDispContentsMenu) {
						// 購入
						MoraActivity.setContentsMenuLayout(
								viewHolderItem.mCommonContentsMenuIncludeLayout,
								false, // 試聴可
								true, // 購入可
								false, // 視聴のみ
								bean.couponProduct,
								"0",
								bean.price
						);
						
						viewHolderItem.mCommonContentsMenuIncludeLayout.setVisibility(View.VISIBLE);
						
						// ボタン制御
						viewHolderItem.mCommonContentsMenuIncludeLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// bean is final and captured, so each listener buys the package
								// its row was bound to.
								goPurchase(bean.packageUrl, bean.materialNo);
							}
						});
					} else {
						//表示しない場合
						viewHolderItem.mCommonContentsMenuIncludeLayout.setVisibility(View.INVISIBLE);
						viewHolderItem.mCommonContentsMenuIncludeLayout.setOnClickListener(null);
					}
				} catch (Exception e) {
					MLog.e("onGetView error:" + e.getMessage(), e);
				}
				
				// ListView要素タップ時処理
				viewHolderItem.mRootLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goMusicPackage(bean.packageUrl, bean.materialNo);
					}
				});
		}
	}
	
	@Override
	public int getItemCount() {
		// Counts every bean, including progress and message rows.
		return mPackageList.size();
	}
}
