/*
 * Looks up the common ranking row views once per inflated view, so binding code reads fields
 * instead of searching the hierarchy on every bind. Subclasses call this constructor first, then
 * add their own views. An id that is absent from the layout leaves its field null.
 */
package jp.co.selrolix.moraroid.adapter.ranking;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.selrolix.moratouch.R;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public View mRootLayout;
    /**
     * BaseAdapter searches this view for Progress_Layout, no_listen_progress_layout and
     * Progress_Circle, so those ids must sit inside it.
     */
    public View mListenLayout;
    public ImageView mPlayIcon;
    public ImageView mTypeIcon;
    public ImageView mHiresIcon;
    public TextView mTitle;
    public TextView mArtist;
    public TextView mReleaseDate;
    public ImageView mNewIcon;
    public ImageView mCoverArt;
    public View mContentsMenuLayout;

    public BaseViewHolder(View view) {
        super(view);
        mRootLayout = view.findViewById(R.id.RootLayout);
        mListenLayout = view.findViewById(R.id.Listen_Layout);
        mPlayIcon = (ImageView)view.findViewById(R.id.PlayIcon);
        mTypeIcon = (ImageView)view.findViewById(R.id.TypeIcon);
        mHiresIcon = (ImageView)view.findViewById(R.id.HiresIcon);
        mTitle = (TextView)view.findViewById(R.id.Title);
        mArtist = (TextView)view.findViewById(R.id.Artist);
        mReleaseDate = (TextView)view.findViewById(R.id.ReleaseDate);
        mNewIcon = (ImageView)view.findViewById(R.id.NewIcon);
        mCoverArt = (ImageView)view.findViewById(R.id.CoverArt);
        mContentsMenuLayout = view.findViewById(R.id.common_contents_menu_include);
    }
}
