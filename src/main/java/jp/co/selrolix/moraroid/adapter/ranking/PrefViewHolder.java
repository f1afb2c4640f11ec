/*
 * Extends the common row holder with a prefecture name text and a prefecture icon, which are
 * looked up after the base fields.
 */
package jp.co.selrolix.moraroid.adapter.ranking;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.selrolix.moratouch.R;

public class PrefViewHolder extends BaseViewHolder {

    public TextView mPrefName;
    public ImageView mPrefIcon;

    public PrefViewHolder(View view) {
        super(view);
        mPrefName = (TextView)view.findViewById(R.id.PrefName);
        mPrefIcon = (ImageView)view.findViewById(R.id.PrefIcon);
    }
}
