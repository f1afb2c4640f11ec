/*
 * Base adapter that shows the images of a PackageMoaiListBean's packageList, capped at a maximum
 * count. A tap on a banner opens an external intent, an in-app web view or a music package page.
 * Subclasses only inflate the item view. Binding loads each bean's imageUrl with Picasso, using a
 * placeholder while it loads. The ViewHolder's click listener maps the adapter position back to a
 * bean and calls bannerClick. The activity for both is read from mWeakReferenceActivity of the
 * parent adapter.
 */
package jp.co.selrolix.moraroid.adapter.musictop;

import android.content.Intent;
import android.net.Uri;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import jp.co.selrolix.moraroid.adapter.BaseRecyclerViewAdapter;
import jp.co.selrolix.moraroid.bean.PackageMoaiBean;
import jp.co.selrolix.moraroid.bean.PackageMoaiListBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.MoraWebView;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

/**
 * バナー表示を行うRecyclerViewAdapterのベース。
 * 音楽TOP画面で使用される。
 */
abstract class BaseBannerAdapter extends BaseRecyclerViewAdapter {
    /**
     * Number of banners reported to RecyclerView. It stays 0 when the bean or its packageList is
     * null.
     */
    protected int mListCnt = 0;
    //すでに生成されているPackageMoaiListBeanオブジェクトを参照
    private PackageMoaiListBean mAdapterList;

    /**
     *
     * @param activity
     * @param bean
     * @param maxCnt リストに表示したい最大数。bean.packageListの長さ以上の場合、packageListの長さを参照。
     *               0以下の値の場合、packageListの長さを参照。
     */
    public BaseBannerAdapter(MoraActivity activity, PackageMoaiListBean bean, int maxCnt) {
        init(activity);
        mAdapterList = bean;
        if (mAdapterList != null && mAdapterList.packageList != null) {
            // Example: with 5 packages, a maxCnt of 3 gives 3, and a maxCnt of 8, 0 or -1 gives 5.
            if (maxCnt > 0 && mAdapterList.packageList.length > maxCnt) {
                mListCnt = maxCnt;
            } else {
                mListCnt = mAdapterList.packageList.length;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MoraActivity activity = mWeakReferenceActivity.get();
        ViewHolder viewHolder = (ViewHolder) holder;
        // The modulo maps a position back into the list. For example, with a count of 3, position
        // 4 reads index 1. It only changes the index if more items are reported than mListCnt.
        int oriPosition = position % mListCnt;
        PackageMoaiBean bean = mAdapterList.packageList[oriPosition];
        Picasso.with(activity.getApplicationContext()).load(bean.imageUrl).placeholder(R.drawable.nowloading_banner).into(viewHolder.mBannerImage);
    }

    @Override
    public int getItemCount() {
        return mListCnt;
    }

    protected void bannerClick(PackageMoaiBean bean) {
        MoraActivity activity = mWeakReferenceActivity.get();
        try {
            if (bean.intentType == null) {
                //なにもしない
            } else if ("1".equals(bean.intentType)) {
                String intentUrl = bean.intentUrl;
                MLog.d("bannerClick intentUrl:" + intentUrl);
                if (Util.isEmpty(intentUrl)) {
                    //特になにもしない
                } else if (intentUrl.startsWith("mora://") || intentUrl.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The intent is started only when checkStartIntent returns true.
                    if (AndroidUtil.checkStartIntent(activity.getApplicationContext(), intent, 4)) {
                        activity.startActivity(intent);
                    }
                } else if ("1".equals(bean.apTargetBlank)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                    if (AndroidUtil.checkStartIntent(activity.getApplicationContext(), intent, 1)) {
                        activity.startActivity(intent);
                    }
                } else if ("0".equals(bean.apTargetBlank)) {
                    MoraWebView.start(activity.getApplicationContext(), intentUrl);
                }
            } else if ("0".equals(bean.intentType)) {
                goMusicPackage(bean.packageUrl, bean.materialNo);
            }
        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mRootLayout;
        public ImageView mBannerImage;

        public ViewHolder(final View v) {
            super(v);
            mRootLayout = (RelativeLayout) v.findViewById(R.id.RootLayout);
            mBannerImage = (ImageView) v.findViewById(R.id.BannerImage);
            mRootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time, so
                    // the bean matches the holder's current position.
                    int oriPosition = getAdapterPosition() % mListCnt;
                    PackageMoaiBean bean = mAdapterList.packageList[oriPosition];
                    bannerClick(bean);
                }
            });
        }
    }
}
