/*
 * Fills a ranking grid for the music top screen: each RecyclerView row shows up to four ranking
 * entries, and there are at most five rows, so at most twenty entries appear. The entry count is
 * read once in the constructor and decides the view type, the row count and which slots are shown.
 * onBindViewHolder maps a row to four consecutive array indices, and setItemView fills each slot,
 * wiring taps to package pages, purchase, video start or the player service. setListenLayout reads
 * the player's state only at bind time, so updateListenView must rebind the rows when playback
 * changes. sendListen records preview taps per genre through AppMeasurementControl, and the
 * service reaches it through sendListenFromService.
 */
package jp.co.selrolix.moraroid.adapter.musictop;

import android.os.RemoteException;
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

import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.appmeasurement.AppMeasurementControl;
import jp.co.selrolix.moraroid.bean.RankingBean;
import jp.co.selrolix.moraroid.bean.RankingListBean;
import jp.co.selrolix.moraroid.bean.TrackListBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.player.service.MoraPlayerMepListBean;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.ProgressCircle;
import jp.co.selrolix.moraroid.widget.VideoPlayer;
import jp.co.selrolix.moratouch.R;

public class RankingSingleAdapter extends BaseRecyclerViewAdapter {

    /**
     * Maximum number of rows; getItemCount returns it once twenty or more entries exist.
     */
    private static final int HORIZON_ITEM_CNT = 5;
    /**
     * Number of entry slots in one row; it matches the four slots ViewHolder holds and the stride
     * onBindViewHolder uses.
     */
    private static final int VERTICAL_ITEM_CNT = 4;
    /**
     * Largest number of entries shown, 5 * 4 = 20; entries past index 19 are never bound.
     */
    private static final int RANK_MAX_CNT = HORIZON_ITEM_CNT * VERTICAL_ITEM_CNT;
    /**
     * May be null; the binding path reads it only when mRankingCnt is above the index, and
     * mRankingCnt stays 0 in that case.
     */
    private RankingListBean mAdapterList = null;
    /**
     * Length of the ranking array, set only in the constructor; it is 0 when the list or its array
     * is null, which switches the adapter to its single empty row.
     */
    private int mRankingCnt = 0;

