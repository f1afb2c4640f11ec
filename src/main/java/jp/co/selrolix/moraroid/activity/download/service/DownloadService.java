/*
 * Keeps a queue of track downloads in a database table through DownloadTrackDao, and downloads one
 * queued track at a time on a worker thread. The worker class is picked by
 * DownloadUtils.isExternal: one for internal storage, one for external storage. Clients bind,
 * register an IDownloadServiceCallback, add or remove queue rows and ask for a start;
 * startDownloadThread picks a row, puts the service in the foreground with notification id 2 and
 * starts a worker built with this service. finishDownloadThread clears the worker references, can
 * delete the finished group, and posts the next start to the main looper, so tracks chain until no
 * startable row is found. The worker references and callback list are static, the references are
 * guarded by one lock object, and the three broadcast methods are synchronized, so within this
 * instance only one beginBroadcast is open at a time.
 */
package jp.co.selrolix.moraroid.activity.download.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;

import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.core.StaticInfo;
import jp.co.selrolix.moraroid.db.TableProfile;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.MoraNotificationManager;

/**
 * ダウンロードサービス
 */
public class DownloadService extends Service {

    /** 非外部ストレージ時のダウンロード用の仮フォルダ */
    private static final String DOWNLOAD_TEMP_DIRECTORY = DownloadService.DOWNLOAD_BASE_DIRECTORY + "/temp";
    /** 外部ストレージのダウンロード用の仮フォルダ */
    private static final String DOWNLOAD_TEMP_DIRECTORY_EXTERNAL = DownloadService.DOWNLOAD_BASE_DIRECTORY + "/temp";
    /** ダウンロードベースフォルダ */
    public static final String DOWNLOAD_BASE_DIRECTORY = "/Download/mora";
    /** アーティスト名フォルダ長さ(短) */
    public static final int MIN_DIR_PATH_PACKAGE_ARTIST = 33;
    /** アーティスト名フォルダ長さ(長) */
    public static final int MAX_DIR_PATH_PACKAGE_ARTIST = 80;
    /** パッケージタイトルフォルダ長さ(短) */
    public static final int MIN_DIR_PATH_PACKAGE_TITLE = 1;
    /** パッケージタイトルフォルダ長さ(長) */
    public static final int MAX_DIR_PATH_PACKAGE_TITLE = 80;
    /** トラックタイトル長さ(短) */
    public static final int MIN_DIR_PATH_TRACK_TITLE = 24;
    /** トラックタイトル長さ(長) */
    public static final int MAX_DIR_PATH_TRACK_TITLE = 80;
    /** 最大パス長(フォルダ名含む) */
    public static final int MAX_DOWN_LOAD_FULL_FILE_PATH = 244;
    /** ウォークマン用、ファイルのスキャン指定アクション */
    public static final String WALKMAN_ACTION_GENIE_MEDIA_SCANNER_SCAN_FILE
            = "com.sony.walkman.database.media.GenieMediaScannerService.ACTION_GENIE_MEDIA_SCANNER_SCAN_FILE";
    /** コールバックの呼び出し種別 : 開始 */
    public static final int UPDATE_BEAN_MESSAGE_START = 1;
    /** コールバックの呼び出し種別 : 進捗 */
    public static final int UPDATE_BEAN_MESSAGE_PROGRESS = 2;
    /** コールバックの呼び出し種別 : 成功 */
    public static final int UPDATE_BEAN_MESSAGE_SUCCESS = 3;
    /** コールバックの呼び出し種別 : 準備 */
    public static final int UPDATE_BEAN_MESSAGE_PREPARE = 4;
    /** コールバックの呼び出し種別 : 送信完了 */
    public static final int UPDATE_BEAN_MESSAGE_SEND_COMPLETE = 5;
    /** コールバックの呼び出し種別 : 個別終了 */
    public static final int UPDATE_BEAN_MESSAGE_COMPLETE = 6;
    /** コールバックの呼び出し種別 : エラー */
    public static final int UPDATE_BEAN_MESSAGE_ERROR = 7;
    /** スレッドロック用オブジェクト */
    private static final Object DOWNLOAD_TRACK_THREAD_LOCK = new Object();
    /** コールバックリスト */
    private static final RemoteCallbackList<IDownloadServiceCallback> mCallbackList
        = new RemoteCallbackList<IDownloadServiceCallback>();
    /** ダウンロード実行ワーカースレッド */
    private static DownloadTrackThread mDownloadTrackThread = null;
    /** ダウンロード実行ワーカースレッド（外部ストレージ用） */
    private static DownloadTrackThreadExternal mDownloadTrackThreadExternal = null;
    /** ダウンロードスレッド実行中フラグ*/
    private boolean mThreadActive = false;
    /** ハンドラ */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /** サービスインターフェースの実装 */
    private IDownloadService.Stub mStub = new IDownloadService.Stub() {

        @Override
        public void addListener(final IDownloadServiceCallback callback) throws RemoteException {
            // Registration goes to the static RemoteCallbackList that every broadcast method below
            // iterates; registering a callback already in the list adds no second entry.
            mCallbackList.register(callback);
        }

        @Override
        public void removeListener(final IDownloadServiceCallback callback) throws RemoteException {
            // Unregistering a callback that was never added returns false from the list, and that
            // result is ignored here.
            mCallbackList.unregister(callback);
        }

        @Override
        public boolean startDownload(final int downloadTrackId, final boolean isForce) throws RemoteException {
            MLog.d("DownloadService.startDownload");
            // The id is a database row id; false is returned with nothing started when a worker of
            // the current storage kind is alive, the row is missing, or, without isForce, the row
            // is not waiting.
            return DownloadService.this.startDownloadThread(downloadTrackId, isForce);
        }

        @Override
        public boolean startDownloadFirst(final boolean isForce) throws RemoteException {
            MLog.d("DownloadService.startDownloadFirst");
            // -1 is the value that makes startDownloadThread take the row at index 0 instead of
            // looking one up by id.
            return DownloadService.this.startDownloadThread(-1, isForce);
        }

        @Override
        public void terminateDownload() throws RemoteException {
            // The lock keeps this from reading a worker reference while startDownloadThread is
            // replacing it or finishDownloadThread is clearing it.
            synchronized (DOWNLOAD_TRACK_THREAD_LOCK) {
                if (DownloadService.mDownloadTrackThread != null) {
                    // Both slots are checked because which slot holds the worker depends on the
                    // storage setting when it was started, which may differ from the current
                    // setting.
                    DownloadService.mDownloadTrackThread.terminate();
                }
                if (DownloadService.mDownloadTrackThreadExternal != null) {
                    DownloadService.mDownloadTrackThreadExternal.terminate();
                }
            }
        }

        @Override
        public boolean isDownloadActive() throws RemoteException {
            // The flag is set before a worker starts and cleared only when no next track follows,
            // so it stays true between chained tracks while the next start is still queued on the
            // main looper.
            return DownloadService.this.mThreadActive;
        }

        @Override
        public void addList(final DownloadTrackListBean iDownloadTrackListBean) throws RemoteException {
            // addList ignores an empty list; otherwise the rows are written and every client gets
            // a fresh list.
            DownloadService.this.addList(iDownloadTrackListBean);
        }

        @Override
        public void requestList() throws RemoteException {
            MLog.d("DownloadService.requestList");
            // The list is not returned here; it reaches the caller, and every other client,
            // through the updateList callback.
            DownloadService.this.broadcastUpdateList();
        }

        @Override
        public int removeListById(final int downloadTrackId) throws RemoteException {
            // Unlike the group removal, this sends no list broadcast; the caller only gets the
            // deleted row count.
            return DownloadService.this.removeListById(downloadTrackId);
        }

        @Override
        public int removeListByDownloadGroupId(final String downloadGroupId) throws RemoteException {
            // true asks for a list broadcast, which is sent only when at least one row was
            // deleted.
            return DownloadService.this.removeListByDownloadGroupId(true, downloadGroupId);
        }

        @Override
        public int clearList() throws RemoteException {
            // Removes only the last logged-in user's rows and empties the internal temp folder;
            // downloaded music files are kept.
            return DownloadService.this.clearList(true);
        }

        @Override
        public void removeNotification() throws RemoteException {
            // This is the same cancel that startDownloadThread performs before each start, here on
            // the client's request.
            new MoraNotificationManager(DownloadService.this).dLNotificationCancel();
        }
    };

