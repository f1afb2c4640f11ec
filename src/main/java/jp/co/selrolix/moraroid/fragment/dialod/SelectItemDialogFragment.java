/*
 * Shows a single-choice list dialog built from a serialized list of SelectItemDialogBean, with an
 * optional title and optional negative button. newInstance stores the inputs as arguments.
 * onCreateDialog reads them back and feeds the list to SelectItemDialogAdapter inside a ListView.
 * A tapped row's position is passed to the host activity when it implements
 * SelectItemDialogListener, after which the dialog is dismissed.
 */
package jp.co.selrolix.moraroid.fragment.dialod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.selrolix.moraroid.bean.SelectItemDialogBean;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.fragment.dialod.adapter.SelectItemDialogAdapter;

public class SelectItemDialogFragment extends DialogFragment{

		public interface SelectItemDialogListener{
				void onSelectItemDialogPosition(int position);
		}

		//bundle keys
		private static final String BK_TITLE_STRING = "bk_title_string";
		private static final String BK_LIST_ITEMS = "bk_list_items";
		private static final String BK_NEGATIVE_BTN_STRING = "bk_negative_btn_string";
		private static final String BK_SELECT_POSITION = "bk_select_position";

		private SelectItemDialogListener mListener;

		/**
		 * Only dismisses; no listener call is made, so the host learns nothing when the user backs
		 * out this way.
		 */
		private class NegativeButtonClickListener implements DialogInterface.OnClickListener{
				@Override
				public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
				}
		}

		public static SelectItemDialogFragment newInstance(String titleString_OrNull, ArrayList<SelectItemDialogBean> itemlist, String negativeString_OrNull){
				SelectItemDialogFragment fragment = new SelectItemDialogFragment();
				// Always cancelable by back, but touch outside is turned off in onCreateDialog.
				fragment.setCancelable(true);
				Bundle args = new Bundle();
				args.putString(BK_TITLE_STRING, titleString_OrNull);
				// Stored with putSerializable, so the beans must be serializable for the arguments
				// to be saved with the fragment state.
				args.putSerializable(BK_LIST_ITEMS, itemlist);
				args.putString(BK_NEGATIVE_BTN_STRING, negativeString_OrNull);
				fragment.setArguments(args);
				return fragment;
		}

		@Override
		public void onAttach(Activity activity){
				super.onAttach(activity);
				// Any activity not implementing the interface leaves mListener null, and taps then
				// only dismiss.
				if(activity instanceof SelectItemDialogListener){
						mListener = (SelectItemDialogListener) activity;
				}else{
						mListener = null;
				}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
				Bundle args = getArguments();
				String title = args.getString(BK_TITLE_STRING);
				ArrayList<SelectItemDialogBean> itemlist = (ArrayList<SelectItemDialogBean>) args.getSerializable(BK_LIST_ITEMS);
				String negativeBtn = args.getString(BK_NEGATIVE_BTN_STRING);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				if(title != null){
						builder.setTitle(title);
				}

				// The negative button appears only when a label was given; with null the user can
				// leave only by back or by choosing a row.
				if(negativeBtn != null){
						builder.setNegativeButton(negativeBtn, new NegativeButtonClickListener());
				}
				// The host activity must be a MoraActivity or this cast throws.
				SelectItemDialogAdapter adapter = new SelectItemDialogAdapter(itemlist, (MoraActivity) getActivity());
				ListView list = new ListView(getActivity());
				list.setAdapter(adapter);
				// The position is the row index, which is also the index into itemlist, since the
				// adapter's ids equal positions.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id){
								if(mListener != null){
										mListener.onSelectItemDialogPosition(position);
								}
								// Dismissal here follows the callback, so the host handles the
								// choice while the dialog is still showing.
								getDialog().dismiss();
						}
				});

				builder.setView(list);
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				return dialog;
		}
}