    /**
     * Holds one row of four entry slots. Each slot is an included layout whose children share the
     * same ids, so every lookup is scoped to its own root_itemN view rather than to the whole row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View mRootLayout;

        public View mRootItem1;
        public ImageView mCoverArt1;
        public FrameLayout mListenLayout1;
        public TextView mRank1;
        public TextView mTitle1;
        public ImageView mHiresIcon1;
        public TextView mArtist1;
        public ImageView mNewIcon1;

        public View mRootItem2;
        public ImageView mCoverArt2;
        public FrameLayout mListenLayout2;
        public TextView mRank2;
        public TextView mTitle2;
        public ImageView mHiresIcon2;
        public TextView mArtist2;
        public ImageView mNewIcon2;

        public View mRootItem3;
        public ImageView mCoverArt3;
        public FrameLayout mListenLayout3;
        public TextView mRank3;
        public TextView mTitle3;
        public ImageView mHiresIcon3;
        public TextView mArtist3;
        public ImageView mNewIcon3;

        public View mRootItem4;
        public ImageView mCoverArt4;
        public FrameLayout mListenLayout4;
        public TextView mRank4;
        public TextView mTitle4;
        public ImageView mHiresIcon4;
        public TextView mArtist4;
        public ImageView mNewIcon4;

        public ViewHolder(View pItemView) {
            super(pItemView);
            mRootLayout = pItemView.findViewById(R.id.RootLayout);

            mRootItem1 = mRootLayout.findViewById(R.id.root_item1);
            mCoverArt1 = (ImageView) mRootItem1.findViewById(R.id.CoverArt);
            mListenLayout1 = (FrameLayout) mRootItem1.findViewById(R.id.Listen_Layout);
            mRank1 = (TextView) mRootItem1.findViewById(R.id.Rank);
            mTitle1 = (TextView) mRootItem1.findViewById(R.id.Title);
            mHiresIcon1 = (ImageView) mRootItem1.findViewById(R.id.HiresIcon);
            mArtist1 = (TextView) mRootItem1.findViewById(R.id.Artist);
            mNewIcon1 = (ImageView) mRootItem1.findViewById(R.id.NewIcon);

            mRootItem2 = mRootLayout.findViewById(R.id.root_item2);
            mCoverArt2 = (ImageView) mRootItem2.findViewById(R.id.CoverArt);
            mListenLayout2 = (FrameLayout) mRootItem2.findViewById(R.id.Listen_Layout);
            mRank2 = (TextView) mRootItem2.findViewById(R.id.Rank);
            mTitle2 = (TextView) mRootItem2.findViewById(R.id.Title);
            mHiresIcon2 = (ImageView) mRootItem2.findViewById(R.id.HiresIcon);
            mArtist2 = (TextView) mRootItem2.findViewById(R.id.Artist);
            mNewIcon2 = (ImageView) mRootItem2.findViewById(R.id.NewIcon);

            mRootItem3 = mRootLayout.findViewById(R.id.root_item3);
            mCoverArt3 = (ImageView) mRootItem3.findViewById(R.id.CoverArt);
            mListenLayout3 = (FrameLayout) mRootItem3.findViewById(R.id.Listen_Layout);
            mRank3 = (TextView) mRootItem3.findViewById(R.id.Rank);
            mTitle3 = (TextView) mRootItem3.findViewById(R.id.Title);
            mHiresIcon3 = (ImageView) mRootItem3.findViewById(R.id.HiresIcon);
            mArtist3 = (TextView) mRootItem3.findViewById(R.id.Artist);
            mNewIcon3 = (ImageView) mRootItem3.findViewById(R.id.NewIcon);

            mRootItem4 = mRootLayout.findViewById(R.id.root_item4);
            mCoverArt4 = (ImageView) mRootItem4.findViewById(R.id.CoverArt);
            mListenLayout4 = (FrameLayout) mRootItem4.findViewById(R.id.Listen_Layout);
            mRank4 = (TextView) mRootItem4.findViewById(R.id.Rank);
            mTitle4 = (TextView) mRootItem4.findViewById(R.id.Title);
            mHiresIcon4 = (ImageView) mRootItem4.findViewById(R.id.HiresIcon);
            mArtist4 = (TextView) mRootItem4.findViewById(R.id.Artist);
            mNewIcon4 = (ImageView) mRootItem4.findViewById(R.id.NewIcon);
        }
    }

    /**
     * Counts the entries once; mRankingCnt is not assigned anywhere else, so a later change in the
     * array's length is not seen.
     */
    public RankingSingleAdapter(MoraActivity pActivity, RankingListBean pList) {
        init(pActivity);
        mAdapterList = pList;
        if (null != pList && null != pList.rankingList) {
            mRankingCnt = mAdapterList.rankingList.length;
        }
    }

