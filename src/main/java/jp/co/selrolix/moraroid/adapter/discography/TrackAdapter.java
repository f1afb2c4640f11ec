/*
 * Shows a discography's track rows in a RecyclerView and wires each row to browsing, purchase and
 * preview playback. Beans with view types 1 to 4 go to the base class's common holders, and any
 * other type gets a track row bound in onBindViewHolder. The host activity comes from
 * mWeakReferenceActivity and must be a Discography. Its player service and player list bean supply
 * the playing state read by setListenLayout, updateListenView and isPlayingTrack. sendListen
 * builds the AppMeasurementControl listen event, called after a video starts or from
 * sendListenFromService for the service's current track.
 */
package jp.co.selrolix.moraroid.adapter.discography;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.activity.search.Discography;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.bean.meta.StoreSearchTrackResultBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.player.service.MoraPlayerMepListBean;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.ProgressCircle;
import jp.co.selrolix.moraroid.widget.VideoPlayer;
import jp.co.selrolix.moratouch.R;

public class TrackAdapter extends BaseAdapter {

	/**
	 * The constructor assigns the caller's list reference here, so the adapter reads that same
	 * list. Every position used below indexes into it.
	 */
	private ArrayList<StoreSearchTrackResultBean> mTrackList = new ArrayList<StoreSearchTrackResultBean>();
	private ListenStartListener mListenStartListener;
	/**
	 * Only read by updateListenView, which maps this view's attached children back to positions in
	 * mTrackList.
	 */
	private RecyclerView mRecyclerView;

	public void setListenStartListener(ListenStartListener listener) {
		this.mListenStartListener = listener;
	}

	/**
	 * recyclerView must be the view this adapter is attached to, or updateListenView will read
	 * positions from the wrong children.
	 */
	public TrackAdapter(MoraActivity moraActivity, ArrayList<StoreSearchTrackResultBean> list, RecyclerView recyclerView) {
		super(moraActivity);
		this.mTrackList = list;
		this.mRecyclerView = recyclerView;
	}

