/*
 * Shows fixed-size banner cells for a grid. The base class supplies binding, item count and click
 * handling, so only view creation differs here. The width, height and optional padding given to
 * the constructor apply to every inflated item: the size goes on the root view's layout params and
 * on the image's minimum size.
 */
package jp.co.selrolix.moraroid.adapter.musictop;

import android.graphics.Rect;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.selrolix.moraroid.bean.PackageMoaiListBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moratouch.R;

/**
 * 音楽TOPのバナー用RecyclerViewAdapter。
 * GridLayoutManager用。
 */
public class BannerGridAdapter extends BaseBannerAdapter {

    private int mLayoutWidth;
    private int mLayoutHeight;
    private Rect mPaddingRect;

    /**
     *
     * @param activity
     * @param bean
     * @param maxCnt
     * @param layoutWidth バナー1つあたりの幅
     * @param layoutHeight バナー1つあたりの高さ
     * @param paddingRect バナーの拡張設定
     */
    public BannerGridAdapter(MoraActivity activity, PackageMoaiListBean bean, int maxCnt, int layoutWidth,
                             int layoutHeight, Rect paddingRect) {
        // The base constructor sets the item count. It uses maxCnt and the length of the bean's
        // packageList, so the list is sized before any view is created.
        super(activity, bean, maxCnt);
        mLayoutWidth = layoutWidth;
        mLayoutHeight = layoutHeight;
        mPaddingRect = paddingRect;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //レイアウトをviewに設定
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_top_banner_item, parent, false);

        //リストに表示する幅を設定
        RelativeLayout.LayoutParams vLayoutParams = new RelativeLayout.LayoutParams(mLayoutWidth, mLayoutHeight);
        v.setLayoutParams(vLayoutParams);

        //直接拡張情報を設定
        ImageView imageView = (ImageView) v.findViewById(R.id.BannerImage);
        imageView.setMinimumWidth(mLayoutWidth);
        imageView.setMinimumHeight(mLayoutHeight);
        // A null paddingRect leaves the image padding from the inflated layout unchanged.
        if (mPaddingRect != null) {
            imageView.setPadding(mPaddingRect.left, mPaddingRect.top, mPaddingRect.right, mPaddingRect.bottom);
        }
        // Returning the base ViewHolder lets grid cells reuse its view lookups and its click
        // listener, which resolves the bean and calls bannerClick.
        return new BaseBannerAdapter.ViewHolder(v);
    }
}
