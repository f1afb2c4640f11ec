/*
 * Shows a progress dialog whose message, and optionally title, come from the arguments. On Android
 * O and later it builds an AlertDialog from a custom layout that shows only the message. Earlier
 * versions use the platform ProgressDialog with a spinner and the title when it is given. A cancel
 * is passed on to the host if the host implements ProgressDialogListener.
 */
package jp.co.selrolix.moraroid.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.co.selrolix.moratouch.R;

/**
 * プログレス画面を表示するフラグメントです.
 */
public class ProgressDialogFragment extends BaseDialogFragment {
    private static final String BK_TITLE = "ttl";
    private static final String BK_MESSAGE = "msg";

    private ProgressDialogListener mListener;

    /**
     * フラグメントの生成を行います.
     * @param title タイトルテキスト
     * @param message メッセージ
     * @param cancelable キャンセル可否
     * @return フラグメント
     */
    public static ProgressDialogFragment newInstance(String title, String message, boolean cancelable) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        // When false, the back key does not cancel, so onProgressDialogCancel is not reached.
        frag.setCancelable(cancelable);
        Bundle args = new Bundle();
        args.putString(BK_TITLE, title);
        args.putString(BK_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ProgressDialogListener) {
            mListener = (ProgressDialogListener) context;
        } else {
            mListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 引数の取得
        Bundle args = getArguments();
        // The title argument is not used in this branch; only the message is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate( R.layout.dialog_progress, null);
            TextView txtView = (TextView)view.findViewById(R.id.progress_message);
            txtView.setText(args.getString(BK_MESSAGE));
            // Padding values are raw pixels, so the spacing varies with screen density.
            txtView.setPadding(20, 35, 20, 35);
            alertDialogBuilder.setView(view);
            AlertDialog alertDialog = alertDialogBuilder.create();
            return alertDialog;
        } else {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            String title = args.getString(BK_TITLE);
            // A null title is skipped, so the dialog shows no title line.
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(args.getString(BK_MESSAGE));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Notifies the host only when the host implements ProgressDialogListener.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onProgressDialogCancel();
        }
    }

    public interface ProgressDialogListener {
        void onProgressDialogCancel();
    }
}