    /**
     * Returns 2 for every position when any entry exists and 1 otherwise, so the whole list is
     * either the grid or the single empty row.
     */
    @Override
    public int getItemViewType(int position) {
        if (mRankingCnt > 0) {
            return 2;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            // Type 1 inflates the empty-ranking layout; it carries no data, and onBindViewHolder
            // skips it.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking_empty_, parent, false);
            return new ViewHolderEmpty(view);
        } else {
            // Any other type gets the four-slot row.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_top_ranking_single, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The empty row has nothing to bind.
        if (1 == holder.getItemViewType()) {
            return;
        }
        ViewHolder lHolder = (ViewHolder) holder;
        // First array index for this row; row 2, for example, covers indices 8 to 11.
        final int listPosition = position * VERTICAL_ITEM_CNT;

        // Each slot is filled on its own; setItemView leaves any slot hidden whose index is at or
        // past mRankingCnt.
        setItemView(
                listPosition
                , lHolder.mRootItem1
                , lHolder.mCoverArt1
                , lHolder.mListenLayout1
                , lHolder.mRank1
                , lHolder.mTitle1
                , lHolder.mHiresIcon1
                , lHolder.mArtist1
                , lHolder.mNewIcon1);
        setItemView(
                listPosition + 1
                , lHolder.mRootItem2
                , lHolder.mCoverArt2
                , lHolder.mListenLayout2
                , lHolder.mRank2
                , lHolder.mTitle2
                , lHolder.mHiresIcon2
                , lHolder.mArtist2
                , lHolder.mNewIcon2);
        setItemView(
                listPosition + 2
                , lHolder.mRootItem3
                , lHolder.mCoverArt3
                , lHolder.mListenLayout3
                , lHolder.mRank3
                , lHolder.mTitle3
                , lHolder.mHiresIcon3
                , lHolder.mArtist3
                , lHolder.mNewIcon3);
        setItemView(
                listPosition + 3
                , lHolder.mRootItem4
                , lHolder.mCoverArt4
                , lHolder.mListenLayout4
                , lHolder.mRank4
                , lHolder.mTitle4
                , lHolder.mHiresIcon4
                , lHolder.mArtist4
                , lHolder.mNewIcon4);
    }

    /**
     * Rows needed for the entries, with one row for an empty list. Below twenty entries it rounds
     * up: 10 entries give ceil(10 / 4) = 3 rows, and the last row shows indices 8 and 9 and hides
     * two slots. From twenty on it stays at 5, so 25 entries still give 5 rows.
     */
    @Override
    public int getItemCount() {
        if (0 == mRankingCnt) {
            return 1;
        }
        if (mRankingCnt >= RANK_MAX_CNT) {
            return HORIZON_ITEM_CNT;
        }
        return (int) Math.ceil((float) mRankingCnt / VERTICAL_ITEM_CNT);
    }

    /**
     * Rebinds every row, so setListenLayout recomputes which entry shows the playing overlay and
     * what play state its tap handler captures. This is needed after playback changes, since that
     * state is only read at bind time.
     */
    public void updateListenView() {
        notifyDataSetChanged();
    }

    /**
     * Fills one slot from the entry at pPosition. The slot is hidden first and made visible only
     * at the end, so an index past the count, or any exception thrown along the way (a null
     * activity, a mediaFlg that is not a number), leaves it hidden; the outer catch only logs.
     */
    private void setItemView(final int pPosition
                , View rootItem
                , ImageView coverArt
                , FrameLayout listenLayout
                , TextView rank
                , TextView title
                , ImageView hiresIcon
                , TextView artist
                , ImageView newIcon) {

        final MoraActivity activity = mWeakReferenceActivity.get();
        rootItem.setVisibility(View.GONE);

        try {
            // Slots in a partly filled last row stop here and stay hidden.
            if (mRankingCnt <= pPosition) {
                return;
            }

            final RankingBean rankBean = mAdapterList.rankingList[pPosition];
            // The cover URL is the package URL with the image name appended as is; the placeholder
            // shows while Picasso loads it.
            final String imgUrl = rankBean.packageUrl + rankBean.fullsizeimage;
            Picasso.with(activity.getApplicationContext()).load(imgUrl).placeholder(R.drawable.nowloading_jacket_200).into(coverArt);
            // Shows the rank number followed by the localized delimiter string.
            rank.setText(String.valueOf(rankBean.rank) + activity.getString(R.string.COMMON_STR_RANKING_NO_DELIMITER));
            title.setText(rankBean.title);
            artist.setText(rankBean.artistName);

            String startDate = Util.getOnlyDateStr(rankBean.startDate);
            // The icon is hidden first so a recycled slot does not keep an earlier entry's icon;
            // Util.isDateNew gets the date-only start date and 14.
            newIcon.setVisibility(View.GONE);
            if (Util.isDateNew(startDate, 14)) {
                newIcon.setVisibility(View.VISIBLE);
            }

            int lMediaFormatNo = rankBean.mediaFormatNo;
            // Media format numbers 12 and 13 show the icon; any other value makes it INVISIBLE,
            // which keeps its layout space, unlike GONE.
            if (lMediaFormatNo == 12 || lMediaFormatNo == 13) {
                hiresIcon.setVisibility(View.VISIBLE);
            } else {
                hiresIcon.setVisibility(View.INVISIBLE);
            }

            // Tapping the slot opens the package page for this entry's URL and material number.
            rootItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goMusicPackage(rankBean.packageUrl, rankBean.materialNo);
                }
            });

