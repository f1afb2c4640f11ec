/*
 * Shows a confirmation dialog through the current base activity and, when the user confirms, opens
 * the download list screen; declining or cancelling changes nothing.
 */
package jp.co.selrolix.moraroid.activity.download.widget;

import android.content.Context;
import android.content.Intent;

import jp.co.selrolix.moraroid.activity.download.DownloadList;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moratouch.R;

public class DownloadDialog {

    public static void showDownloadProgressDialog(final Context context) {
        StaticInfo.getBaseActivity().showAlertDialog(
                0,
                context.getString(R.string.download_progress_title),
                context.getString(R.string.download_progress_message),
                context.getString(R.string.download_progress_ok),
                context.getString(R.string.download_progress_no),
                true,
                new AlertDialogFragment.AlertDialogListener() {

                    @Override
                    public void onAlertDialogPositiveClick() {
                        try {
                            Intent i = new Intent(context, DownloadList.class);
                            // The new-task flag lets the list screen start even when the given
                            // context is not an Activity, such as an application context.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } catch (Exception e) {
                            // If the screen fails to start, the failure is only logged, so the
                            // dialog closes with no further feedback to the user.
                            MLog.d(e.getMessage());
                        }
                    }

                    @Override
                    public void onAlertDialogNegativeClick() {
                    }

                    @Override
                    public void onAlertDialogCancel() {
                    }
                });
    }
}
