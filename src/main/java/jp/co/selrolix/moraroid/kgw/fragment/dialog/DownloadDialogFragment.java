/*
 * Shows a dialog that downloads one item described by a DownloadTaskData, reports its progress,
 * and then offers play, retry or cancel. onCreateDialog restores the data, from the arguments the
 * first time and from saved state after recreation. It binds the views and starts a download only
 * when the data's status is 0, asking for permissions first if needed. kgwDownloadTaskStart picks
 * one of four task classes by SDK level and the external flag, passing this fragment as their
 * callback. The callback methods then rewrite the status text and the result area's button.
 */
package jp.co.selrolix.moraroid.kgw.fragment.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.fragment.dialog.BaseDialogFragment;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;
import jp.co.selrolix.moraroid.kgw.exception.KgwException;
import jp.co.selrolix.moraroid.kgw.task.BaseDownloadTask;
import jp.co.selrolix.moraroid.kgw.task.BaseDownloadTaskExternal;
import jp.co.selrolix.moraroid.kgw.task.BaseDownloadTaskRunnable;
import jp.co.selrolix.moraroid.kgw.task.BaseDownloadTaskRunnableExternal;
import jp.co.selrolix.moraroid.kgw.task.KgwDownloadTask;
import jp.co.selrolix.moraroid.kgw.task.KgwDownloadTaskExternal;
import jp.co.selrolix.moraroid.kgw.task.KgwDownloadTaskRunnable;
import jp.co.selrolix.moraroid.kgw.task.KgwDownloadTaskRunnableExternal;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.PermissionUtil;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