    /**
     * 当サービスのインターフェース(IBinder)の取得
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Every client gets the same stub instance, so all bound clients share one queue and one
        // callback list.
        MLog.d("DownloadService.onBind, intent = " + intent.toString());
        return this.mStub;
    }

    /**
     * サービスの生成時処理
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        MLog.d("DownloadService.onCreate");

        // 前回終了時のステータスを初期化する
        final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), true);
        // The DAO is opened before the try so the finally block closes it even when the setup
        // steps throw.
        try  {
            // The base context and Property are loaded first because the log settings on the
            // following lines are read from Property.
            StaticInfo.setBaseContext(this);
            // プロパティー読み込み
            Property.getInstance(this.getBaseContext());
            // MLog設定
            MLog.setLogTag("Mora-r");
            MLog.setLogKind(Property.getLogKind());
            MLog.setDispHeap(Property.getDispHeap());

            // ステータス初期化
            final int dispCount = dao.updateStatusForInit();
            // dispCount is the number of rows updateStatusForInit changed; any nonzero count
            // raises the download error notification.
            if (dispCount > 0) {
                // 何かパッケージの状況が書き変わったらエラー通知出す.
                new MoraNotificationManager(this).dLError();
            }
        } catch (Exception e) {
            // 万が一ここで例外出てもオシマイ
            this.broadcastDoException(-1, e);
        }
        finally {
            dao.close();
        }
        // Exceptions above are only broadcast, so the service is still created when the status
        // reset fails.
        super.onCreate();
    }

    /**
     * 当サービスのインターフェース(IBinder)の解除
     *
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        MLog.d("DownloadService.onUnbind");
        // Returning false means onRebind is not called for later binds; those clients go through
        // onBind again.
        return false;
    }

    /**
     * サービスの廃棄時処理
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        MLog.d("DownloadService.onDestroy");
        // Only logs; the static worker references and callback list are left as they are.
        super.onDestroy();
    }

    /**
     * ダウンロードの仮フォルダのパス取得
     * @param context コンテキスト
     * @param isExternalStorage true:外部ストレージ, false:内部ストレージ
     * @return 仮フォルダのパス
     */
    public static String getTempDirectory(final Context context, final boolean isExternalStorage) {
        // Both temp constants resolve to /Download/mora/temp. The internal case prefixes the
        // storage root, so a root R gives R/Download/mora/temp. The external case keeps the path
        // relative, so it can be walked name by name under a document tree.
        String tempTrackDirectory = DOWNLOAD_TEMP_DIRECTORY;

        if (!isExternalStorage) {
            tempTrackDirectory = "" + DownloadUtils.getStorageRootPath(context);
            tempTrackDirectory += DownloadService.DOWNLOAD_TEMP_DIRECTORY;
        } else {
            tempTrackDirectory = DownloadService.DOWNLOAD_TEMP_DIRECTORY_EXTERNAL;
        }
        return tempTrackDirectory;
    }

