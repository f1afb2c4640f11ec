/*
 * Fills the rows of an album ranking list by prefecture, reusing the parent single-track ranking
 * screen and overriding only the row layout, the JSON source and how each row is drawn and
 * clicked. Each row reads its data from rankPrefBean.totalRank at the adapter position. Every
 * click listener first stores that position in mClickItemPosition and then calls packageHandler or
 * purchaseHandler, which receive only the clicked View and so must read the stored position to
 * know which row was tapped.
 */
package jp.co.selrolix.moraroid.activity.music;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.widget.ProgressingJacketView;
import jp.co.selrolix.moratouch.R;

public class MusicRankAlbumPref extends MusicRankSinglePref {

    /**
     * ブックマークの種別
     */
    protected int mBookmarkKind = 2;

    /**
     * コンテンツ一覧を設定する。
     *
     * @return　コンテンツ一覧のレイアウトファイルのリソースID
     */
    protected int getContentListLayout() {
        return R.layout.common_content_list_rank_album;
    }

    /**
     * APIのJSONの取得先を設定する。
     *
     * @return　JSONの取得先
     * @throws Exception
     */
    protected String getJsonURI() throws Exception {
        return Property.getAlbumPrefectureJson();
    }

    /**
     * コンテンツ一覧の表示内容を設定する。
     */
    protected void settingContentView(Context context, final int position, View v, ViewGroup parent) throws Exception {
        ((TextView)v.findViewById(R.id.No)).setText(String.valueOf(rankPrefBean.totalRank[position].rank));

        ImageView rankImg = (ImageView) v.findViewById(R.id.RankIcon);
        // The movement value of the entry is mapped by Util.getMovementAllow to the drawable shown
        // next to the rank number.
        rankImg.setImageResource(Util.getMovementAllow(rankPrefBean.totalRank[position].movement));

        LinearLayout noListenProgressLayout = (LinearLayout) v.findViewById(R.id.no_listen_progress_layout);
        // Tapping the area under the cover art opens the package in the same way as tapping the
        // whole row in settingContentClick.
        noListenProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured as final, so each row's listener stores its own index
                // rather than that of a recycled view.
                mClickItemPosition = position;
                packageHandler.onClick(v);
            }
        });

        ImageView typeIcon = (ImageView) v.findViewById(R.id.TypeIcon);
        setTypeImageView(typeIcon, "0", 1, rankPrefBean.totalRank[position].mediaFormatNo);

        ImageView hiresIcon =  (ImageView) v.findViewById(R.id.HiresIcon);
        setHiresIcon(hiresIcon, rankPrefBean.totalRank[position].mediaFormatNo);

        ((TextView)v.findViewById(R.id.Title)).setText(rankPrefBean.totalRank[position].title);
        ((TextView)v.findViewById(R.id.Artist)).setText(rankPrefBean.totalRank[position].artistName);

        // The date part of startDate feeds both the release label and the 14-day NEW check, so
        // both always use the same date.
        String startDate = Util.getOnlyDateStr(rankPrefBean.totalRank[position].startDate);
        ((TextView)v.findViewById(R.id.ReleaseDate)).
                setText(getString(R.string.COMMON_STR_START_DATE) + " " + startDate);
        // 配信開始から14日以内はNEWアイコンを表示
        if(Util.isDateNew(startDate, 14)) {
            ((ImageView)v.findViewById(R.id.NewIcon)).setVisibility(View.VISIBLE);
        }

        ProgressingJacketView pjv = (ProgressingJacketView)v.findViewById(R.id.CoverArt);
        String s =rankPrefBean.totalRank[position].packageUrl + rankPrefBean.totalRank[position].listimage;
        pjv.setImageFrom(rankPrefBean.totalRank[position]);
        // distFlg alone decides whether the purchase menu is filled and made clickable for this
        // row.
        boolean isPurchase = Util.isDist(rankPrefBean.totalRank[position].distFlg);

        LinearLayout contentsMenuLayout = (LinearLayout)v.findViewById(R.id.common_contents_menu_include);
        if(isPurchase) {
            // 配信中の場合
            setContentsMenuLayout(contentsMenuLayout, false, isPurchase, false
                    , rankPrefBean.totalRank[position].couponProduct, rankPrefBean.totalRank[position].prFlg
                            , rankPrefBean.totalRank[position].price);
            contentsMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickItemPosition = position;
                    purchaseHandler.onClick(v);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the menu's space, so rows that can't be bought keep
            // the same layout as rows that can.
            contentsMenuLayout.setVisibility(View.INVISIBLE);
        }


        // Text colours are applied after all texts are set, using the parent's text1 and text2
        // colour helpers.
        setText1Color(v.findViewById(R.id.No));
        setText1Color(v.findViewById(R.id.Title));
        setText1Color(v.findViewById(R.id.Artist));
        setText2Color(v.findViewById(R.id.ReleaseDate));
        setText2Color(v.findViewById(R.id.ReviewCount));

    }

    /**
     * コンテンツ一覧のクリック時の処理を行う。
     */
    protected void settingContentClick(Context context, final int position, View v, ViewGroup parent) throws Exception {
        // Exceptions from the package handler are logged here instead of leaving the click, even
        // though the method itself declares throws Exception.
        try {
            mClickItemPosition = position;
            packageHandler.onClick(v);
        } catch (Exception e) {
            MLog.e("contentsMenu.OnClick error", e);
        }
    }
}
