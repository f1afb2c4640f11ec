/*
 * Binds ranking rows for a RecyclerView. Item count and view type come from the shared MainItem
 * list, and onBindCommonView fills a BaseViewHolder's common views from a RankingBean: the preview
 * trigger, the icons, the text, the cover art and the purchase menu. An audio preview goes through
 * setListenLayout, which compares the row with the activity's player list bean to show the playing
 * overlay, then stops or starts the player service on tap. A video preview starts VideoPlayer.
 * Subclasses supply sendListen, which is called on a video tap and from sendListenFromService. The
 * activity is read through mWeakReferenceActivity.get() at each use, after the constructor's init
 * call.
 */
package jp.co.selrolix.moraroid.adapter.ranking;

import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.bean.PurchaseBean;
import jp.co.selrolix.moraroid.bean.RankingBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.player.service.MoraPlayerMepListBean;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Purchase;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.valueobject.MainItem;
import jp.co.selrolix.moraroid.widget.ProgressCircle;
import jp.co.selrolix.moraroid.widget.VideoPlayer;
import jp.co.selrolix.moratouch.R;

public abstract class BaseAdapter extends BaseRecyclerViewAdapter {
	/**
	 * Stored by reference, not copied, so the caller's later changes to the list show up in
	 * getItemCount, getItemViewType and in tap handlers that index it by position.
	 */
	private ArrayList<MainItem> mMainList;

    @Override
    public int getItemCount() {
        return mMainList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's own itemType value, passed through with no mapping.
        return mMainList.get(position).itemType;
    }

    /**
     * Subclass hook. In this class it is called only on a video preview tap and from
     * sendListenFromService, never on an audio tap.
     */
    public abstract void sendListen(final RankingBean rankingBean);


    public BaseAdapter(MoraActivity activity, ArrayList<MainItem> mainList) {
        init(activity);
        mMainList = mainList;
    }

