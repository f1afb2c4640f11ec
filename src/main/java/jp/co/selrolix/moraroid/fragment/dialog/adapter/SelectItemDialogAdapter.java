/*
 * Supplies rows for a dialog list of SelectItemDialogBean entries, and each row shows an optional
 * icon and an optional title, both given as resource ids. The activity is held only to inflate
 * rows. Views tagged TAG_VIEW are reused, and each bound field is set or cleared on every call so
 * that a recycled row carries nothing over.
 */
package jp.co.selrolix.moraroid.fragment.dialog.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.selrolix.moraroid.bean.SelectItemDialogBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

public class SelectItemDialogAdapter extends BaseAdapter {

    private static final String TAG = "SelectItemDialogAdapter";

    /**
     * Stamped on the rows this adapter inflates, so that getView reuses only its own views.
     */
    private static final String TAG_VIEW = "SelectItemDialogAdapterView";

    /** アクティビティ参照 */
    private WeakReference<MoraActivity> mWeakReferenceActivity;
    /** 項目リスト */
    private ArrayList<SelectItemDialogBean> mItems;

    /**
     * コンストラクタ
     * @param items 項目リスト
     * @param activity 親アクティビティ
     */
    public SelectItemDialogAdapter(ArrayList<SelectItemDialogBean> items, MoraActivity activity) {
        // アクティビティを保持
        mWeakReferenceActivity = new WeakReference<>(activity);
        if (items != null) {
            mItems = items;
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SelectItemDialogBean getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MoraActivity activity = mWeakReferenceActivity.get();

        // 一覧に表示する項目を取得
    	SelectItemDialogBean item = getItem(position);

        // A row with another tag, for example one from a different layout, is replaced by a
        // freshly inflated row.
        if (convertView == null || !convertView.getTag().toString().equals(TAG_VIEW)) {

            LayoutInflater inflater = activity.getLayoutInflater();
            // attachToRoot is false because the list view attaches the row itself; the parent only
            // supplies layout params.
            convertView = inflater.inflate(R.layout.select_item_dialog_item, parent, false);

            convertView.setTag(TAG_VIEW);
        }
        
        // A zero id clears the icon, so a reused row shows none.
        int iconResId = item.getIconResId();
        ImageView image = (ImageView)convertView.findViewById(R.id.image1);
        if (iconResId != 0) {
            image.setImageResource(iconResId);
        } else {
            image.setImageDrawable(null);
        }
        
        int titleResId = item.getTitleResId();
        // A zero id clears the text, so a reused row shows none.
        TextView text = (TextView)convertView.findViewById(R.id.text1);
        if (titleResId != 0) {
            text.setText(titleResId);
            MLog.d("DiscographySettingDialogFragment.getView() - Sets text with titleResId.");
        } else {
            text.setText("");
        }

        return convertView;
    }

}