	@Override
	public int getItemViewType(int position) {
		// Each bean carries its own view type, so one list can mix common rows (1 to 4) with track
		// rows.
		return mTrackList.get(position).viewType;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// 共通ビュータイプ
		switch (viewType) {
		// Types 1 to 4 return the base class's common holder, and every other value falls through
		// to the track row layout.
		case 1:
		case 2:
		case 3:
		case 4:
			return onCreateCommonViewHolder(parent, viewType);
		}

		LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.discography_item_track, parent, false);
		return new ViewHolderItem(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int viewPosition) {
		// The adapter position, not the parameter, picks the bean and is captured by the listen
		// click listener as the start index of the preview queue.
		int position = viewHolder.getAdapterPosition();

		// 共通ビュータイプ
		switch (getItemViewType(position)) {
		case 1:
		case 2:
		case 3:
		case 4:
			onBindCommonViewHolder(viewHolder);
			return;
		}

		final StoreSearchTrackResultBean bean = mTrackList.get(position);
		// get() gives null once the activity is collected, and the cast requires the host to be a
		// Discography.
		final Discography discography = (Discography) mWeakReferenceActivity.get();
		final ViewHolderItem viewHolderItem = (ViewHolderItem) viewHolder;
		
		viewHolderItem.mRootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goMusicPackage(bean.packageUrl, bean.materialNo);
			}
		});

		try {
			boolean isPlayFlag = false;
			// The contents menu with its purchase action appears only when both Util checks on the
			// distribution flag and the start and end dates pass.
			if (Util.isDist(bean.distFlg) && Util.isDispDate(bean.startDate, bean.endDate)) {
				isPlayFlag = true;
			}

			if (isPlayFlag) {
				discography.setContentsMenuLayout(viewHolderItem.mContentsMenuLayout, false, true, false, bean.couponProduct, "0", bean.price);
				viewHolderItem.mContentsMenuLayout.setVisibility(View.VISIBLE);
				viewHolderItem.mContentsMenuLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goPurchase(bean.packageUrl, bean.materialNo);
					}
				});
			} else {
				// INVISIBLE keeps the menu's space in the row, and clearing the listener stops a
				// recycled holder from buying the previous bean.
				viewHolderItem.mContentsMenuLayout.setVisibility(View.INVISIBLE);
				viewHolderItem.mContentsMenuLayout.setOnClickListener(null);
			}
		} catch (Exception e) {
			MLog.e("onGetView error:" + e.getMessage(), e);
		}

		// Shows or hides the now-playing overlay for this row's material number before the tap
		// handler is attached.
		setListenLayout(viewHolderItem.mListenLayout, bean.materialNo);
		final Discography moraActivity = discography;
		viewHolderItem.mListenLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Taps are ignored while the pull-to-refresh spinner is running.
					if(moraActivity.mSwipeRefreshLayout != null && moraActivity.mSwipeRefreshLayout.isRefreshing()){
						return;
					}

					if (Util.isListen(bean.listenFlg)) {
						// 動画
						if (String.valueOf(2).equals(bean.mediaFlg)) {
							VideoPlayer.start(moraActivity, bean.materialNo);
							sendListen(bean.convertTrackListBean());
						} else if (isPlayingTrack(bean.materialNo)) {
							moraActivity.getMoraPlayerService().finish();
						} else {
							MoraPlayerMepListBean list = new MoraPlayerMepListBean();
							// The queue starts at the tapped row and keeps only listenable audio.
							// For rows [A audio, B video, C audio not listenable, D audio],
							// tapping A queues [A, D].
							list.setIdList(getListenMaterialNoList(position));
							moraActivity.getMoraPlayerService().setList(list);
							moraActivity.getMoraPlayerService().play();
							if(mListenStartListener != null){
								// The listener hears only audio starts, not video starts or stops.
								mListenStartListener.onListenStart();
							}
						}
					} else {
						Toast.makeText(moraActivity, R.string.COMMON_STR_NO_LISTEN, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					MLog.e(e.getMessage(), e);
				}
			}
		});
		try {
            Picasso.with(discography).load(bean.weblistsizeimage).placeholder(R.drawable.nowloading_jacket_200).into(viewHolderItem.mCoverArt);
		} catch (Exception e) {
			MLog.e("onGetView error:" + e.getMessage(), e);
		}
		
		//メディアフォーマット番号
		int mediaFormatNo = Integer.MIN_VALUE;
		try {
			mediaFormatNo = Integer.parseInt(bean.mediaFormatNo);
		} catch (Exception e) {
			MLog.e("onGetView error:" + e.getMessage(), e);
		}

		// 11 shows the video type icon, 12 and 13 show the hi-res icon, and anything else hides
		// both. Every branch sets both icons because holders are reused.
		switch (mediaFormatNo) {
			case 11:
				// ビデオ
				viewHolderItem.mTypeIcon.setVisibility(View.VISIBLE);
				viewHolderItem.mTypeIcon.setImageResource(R.drawable.type_video_single);
				viewHolderItem.mHiresIcon.setVisibility(View.GONE);
				
				break;
				
			case 12:
			case 13:
				// Hires
				viewHolderItem.mTypeIcon.setVisibility(View.GONE);
				viewHolderItem.mHiresIcon.setVisibility(View.VISIBLE);
				
				break;
			
			default:
				// 通常音源
				viewHolderItem.mTypeIcon.setVisibility(View.GONE);
				viewHolderItem.mHiresIcon.setVisibility(View.GONE);
				break;
		}
		
		// トラック名
		viewHolderItem.mTrackTitle.setText(bean.trackTitle);
		// パッケージタイトル
		viewHolderItem.mPackageTitle.setText(bean.packageTitle);
		// 再生時間
		try {
			String playTime = discography.getString(R.string.COMMON_STR_PLAY_TIME) + " " + Util.getSecToMin(bean.duration);
			viewHolderItem.mPlayTime.setText(playTime);
		} catch (Exception e) {
			MLog.e("onGetView error:" + e.getMessage(), e);
		}
		
		// フォーマット
		String mediaFormatText = "";
		if (mediaFormatNo != Integer.MIN_VALUE) {
			// Text type 1 gives AAC, 2 gives AVC, 10 gives FLAC and 11 gives DSD text. Any other
			// type leaves the empty string, which still overwrites a recycled row's old text.
			int mediaFormatTextType = Util.getMediaFormatTextType(mediaFormatNo, bean.mediaFlg);
			if (mediaFormatTextType == 1) {
				mediaFormatText = Util.getAacText();
				
			} else if (mediaFormatTextType == 2) {
				mediaFormatText = Util.getAvcText();
				
			} else if (mediaFormatTextType == 10) {
				mediaFormatText = Util.getFlacText(bean.samplingFreq, bean.bitPerSample, " | ");
				
			} else if (mediaFormatTextType == 11) {
				mediaFormatText = Util.getDsdText(false, bean.mediaType, bean.samplingFreq, bean.bitPerSample, " | ");
			}
		}
		viewHolderItem.mMediaFormatText.setText(mediaFormatText);
		
		// NEWアイコン
		if ("1".equals(bean.newFlg)) {
			viewHolderItem.mNewIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolderItem.mNewIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		return mTrackList.size();
	}

	private static class ViewHolderItem extends RecyclerView.ViewHolder {
		private LinearLayout mRootLayout;
		private FrameLayout mListenLayout;
		private ImageView mCoverArt;
		private ImageView mTypeIcon;
		private ImageView mHiresIcon;
		private TextView mTrackTitle;
		private TextView mPackageTitle;
		private ImageView mNewIcon;
		private TextView mPlayTime;
		private TextView mMediaFormatText;
		private LinearLayout mContentsMenuLayout;

        /**
         * Each child view is looked up once per holder, so binding never searches the row layout
         * again.
         */
        private ViewHolderItem(View mView) {
            super(mView);
			mRootLayout = (LinearLayout) mView.findViewById(R.id.RootLayout);
            mListenLayout = (FrameLayout) mView.findViewById(R.id.Listen_Layout);
            mCoverArt = (ImageView) mView.findViewById(R.id.CoverArt);
            mHiresIcon = (ImageView) mView.findViewById(R.id.HiresIcon);
            mTypeIcon = (ImageView) mView.findViewById(R.id.TypeIcon);
            mTrackTitle = (TextView) mView.findViewById(R.id.TrackTitle);
            mPackageTitle = (TextView) mView.findViewById(R.id.PackageTitle);
            mPlayTime = (TextView) mView.findViewById(R.id.PlayTime);
			mNewIcon = (ImageView) mView.findViewById(R.id.NewIcon);
			mMediaFormatText = (TextView) mView.findViewById(R.id.MediaFormatText);
			mContentsMenuLayout = (LinearLayout) mView.findViewById(R.id.common_contents_menu_include);
        }
    }

	/**
	 * 再生中のトラックか判定する
	 * @param trackId トラックID
	 */
	private boolean isPlayingTrack(int trackId) {
		// A track counts as playing only when the player list status is 2 and its current track id
		// equals trackId.
		Discography discography = (Discography) mWeakReferenceActivity.get();
		if (discography.getMoraPlayerListBean().getStatus() == 2
				&& trackId == discography.getMoraPlayerListBean().getCurrentTrackId()) {
			return true;
		}
		return false;
	}

	/**
	 * 視聴ボタンに視聴中のアイコンを表示する。
	 * @param listenLayout 視聴ボタンのビュー
	 * @param materialNo 素材番号
	 */
	private void setListenLayout(View listenLayout, int materialNo) {
		// The activity is fetched before the null check and used without one, so it must still be
		// alive.
		MoraActivity moraActivity = (MoraActivity)mWeakReferenceActivity.get();
		if (listenLayout == null) {
			return;
		}

		boolean isPlaying = false;
		FrameLayout progressLayout = (FrameLayout) listenLayout.findViewById(R.id.Progress_Layout);
		FrameLayout mCoverLayoutOver = (FrameLayout) listenLayout.findViewById(R.id.Listen_CoverArt_Over_Layout);
		ProgressCircle progressCircle = (ProgressCircle) listenLayout.findViewById(R.id.Progress_Circle);
		if (moraActivity.getMoraPlayerListBean().getStatus() == 2
				&& materialNo == moraActivity.getMoraPlayerListBean().getCurrentTrackId()) {
			isPlaying = true;
		}
		if (isPlaying) {
			progressLayout.setVisibility(View.VISIBLE);
			// Hands this row's progress circle to the activity, so only the playing row's circle
			// is registered.
			moraActivity.setProgressCircle(progressCircle);
			mCoverLayoutOver.setVisibility(View.VISIBLE);
		} else {
			progressLayout.setVisibility(View.GONE);
			mCoverLayoutOver.setVisibility(View.GONE);
		}
	}

	/**
	 * 再生ボタンの表示を更新する。
	 */
	public void updateListenView(){
		//可視範囲のリストアイテムのみ更新
		for(int i=0; i< mRecyclerView.getChildCount();i++){
			View child = mRecyclerView.getChildAt(i);
			FrameLayout listenLayout = (FrameLayout) child.findViewById(R.id.Listen_Layout);
			if (listenLayout != null) {
				int position = mRecyclerView.getChildAdapterPosition(child);
				// getChildAdapterPosition returns -1 (NO_POSITION) for a child without a position,
				// and this check skips such children.
				if(position >= 0) {
					int materialNo =     mTrackList.get(position).materialNo;
					setListenLayout(listenLayout, materialNo);
				}
			}
		}
	}
	
	/**
	 * 可聴曲のリストを返す
	 */
	private ArrayList<Integer> getListenMaterialNoList(int startIndex) {
		ArrayList<Integer> listenList = new ArrayList<Integer>();
		// pos mirrors the index of each bean in mTrackList so it can be compared with startIndex.
		int pos = 0;
		for (StoreSearchTrackResultBean bean : mTrackList) {
			// 開始位置より前と、不可聴曲は戻す
			if (pos < startIndex || !Util.isListen(bean.listenFlg)) {
				pos++;
				continue;
			// 音声以外は戻す
			} else if (!String.valueOf(1).equals(bean.mediaFlg)) {
				pos++;
				continue;
			}
			listenList.add(bean.materialNo);
			pos++;
		}
		return listenList;
	}

	/**
	 * プレイヤーサービスから視聴情報を送信する
	 */
	public void sendListenFromService() {
		try {
			final MoraActivity moraActivity = (MoraActivity) mWeakReferenceActivity.get();
			int trackId = moraActivity.getMoraPlayerListBean().getCurrentTrackId();
			// This is null when the service's current track is not in this list, and sendListen
			// then returns without sending.
			TrackListBean bean = getTrackListBeanByMaterialNo(trackId);
			sendListen(bean);
		} catch (Exception e) {
			MLog.e("sendListenFromService error:"+e.getMessage(), e);
		}
	}

	/**
	 * materialNoからトラック情報を取得する
	 * @param materialNo 素材番号
	 */
	private TrackListBean getTrackListBeanByMaterialNo(int materialNo) {
		// The first bean whose materialNo matches wins, so duplicates after it are never
		// converted.
		for (StoreSearchTrackResultBean bean : mTrackList) {
			if (bean.materialNo == materialNo) {
				return bean.convertTrackListBean();
			}
		}
		return null;
	}

	/**
	 * 視聴情報を送信する
	 * @param bean トラック情報
	 */
	private void sendListen(TrackListBean bean) {
		// No event is sent for a missing bean or for a track that Util.isListen rejects.
		if (bean == null || !Util.isListen(bean.listenFlg)) {
			return;
		}
		
		MoraActivity moraActivity = (MoraActivity) mWeakReferenceActivity.get();

		AppMeasurementControl am = new AppMeasurementControl(moraActivity);
		am.setDefult();

		// For artistNo 123 this gives the screen name "/artist/123/list" and the sub-section
		// "/artist/123/", with the section fixed at "/artist/".
		String pageName = "/artist/{artistID}/list";
		pageName = pageName.replace("{artistID}", String.valueOf(bean.artistNo));
		String siteSection = "/artist/{artistID}/";
		siteSection = siteSection.replace("{artistID}", String.valueOf(bean.artistNo));
		am.setScreenName(pageName);
		am.setSiteSection("/artist/");
		am.setSiteSubSection(siteSection);
		am.setMaterialNo(String.valueOf(bean.materialNo));
		am.setArtistName(bean.artistName);
		am.sendListenButton();
	}
	
	/**
	 * Set through setListenStartListener and invoked only after audio preview playback starts from
	 * a row tap.
	 */
	public interface ListenStartListener{
		void onListenStart();
	}
}