            // Reset the playing overlays so a recycled view does not keep them.
            listenLayout.findViewById(R.id.Progress_Layout).setVisibility(View.GONE);
            listenLayout.findViewById(R.id.Listen_CoverArt_Over_Layout).setVisibility(View.GONE);

            // The cover acts as a player control only when listening is allowed: flag 1 goes to
            // setListenLayout, and flag 2 starts the video player and records the tap. parseInt
            // throws for a non-numeric flag, which ends the method through the outer catch.
            if (Util.isListen(rankBean.listenFlg)) {
                // 1: sound, 2: video
                if (Integer.parseInt(rankBean.mediaFlg) == 1) {
                    setListenLayout(listenLayout, rankBean.materialNo, pPosition);
                } else if (Integer.parseInt(rankBean.mediaFlg) == 2) {
                    listenLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The tap is recorded only after VideoPlayer.start returns; an
                                // exception from either call is logged and swallowed.
                                VideoPlayer.start(activity, rankBean.materialNo);
                                sendListen(rankBean);
                            } catch (Exception e) {
                                MLog.e(e.getMessage(), e);
                            }
                        }
                    });
                }
            } else {
                // When listening is not allowed, a tap only shows a short toast.
                listenLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(activity, R.string.COMMON_STR_NO_LISTEN, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // The purchase menu starts INVISIBLE and is shown only if the entry is for sale and
            // setContentsMenuLayout succeeds; a failure there is logged, and the slot is still
            // shown without the menu.
            LinearLayout lPurchaseContentsLayout = (LinearLayout) rootItem.findViewById(R.id.common_contents_menu_include);
            lPurchaseContentsLayout.setVisibility(View.INVISIBLE);
            if (Util.isDist(rankBean.distFlg)) {
                try {
                    activity.setContentsMenuLayout(lPurchaseContentsLayout, false, true, false, rankBean.couponProduct, rankBean.prFlg, rankBean.price);
                    lPurchaseContentsLayout.setVisibility(View.VISIBLE);
                    lPurchaseContentsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goPurchase(rankBean.packageUrl, rankBean.materialNo);
                        }
                    });
                } catch (Exception e) {
                    MLog.e(e.getMessage(), e);
                }
            }

            // Reached only when every step above has completed, and only then is the slot made
            // visible.
            rootItem.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }

    /**
     * Wires the cover of an audio entry as a play/stop toggle. The activity is cast to MusicTop,
     * so the cast fails under any other activity; the play state is read once here and captured by
     * the click handler.
     */
    private void setListenLayout(FrameLayout pListenLayout, int pMaterialNo, int pPosition) {

        final MusicTop activity = (MusicTop) mWeakReferenceActivity.get();
        if (pListenLayout == null) {
            return;
        }

        FrameLayout lProgressLayout = (FrameLayout) pListenLayout.findViewById(R.id.Progress_Layout);
        FrameLayout lCoverArtOverLayout = (FrameLayout) pListenLayout.findViewById(R.id.Listen_CoverArt_Over_Layout);
        // The entry counts as playing when the player status is 2 and its current track id equals
        // this material number. In that case the progress layout and cover overlay are shown, and
        // the circle is handed to the activity through setProgressCircle.
        ProgressCircle lProgressCircle = (ProgressCircle) pListenLayout.findViewById(R.id.Progress_Circle);
        // 視聴中か判定
        boolean isListenView = (activity.getMoraPlayerListBean().getStatus() == 2 && pMaterialNo == activity.getMoraPlayerListBean().getCurrentTrackId());
        // 視聴中の場合
        if (isListenView) {
            lProgressLayout.setVisibility(View.VISIBLE);
            activity.setProgressCircle(lProgressCircle);
            lCoverArtOverLayout.setVisibility(View.VISIBLE);
        } else {
            lProgressLayout.setVisibility(View.GONE);
            lCoverArtOverLayout.setVisibility(View.GONE);
        }

        pListenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Taps are ignored while the screen is refreshing.
                    if (activity.isSwipeRefreshing()) {
                        return;
                    }
                    // Uses the state captured at bind time: a playing entry stops the service, and
                    // any other entry replaces the service's list and starts it.
                    if (isListenView) {
                        activity.getMoraPlayerService().finish();
                    } else {
                        MoraPlayerMepListBean lMoraPlayerStatus = new MoraPlayerMepListBean();
                        // The id list comes from getListenMaterialNoList, called with this entry's
                        // index and 19, and is set on the service before play is called.
                        lMoraPlayerStatus.setIdList(mAdapterList.getListenMaterialNoList(pPosition, 19));
                        activity.getMoraPlayerService().setList(lMoraPlayerStatus);
                        activity.getMoraPlayerService().play();
                    }
                } catch (RemoteException e) {
                    // Only RemoteException is caught here; other exceptions from the handler
                    // propagate.
                    MLog.e("Listen_Layout onClick error" + e);
                }
            }
        });
    }

    /**
     * Records a preview for the track the player service currently reports, looking its id up in
     * the ranking list. A result whose materialNo is Integer.MIN_VALUE is not reported, and any
     * exception, including one from a null activity or a null lookup result, is only logged.
     */
    public void sendListenFromService() {
        try {
            MoraActivity activity = mWeakReferenceActivity.get();
            RankingBean lTrackListBean = mAdapterList.getRankingBeanByMaterialNo(activity.getMoraPlayerListBean().getCurrentTrackId());
            if (lTrackListBean.materialNo != Integer.MIN_VALUE) {
                sendListen(lTrackListBean);
            }
        } catch (Exception e) {
            MLog.e("sendListenFromService error:" + e.getMessage(), e);
        }
    }

    /**
     * Sends one preview-button measurement for the entry and does nothing when listening is not
     * allowed for it; RankingBean entries are passed in as TrackListBean.
     */
    private void sendListen(TrackListBean pTrackListBean) {
        if (!Util.isListen(pTrackListBean.listenFlg)) {
            return;
        }
        MoraActivity activity = mWeakReferenceActivity.get();
        AppMeasurementControl lGaControl = new AppMeasurementControl(activity.getApplicationContext());
        lGaControl.setDefult();
        // ジャンル毎のボタン押下を計測
        String screenName;
        // Genre types 2 to 7 each map to their own index path; any other value falls to the root
        // path "/".
        switch (StaticInfo.getGenreType()) {
            case 2:
                screenName = "/index_j";
                break;
            case 3:
                screenName = "/index_i";
                break;
            case 4:
                screenName = "/index_anime";
                break;
            case 5:
                screenName = "/index_asia";
                break;
            case 6:
                screenName = "/index_video";
                break;
            case 7:
                screenName = "/index_hires";
                break;
            default:
                screenName = "/";
                break;
        }
        // The same path is used as the screen name, site section and sub-section, and the material
        // number and artist name are set before sendListenButton sends the event.
        lGaControl.setScreenName(screenName);
        lGaControl.setSiteSection(screenName);
        lGaControl.setSiteSubSection(screenName);
        lGaControl.setMaterialNo(String.valueOf(pTrackListBean.materialNo));
        lGaControl.setArtistName(pTrackListBean.artistName);
        lGaControl.sendListenButton();
    }
}
