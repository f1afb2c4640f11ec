/*
 * Shows a dialog with two spinners where the user picks a filter type and a sort order, both
 * handled as positions in string-array resources. The starting positions come from the fragment
 * arguments. Each spinner's selection listener writes the chosen position into mFilterType or
 * mSortOrder. The OK button reads those two fields and passes them to the host activity. The
 * cancel button and a back-key cancel each report to the host without values. Two ArrayAdapter
 * subclasses draw the closed spinner and the dropdown rows, and only the filter adapter adds a
 * per-position icon.
 */
package jp.co.selrolix.moraroid.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

/**
 * ディスコグラフィー画面でのフィルタ・ソートの変更で使用するダイアログフラグメントです.
 */
public class DiscographySettingDialogFragment extends BaseDialogFragment {
    /**
     * Argument keys for the starting spinner positions, so a recreated fragment gets the same
     * initial values back from its arguments.
     */
    private static final String BK_FILTER_TYPE = "BK_FILTER_TYPE";
    private static final String BK_SORT_ORDER = "BK_SORT_ORDER";

    private SettingDialogListener mListener;
    /**
     * Current filter position, an index into R.array.discography_filter_type. It is overwritten
     * from the arguments in onCreateDialog, then by SpinnerFilterListener, and read only when OK
     * is tapped.
     */
    private int mFilterType = 0;
    private int mSortOrder = 0;

