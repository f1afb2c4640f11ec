/*
 * Shows an alert dialog like AlertDialogFragment, with a checkbox added below the message, built
 * from the arguments stored by newInstance. A change listener keeps the checkbox state in
 * mIsChecked, and that value goes to the host's CheckBoxDialogListener with whichever button is
 * clicked. Cancellation is reported without it. onAttach makes the host Context the listener only
 * if it implements the interface.
 */
package jp.co.selrolix.moraroid.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import jp.co.selrolix.moratouch.R;

/**
 * チェックボックス付AlertDialogフラグメント
 *
 */
public class CheckBoxDialogFragment extends BaseDialogFragment {

	/**
	 * Both click callbacks get the checkbox state at the moment of the click;
	 * onCheckBoxDialogCancel gets none.
	 */
	public interface CheckBoxDialogListener {
		void onCheckBoxDialogCancel();
		void onCheckBoxDialogNegativeClick(boolean isChecked);
		void onCheckBoxDialogPositiveClick(boolean isChecked);
	}

	private static final String BK_ICON = "icon";
	private static final String BK_TITLE = "ttl";
	private static final String BK_MESSAGE = "msg";
	private static final String BK_CHECK_BOX_TEXT = "cbt";
	private static final String BK_POSITIVE_BUTTON = "pbt";
	private static final String BK_NEGATIVE_BUTTON = "nbt";

	/**
	 * Null when the host does not implement the interface, and then clicks and cancels report
	 * nothing.
	 */
	private CheckBoxDialogListener mListener;
	/** チェックボックスステータス */
	private boolean mIsChecked = false;

	/**
	 * コンストラクタ
	 */
	public CheckBoxDialogFragment() {
		super();
	}

	/**
	 * 当フラグメントを新しく生成する
	 *
	 * @param icon アイコン
	 * @param title タイトル
	 * @param message メッセージ
	 * @param cbText チェックボックステキスト
	 * @param positiveButton ポジティブボタンラベル
	 * @param negativeButton ネガティブボタンラベル（ネガティブボタンが不要な場合はnull）
	 * @param isCancelabe キャンセル可否
	 * @return 当フラグメントオブジェクト
	 */
	public static CheckBoxDialogFragment newInstance(
			int icon,
			String title,
			String message,
			String cbText,
			String positiveButton,
			String negativeButton,
			boolean isCancelabe) {
		CheckBoxDialogFragment result = new CheckBoxDialogFragment();
		// Cancelable lets a back press cancel the dialog and call onCancel; outside taps are
		// turned off in onCreateDialog either way.
		result.setCancelable(isCancelabe);
		Bundle args = new Bundle();
		args.putInt(BK_ICON, icon);
		args.putString(BK_TITLE, title);
		args.putString(BK_MESSAGE, message);
		args.putString(BK_CHECK_BOX_TEXT, cbText);
		args.putString(BK_POSITIVE_BUTTON, positiveButton);
		args.putString(BK_NEGATIVE_BUTTON, negativeButton);
		result.setArguments(args);
		return result;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof CheckBoxDialogListener) {
			mListener = (CheckBoxDialogListener)context;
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
		builder.setMessage(message);

		LayoutInflater inflater = (LayoutInflater)getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout must contain a CheckBox with id check_box, or the lookup below returns null.
		View root = inflater.inflate(R.layout.dialog_check_box, null);
		CheckBox cb = (CheckBox)root.findViewById(R.id.check_box);
		// mIsChecked starts false and changes only through this listener.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mIsChecked = isChecked;
			}
		});
		// チェックボックステキスト
		String cbText = args.getString(BK_CHECK_BOX_TEXT);
		// A null text keeps whatever text the layout gives the checkbox.
		if (cbText != null) {
			cb.setText(cbText);
		}
		builder.setView(root);

		// ポジティブボタン
		String ptxt = args.getString(BK_POSITIVE_BUTTON);
		// A null label leaves the button out; the same holds for the negative button.
		if (ptxt != null) {
			builder.setPositiveButton(ptxt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.onCheckBoxDialogPositiveClick(mIsChecked);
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
						mListener.onCheckBoxDialogNegativeClick(mIsChecked);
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
		// Only cancellation, such as a back press when cancelable, reaches here; button clicks do
		// not.
		super.onCancel(dialog);
		if (mListener != null) {
			mListener.onCheckBoxDialogCancel();
		}
	}
}