    /**
     * 内部ストレージのダウンロードの仮フォルダのクリア
     * @param context コンテキスト
     */
    public static void clearTempDirectory(final Context context) {
        File tempTrackDirectory = null;
        String files[] = null;

        try {
            // Always the internal path, whatever the storage setting; the external temp folder is
            // handled by clearTempDirectoryExternal.
            tempTrackDirectory = new File(DownloadService.getTempDirectory(context, false));

            // File.list returns null when the folder does not exist, and files.length then throws;
            // the catch below logs it, so a missing folder ends in a log entry only.
            files = tempTrackDirectory.list();
            for (int i = 0; i < files.length; i++) {
                // Only direct children are deleted and the temp folder itself stays; File.delete
                // returns false on a non-empty subfolder, so nested content is left.
                final File object = new File(tempTrackDirectory, files[i]);
                // ファイル削除
                object.delete();
            }
        } catch (Exception e) {
            MLog.e("clearTempDirectory() error:" + e.getMessage(), e);
        }
    }

    /**
     * 外部ストレージの場合のダウンロードの仮フォルダのクリア
     * @param context コンテキスト
     */
    public static void clearTempDirectoryExternal(final Context context) {
        // Does nothing when external storage is not in use.
        if (DownloadUtils.isExternal(context)) {
            try {
                // The tree root comes from the stored tree URI string, and the temp path is
                // resolved beneath it one name at a time.
                final DocumentFile tree
                    = DocumentFile.fromTreeUri(context, Uri.parse(DownloadUtils.getExternalRootStringUri(context)));
                DocumentFile nowDf = tree;
                DocumentFile destDf = null;
                final String path = getTempDirectory(context, true);
                // Splitting /Download/mora/temp on "/" gives an empty first segment, then
                // Download, mora and temp; the empty segment is skipped in the loop.
                final String[] splited = path.split("/", 0);
                for (final String s : splited) {
                    if (!s.equals("")) {
                        // findFile looks for a child with that name under the current node; a miss
                        // at any level means the temp folder is absent, so nothing is deleted.
                        final DocumentFile nextDf = nowDf.findFile(s);
                        if (nextDf == null) {
                            // destDf is reset so that a partial match, such as Download/mora
                            // existing without temp, never deletes the parent.
                            destDf = null;
                            break;
                        }
                        destDf = nextDf;
                        nowDf = nextDf;
                    }
                }
                // Unlike the internal version, this deletes the whole temp folder document, not
                // just its children.
                if (destDf != null) {
                    DocumentsContract.deleteDocument(context.getContentResolver(), destDf.getUri());
                }
            } catch (Exception e) {
                MLog.e("clearTempDirectoryExternal() error:" + e.getMessage(), e);
            }
        }
    }

