/*
 * Shows a standard alert dialog whose icon, title, message and button labels come from the
 * arguments Bundle set in newInstance. Button clicks and cancellation are reported to the hosting
 * Context when it implements AlertDialogListener. Because the values live in the arguments rather
 * than in fields, onCreateDialog can rebuild the same dialog whenever the framework re-creates the
 * fragment.
 */
package jp.co.selrolix.moraroid.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * AlertDialog付フラグメント
 *
 */
public class AlertDialogFragment extends BaseDialogFragment {

	/**
	 * Implemented by the host Context, which onAttach picks up; without it, clicks and cancels are
	 * ignored.
	 */
	public interface AlertDialogListener {
		void onAlertDialogCancel();
		void onAlertDialogNegativeClick();
		void onAlertDialogPositiveClick();
	}

	private static final String BK_ICON = "icon";
	private static final String BK_TITLE = "ttl";
	private static final String BK_MESSAGE = "msg";
	private static final String BK_POSITIVE_BUTTON = "pbt";
	private static final String BK_NEGATIVE_BUTTON = "nbt";

	private AlertDialogListener mListener;

	/**
	 * コンストラクタ
	 */
	public AlertDialogFragment() {
		super();
	}

	/**
	 * 当フラグメントを新しく生成する
	 *
	 * @param icon アイコン
	 * @param title タイトル
	 * @param message メッセージ
	 * @param positiveButton ポジティブボタンラベル
	 * @param negativeButton ネガティブボタンラベル（ネガティブボタンが不要な場合はnull）
	 * @param isCancelabe キャンセル可否
	 * @return 当フラグメントオブジェクト
	 */
	public static AlertDialogFragment newInstance(
			int icon,
			String title,
			String message,
			String positiveButton,
			String negativeButton,
			boolean isCancelabe) {
		AlertDialogFragment result = new AlertDialogFragment();
		// When cancelable, a back press cancels the dialog and triggers onCancel; outside taps
		// never do, because onCreateDialog turns that off.
		result.setCancelable(isCancelabe);
		Bundle args = new Bundle();
		args.putInt(BK_ICON, icon);
		args.putString(BK_TITLE, title);
		args.putString(BK_MESSAGE, message);
		args.putString(BK_POSITIVE_BUTTON, positiveButton);
		args.putString(BK_NEGATIVE_BUTTON, negativeButton);
		result.setArguments(args);
		return result;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof AlertDialogListener) {
			mListener = (AlertDialogListener)context;
		} else {
			mListener = null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// アイコン
		int icon = args.getInt(BK_ICON, 0);
		if (icon != 0) {
			builder.setIcon(icon);
		}
		// タイトル
		String title = args.getString(BK_TITLE);
		if (title != null) {
			builder.setTitle(title);
		}
		// メッセージ(必須)
		String message = args.getString(BK_MESSAGE);
		// Unlike the other texts, the message has no null check and is set as passed.
		builder.setMessage(message);
		// ポジティブボタン
		String ptxt = args.getString(BK_POSITIVE_BUTTON);
		// A null label leaves the button out entirely; the same holds for the negative button
		// below.
		if (ptxt != null) {
			builder.setPositiveButton(ptxt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.onAlertDialogPositiveClick();
					}
				}
			});
		}
		// ネガティブボタン
		String ntxt = args.getString(BK_NEGATIVE_BUTTON);
		if (ntxt != null) {
			builder.setNegativeButton(ntxt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.onAlertDialogNegativeClick();
					}
				}
			});
		}
		Dialog result = builder.create();
		// Outside taps are ignored even when the fragment is cancelable.
		result.setCanceledOnTouchOutside(false);
		return result;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only cancellation reaches here; button clicks dismiss the dialog without calling
		// onCancel.
		super.onCancel(dialog);
		if (mListener != null) {
			mListener.onAlertDialogCancel();
		}
	}
}
