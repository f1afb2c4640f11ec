/*
 * Shows an AlertDialog with a single-choice list and reports each pick and each cancellation to
 * the host context when that context implements SingleChoiceDialogListener. newInstance packs the
 * icon, title, items and checked position into the argument Bundle, and onAttach captures the
 * listener. onCreateDialog reads the Bundle back and connects row taps, the cancel button and
 * back-key cancellation to the listener.
 */
package jp.co.selrolix.moraroid.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import jp.co.selrolix.moratouch.R;

public class SingleChoiceDialogFragment extends BaseDialogFragment {
    /**
     * Bundle keys shared by newInstance and onCreateDialog; both sides must use the same key or
     * the value is lost.
     */
    private static final String	BK_ICON					= "icon";
    private static final String	BK_TITLE				= "ttl";
    private static final String	BK_ITEMS				= "items";
    private static final String BK_CHECKED_POSITION		= "checked_position";
    /**
     * Null when the attached context does not implement the listener, in which case every callback
     * below is skipped.
     */
    private SingleChoiceDialogListener mListener;

    public interface SingleChoiceDialogListener {
        void onSingleChoiceDialog(int selection);
        void onSingleChoiceDialogCancel();
    }

    /**
     * Values go into the arguments rather than into fields so they are restored when the framework
     * recreates the fragment; an iconId of 0 means no icon and a null title means no title.
     */
    public static SingleChoiceDialogFragment newInstance(
            int iconId, String title, String[] items, int checkedPosition, boolean isCancelable) {
        SingleChoiceDialogFragment frag = new SingleChoiceDialogFragment();
        frag.setCancelable(isCancelable);
        Bundle args = new Bundle();
        args.putInt(BK_ICON, iconId);
        args.putString(BK_TITLE, title);
        args.putStringArray(BK_ITEMS, items);
        args.putInt(BK_CHECKED_POSITION, checkedPosition);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SingleChoiceDialogListener) {
            mListener = (SingleChoiceDialogListener)context;
        } else {
            // Reset so that a listener from an earlier attach is not kept.
            mListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // 引数の取得
        Bundle args = getArguments();
        int iconId = args.getInt(BK_ICON, 0);
        String title = args.getString(BK_TITLE);
        String[] items = args.getStringArray(BK_ITEMS);
        int checkedPosition = args.getInt(BK_CHECKED_POSITION, 0);

        // ベースの構築
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (iconId != 0 ) {
            builder.setIcon(iconId);
        }
        if (title != null) {
        	builder.setTitle(title);
        }

        // 選択結果はリスナー側 (onSingleChoiceDialog) で処理する
        builder.setSingleChoiceItems(items, checkedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onSingleChoiceDialog(which);
                }
            }});
        //キャンセルボタンを配置
        builder.setNegativeButton(R.string.ACCOUNT_MAIL_MAGAZINE_DIALOG_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onSingleChoiceDialogCancel();
                }
            }
        });

        AlertDialog aDialog = builder.create();
        // Outside touches are ignored, so only the button or the back key can cancel the dialog.
        aDialog.setCanceledOnTouchOutside(false);
        return aDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached on back-key cancellation when the fragment is cancelable, and reports the same
        // callback as the cancel button.
        super.onCancel(dialog);

        if (mListener != null) {
            mListener.onSingleChoiceDialogCancel();
        }
    }
}
