/*
 * Caches a RecyclerView row's Title and More text views, found once in the constructor so that
 * binding code avoids repeated lookups.
 */
package jp.co.selrolix.moraroid.holder.common;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.selrolix.moratouch.R;

public class TitleViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitle;
    public TextView mMore;

    public TitleViewHolder(View itemView) {
        super(itemView);

        mTitle = (TextView)itemView.findViewById(R.id.Title);
        mMore = (TextView)itemView.findViewById(R.id.More);
    }
}
