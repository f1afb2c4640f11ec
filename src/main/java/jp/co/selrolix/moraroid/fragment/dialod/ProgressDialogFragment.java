/*
 * Shows a spinner progress dialog whose title and message come from the fragment arguments set in
 * newInstance, so onCreateDialog depends on newInstance having run. When the host activity
 * implements ProgressDialogListener, onAttach keeps it and onCancel forwards cancellation to it.
 */
package jp.co.selrolix.moraroid.fragment.dialod;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

		private static String BK_TITLE = "ttl";
		private static String BK_MESSAGE = "msg";

		/**
		 * Notified when the progress dialog is cancelled.
		 * */
		public interface ProgressDialogListener {
				void onProgressDialogCancel();
		}

		private ProgressDialogListener mListener = null;

		/**
		 * Creates a progress dialog fragment.
		 * 
		 * @param title title, or null for none
		 * @param message
		 * @param cancelable
		 * @return
		 */
		public static ProgressDialogFragment newInstance(String title, String message, boolean cancelable) {
				ProgressDialogFragment fragment = new ProgressDialogFragment();
				// With false, back cannot cancel the dialog, so onCancel and the listener never
				// fire for it.
				fragment.setCancelable(cancelable);
				Bundle bundle = new Bundle();
				bundle.putString(BK_TITLE, title);
				bundle.putString(BK_MESSAGE, message);
				// Arguments survive fragment re-creation, unlike constructor fields, so
				// onCreateDialog can rebuild the dialog after a configuration change.
				fragment.setArguments(bundle);
				return fragment;
		}

		@Override
		public void onAttach(Activity activity) {
				super.onAttach(activity);
				if(activity instanceof ProgressDialogListener) {
						mListener = (ProgressDialogListener) activity;
				}else{
						// Reset to null so a re-attach to an activity without the interface drops
						// the previous listener.
						mListener = null;
				}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
				Bundle bundle = getArguments();
				ProgressDialog progressDialog = new ProgressDialog(getActivity());
				String title = bundle.getString(BK_TITLE);
				// A null title leaves the dialog without a title bar text instead of setting null.
				if (title != null) {
						progressDialog.setTitle(title);
				}
				String message = bundle.getString(BK_MESSAGE);
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Only back, and only when cancelable, can end the dialog by the user.
				progressDialog.setCanceledOnTouchOutside(false);
				return progressDialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
				super.onCancel(dialog);
				if (mListener != null) {
						mListener.onProgressDialogCancel();
				}
		}

}
