/*
 * Extends the common row holder with a rank number text and a rank icon, which are looked up after
 * the base fields.
 */
package jp.co.selrolix.moraroid.adapter.ranking;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.selrolix.moratouch.R;

public class RankingViewHolder extends BaseViewHolder {

    public TextView mNo;
    public ImageView mRankIcon;

    public RankingViewHolder(View view) {
        super(view);
        mNo = (TextView)view.findViewById(R.id.No);
        mRankIcon = (ImageView)view.findViewById(R.id.RankIcon);
    }
}