    /**
     * フラグメントの生成を行います.
     * @param filterType フィルタ
     * @param sortOrder ソート順
     * @return フラグメント
     */
    public static DiscographySettingDialogFragment newInstance(int filterType, int sortOrder) {
        // Cancelable is set so the back key cancels the dialog, which routes through onCancel to
        // onSettingDialogCancel.
        DiscographySettingDialogFragment frag = new DiscographySettingDialogFragment();
        frag.setCancelable(true);
        Bundle args = new Bundle();
        // Both values travel in the arguments bundle rather than in fields, because fields are
        // lost when the framework recreates the fragment.
        args.putInt(BK_FILTER_TYPE, filterType);
        args.putInt(BK_SORT_ORDER, sortOrder);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken only from a context that implements SettingDialogListener;
        // otherwise it stays null and every callback below is skipped.
        if (context instanceof SettingDialogListener) {
            mListener = (SettingDialogListener) context;
        } else {
            mListener = null;
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 引数の取得
        Bundle args = getArguments();
        // The fields are reset from the arguments on each dialog creation, so a rebuilt dialog
        // starts from the initial positions, not from picks made before the rebuild. A missing key
        // gives position 0.
        mFilterType = args.getInt(BK_FILTER_TYPE, 0);
        mSortOrder = args.getInt(BK_SORT_ORDER, 0);
        // 生成
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());
        builderDialog.setPositiveButton(getString(R.string.COMMON_STR_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ダイアログ表示後、OKボタンが押された場合
                if (mListener != null) {
                    // Sends the last positions the spinners reported; for example, choosing the
                    // third filter row gives filterType 2.
                    mListener.onSettingDialogPositiveClick(mFilterType, mSortOrder);
                }
            }
        });
        builderDialog.setNegativeButton(getString(R.string.COMMON_STR_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ダイアログ表示後、キャンセルボタンが押された場合
                if (mListener != null) {
                    mListener.onSettingDialogNegativeClick();
                }
            }
        });
        // ダイアログ表示直前でのリスト選択用のスピナーセット処理
        View rootView = View.inflate(getActivity(), R.layout.discography_setting_dialog, null);
        // The spinners are set up after the fields are read, because setSpinnerFilter and
        // setSpinnerSort use them for setSelection.
        setSpinnerFilter(rootView);
        setSpinnerSort(rootView);
        builderDialog.setView(rootView);
        Dialog dialog = builderDialog.create();
        // Touching outside does not close the dialog, so it ends only through OK, cancel or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back-key cancel reports through onSettingDialogCancel, apart from the cancel button,
        // which calls onSettingDialogNegativeClick.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onSettingDialogCancel();
        }
    }

    /**
     * Filterスピナー表示のためのリスナークラス.
     */
    private class SpinnerFilterListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner spinner = (Spinner) parent;
            // 選択肢が来たので、対応する処理を実行
            mFilterType = spinner.getSelectedItemPosition();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Sortスピナー表示のためのリスナークラス.
     */
    private class SpinnerSortListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner spinner = (Spinner) parent;
            // 選択肢が来たので、対応する処理を実行
            mSortOrder = spinner.getSelectedItemPosition();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    /**
     * 絞り込み条件選択のスピナーリストに対するアダプタ.
     */
    private class SpinnerAdapterFilter extends ArrayAdapter<String> {
        /**
         * Kept to inflate the dropdown rows in getDropDownView.
         */
        private Context mContext;

        /**
         * 引数ありのコンストラクタ.
         * @param context コンテキスト
         * @param resource レイアウトリソースID
         * @param textViewResourceId テキストビューリソースID
         * @param objects 配列
         */
        SpinnerAdapterFilter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
        }

        /**
         * メニューとして表示させる文字列の調整等を行います.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder is stored as the view tag so a recycled title view skips the
            // findViewById lookups.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.discography_spinner_title, null);
                holder = new ViewHolder();
                holder.mText = (TextView) convertView.findViewById(R.id.spinnerDropDownItem);
                holder.mImage = (ImageView) convertView.findViewById(R.id.TypeIcon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // The text color is applied on every call, including for recycled views, so each row
            // gets the same color.
            setDialogTextColor(holder.mText);

            // positionによってアイコン画像を変える
            holder.mImage = (ImageView) convertView.findViewById(R.id.TypeIcon);

            // Positions 0 and 4 hide the icon with INVISIBLE, which keeps its space so the text
            // stays aligned, and 1 to 3 show a drawable. Any other position leaves the icon as it
            // was.
            switch (position) {
            case 0:
                holder.mImage.setVisibility(View.INVISIBLE);
                break;
            case 1: // ミュージック
                holder.mImage.setImageResource(R.drawable.bar_music);
                holder.mImage.setVisibility(View.VISIBLE);
                break;
            case 2: // ハイレゾ
                holder.mImage.setImageResource(R.drawable.bar_highreso);
                holder.mImage.setVisibility(View.VISIBLE);
                break;
            case 3: // ビデオ
                holder.mImage.setImageResource(R.drawable.bar_video);
                holder.mImage.setVisibility(View.VISIBLE);
                break;
            case 4:
                holder.mImage.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
            }
            // ArrayAdapter reuses the non-null convertView and puts the array string for this
            // position into the spinnerDropDownItem text view, so the text is not set here.
            return super.getView(position, convertView, parent);
        }

        /**
         * プルダウンメニュー内の項目レイアウトを調整します.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so dropdown rows are
            // never recycled.
            View customItem = LayoutInflater.from(mContext).inflate(R.layout.discography_spinner_item, parent, false);

            TextView textView = (TextView) customItem.findViewById(android.R.id.text1);
            // Text is read from the same array the adapter was built with, so position stays
            // within its length.
            textView.setText(getResources().getStringArray(R.array.discography_filter_type)[position]);

            ImageView image = (ImageView) customItem.findViewById(R.id.TypeIcon);

            // Same icon rules as getView, so the dropdown and the closed spinner show the same
            // icon for a given position.
            switch (position) {
            case 0:
                image.setVisibility(View.INVISIBLE);
                break;
            case 1: // ミュージック
                image.setImageResource(R.drawable.bar_music);
                image.setVisibility(View.VISIBLE);
                break;
            case 2: // ハイレゾ
                image.setImageResource(R.drawable.bar_highreso);
                image.setVisibility(View.VISIBLE);
                break;
            case 3: // ビデオ
                image.setImageResource(R.drawable.bar_video);
                image.setVisibility(View.VISIBLE);
                break;
            case 4:
                image.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
            }

            return customItem;
        }

        /**
         * Cache for the title view's text and icon, held in the view tag.
         */
        class ViewHolder {
            TextView mText;
            ImageView mImage;
        }
    }

    /**
     * 並び替え選択のスピナーリストに対するアダプタ.
     */
    private class SpinnerAdapterSort extends ArrayAdapter<String> {
        private Context mContext;

        /**
         * 引数ありのコンストラクタ.
         * @param context コンテキスト
         * @param resource レイアウトリソースID
         * @param textViewResourceId テキストビューリソースID
         * @param objects 配列
         */
        SpinnerAdapterSort(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
        }

        /**
         * メニュー項目レイアウトを調整します.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same holder pattern as the filter adapter, without an icon.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.discography_spinner_title, null);
                holder = new ViewHolder();
                holder.mText = (TextView) convertView.findViewById(R.id.spinnerDropDownItem);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            setDialogTextColor(holder.mText);

            return super.getView(position, convertView, parent);
        }

        /**
         * プルダウン項目のレイアウト調整を行います.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Like the filter adapter, a new dropdown row is inflated on every call.
            View customItem = LayoutInflater.from(mContext).inflate(R.layout.discography_spinner_item, parent, false);

            TextView textView = (TextView) customItem.findViewById(android.R.id.text1);
            // Position indexes the sort array, the same one passed to this adapter's constructor.
            textView.setText(getResources().getStringArray(R.array.discography_sort_type)[position]);

            return customItem;
        }

        class ViewHolder {
            TextView mText;
        }
    }

    /**
     * ダイアログ内のリスナークラス.
     * 設定したら、Activityに通知するためのリスナーです.
     * Activity側でオーバーライドする必要があります.
     */
    public interface SettingDialogListener {

        /**
         * ダイアログでOKをタップ時に呼び出されます.
         * @param filterType フィルタ
         * @param sortOrder 並び替え順
         */
        void onSettingDialogPositiveClick(int filterType, int sortOrder);

        /**
         * ダイアログでキャンセルをタップ時に呼び出されます.
         */
        void onSettingDialogNegativeClick();

        /**
         * ダイアログでバックをタップ時に呼び出されます.
         */
        void onSettingDialogCancel();
    }

    /**
     * ダイアログメニューのテキスト色を設定する
     * @param textView 表示するテキストビュー
     */
    private void setDialogTextColor(TextView textView){
        // Applies one fixed color parsed from a hex string and logs once per call, so a log line
        // is written for each row drawn.
        textView.setTextColor(Color.parseColor("#000000"));
        MLog.d("DiscographySettingDialogFragment.setDialogTextColor() - Sets dialog text color.");
    }

    /**
     * フィルタの選択をセットします.
     * @param rootView ルートビュー
     */
    private void setSpinnerFilter(View rootView) {
        // --------------------------------------------
        // 絞り込みメニュー
        // --------------------------------------------
        TextView dialogFilterText = (TextView) rootView.findViewById(R.id.textFilter);
        setDialogTextColor(dialogFilterText);
        // The title layout and text view id given here are what ArrayAdapter.getView fills with
        // the array text.
        SpinnerAdapterFilter adapterFilter = new SpinnerAdapterFilter(getActivity(), R.layout.discography_spinner_title,
                R.id.spinnerDropDownItem, getResources().getStringArray(R.array.discography_filter_type));
        // The dropdown resource is recorded on the adapter, but the overridden getDropDownView
        // inflates its own row anyway.
        adapterFilter.setDropDownViewResource(R.layout.discography_spinner_item);

        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinnerFilter);
        spinner.setAdapter(adapterFilter);
        // The initial position is set before the listener is attached.
        spinner.setSelection(mFilterType);
        spinner.setOnItemSelectedListener(new SpinnerFilterListener());
        spinner.setEnabled(true);
    }

    /**
     * ソートの選択をセットします.
     * @param rootView ルートビュー
     */
    private void setSpinnerSort(View rootView) {
        // --------------------------------
        // 並び替えメニュー
        // --------------------------------
        TextView dialogSortText = (TextView) rootView.findViewById(R.id.textSort);
        setDialogTextColor(dialogSortText);
        SpinnerAdapterSort adapterSort = new SpinnerAdapterSort(getActivity(), R.layout.discography_spinner_title,
                R.id.spinnerDropDownItem, getResources().getStringArray(R.array.discography_sort_type));
        adapterSort.setDropDownViewResource(R.layout.discography_spinner_item);
        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinnerSort);
        spinner.setAdapter(adapterSort);
        spinner.setSelection(mSortOrder);
        spinner.setOnItemSelectedListener(new SpinnerSortListener());
        // Tells the spinner to redraw after the adapter, selection and listener are in place.
        adapterSort.notifyDataSetChanged();
        spinner.setEnabled(true);
    }
}
