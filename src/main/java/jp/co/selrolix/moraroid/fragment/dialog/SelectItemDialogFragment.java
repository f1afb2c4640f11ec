/*
 * Shows a list of SelectItemDialogBean rows in an AlertDialog. Tapping a row sends its position to
 * the host and closes the dialog. The title and the negative button are added only when their
 * arguments are non-null. The items travel in the arguments as a serialized ArrayList.
 */
package jp.co.selrolix.moraroid.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.bean.SelectItemDialogBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.fragment.dialog.adapter.SelectItemDialogAdapter;

/**
 * リストメニューを表示し、選択肢をタップすると、その選択上のポジションを通知します.
 *
 */
public class SelectItemDialogFragment extends BaseDialogFragment {
    private static final String BK_TITLE_STRING = "bk_title_string";
    private static final String BK_LIST_ITEMS = "bk_list_items";
    private static final String BK_NEGATIVE_BTN_STRING = "bk_negative_btn_string";
    private static final String BK_SELECT_POSITION = "bk_select_position";

    private SelectItemDialogListener mListener;


    /**
     * フラグメントの生成を行います.
     * @param title タイトル
     * @param items 選択肢
     * @param negativeBtn ネガティブボタンの文字列
     * @return フラグメント
     */
    public static SelectItemDialogFragment newInstance(String title, ArrayList<SelectItemDialogBean> items, String negativeBtn) {
    	SelectItemDialogFragment frag = new SelectItemDialogFragment();
        frag.setCancelable(true);
        Bundle args = new Bundle();
        args.putString(BK_TITLE_STRING, title);
        // The list goes into the bundle as Serializable, so each bean must be serializable for the
        // state to be saved.
        args.putSerializable(BK_LIST_ITEMS, items);
        args.putString(BK_NEGATIVE_BTN_STRING, negativeBtn);

        // 引数にセットしておく.
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Like the other dialogs, the listener comes from the host context only if it implements
        // the interface.
        if (context instanceof SelectItemDialogListener) {
            mListener = (SelectItemDialogListener) context;
        } else {
            mListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        // 引数の取得
        Bundle args = getArguments();
        String title = args.getString(BK_TITLE_STRING);
        @SuppressWarnings("unchecked")
        ArrayList<SelectItemDialogBean> items = (ArrayList<SelectItemDialogBean>) args.getSerializable(BK_LIST_ITEMS);
        String negativeBtn = args.getString(BK_NEGATIVE_BTN_STRING);

        AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());

        if (title != null) {
            builderDialog.setTitle(title);
        }

        // A null button string means the dialog has no negative button.
        if (negativeBtn != null) {
            builderDialog.setNegativeButton(negativeBtn, new NegativeButtonClickListener());
        }

        // The activity is cast for the adapter, so the host must be that activity type or a
        // ClassCastException is thrown.
        SelectItemDialogAdapter adapter = new SelectItemDialogAdapter(items, (MoraActivity)getActivity());
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is the row index in items, for example 0 for the first bean. This call
                // has no null check, so the host must implement SelectItemDialogListener. The
                // listener runs before the dialog is dismissed.
                mListener.onSelectItemDialogPosition(position);
                getDialog().dismiss();
            }
        });
        builderDialog.setView(listView);
        dialog = builderDialog.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * リスナークラス.
     */
    private class NegativeButtonClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only closes the dialog; no listener method is called for the negative button.
            dialog.dismiss();
        }
    }


    /**
     * ダイアログ内のリスナーインターフェース.
     */
    public interface SelectItemDialogListener {
        /**
         * 選択をタップ時に呼び出されます.
         */
        void onSelectItemDialogPosition(int position);
    }
}
