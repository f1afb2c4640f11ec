/*
 * Base for this package's dialog fragments. Once the dialog starts, on Android N and later, it
 * tints the text of its positive and negative buttons with the app's colorAccent. The cast in
 * onStart means a subclass's dialog must be an androidx AlertDialog.
 */
package jp.co.selrolix.moraroid.fragment.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

public class BaseDialogFragment extends DialogFragment {

	/**
	 * コンストラクタ
	 */
	public BaseDialogFragment() {
		super();
	}

	@Override
	public void onStart() {
		super.onStart();


		try {
			// super.onStart shows the dialog first, so its buttons can be looked up here; any
			// exception is logged and swallowed, and the dialog still shows with its default
			// colors.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Context context = getActivity().getApplicationContext();
				final int c = ContextCompat.getColor(
						context,
						R.color.colorAccent);
				((AlertDialog) getDialog())
						.getButton(DialogInterface.BUTTON_POSITIVE)
						.setTextColor(c);
				((AlertDialog) getDialog())
						.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setTextColor(c);

			}
		}catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}

	}
}