    /**
     * ワーカースレッド開始<br/>
     * @param id 開始するID(-1の場合は先頭)
     * @param isForce trueの場合、ステータスにかかわらず開始
     */
    private boolean startDownloadThread(final int id, final boolean isForce) {
        DownloadTrackBean bean = null;

        // The check and the start run under one lock, so two callers cannot both see no live
        // worker and each start a thread.
        synchronized (DOWNLOAD_TRACK_THREAD_LOCK) {
            // Only the slot for the current storage setting is checked, so a live thread of the
            // other kind does not block a start.
            if (!DownloadUtils.isExternal(this.getApplicationContext())) {
                // スレッド取得
                if (mDownloadTrackThread != null
                        && mDownloadTrackThread.isAlive()) {
                    return false;
                }
            } else {
                // スレッド取得
                if (mDownloadTrackThreadExternal != null
                        && mDownloadTrackThreadExternal.isAlive()) {
                    return false;
                }
            }

            // ステータスバーの"新着ダウンロードあり"表示を消す
            new MoraNotificationManager(this).dLNotificationCancel();

            // DB取得処理
            final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), false);
            try  {
                // -1 selects the first row of the list; any other value is a row id.
                if (id != -1) {
                    bean = dao.getById(id);
                } else {
                    bean = dao.getByIndex(0);
                }
            } catch (Exception e) {
                // 万が一ここで例外出てもオシマイ
                MLog.e("DownloadService.startDownloadThread", e);
                // A DB failure is logged and reported as not started; at this point only the
                // notification cancel has taken effect.
                return false;
            } finally {
                dao.close();
            }
            // DBからデータ取得できたか
            if (bean == null) {
                // A missing id, or an empty queue when -1 was given, ends here with false.
                return false;
            }
            // ステータスチェック
            // 強制でなければ、未ダウンロード(0)以外はNG
            if (!isForce && bean.getStatus() != DownloadTrackBean.STATUS_WAITING) {
                // With isForce, a row in any status is started again.
                return false;
            }