public class DownloadDialogFragment extends BaseDialogFragment implements BaseDownloadTask.DownloadTaskCallback,
                                            BaseDownloadTaskExternal.DownloadTaskCallback,
                                            BaseDownloadTaskRunnable.DownloadTaskCallback,
                                            BaseDownloadTaskRunnableExternal.DownloadTaskCallback {
	/**
	 * Used both for the newInstance arguments and for saved state, so either source yields the
	 * same parcel.
	 */
	private static final String BK_DOWNLOAD_TASK_BEAN = "bk_download_task_bean";

    /**
     * Compared against getDownloadFileExt. m4v selects the video paths, and m4a maps to the
     * audio/mpeg type.
     */
    private static final String EXT_M4A = "m4a";
    private static final String EXT_M4V = "m4v";

	/**
	 * Matched in onRequestPermissionsResult; a result for any other code closes the dialog.
	 */
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 0x0001;
	
	/**
	 * Bound to the main looper in onCreateDialog. onStatusUpdated posts through it so that its
	 * text change runs on the UI thread.
	 */
	private Handler mHandler;
	/**
	 * Each start assigns only one of these four task fields, as chosen in kgwDownloadTaskStart.
	 * The cancel handler checks all four and skips the ones still null.
	 */
	private KgwDownloadTask mKgwDownloadTask;
	private KgwDownloadTaskRunnable mKgwDownloadTaskRunnable;
	private KgwDownloadTaskExternal mKgwDownloadTaskExternal;
	private KgwDownloadTaskRunnableExternal mKgwDownloadTaskRunnableExternal;
	private DownloadTaskData mDownloadTaskData;

    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private TextView mProgressText;
    private View mResultLayout;
    private TextView mResultText;
    private Button mResultBtn;

	public static DownloadDialogFragment newInstance(DownloadTaskData downloadTaskData) {
		DownloadDialogFragment fragment = new DownloadDialogFragment();
        // With cancelable false the back key does not close the dialog. Together with
        // setCanceledOnTouchOutside(false), this leaves only the dialog's own buttons to dismiss
        // it.
        fragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putParcelable(BK_DOWNLOAD_TASK_BEAN, downloadTaskData);
        fragment.setArguments(args);
        return fragment;
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current data, so a recreated dialog reads it from here rather than from the
        // original arguments.
        outState.putParcelable(BK_DOWNLOAD_TASK_BEAN, mDownloadTaskData);
   }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        if(savedInstanceState == null) {
            // Expects the fragment to come from newInstance, which supplies this arguments bundle.
            mDownloadTaskData = getArguments().getParcelable(BK_DOWNLOAD_TASK_BEAN);
        } else {
            mDownloadTaskData = savedInstanceState.getParcelable(BK_DOWNLOAD_TASK_BEAN);
        }

        View view = View.inflate(getActivity(), R.layout.dialog_kgw_download, null);

        mProgressBar = (ProgressBar)view.findViewById(R.id.ProgressBar);
        mStatusText = (TextView)view.findViewById(R.id.StatusText);
        mProgressText = (TextView)view.findViewById(R.id.ProgressText);
        mResultLayout = view.findViewById(R.id.ResultLayout);
        mResultText = (TextView)view.findViewById(R.id.ResultText);
        mResultBtn = (Button)view.findViewById(R.id.ResultBtn);

        ImageView cancelBtn = (ImageView)view.findViewById(R.id.CancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running task is asked to terminate and the dialog stays open. Otherwise the
				// task's temporary file is removed and the dialog closes: internal variants clean
				// up with removeTemporaryFile, external ones with removeTemporaryFileExternal. If
				// no task has been created yet, for example while the permission prompt is open, a
				// tap does nothing.
				if(mKgwDownloadTask != null) {
					if(mKgwDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
						mKgwDownloadTask.terminate();
					} else {
						mDownloadTaskData.removeTemporaryFile();
                        dismiss();
					}
				}
				if(mKgwDownloadTaskExternal != null) {
					if(mKgwDownloadTaskExternal.getStatus() == AsyncTask.Status.RUNNING) {
						mKgwDownloadTaskExternal.terminate();
					} else {
						mDownloadTaskData.removeTemporaryFileExternal(getActivity().getApplicationContext());
						dismiss();
					}
				}
				if(mKgwDownloadTaskRunnable != null) {
					if(mKgwDownloadTaskRunnable.getStatus() == BaseDownloadTaskRunnable.Status.RUNNING) {
						mKgwDownloadTaskRunnable.terminate();
					} else {
                        mDownloadTaskData.removeTemporaryFile();
                        dismiss();
					}
				}
				if(mKgwDownloadTaskRunnableExternal != null) {
					if(mKgwDownloadTaskRunnableExternal.getStatus() == BaseDownloadTaskRunnableExternal.Status.RUNNING) {
						mKgwDownloadTaskRunnableExternal.terminate();
					} else {
                        mDownloadTaskData.removeTemporaryFileExternal(getActivity().getApplicationContext());
                        dismiss();
					}
				}
			}
        });
        if(mDownloadTaskData != null) {
        	String coverArtUrl = mDownloadTaskData.getCoverArtUrl();
        	String title = mDownloadTaskData.getTitle();
        	String artist = mDownloadTaskData.getArtist();

        	ImageView coverArt = (ImageView)view.findViewById(R.id.CoverArt);
        	// Cover art loads only when a URL is present, and Picasso shows the placeholder
        	// drawable until the image arrives.
        	if(!Util.isEmpty(coverArtUrl)) {
        		Picasso.with(getActivity()).load(coverArtUrl).placeholder(R.drawable.nowloading_jacket_200).into(coverArt);
        	}

        	TextView titleText = (TextView)view.findViewById(R.id.Title);
        	titleText.setText(title);

        	TextView artistText = (TextView)view.findViewById(R.id.Artist);
        	artistText.setText(artist);

            int status = mDownloadTaskData.getStatus();
            // Only status 0 starts a download; any other status just shows the title, artist and
            // cover art. After recreation the saved data's status decides, and a new task is
            // created because the task fields are not saved.
            if(status == 0) {
                // If any permission PermissionUtil checks is missing, the system prompt asks for
                // write-storage and media-audio access, and the start waits for
                // onRequestPermissionsResult.
                if (PermissionUtil.hasAllPermissionGranted(getActivity())) {
                    kgwDownloadTaskStart();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO},
                            REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without the storage permission, or for another request code, the dialog closes without
        // downloading.
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE && PermissionUtil.hasAllPermissionGranted(getActivity())) {
            kgwDownloadTaskStart();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            dismiss();
        }
    }

	private void kgwDownloadTaskStart() {
        // Hides the result area so that a retry from onFailed begins without the previous message
        // or button showing.
        if(mResultLayout != null) {
            mResultLayout.setVisibility(View.GONE);
        }
		// From API level R upward the Runnable-based tasks are used, and below it the
		// AsyncTask-based ones. Within each pair getIsExternal selects the External variant. The
		// host activity must be a MoraActivity, or the cast throws ClassCastException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (!mDownloadTaskData.getIsExternal()) {
				mKgwDownloadTaskRunnable = new KgwDownloadTaskRunnable((MoraActivity)getActivity(), mDownloadTaskData, this);
				mKgwDownloadTaskRunnable.execute();
			} else {
				mKgwDownloadTaskRunnableExternal = new KgwDownloadTaskRunnableExternal((MoraActivity)getActivity(), mDownloadTaskData, this);
				mKgwDownloadTaskRunnableExternal.execute();
			}
		} else {
			if (!mDownloadTaskData.getIsExternal()) {
				mKgwDownloadTask = new KgwDownloadTask((MoraActivity)getActivity(), mDownloadTaskData, this);
				mKgwDownloadTask.execute();
			} else {
				mKgwDownloadTaskExternal = new KgwDownloadTaskExternal((MoraActivity)getActivity(), mDownloadTaskData, this);
				mKgwDownloadTaskExternal.execute();
			}
		}
	}

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

	@Override
	public void onSucceed() {
        // ステータスの表示
        if(mStatusText != null) {
            String msg = getString(R.string.KGW_DOWNLOAD_STATUS_COMPLETED);
            mStatusText.setText(msg);
        }

        // スキャン
        MediaScannerConnection.scanFile(getActivity(),
                new String[]{mDownloadTaskData.getDownloadFilePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

		if (Util.isWalkman(getActivity().getApplicationContext())) {
			final String ACTION_GENIE_MEDIA_SCANNER_SCAN_FILE = "com.sony.walkman.database.media.GenieMediaScannerService.ACTION_GENIE_MEDIA_SCANNER_SCAN_FILE";
			Intent intent;
			if(!mDownloadTaskData.getIsExternal()) {
				Uri uri = Uri.parse("file://" + mDownloadTaskData.getDownloadFilePath());
				intent = new Intent(ACTION_GENIE_MEDIA_SCANNER_SCAN_FILE, uri);
			} else {
				Uri uri = Uri.parse(mDownloadTaskData.getExternalDownloadUriString());
				intent = new Intent(ACTION_GENIE_MEDIA_SCANNER_SCAN_FILE, uri);
			}
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			getActivity().sendBroadcast(intent);
		}

        // メッセージ表示領域のクリア
        if(mResultText != null) {
            mResultText.setText("");
        }

        // ダウンロードしたファイルを再生するかを確認するボタンを設定
        if(mResultBtn != null) {
            mResultBtn.setText(getString(R.string.download_button_to_musicplayer));
            // Tapping tries to open the file in a player and then always dismisses the dialog. Any
            // exception during the launch is logged, not thrown.
            mResultBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Intentの発行を試みて、失敗したら標準のやり方で再生
                    try {
                        boolean isIntented = false;
                        // The device-specific launch is tried first. playerIntent is the fallback
                        // when the device check fails or that launch returns false.
                        if(Util.isWalkman(getActivity().getApplicationContext())) {
                            isIntented = playerIntentWalkman();
                        }
                        if (!isIntented) {
                            playerIntent();
                        }
                    } catch(Exception ex) {
                        MLog.e(ex.getMessage(), ex);
                    }
                    dismiss();
                }
            });
        }

        // ボタン領域の表示
        if(mResultLayout != null) {
            mResultLayout.setVisibility(View.VISIBLE);
        }
	}

    private void playerIntent() {
        // Player type is 1 for audio and 2 only when the extension equals "m4v" exactly,
        // case-sensitively. The file path or the external URI string then goes to
        // DownloadUtils.getPlayerIntent, and a null intent starts nothing.
        int player_type = 1;
        // 動画であった場合
        if (EXT_M4V.equals(mDownloadTaskData.getDownloadFileExt())) {
            player_type = 2;
        }

        Intent intent;
        if(!mDownloadTaskData.getIsExternal()) {
            intent = DownloadUtils.getPlayerIntent(getActivity().getApplicationContext(),
                    player_type,
                    mDownloadTaskData.getDownloadFilePath(),
                    mDownloadTaskData.getIsExternal());
        } else {
            intent = DownloadUtils.getPlayerIntent(getActivity().getApplicationContext(),
                    player_type,
                    mDownloadTaskData.getExternalDownloadUriString(),
                    mDownloadTaskData.getIsExternal());
        }
        if(intent != null) {
            startActivity(intent);
        }
    }

	/**
	 * ウォークマンを対象にIntentを投げる
	 * 動画：動画一覧画面を開く
	 * 音声：プレイヤーを開きダウンロードしたファイルの再生を開始する
	 */
	private boolean playerIntentWalkman() {
		final String AUDIO = "audio/";
		final String ACTION_PLAY = "com.sony.walkman.mediaapp.music.ACTION_PLAY_CONTENT";
		String intentExtension;
		String mimeType;

		// Returns true once any start attempt completes, including the recently-added list
		// fallback when playing fails. It returns false only when this outer block throws, for
		// example when that fallback or the video list cannot be started, so the caller then uses
		// playerIntent.
		try {
			final String ACTION_BROWSER_ALL = "com.sony.walkman.mediaapp.video.ACTION_BROWSER_ALL";// 動画一覧
			final String LIBRARY_ALL = "com.sony.walkman.mediaapp.music.ACTION_RECENTLY_ADDED_VIEW";// 音声一覧
			Uri uri;
			Intent intent;

			intentExtension = mDownloadTaskData.getDownloadFileExt();

			// 音声：ダウンロードしたファイルの再生を開始する
			if (!EXT_M4V.equals(intentExtension)) {
				try {
					// "m4a" or "M4A" gives audio/mpeg, and "flac" gives audio/flac through the
					// prefix. An external download is always sent as audio/flac, which overrides
					// both.
					if (EXT_M4A.equalsIgnoreCase(intentExtension)) {
                        mimeType = "audio/mpeg";
                    } else {
                        mimeType = AUDIO + intentExtension;
                    }

					if(!mDownloadTaskData.getIsExternal()) {
						uri = Uri.parse("file://" + mDownloadTaskData.getDownloadFilePath());
					} else {
						uri = Uri.parse(mDownloadTaskData.getExternalDownloadUriString());
						mimeType = "audio/flac";
					}

					intent = new Intent(ACTION_PLAY);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(uri, mimeType);
                    startActivity(intent);
				} catch (Exception e) {
					MLog.e("error Walkman Intent " + ACTION_PLAY +  " error:" + e.getMessage(), e);
					intent = new Intent(LIBRARY_ALL);
					startActivity(intent);
				}
			} else {
				// 動画：動画一覧画面を開く
				intent = new Intent(ACTION_BROWSER_ALL);
				startActivity(intent);
			}
			return true;
		} catch (Exception e) {
			MLog.e("Walkman Intent error:" + e.getMessage(), e);
			return false;
		}
	}

    @Override
    public void onFailed(KgwException e) {
        String statusMsg;
        String btnMsg;
        View.OnClickListener listener;

        // ステータスの表示
        if(e.isFatal()) {
            statusMsg = getString(R.string.KGW_DOWNLOAD_STATUS_ERROR);
            btnMsg = getString(R.string.COMMON_STR_CANCEL);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDownloadTaskData.removeTemporaryFile();
                    mDownloadTaskData.removeTemporaryFileExternal(getActivity().getApplicationContext());
                    dismiss();
                }
            };
        } else {
            statusMsg = getString(R.string.KGW_DOWNLOAD_STATUS_INTERRUPT);
            btnMsg = getString(R.string.COMMON_STR_RETRY);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    kgwDownloadTaskStart();
                }
            };
        }

        // The message, a newline, then the code string: for example the network message, then the
        // prefix and "E_0001201" on the second line.
        String errorText = e.getErrorMessage();
        errorText += "\n" + e.getErrorCodeString(getActivity().getApplicationContext());

        if(mStatusText != null) {
            mStatusText.setText(statusMsg);
        }

        // エラーメッセージの表示
        if(mResultText != null) {
            mResultText.setText(errorText);
        }

        // ボタンの表示
        if(mResultBtn != null) {
            mResultBtn.setText(btnMsg);
            mResultBtn.setOnClickListener(listener);
        }

        // ボタン領域の表示
        if(mResultLayout != null) {
            mResultLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onThreadStart() {

    }

    @Override
    public void onThreadStop() {

    }

    @Override
	public void onTerminated() {
        // ステータスの表示
        if(mStatusText != null) {
            // Termination shows the interrupted status with no message. Unlike a non-fatal
            // failure, it offers only Cancel, which clears both temporary files and closes.
            mStatusText.setText(getString(R.string.KGW_DOWNLOAD_STATUS_INTERRUPT));
        }

        // エラーメッセージの表示
        if(mResultText != null) {
            mResultText.setText("");    // 中断時はメッセージ無し
        }

        // キャンセルボタンの表示
        if(mResultBtn != null) {
            String btnMsg = getString(R.string.COMMON_STR_CANCEL);
            mResultBtn.setText(btnMsg);
            mResultBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDownloadTaskData.removeTemporaryFile();
                    mDownloadTaskData.removeTemporaryFileExternal(getActivity().getApplicationContext());
                    dismiss();
                }
            });
        }

        // ボタン領域の表示
        if(mResultLayout != null) {
            mResultLayout.setVisibility(View.VISIBLE);
        }
	}
	@Override
	public void onProgressUpdated(int currentProgress) {
        if(mProgressBar != null) {
            mProgressBar.setProgress(currentProgress);
        }
        // The text assumes a maximum of 100, so 42 shows as "(42/100)"; the bar receives the value
        // unchanged.
        if(mProgressText != null) {
            final int MAX_PROGRESS = 100;
            mProgressText.setText("(" + currentProgress + "/" + MAX_PROGRESS + ")");
        }
	}

	@Override
	public void onStatusUpdated(int status) {
		// The status argument is not read. Every call shows the downloading message, posted to the
		// main looper.
		mHandler.post(new Runnable() {
             @Override
             public void run() {
                String msg = getString(R.string.KGW_DOWNLOAD_STATUS_DOWNLOADING);
                if(mStatusText != null) {
                    mStatusText.setText(msg);
                }
             }
		});
	}
}
