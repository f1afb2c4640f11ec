/*
 * Supplies purchase-history suggestions for the typed text as an in-memory cursor. The inherited
 * binding shows the suggestion column in a spinner row, and convertToString hands back that column
 * as the chosen text.
 */
package jp.co.selrolix.moraroid.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TablePurchaseHistory;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

public class PurchaseHistorySearchSuggestionsAdapter extends SimpleCursorAdapter {
	
	public static final String COL_SUGGESTION = "suggestion";
	/**
	 * CursorAdapter needs an _id column, so one sits beside the suggestion text.
	 */
	private static final String[] SUGGESTION = new String[]{BaseColumns._ID, COL_SUGGESTION};
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		MatrixCursor mc = new MatrixCursor(SUGGESTION);
		try {
			if (!TextUtils.isEmpty(constraint)) {
				String[] ar = TablePurchaseHistory.getSuggestionsByKeyword(StaticInfo.getAmsUserId(),
						constraint.toString());
				// Ids count only the rows added: suggestions {"a", null, "b"} give rows (0, "a")
				// and (1, "b").
				int i = 0;
				if (ar != null && ar.length > 0) {
					for (String suggestion : ar) {
						if (ar != null && suggestion != null) {
							mc.addRow(new String[]{String.valueOf(i++), suggestion});
						}
					}
				}
			}
		} catch (Exception e) {
			// After a failure the cursor is still returned, either empty or holding the rows added
			// so far.
			MLog.e(e.getMessage(), e);
		}
		return mc;
	}
	
	public PurchaseHistorySearchSuggestionsAdapter(Context context) {
		super(context,
				R.layout.spinner_item,
				null,
				new String[]{COL_SUGGESTION}, new int[]{android.R.id.text1}, 0);
	}
	
	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(COL_SUGGESTION));
	}
}