            // startForeground is called only at the start of a chain; later starts keep the id 2
            // notification that progressNotification updates.
            if (!this.mThreadActive) {
                // フォアグラウンド化して進捗通知を表示
                this.startForeground(2,
                        new MoraNotificationManager(this).getDLProgress("", 100, 0));
            }

            // The flag is set before the thread starts, so isDownloadActive does not report idle
            // while the new worker runs.
            this.mThreadActive = true;
            // ワーカースレッドを作成し動作開始
            if (!DownloadUtils.isExternal(this.getApplicationContext())) {
                // 内部ストレージ
                mDownloadTrackThread = new DownloadTrackThread(this, bean);
                // The new reference replaces the old one under the lock, and it is what the
                // isAlive check at the top reads on the next call.
                mDownloadTrackThread.start();
            } else {
                // 外部ストレージ
                mDownloadTrackThreadExternal = new DownloadTrackThreadExternal(this, bean);
                mDownloadTrackThreadExternal.start();
            }
            return true;
        }
    }

    /**
     * 当サービスが保持するワーカースレッドの終了通知
     * @param bean 終了したトラック
     * @param isReleaseDirectory true:同じダウンロードグループをリストから削除
     * @param nextGoDownload true:次のトラックのダウンロードを開始
     */
    public void finishDownloadThread(
            final DownloadTrackBean bean, final boolean isReleaseDirectory, final boolean nextGoDownload) {
        // -1 means no next track; the finally block uses it to decide whether to leave the
        // foreground state.
        int nextDownloadId = -1;

        try {
            // Both references are cleared, not only the one that finished, so the next
            // startDownloadThread finds no live worker of either kind.
            synchronized (DOWNLOAD_TRACK_THREAD_LOCK) {
                mDownloadTrackThread = null;
                mDownloadTrackThreadExternal = null;
            }
            final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), true);
            try {
                //ダウンロード終えた後、リスト内に未ダウンロードトラックが存在する場合
                DownloadTrackListBean list = null;
                if (nextGoDownload) {
                    try {
                        // これ以降処理するもの無いか確認
                        list = dao.getList();
                        // The code treats -1 from getNextId as no next track; an exception while
                        // reading the list also ends the chain.
                        nextDownloadId = list.getNextId(bean.getId());
                    } catch (Exception e) {
                        nextDownloadId = -1;
                    }
                }

                // The group is deleted after the next id is chosen, so that choice was made from a
                // list that still held the finished group.
                if (isReleaseDirectory) {
                    dao.deleteByDownloadGroupId(bean.getDownloadGroupId());
                }
            } finally {
                dao.close();
            }
            //通知
            broadcastUpdateList();
            // 再びスレッドスタート
            if (nextDownloadId != -1) {
                // A final copy is needed because the Runnable captures the id and nextDownloadId
                // is reassigned.
                final int id = nextDownloadId;
                // Posted to the main looper rather than called here, so the next track starts
                // after this method returns and after both worker references were cleared above. A
                // false return (row gone or status not 0) starts nothing and, when no worker is
                // running, ends the chain.
                this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // False can also mean a worker of the current storage kind is already
                            // alive; the null check below then leaves the flag and foreground
                            // state alone.
                            if (!DownloadService.this.startDownloadThread(id, false)) {
                                synchronized (DOWNLOAD_TRACK_THREAD_LOCK) {
                                    // Both references null means nothing was started since the
                                    // post, so the service goes idle and removes the notification.
                                    if (mDownloadTrackThread == null && mDownloadTrackThreadExternal == null) {
                                        DownloadService.this.mThreadActive = false;
                                        DownloadService.this.stopForeground(true);
                                    }
                                }
                            }
                        } catch (final RuntimeException e) {
                            // A runtime failure during the start clears the flag before it is
                            // rethrown on the main thread.
                            DownloadService.this.mThreadActive = false;
                            throw e;
                        }
                    }
                });
            }
        } finally {
            // This also runs when the DAO or broadcast throws; a failure before nextDownloadId was
            // set leaves it at -1, so the service leaves the foreground.
            if (nextDownloadId == -1) {
                this.mThreadActive = false;
                // 未ダウンロード無ければフォアグラウンドを解除し通知を消す
                this.stopForeground(true);
            }
        }
    }

    /**
     * リスト全件クリア
     */
    public int clearList(final boolean isUpdateList) {
        //ダウンロードした音楽ファイルは消さない
        final DownloadTrackDao dao = new DownloadTrackDao(this, true);
        // The count stays 0 when the delete throws or matches no row, and then no list broadcast
        // is sent.
        int delid = 0;
        try  {
            //ダウンロードのテンポラリーファイルだけ削除する
            clearTempDirectory(this);

            // Only rows owned by the last logged-in user are removed.
            delid = dao.deleteByMoraUserId(TableProfile.getLastLoginUser());
        } catch (Exception e) {
            MLog.e("clearList error:" + e.getMessage());
        } finally {
            dao.close();
        }
        // isUpdateList false lets a caller delete without a broadcast; the stub always passes
        // true.
        if (delid > 0) {
            if (isUpdateList) {
                this.broadcastUpdateList();
            }
        }
        return delid;
    }

    /**
     * リスト追加
     */
    public void addList(final DownloadTrackListBean list) {
        // An empty list returns before any DAO is opened and sends no broadcast.
        if (list.size() < 1) {
            return;
        }

        final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), true);
        try  {
            // A DAO exception reaches the caller after the finally closes the DAO, and no
            // broadcast is sent.
            dao.addList(list);
        } finally {
            dao.close();
        }
        this.broadcastUpdateList();
    }

    /**
     * トラックリストの取得
     */
    public DownloadTrackListBean getListByDownloadGroupId(final String downloadGroupId) {
        final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), false);
        try  {
            // Read paths here, like getById and getListForUi, open the DAO with false, while every
            // write path passes true.
            return dao.getListByDownloadGroupId(downloadGroupId);
        } finally {
            dao.close();
        }
    }

    /**
     * 指定IDの削除
     */
    private int removeListById(final int id) {
        final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), true);
        try  {
            // Returns the deleted row count and sends no list broadcast.
            return dao.deleteById(id);
        } finally {
            dao.close();
        }
    }

    /**
     * 指定パッケージIDの削除
     */
    private int removeListByDownloadGroupId(final boolean isUpdateList, final String downloadGroupId) {
        final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), true);
        final int delCnt;
        try  {
            // delCnt is assigned only in the try; if the delete throws, the exception leaves the
            // method and nothing is broadcast.
            delCnt = dao.deleteByDownloadGroupId(downloadGroupId);
        } finally {
            dao.close();
        }
        if (delCnt > 0) {
            if (isUpdateList) {
                this.broadcastUpdateList();
            }
        }
        return delCnt;
    }

    /**
     * DownloadTrackBeanのDBを書き換え
     */
    public void updateDownloadTrackBean(final DownloadTrackBean bean) {
        final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), true);
        try  {
            // Writes the whole bean; status and progress have narrower updates below.
            dao.update(bean);
        } finally {
            dao.close();
        }
    }

    /**
     * DownloadTrackBeanのStatusをDBとして書き換え
     */
    public void updateDownloadTrackBeanStatus(
            final DownloadTrackBean bean, final int status, final int error) {
        // The bean is updated first and the DB gets the values read back from it, so memory and
        // table hold the same status and error.
        bean.setStatus(status, error);

        final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), true);
        try  {
            dao.updateStatus(bean.getId(), bean.getStatus(), bean.getError());
        } finally {
            dao.close();
        }
    }

    /**
     * DownloadTrackBeanのStatusをエラーコードERROR_SYSTEMで書き換え(上記関数簡略化用)
     */
    public void updateDownloadTrackBeanStatus(final DownloadTrackBean bean, final int status) {
        // ERROR_SYSTEM fills in the error code for callers that give only a status.
        this.updateDownloadTrackBeanStatus(bean, status, DownloadTrackBean.ERROR_SYSTEM);
    }

    /**
     * DownloadTrackBeanListBeanに含まれるトラック全てのStatusをDB上更新
     */
    public void updateDownloadTrackListBeanStatus(
            final DownloadTrackListBean beans, final int status, final int error) {
        // The empty string marks that no group id has been seen yet.
        String downloadGroupId = "";

        for (DownloadTrackBean bean : beans.getList()) {
            // The first bean sets the group id and each later one must match it; a mixed list
            // throws before any bean or row changes.
            if ("".equals(downloadGroupId)) {
                downloadGroupId = bean.getDownloadGroupId();
            } else if (!downloadGroupId.equals(bean.getDownloadGroupId())) {
                // パッケージIDが異なれば例外
                throw new IllegalArgumentException("PurchaseID error");
            }
        }
        // An empty list, or beans whose group id is empty, return here without a DB write.
        if ("".equals(downloadGroupId)) {
            return;
        }

        for (DownloadTrackBean bean : beans.getList()) {
            // The in-memory beans are changed too, so holders of this list see the new status
            // without reloading.
            bean.setStatus(status, error);
        }

        final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), true);
        try  {
            // A single update by group id, so every row of that group gets the status and
            // error, including rows not in the list passed in.
            dao.updateStatusByDownloadGroupId(downloadGroupId, status, error);
        } finally {
            dao.close();
        }
    }

    /**
     * 上記関数簡略化用
     * @param beans トラックリストビーン
     * @param status ステータス
     */
    public void updateDownloadTrackListBeanStatus(final DownloadTrackListBean beans, final int status) {
        // Shorthand that records ERROR_SYSTEM as the error code.
        this.updateDownloadTrackListBeanStatus(beans, status, DownloadTrackBean.ERROR_SYSTEM);
    }

    /**
     * DownloadTrackBeanのProgressをDB上更新
     */
    public void updateDownloadTrackBeanProgress(final DownloadTrackBean bean, final int progress) {
        // Same order as the status update: the bean first, then the value read back from it is
        // written by row id.
        bean.setProgress(progress);
        final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), true);
        try {
            dao.updateProgress(bean.getId(), bean.getProgress());
        } finally {
            dao.close();
        }
    }

    /**
     * Activity側への通知
     */
    public synchronized void broadcastUpdateBean(final int msg, final DownloadTrackBean bean) {
        // Progress messages are frequent and are not logged.
        if (msg != UPDATE_BEAN_MESSAGE_PROGRESS) {
            MLog.d("DownloadService.broadcastUpdateBean, id = " + bean.getId());
        }
        try {
            // beginBroadcast returns the number of reachable callbacks and must be paired with
            // finishBroadcast, which the inner finally ensures.
            final int cnt = mCallbackList.beginBroadcast();
            try {
                for (int i = 0; i < cnt; i++) {
                    // An exception from any callback leaves the loop and is logged by the outer
                    // catch.
                    mCallbackList.getBroadcastItem(i).updateBean(msg, bean);
                }
            } finally {
                try {
                    // The separate catch logs a finishBroadcast failure here instead of letting it
                    // replace an exception from the loop.
                    mCallbackList.finishBroadcast();
                } catch (Exception e2) {
                    MLog.e("DownloadService.broadcastUpdateBean", e2);
                }
            }
        } catch (Exception e) {
            MLog.e("DownloadService.broadcastUpdateBean", e);
        }
    }

    /**
     * Activity側への通知
     */
    public synchronized void broadcastUpdateList() {
        MLog.d("DownloadService.broadcastUpdateList");
        // If getListForUi throws, beans stays null, the broadcast is skipped and the exception is
        // logged below.
        DownloadTrackListBean beans = null;
        try {
            final DownloadTrackDao dao = new DownloadTrackDao(this.getApplicationContext(), false);
            try {
                beans = dao.getListForUi();
            } finally {
                dao.close();
            }
            try {
                // Broadcasts cannot nest, so the broadcast methods are synchronized: download
                // threads and the main thread take turns.
                final int cnt = mCallbackList.beginBroadcast();
                for (int i = 0; i < cnt; i++) {
                    // Every client gets the same list object in one pass.
                    mCallbackList.getBroadcastItem(i).updateList(beans);
                }
            } finally {
                mCallbackList.finishBroadcast();
            }

        } catch (Exception e2) {
            MLog.e("DownloadService.broadcastUpdateList", e2);
        }
    }

    /**
     * Activity側への例外通知
     */
    public synchronized void broadcastDoException(final int downloadTrackId, final Exception exception) {

        // A null message prints as "null" through string concatenation.
        MLog.d("DownloadService.broadcastDoException, id = " + downloadTrackId + ", exception = " + exception.getMessage());

        ByteArrayOutputStream baos = null;
        ObjectOutputStream obs = null;
        try {
            baos = new ByteArrayOutputStream();
            obs = new ObjectOutputStream(baos);
            // The exception goes out as Java-serialized bytes that a client can rebuild with
            // ObjectInputStream; if writeObject throws on a non-serializable part, the catch logs
            // it and no client is notified.
            obs.writeObject(exception);
            final byte[] buffer = baos.toByteArray();
            try {
                final int count = mCallbackList.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    mCallbackList.getBroadcastItem(i).doException(downloadTrackId, buffer);
                }
            } finally {
                mCallbackList.finishBroadcast();
            }
        } catch (Exception e2) {
            MLog.e("DownloadService.broadcastDoException", e2);
        } finally {
            try {
                if (obs != null) {
                    // Closing only releases in-memory streams, and close failures are ignored.
                    obs.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e3) {
            }
        }
    }

    /**
     * プログレスステータスバー通知
     */
    public void progressNotification(final DownloadTrackBean bean, final DownloadTrackListBean tree) {
        String notificationTitle = "";

        try {
            // The group's package bean in tree computes the shown progress from the track's
            // progress, displayed against a maximum of 100; a missing package bean throws here and
            // the catch only logs it, leaving the previous notification.
            final int mProgressNotification = tree.getDownloadPackageBean(bean.getDownloadGroupId()).getProgress(
                    bean.getProgress());

            // Kind 2 or a selected-track download shows the track title; any other case shows the
            // package title.
            if (bean.getKind() == 2
                    || bean.getSelectTrackDownloadFlg() == 1) {
                notificationTitle = bean.getTitle();
            } else {
                notificationTitle = bean.getPackageTitle();
            }

            // startForeground with the same id 2 replaces the existing notification rather than
            // adding one, which is how progress updates are shown.
            this.startForeground(2, new MoraNotificationManager(this)
                    .getDLProgress(notificationTitle, 100, mProgressNotification));

        } catch (Exception e) {
            MLog.e(e.getMessage(), e);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_NOT_STICKY keeps the system from restarting the service after its process is
        // killed; downloads resume only when a client binds and asks for a start.
        return Service.START_NOT_STICKY;
    }

}