    /**
     * Integer.parseInt on a non-numeric mediaFlg throws NumberFormatException, which leaves
     * through the throws clause to the caller. The position is used only to wire the audio tap
     * handler.
     */
    protected void onBindCommonView(final int position, final BaseViewHolder holder, final RankingBean bean) throws Exception {
        final MoraActivity activity = mWeakReferenceActivity.get();

        final RankingBean rankingBean = bean;
        /* 試聴 (mediaFlg: 1 = 音声, 2 = 動画) */
        // Reset the playing overlay so a recycled holder does not keep it.
        holder.mListenLayout.findViewById(R.id.Progress_Layout).setVisibility(View.GONE);
        holder.mListenLayout.findViewById(R.id.no_listen_progress_layout).setVisibility(View.VISIBLE);
        // No listener when preview is not allowed, and it is cleared explicitly because a recycled
        // holder would otherwise keep the previous row's listener.
        if (Util.isEmpty(rankingBean.mediaFlg) || !Util.isListen(rankingBean.listenFlg)) {
            holder.mListenLayout.setOnClickListener(null);
        } else {
            // For example, mediaFlg "1" wires audio preview, "2" wires video, and "3" falls
            // through to clearing the listener.
            if (Integer.parseInt(rankingBean.mediaFlg) == 1) {
                setListenLayout(holder.mListenLayout, rankingBean, position);
            } else if (Integer.parseInt(rankingBean.mediaFlg) == 2) {
                holder.mListenLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // The activity captured at bind time is used, then the subclass is
                        // notified after the player is started.
                        VideoPlayer.start(activity, rankingBean.materialNo);
                        sendListen(rankingBean);
                    }
                });
            } else {
                holder.mListenLayout.setOnClickListener(null);
            }
        }

        /* 試聴アイコン */
        ImageView typeUIImageView = holder.mPlayIcon;
        if(Util.isListen(rankingBean.listenFlg))
        {
            holder.mPlayIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned whether or
            // not they can be previewed.
            holder.mPlayIcon.setVisibility(View.INVISIBLE);
            typeUIImageView.setVisibility(View.INVISIBLE);
        }

        /* Typeアイコン */
        if (Util.isEmpty(rankingBean.mediaFlg) || Integer.parseInt(rankingBean.mediaFlg) != 2)
        {
            // The isEmpty check runs first, so parseInt is never reached for an empty flag. Every
            // value other than 2 hides the icon.
            holder.mTypeIcon.setVisibility(View.GONE);
        } else {
            holder.mTypeIcon.setVisibility(View.VISIBLE);
            holder.mTypeIcon.setImageResource(R.drawable.type_video_single);
        }

        /* Hiresアイコン */
        activity.setHiresIcon(holder.mHiresIcon, rankingBean.mediaFormatNo);

        /* タイトル */
        holder.mTitle.setText(rankingBean.title);
        /* アーティスト*/
        holder.mArtist.setText(rankingBean.artistName);
        /* リリース日 */
        String startDate = Util.getOnlyDateStr(rankingBean.startDate);

        // The label string and the date-only text are joined with a single space.
        holder.mReleaseDate.setText(activity.getString(R.string.COMMON_STR_START_DATE) + " " + startDate);

        // リリースから14日以内ならNEWアイコンを表示
        if(Util.isDateNew(startDate, 14)) {
            holder.mNewIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mNewIcon.setVisibility(View.GONE);
        }

        /* ジャケット画像 */
        String coverUrl = rankingBean.packageUrl + rankingBean.fullsizeimage;
        if (!Util.isEmpty(coverUrl))
        {
            holder.mCoverArt.setVisibility(View.VISIBLE);
            // Picasso shows the placeholder while loading, and loading into the holder's ImageView
            // replaces any earlier request for that recycled view.
            Picasso.with(activity.getApplicationContext())
                    .load(coverUrl)
                    .placeholder(R.drawable.nowloading_jacket_200)
                    .into(holder.mCoverArt);
        } else {
            holder.mCoverArt.setVisibility(View.INVISIBLE);
        }
        /* コンテンツメニュー */
        if (Util.isDist(rankingBean.distFlg)) {
            // Shown only for distributable items. A tap builds a PurchaseBean from packageUrl and
            // materialNo and runs Purchase.execute(true).
            holder.mContentsMenuLayout.setVisibility(View.VISIBLE);
            activity.setContentsMenuLayout(
                    holder.mContentsMenuLayout,
                    false,
                    true,
                    false,
                    rankingBean.couponProduct,
                    rankingBean.prFlg,
                    rankingBean.price);
            holder.mContentsMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PurchaseBean param = new PurchaseBean(rankingBean.packageUrl, rankingBean.materialNo);
                    Purchase purchase = new Purchase(activity, param, null);
                    purchase.execute(true);
                }
            });
        } else {
            // INVISIBLE keeps the menu's space in the row layout.
            holder.mContentsMenuLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * リストインのセクションに試聴操作エンティティを設定する<br>
     * @param view 設定する view
     * @param rankingBean 設定するランキングエンティティ
     * @param position rangking position
     */
    private void setListenLayout(View view, final RankingBean rankingBean, final int position)
    {
        final MoraActivity activity = mWeakReferenceActivity.get();

        if (view == null)
        {
            return;
        }
        View progressLayout = view.findViewById(R.id.Progress_Layout);
        View noListenProgressLayout = view.findViewById(R.id.no_listen_progress_layout);
        ProgressCircle progressCircle = (ProgressCircle)view.findViewById(R.id.Progress_Circle);

        //再生中(status 2)の曲と materialNo・都道府県が一致するか確認
        final boolean isListenView;
        // The row counts as playing when the status is 2, the ids match, and the row has no
        // prefecture or the same one as the player. For example, with status 2, current track
        // 1234, materialNo 1234 and an empty prefecture, the overlay is shown and a tap stops
        // playback.
        if (activity.getMoraPlayerListBean().getStatus() == 2 &&
                rankingBean.materialNo == activity.getMoraPlayerListBean().getCurrentTrackId() &&
                (Util.isEmpty(rankingBean.prefecture) ||
                        rankingBean.prefecture.equals(activity.getMoraPlayerListBean().getCurrentPrefecture())))
        {

            isListenView = true;
        } else {
            isListenView = false;
        }

        if(isListenView)
        {
            progressLayout.setVisibility(View.VISIBLE);
            // Only the playing row hands its ProgressCircle to the activity.
            activity.setProgressCircle(progressCircle);

            noListenProgressLayout.setVisibility(View.GONE);
        }
        else
        {
            progressLayout.setVisibility(View.GONE);
            noListenProgressLayout.setVisibility(View.VISIBLE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // スワイプリフレッシュが発生の場合
                    if (activity.isSwipeRefreshing()) {
                        return;
                    }
                    // isListenView is fixed at bind time, so the row must be rebound after the
                    // player's state changes for a tap to toggle correctly.
                    if (isListenView) {
                        activity.getMoraPlayerService().finish();
                    } else {
                        MoraPlayerMepListBean bean = new MoraPlayerMepListBean();
                        // The track comes from the item at the bound position at tap time, not
                        // from the rankingBean argument, and that item must hold a RankingBean.
                        bean.setIdByRankingBean((RankingBean)mMainList.get(position).itemData);
                        activity.getMoraPlayerService().setList(bean);
                        activity.getMoraPlayerService().play();
                    }
                } catch (RemoteException e) {
                    // Only RemoteException is caught here, and it is logged without telling the
                    // user.
                    MLog.e("Listen_Layout onClick error" + e);
                }
            }
        });
    }

    /**
     * 外部再生用 mMainList よりmaterialNo一致のRankingBeanを取得
     * @param materialNo 検索する materialNo
     * @return 一致した RankingBean、なければ null
     */
    private RankingBean getRankingBeanFromMainList(int materialNo)
    {
        RankingBean bean = null;

        // The loop does not stop at a match, so with duplicate materialNo values the last one in
        // the list is returned. Items whose data is not a RankingBean are skipped.
        for(MainItem item : mMainList)
        {
            if(item.itemData instanceof RankingBean && ((RankingBean)item.itemData).materialNo == materialNo)
            {
                bean = (RankingBean)item.itemData;
            }
        }

        return bean;
    }

    public void sendListenFromService()
    {
        try
        {
            // A cleared activity reference makes get() return null. The resulting exception is
            // caught below along with any other, logged, and not rethrown.
            RankingBean rankingBean = getRankingBeanFromMainList(mWeakReferenceActivity.get().getMoraPlayerListBean().getCurrentTrackId());

            // sendListen is skipped when no row matches the current track, or when the match has
            // materialNo Integer.MIN_VALUE.
            if(rankingBean != null && rankingBean.materialNo != Integer.MIN_VALUE)
            {
                sendListen(rankingBean);
            }
        }
        catch(Exception e)
        {
            MLog.e("sendListenFromService error:" + e.getMessage(), e);
        }
    }
}
