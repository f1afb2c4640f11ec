/*
 * Handles JavaScript alert() calls from a WebView, treating any message wrapped as "<MJI:...:>" as
 * an app command rather than a dialog. onJsAlert confirms the alert at once and posts the parsing
 * to a main-looper Handler, where the message is split on colons: field 1 picks the action and the
 * later fields are its arguments. Actions open screens, queue a search-history entry, show store
 * or update dialogs, set notice flags in StaticInfo, or start a trial download. For a trial
 * download, the built DownloadTaskData is held in a field until an optional Wi-Fi prompt ends in
 * startDownloadDialogFragment. Any other alert falls through to the default WebChromeClient
 * handling.
 */
package jp.co.selrolix.moraroid.webkit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.lang.ref.WeakReference;

import jp.co.selrolix.moraroid.activity.account.AccountSigninInput;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.activity.init.InitAction;
import jp.co.selrolix.moraroid.activity.init.InitSplash;
import jp.co.selrolix.moraroid.activity.menu.PurchaseHistory2;
import jp.co.selrolix.moraroid.activity.music.MusicPackage;
import jp.co.selrolix.moraroid.activity.music.MusicTop;
import jp.co.selrolix.moraroid.activity.preferences.SelectDataStorageLocation;
import jp.co.selrolix.moraroid.activity.search.Discography;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.fragment.dialog.CheckBoxDialogFragment;
import jp.co.selrolix.moraroid.intentservice.AddSearchHistoryIntentService;
import jp.co.selrolix.moraroid.kgw.data.DownloadTaskData;
import jp.co.selrolix.moraroid.kgw.fragment.dialog.DownloadDialogFragment;
import jp.co.selrolix.moraroid.task.WiFiConnectTask;
import jp.co.selrolix.moraroid.util.Base64Converter;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moraroid.worker.AddSearchHistoryWorker;
import jp.co.selrolix.moratouch.R;

public class MjiWebChromeClient extends WebChromeClient {
	/**
	 * The prefix and postfix frame a command, and both stay in the split result: "<MJI:top:>"
	 * splits to ["<MJI", "top", ">"], so field 0 is the prefix and the last field is ">". Because
	 * arguments are read back through Uri.decode, an RFC 3986 decoder or Base64, a colon inside a
	 * value must arrive encoded, or it would split into extra fields.
	 */
	private static final String MJI_PREFIX = "<MJI:";
	private static final String MJI_POSTFIX = ":>";
	private static final String MJI_EXIT = "exit";
	private static final String MJI_TOP = "top";
	private static final String MJI_PACKAGE = "package";
	private static final String MJI_ARTIST = "artist";
	/**
	 * Each command name is compared with field 1 of the split message, using exact, case-sensitive
	 * equals.
	 */
	private static final String MJI_ADD_SEARCH_HISTORY = "addSearchHistory";
	private static final String MJI_GOOGLE_PLAY = "googlePlay";
	private static final String MJI_MORA_TRIAL_DOWNLOAD = "moraTrialDownload";
	private static final String MJI_OPEN_BROWSER = "openBrowser";
	private static final String MJI_NOTICE_NEXT = "closeNotice";
	private static final String MJI_NOT_NOTICE_DISPLAY_NEXT = "notNoticeDisplayNext";

	/**
	 * The weak reference does not keep the activity reachable; every action calls get() on it, and
	 * only startDownloadDialogFragment checks the result for null.
	 */
	private WeakReference<MoraActivity> mWeakReferenceActivity = null;
	/**
	 * Bound to the main looper, so posted commands run on the UI thread after onJsAlert has
	 * returned. That is where activities, dialogs and fragment transactions are started.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by trialDownload and read later by startDownloadDialogFragment, possibly only after a
	 * Wi-Fi dialog or connection task completes; a newer trial download overwrites it.
	 */
	private DownloadTaskData mDownloadTaskData = null;
	private Intent mLaunchIntent = null;

	public MjiWebChromeClient(MoraActivity activity) {
		super();
		mWeakReferenceActivity = new WeakReference<MoraActivity>(activity);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
		// A null message, or one missing either marker, is not a command and takes the default
		// path below.
		if((message != null) && message.startsWith(MJI_PREFIX) && message.endsWith(MJI_POSTFIX)) {
			// モラアプリ用命令を示す<MJI:で始まり、:>で終わる文字列だった場合
			// 解析処理を行う
			try {
				// The work is deferred rather than run inside the WebView callback, so the alert
				// can be confirmed and true returned immediately.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// For example, "<MJI:artist:12:>" gives ["<MJI", "artist", "12", ">"],
							// so params.length is 4 and the artist branch's check of more than 2
							// passes.
							String[] params = message.split(":");
							if(MJI_EXIT.equals(params[1])) {
								// 処理：バックキー押下
								// パラメータ
								// [0] 固定（プレフィックス）
								// [1] 固定（exit）
								exit();
							} else if(MJI_TOP.equals(params[1])) {
								// 処理：宣伝画像クリック（TOP）
								// パラメータ
								// [0] 固定（プレフィックス）
								// [1] 固定（top）
								top();
							} else if(MJI_PACKAGE.equals(params[1])) {
								// 処理：宣伝画像クリック（楽曲パッケージ）
								// パラメータ
								// [0] 固定（プレフィックス）
								// [1] 固定（package）
								// [2] 楽曲パッケージ情報.パッケージidをモラAPIのテキスト欄に表示しているURL
								// [3] 楽曲パッケージ情報.素材ID
								if(params.length > 3) {
									// The length check only ensures fields 2 and 3 exist;
									// goPackage still parses field 3 as an int, and a failure
									// lands in the catch below.
									goPackage(params);
								} else {
									// パラメータ不備として何もしない
								}
							} else if(MJI_ARTIST.equals(params[1])) {
								// 処理：宣伝画像クリック（アーティスト）
								// パラメータ
								// [0] 固定（プレフィックス）
								// [1] 固定（artist）
								// [2] アーティスト情報.アーティストID
								if(params.length > 2) {
									goArtist(params);
								} else {
									// パラメータ不備として何もしない
								}
							} else if(MJI_ADD_SEARCH_HISTORY.equals(params[1])) {
								// 処理：アーティスト一覧画面から遷移
								// パラメータ
								// [0] 固定（プレフィックス）
								// [1] 固定（addSearchHistory）
								// [2] 履歴タイトル
								if(params.length > 2) {
									addSearchHistory(params);
								} else {
									// パラメータ不備として何もしない
								}
							} else if(MJI_GOOGLE_PLAY.equals(params[1])) {
								// 処理：GooglePlay遷移
								// パラメータ
								// [0] 固定（プレフィックス）
								// [1] 固定（googlePlay）
								// [2] ダイアログタイトル
								// [3] ダイアログメッセージ
								// [4] ダイアログボタン
								// [5] 遷移先アプリのパッケージ名
								if(params.length > 5) {
									googlePlay(params);
								} else {
									// パラメータ不備として何もしない
								}
							} else if(MJI_MORA_TRIAL_DOWNLOAD.equals(params[1])) {
								// 処理：試聴用ダウンロード（mora会員用）
								// パラメータ
								// [0] 固定（プレフィックス）
								// [1] 固定（moraTrialDownload）
								// [2] URLエンコード後のcontent_id
								// [3] URLエンコード後のcontent_name
								// [4] URLエンコード後のfilepass
								// [5] Base64エンコード後のartist_name
								// [6] Base64エンコード後のalbum_name
								// [7] filesize
								// [8] Base64エンコード後のimage_url
								// [9] Base64エンコード後のcopyright
								if(params.length > 10) {
									// Reached only with at least 11 fields; trialDownload reads
									// fields 2 to 9.
									trialDownload(params);
								} else {
									// パラメータ不備として何もしない
								}
							} else if(MJI_OPEN_BROWSER.equals(params[1])) {
								// 処理：ブラウザ遷移
								// パラメータ
								// [0] 固定（プレフィックス）
								// [1] 固定（openBrowser）
								// [2] URLエンコード後のurl
								if(params.length > 2) {
									openBrowser(params);
								} else {
									// パラメータ不備として何もしない
								}
							} else if(MJI_NOTICE_NEXT.equals(params[1])) {
								// 処理：お知らせ表示の遷移
								// パラメータ
								// [0] 固定（プレフィックス）
								// [1] 固定（closeNotice）
								goNoticeNext();
							} else if(MJI_NOT_NOTICE_DISPLAY_NEXT.equals(params[1])) {
								// 処理：次回以降お知らせ画面を表示しないためのフラグ変更処理
								// パラメータ
								// [0] 固定（プレフィックス）
								// [1] 固定（notNoticeDisplayNext）
								//     [2]については以下の二通りの型となる
								// [2] true
								// [2] false
								if(params.length>2){
									// Only the exact strings "true" and "false" are acted on, and
									// only when a fourth field is present. Any other value changes
									// nothing, and a non-numeric id makes parseLong throw into the
									// catch below.
									if(params[2].equals("true")){
										// パラメータ
										// [0] 固定（プレフィックス）
										// [1] 固定（notNoticeDisplayNext）
										// [2] true
										// [3] お知らせid
										if(params.length > 3) {
											// 次回以降表示しない時にtrueになるフラグをtrueにさせる
											StaticInfo.setNotWebViewNoticeDisplayNextFlag(true);
											// 現在表示中のお知らせidをStaticInfoにセットする
											StaticInfo.setWebViewNoticeId(Long.parseLong(params[3]));
										}
									}else if(params[2].equals("false")){
										// パラメータ
										// [0] 固定（プレフィックス）
										// [1] 固定（notNoticeDisplayNext）
										// [2] false
										// [3] お知らせid
										if(params.length > 3) {
											// 次回以降表示しない時にtrueになるフラグをfalseにさせる
											StaticInfo.setNotWebViewNoticeDisplayNextFlag(false);
											// 現在表示中のお知らせidをStaticInfoにセットする
											StaticInfo.setWebViewNoticeId(Long.parseLong(params[3]));
										}
									}
								}
							} else {
								// 未定義
								// アプリの更新をすべき
								MLog.d("Unknown Param message:" + message);
								// A well-framed command with an unrecognised name shows the
								// app-update dialog instead of being ignored.
								unknown();
							}
						} catch(Exception e) {
							// A parse or index error ends only this one command with a log entry;
							// the page gets no signal, because the alert was already confirmed.
							MLog.e(e.getMessage(), e);
						}
					}
				});
			} finally {
				// Confirming in finally resolves the page's alert() even if posting fails, and
				// returning true stops WebView from showing its own dialog.
				result.confirm();
			}
			return true;
		} else {
			// モラアプリ用命令ではないので、親クラスの処理を実施する
			return super.onJsAlert(view, url, message, result);
		}
	}

	/**
	 * アプリ終了
	 */
	private void exit() {
		// Records in Property that the application should exit, then finishes only this activity.
		Property.setNeedExitApplication(true);
		mWeakReferenceActivity.get().finish();
	}

	/**
	 * TOP画面への遷移
	 */
	private void top() {
		MoraActivity activity = mWeakReferenceActivity.get();
		Intent intent = new Intent(activity, MusicTop.class);
		// With CLEAR_TOP, if MusicTop is already in the task, the activities above it are closed;
		// the current activity is then finished as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * 楽曲パッケージ画面への遷移
	 * @param params 解析済みパラメータ
	 */
	private void goPackage(String[] params) {
		MoraActivity activity = mWeakReferenceActivity.get();
		// Field 2 is URL-decoded into the package URL. Field 3 must be a decimal int, or parseInt
		// throws a NumberFormatException that the caller's catch logs.
		String url = Uri.decode(params[2]);
		int materialNo = Integer.parseInt(params[3]);
		Intent intent = new Intent(activity, MusicPackage.class);
		intent.putExtra("packageurl", url);
		intent.putExtra("materialno", materialNo);
		activity.startActivity(intent);
	}

	/**
	 * アーティスト一覧画面への遷移
	 * @param params 解析済みパラメータ
	 */
	private void goArtist(String[] params) {
		MoraActivity activity = mWeakReferenceActivity.get();
		// Field 2 is parsed as an int and passed straight to Discography.start.
		int type = Integer.parseInt(params[2]);
		Discography.start(activity, type);
	}

	/**
	 * 検索履歴を追加
	 * @param params 解析済みパラメータ
	 */
	private void addSearchHistory(String[] params) {
		MoraActivity activity = mWeakReferenceActivity.get();
		String title = Uri.decode(params[2]);
		// On API 30 and above, the keyword goes into a one-time WorkManager request; below that,
		// it goes into an extra on a started service. Each key string must match what its
		// receiving worker or service reads.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Android 11(API30)以降
			Data inputData = new Data.Builder().
				putString("WORKER_PARAM_KEYWORD", title).
				build();
			WorkRequest request = new OneTimeWorkRequest.Builder(AddSearchHistoryWorker.class).
				setInputData(inputData).
				build();
			// The application context is used, so the queued work is not tied to this activity
			// instance.
			WorkManager.getInstance(activity.getApplicationContext()).enqueue(request);
		} else {
			// Android 11(API30)未満
			Intent addHistoryIntent = new Intent(StaticInfo.getBaseContext(), AddSearchHistoryIntentService.class);
			addHistoryIntent.putExtra("INTENT_PARAM_KEYWORD", title);
			activity.startService(addHistoryIntent);
		}
	}

	/**
	 * ダイアログを表示
	 * @param params 解析済みパラメータ
	 */
	private void googlePlay(String[] params) {
		MoraActivity activity = mWeakReferenceActivity.get();
		// Fields 2 to 5 are URL-decoded and passed in order as the dialog title, message, button
		// label and target package name.
		activity.googlePlayDialog(Uri.decode(params[2]), Uri.decode(params[3]), Uri.decode(params[4]),
			Uri.decode(params[5]));
	}

	/**
	 * アプリ内ダウンロード
	 * @param params 解析済みパラメータ
	 */
	private void trialDownload(String[] params) {
		MoraActivity activity = mWeakReferenceActivity.get();
		try {
			// ダウンロード中は開始を拒否する
			if (DownloadUtils.checkDownloadList(activity.getApplicationContext())) {
				activity.showAlertDialog(
					0,
					null,
					activity.getString(R.string.KGW_NOT_START_WHILE_DOWNLOADING),
					activity.getString(R.string.COMMON_STR_OK),
					null,
					true,
					new AlertDialogFragment.AlertDialogListener() {

						@Override
						public void onAlertDialogPositiveClick() {
							// OK
							activity.closeFragmentDialog();
						}

						@Override
						public void onAlertDialogNegativeClick() {
							activity.closeFragmentDialog();
						}

						@Override
						public void onAlertDialogCancel(){
						}

					});
				return;
			}

			// 保存先が外部ストレージかどうか
			Boolean isExternal = DownloadUtils.isExternal(activity.getApplicationContext().getApplicationContext());
			// The root path is read even for internal storage and is passed to DownloadTaskData in
			// either case.
			String rootPath = DownloadUtils.getExternalRootStringUri(activity.getApplicationContext().getApplicationContext());
			if (isExternal) {

				// ルートURI発行
				DocumentFile documentChildDir = DocumentFile.fromTreeUri(
					activity.getApplicationContext(),
					Uri.parse(rootPath));

				// An external root that cannot be opened as a tree URI, or no longer exists,
				// blocks the download. The user is instead offered the storage-location settings
				// screen.
				if (documentChildDir == null || !documentChildDir.exists()) {

					activity.showAlertDialog(
						0,
						activity.getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_TITLE_CANTACCESS),
						activity.getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_MSG_CANTACCESS),
						activity.getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_OK),
						activity.getString(R.string.DOWNLOAD_DIALOG_EXTERNAL_CANCEL),
						true,
						new AlertDialogFragment.AlertDialogListener() {

							@Override
							public void onAlertDialogPositiveClick() {
								// 設定へ遷移
								Intent intent = new Intent(activity, SelectDataStorageLocation.class);
								// NEW_TASK is required because the activity is started from the
								// application context rather than from an activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.getApplicationContext().startActivity(intent);
								activity.closeFragmentDialog();
							}

							@Override
							public void onAlertDialogNegativeClick() {
								// キャンセル
								activity.closeFragmentDialog();
							}

							@Override
							public void onAlertDialogCancel(){
								// キャンセル
								activity.closeFragmentDialog();
							}
						});

					// 動作拒否
					return;
				}
			}
			String contentId = Uri.decode(params[2]);
			String contentName = Uri.decode(params[3]);
			// The file path uses the RFC 3986 decoder rather than Uri.decode, while fields 5, 6, 8
			// and 9 are Base64-decoded as UTF-8.
			String filepass = Util.urlDecodeRFC_3986(params[4]);
			String artistName = Base64Converter.base64Decode(params[5], "UTF-8");
			String albumName = Base64Converter.base64Decode(params[6], "UTF-8");
			int fileSize = Integer.parseInt(params[7]);
			String imageUrl = Base64Converter.base64Decode(params[8], "UTF-8");
			String copyright = Base64Converter.base64Decode(params[9], "UTF-8");
			// It is built before any Wi-Fi prompt, so every later path can start the download
			// dialog from the stored field.
			mDownloadTaskData = new DownloadTaskData(activity.getApplicationContext(),
				contentId, null, imageUrl, contentName,
				artistName, 1, albumName, artistName,
				isExternal,
				rootPath);
			mDownloadTaskData.setUrl(filepass);

			// WiFiConnectTask.isShowWiFiDialog decides whether to ask about Wi-Fi first; otherwise
			// the download dialog opens straight away.
			if(WiFiConnectTask.isShowWiFiDialog(activity)) {
				// WiFiに接続する確認ダイアログ表示
				showWiFiConnectDialog(false);
			} else {
				// DL中待受画面DialogFragment起動
				startDownloadDialogFragment();
			}
		} catch(Exception e) {
			MLog.e(e.getMessage(), e);
		}
	}

	/**
	 * WiFiをONにするか確認するダイアログ
	 * @param retry リトライ時(WiFiへの接続がうまくいかなかった場合)はtrue）
	 */
	private void showWiFiConnectDialog(boolean retry) {
		MoraActivity activity = mWeakReferenceActivity.get();
		// A retry shows a plain yes/no dialog, while the first prompt has a "don't show again"
		// checkbox.
		if(retry) {
			activity.showAlertDialog(0,
				activity.getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE_RETRY),
				activity.getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG_RETRY),
				activity.getString(R.string.COMMON_STR_OK_JP),
				activity.getString(R.string.COMMON_STR_NO_JP),
				true,
				new AlertDialogFragment.AlertDialogListener() {

					@Override
					public void onAlertDialogPositiveClick() {
						connectWiFiYes();
					}

					@Override
					public void onAlertDialogNegativeClick() {
						connectWiFiNo();
					}

					@Override
					public void onAlertDialogCancel(){
					}

			});
		} else {
			activity.showCheckBoxDialog(0,
				activity.getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_TITLE),
				activity.getString(R.string.DOWNLOAD_LIST_DIALOG_WIFI_MSG),
				activity.getString(R.string.COMMON_STR_NOT_DISPLAY_AGAIN),
				activity.getString(R.string.COMMON_STR_OK_JP),
				activity.getString(R.string.COMMON_STR_NO_JP),
				true,
				new CheckBoxDialogFragment.CheckBoxDialogListener() {

					@Override
					public void onCheckBoxDialogPositiveClick(boolean isCheck) {
						// チェックボックスの結果をSharedPrefに保存
						Property.setViewHiresWiFiConnectDialog(!isCheck);
						connectWiFiYes();
					}

					@Override
					public void onCheckBoxDialogNegativeClick(boolean isCheck) {
						// チェックボックスの結果をSharedPrefに保存
							Property.setViewHiresWiFiConnectDialog(!isCheck);
						connectWiFiNo();
					}

					@Override
					public void onCheckBoxDialogCancel(){
					}

			});
		}
	}

	/**
	 * WiFiに接続メソッド
	 */
	private void connectWiFiYes() {
		// On API 29 and above, the connectivity settings panel is opened with request code 3, and
		// the download dialog starts at once without waiting for a result.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Android 10以降の場合
			Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
			MoraActivity activity = mWeakReferenceActivity.get();
			activity.startActivityForResult(panelIntent, 3);
			// DL中待受画面DialogFragment起動
			startDownloadDialogFragment();
		} else {
			// Android 10未満の場合
			MoraActivity activity = mWeakReferenceActivity.get();
			// Below API 29, the task's callback decides the next step: success opens the download
			// dialog, and failure shows the retry dialog.
			WiFiConnectTask task = new WiFiConnectTask(activity, new WiFiConnectTask.WiFiConnectTaskCallback() {

				@Override
				public void onSucceed() {
					// DL中待受画面DialogFragment起動
					startDownloadDialogFragment();
				}

				@Override
				public void onFailed() {
					// 失敗（タイムアウトなど）の場合は、Retry処理へ
					// WiFiをONにするか確認するダイアログ（retry時）を表示する
					showWiFiConnectDialog(true);
				}
			});
			task.execute();
		}
	}

	/**
	 * WiFiに接続しない場合の処理
	 */
	private void connectWiFiNo() {
		// DL中待受画面DialogFragment起動
		startDownloadDialogFragment();
	}

	/**
	 * ダウンロード中ダイアログの開始
	 */
	private void startDownloadDialogFragment() {
		try {
			MoraActivity activity = mWeakReferenceActivity.get();
			// Nothing is shown if the activity is gone or no download data has been built.
			if(activity != null && mDownloadTaskData != null) {
				// ダウンロード中ダイアログの起動
				DownloadDialogFragment frg = DownloadDialogFragment.newInstance(mDownloadTaskData);
				FragmentManager fm = activity.getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// The dialog fragment is added with no container view and no tag.
				transaction.add(frg, null);
				// commitAllowingStateLoss does not throw when the activity has already saved its
				// state, such as after returning from the settings panel; the added dialog may
				// then be missing after a restore.
				transaction.commitAllowingStateLoss();
			}
		} catch(Exception e) {
			MLog.e(e.getMessage(), e);
		}
	}

	/**
	 * ブラウザを起動
	 * @param params 解析済みパラメータ
	 */
	private void openBrowser(String[] params) {
		String url = Uri.decode(params[2]);
		MoraActivity activity = mWeakReferenceActivity.get();
		// The decoded URL is opened with ACTION_VIEW. If no app handles it, startActivity throws,
		// and the catch in onJsAlert logs the error.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * 遷移実施
	 */
	private void goNoticeNext() {
		// 次の画面へ遷移
		final MoraActivity activity = mWeakReferenceActivity.get();
		// The next screen is chosen here only on phones when no caller is waiting for a result;
		// otherwise, the calling splash screen does the navigation.
		if(!InitSplash.isTabletMode && activity.getCallingActivity() == null) {
			// スマートフォン用の画面の場合（結果を待つ起動元のスプラッシュがあれば、遷移はスプラッシュが行う）
			try {
				// A logged-in user goes to purchase history, and anyone else goes to the sign-in
				// screen.
				if(InitAction.isLoginFinish()) {
					// ログイン済みの場合は購入履歴へ
					PurchaseHistory2.start(activity);
				} else {
					// ログイン前の場合は認証画面を起動
					activity.startActivity(new Intent(activity, AccountSigninInput.class));
				}
			} catch(Exception e) {
				MLog.e(e.getMessage(), e);
			}
		}
		// In every case, RESULT_OK is set and this activity finishes, so a caller waiting for a
		// result carries on.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

	/**
	 * 未処理定義
	 */
	private void unknown() {
		final MoraActivity activity = mWeakReferenceActivity.get();
		// The fixed package name is passed as the store target, so the dialog offers to update the
		// app.
		activity.googlePlayDialog(activity.getString(R.string.DIALOG_BTN_STR_APP_UPDATE_TITLE),
			activity.getString(R.string.DIALOG_BTN_STR_APP_UPDATE_MSG),
			activity.getString(R.string.DIALOG_BTN_STR_APP_UPDATE_GO), "jp.co.selrolix.moratouch");
	}

}
