/*
 * Downloads one track of a download group over HTTP into a temporary document on the external SD
 * card through the Storage Access Framework. Once every track in the group has succeeded, it
 * renames and moves each temporary document into its final folder and reports completion to the
 * server. run drives the whole sequence: connectServer opens the connection and follows one
 * redirect, a loop streams the bytes into the temp document, and moraFileFilter rewrites the
 * leading bytes. The group phase then uses renameTempFile, sendDownloadComplete and
 * walkmanMediaScan. The group's DownloadTrackListBean is shared with DownloadService, so whichever
 * thread finds isAllSuccess true after storing its own track moves and reports every track in the
 * group.
 */
package jp.co.selrolix.moraroid.activity.download.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean;
import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.bean.meta.DownloadCompleteParamBean;
import jp.co.selrolix.moraroid.bean.meta.DownloadCompleteResBean;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.MoraNotificationManager;
import jp.co.selrolix.moraroid.util.Util;

/**
 * Each instance handles one DownloadTrackBean. Start it once, and call terminate from another
 * thread to stop it early.
 */
public class DownloadTrackThreadExternal extends Thread {
    /**
     * Outcome codes held in run's local result. FAILURE covers any error. SUCCESS means this track
     * is stored but the group is not yet all successful. COMPLETE means the whole group was moved
     * and reported. The outer finally uses them to pick the finishDownloadThread flags and whether
     * the temp directory is cleared.
     */
    private static final int RESULT_FAILURE = 0;
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_COMPLETE = 2;

    /**
     * Size of both the read array and the BufferedInputStream, so one pass of the download loop
     * writes at most 4096 bytes.
     */
    private static final int BUFFER_LENGTH = 4096;
    /**
     * Sets the progress interval in reads. With a 12,288,000-byte body, progressByte is 12,288,000
     * / (4096 * 30) = 100, so an update goes out every 100 reads, about 30 updates when every read
     * fills the buffer.
     */
    private static final int PROGRESS_STEP = 30;
    /**
     * Upper bound of the leading region moraFileFilter rewrites: 3 * 1024 = 3072 bytes.
     */
    private static final int MORAFILTER_REPLACE_BYTE = 3*1024;

    private DownloadService mDownloadService = null;
    private DownloadTrackBean mDownloadTrackBean = null;
    /**
     * Group list looked up by the track's group id. Its isFinalTrack, set, isAllSuccess and
     * getList calls decide whether this thread also runs the move and completion phase for the
     * whole group.
     */
    private DownloadTrackListBean mDownloadTrackListBean = null;
    private MediaScannerConnection mMediaScannerConnection;

    /**
     * Volatile so a terminate call from another thread is seen by the download loop, which checks
     * the flag on every pass.
     */
    private volatile boolean mTerminate = false;
    /**
     * Error code stored with STATUS_ERROR. run resets it to ERROR_SYSTEM, and every other
     * assignment is followed directly by a throw, so an exception not raised on purpose is
     * reported as ERROR_SYSTEM.
     */
    private int mError = DownloadTrackBean.ERROR_SYSTEM;

    /**
     * Opened and replaced by connectServer, read for length and stream by run, and finished in
     * run's inner finally.
     */
    private MoraHttpController mHttpController = null;
    /**
     * Set by connectServer before run builds the temp file name from it.
     */
    private String mContentUrl = null;

    /**
     * The group list is fetched here rather than in run, so DownloadService must already hold the
     * list for this track's group id when the thread is created.
     */
    public DownloadTrackThreadExternal(DownloadService downloadService, DownloadTrackBean downloadTrackBean) {
        mDownloadService = downloadService;
        mDownloadTrackBean = downloadTrackBean;
        mDownloadTrackListBean = mDownloadService.getListByDownloadGroupId(mDownloadTrackBean.getDownloadGroupId());

    }

    /**
     * Only raises the flag. The thread notices it at the check before the SD access test or at the
     * next loop pass, then fails with ERROR_TERMINATED, and the inner finally deletes the temp
     * document.
     */
    public void terminate() {
        mTerminate = true;
    }

    /**
     * Opens the document twice through the content resolver, once read-only and once read-write.
     * It reads up to 3072 bytes from offset 0, XORs each with 0xff and writes them back at offset
     * 0, so the document's length stays the same. XOR with 0xff undoes itself, so two passes over
     * the same bytes restore them; run calls this once on the temp document and once on the moved
     * one. Failures are logged and rethrown after every channel, stream and descriptor is closed.
     */
    public static void moraFileFilter(Context context, Uri saveFilePath) throws Exception{

        ParcelFileDescriptor pdRead = context.getContentResolver().openFileDescriptor(saveFilePath, "r");
        ParcelFileDescriptor pdWrite = context.getContentResolver().openFileDescriptor(saveFilePath, "rw");
        FileInputStream fisRead = new FileInputStream(pdRead.getFileDescriptor());
        FileOutputStream fisWrite = new FileOutputStream(pdWrite.getFileDescriptor());
        FileChannel channelRead = fisRead.getChannel();
        FileChannel channelWrite = fisWrite.getChannel();

        // Caps the XOR loop at the document size. A 1000-byte document gives readSize 1000;
        // anything of 3072 bytes or more gives 3072.
        int readSize = MORAFILTER_REPLACE_BYTE;

        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(MORAFILTER_REPLACE_BYTE);
            if (pdRead.getStatSize() < MORAFILTER_REPLACE_BYTE) {
                readSize = (int)pdRead.getStatSize();
            }
            MLog.d("DownloadTrackThreadExternal.moraFileFilter, write length = " + readSize);
            // The positional read advances the buffer position by the bytes read, while indexed
            // get and put leave it alone. flip then sets the limit to that count, so the write
            // emits exactly the bytes that were read.
            channelRead.read(byteBuffer, 0);
            for (int i=0; i < readSize; i++) {
                byteBuffer.put(i, (byte)(byteBuffer.get(i) ^ 0xff));
            }
            byteBuffer.flip();
            channelWrite.write(byteBuffer, 0);
            MLog.d("DownloadTrackThreadExternal.moraFileFilter, finish");
        } catch(Exception e) {
            MLog.e("DownloadTrackThreadExternal.moraFileFilter:" + e.getMessage());
            throw e;
        } finally {
            if (channelRead != null) {
                channelRead.close();
            }
            if (channelWrite != null) {
                channelWrite.close();
            }
            if (fisRead != null) {
                fisRead.close();
            }
            if (fisWrite != null) {
                fisWrite.close();
            }
            if (pdRead != null) {
                pdRead.close();
            }
            if (pdWrite != null) {
                pdWrite.close();
            }

        }
    }

    @Override
    public void run() {

        // Declared outside the try so the inner finally can close whichever streams were actually
        // opened.
        InputStream is = null;
        OutputStream os = null;
        BufferedInputStream bis = null;
        // Becomes true once any completion report succeeds. The error path sends result 9 reports
        // only while it is still false.
        boolean isSendDownloadComplete = false;
        // Kept at method scope because the move phase resolves every final folder from this root.
        DocumentFile externalRootDir = null;
        // Stays RESULT_FAILURE unless the track is stored (SUCCESS) or the group completes
        // (COMPLETE). The inner finally deletes the temp document only on FAILURE.
        int result = RESULT_FAILURE;

        mError = DownloadTrackBean.ERROR_SYSTEM;
        // The outer try exists so that the outer finally always reports the outcome to the
        // service, even if the error handling itself throws.
        try {
            try {
                MLog.d("DownloadTrackThreadExternal.run, start");
                MLog.d("DownloadTrackThreadExternal.run TrackNo:" + mDownloadTrackBean.getTrackNo());

                // Cleared so that a failure before connectServer leaves no stale controller for
                // the inner finally to finish.
                mHttpController = null;

                // Cookie情報取得
                mDownloadTrackBean.loadCookie();

                // 1. EXTERNAL Preparing
                mDownloadService.updateDownloadTrackBeanStatus(mDownloadTrackBean, DownloadTrackBean.STATUS_DOWNLOADING);
                // Status is set to DOWNLOADING and broadcast before any network or storage work
                // starts.
                mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_START, mDownloadTrackBean);

                // A terminate request made before the thread reached this point fails here, before
                // any connection is opened.
                if (mTerminate) {
                    mError = DownloadTrackBean.ERROR_TERMINATED;
                    MLog.d("DownloadTrackThreadExternal.run Terminate on First Step");
                    throw new Exception("download terminated on First Step");
                }

                // External SDカードのアクセス確認
                if (!AndroidUtil.isSdAccess()) {
                    mError = DownloadTrackBean.ERROR_SD_CARD_ACCESS;
                    throw new Exception("SD Access Error");
                }
                // 確認した External SDカードのURIを取得
                String externalUriString = DownloadUtils.getExternalRootStringUri(mDownloadService.getApplicationContext());

                // 接続確認
                connectServer();

                // SDカードの移動先フォルダが存在しなかったら新規作成
                Uri externalRootUri = null;
                externalRootUri = Uri.parse(externalUriString);
                // External SDカードのルートDocumentFileを取得
                externalRootDir = DocumentFile.fromTreeUri(mDownloadService.getApplicationContext(), externalRootUri);

                // 1.5 ダウンロードファイル格納のベースフォルダ作成
                DocumentFile baseDir = externalRootDir;
                // The temp directory path is walked from the SD root one segment at a time. Empty
                // segments from leading, trailing or doubled slashes are skipped, an existing
                // folder is reused, and a missing one is created, so "/a/b/" ends at folder b
                // under the root.
                String[] tempTree = DownloadService.getTempDirectory(mDownloadService.getApplicationContext(), true).split("/", 0);
                for (String path : tempTree) {
                    if (!path.equals("")) {
                        DocumentFile childDir = baseDir.findFile(path);
                        if (childDir != null) {
                            baseDir = childDir;
                        } else {
                            baseDir = baseDir.createDirectory(path);
                        }
                    }
                }

                // ダウンロード
                if (baseDir != null && baseDir.exists()) {

                    // External : 2. SA/MY向けのダウンロード先ディレクトリを設定
                    if (Util.isWalkman(mDownloadService.getApplicationContext())) {
                        // Only when Util.isWalkman is true is the package download directory set
                        // from getDownloadBaseDir. The move phase later walks this path.
                        mDownloadTrackBean.setPackageDownloadDirExternal(DownloadUtils.getDownloadBaseDir(mDownloadService.getApplicationContext(), false));
                    }

                    // 4. External : performDownload:開始
                    DocumentFile tempDocumentFile = null;
                    Uri saveFilePath = null;
                    long contentLength = -1;
                    long totalLength = 0;
                    byte data[] = new byte[BUFFER_LENGTH];
                    int len = 0;

                    mDownloadService.updateDownloadTrackBean(mDownloadTrackBean);

                    mDownloadTrackBean.setContentUrl(mContentUrl);
                    mDownloadService.updateDownloadTrackBean(mDownloadTrackBean);

                    // SDカードの一時ファイルを作成
                    tempDocumentFile = baseDir.createFile(null, mDownloadTrackBean.getTempFileName(true, mContentUrl));
                    if (tempDocumentFile == null || !tempDocumentFile.exists()) {
                        mError = DownloadTrackBean.ERROR_SD_CARD_ACCESS;
                        throw new Exception("SD Access Error");
                    }

                    MLog.d("DownloadTrackThreadExternal.run, tempDocumentFile : " + tempDocumentFile.getUri().getPath());
                    // The temp URI is saved in the bean and database before any byte is written,
                    // so the rollback and the inner finally can find and delete it.
                    mDownloadTrackBean.setDownloadExternalTempUriString(tempDocumentFile.getUri().toString());
                    mDownloadService.updateDownloadTrackBean(mDownloadTrackBean);

                    contentLength = mHttpController.getHeaderContentLength();
                    try {
                        is = mHttpController.getInputStream();
                        bis = new BufferedInputStream(is, BUFFER_LENGTH);
                    } catch (Exception e) {
                        mError = DownloadTrackBean.ERROR_SERVER;
                        throw e;
                    }

                    try {
                        saveFilePath = Uri.parse(mDownloadTrackBean.getDownloadExternalTempUriString());
                        os = mDownloadService.getApplicationContext().getContentResolver().openOutputStream(saveFilePath);
                    } catch (Exception e) {
                        mError = DownloadTrackBean.ERROR_SD_CARD_ACCESS;
                        throw e;
                    }

                    // The countdown is in reads, not bytes, and is floored at 1 so small bodies
                    // update after every read. A 50,000-byte body gives 50,000 / 122,880 = 0,
                    // which becomes 1.
                    long progressByte = contentLength / ((BUFFER_LENGTH * PROGRESS_STEP));
                    if (progressByte < 1) {
                        progressByte = 1; // 0だと処理的に困る
                    }
                    long totalByte = progressByte;
                    // Each pass reads up to 4096 bytes. Read errors map to ERROR_SERVER and write
                    // errors to ERROR_SD_CARD_FULL. The loop ends at end of stream (-1) or when
                    // terminate is requested.
                    while (!mTerminate) {
                        try {
                            len = bis.read(data);
                        } catch (Exception e) {
                            mError = DownloadTrackBean.ERROR_SERVER;
                            throw e;
                        }
                        if (len == -1) {
                            break;
                        }
                        try {
                            os.write(data, 0, len);
                        } catch (Exception e) {
                            mError = DownloadTrackBean.ERROR_SD_CARD_FULL;
                            throw e;
                        }
                        totalLength += len;

                        // プログレスバー更新
                        totalByte--;
                        // When the countdown hits zero, the percentage is 100 * totalLength /
                        // contentLength, clamped to 0..99 so 100 is never shown during transfer.
                        // For example, 6,144,000 of 12,288,000 bytes gives 50. With a zero or
                        // negative contentLength, nothing is sent but the countdown still resets.
                        if (totalByte <= 0) {
                            if (contentLength > 0) {
                                int progress = (int) (100 * totalLength / contentLength);
                                if (progress < 0) {
                                    progress = 0;
                                } else if (progress > 99) {
                                    progress = 99;
                                }

                                mDownloadService.updateDownloadTrackBeanProgress(mDownloadTrackBean, progress);
                                // ブロードキャスト
                                mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_PROGRESS, mDownloadTrackBean);

                                // プログレスを上げる
                                mDownloadService.progressNotification(mDownloadTrackBean, mDownloadTrackListBean);
                            }
                            totalByte = progressByte;
                        }
                    }
                    MLog.d("DownloadTrackThreadExternal.run, server to SD finish");

                    // A terminate request takes precedence over the length check. A contentLength
                    // of -1 skips the check; any other value must equal the bytes written, or the
                    // download fails with ERROR_SERVER.
                    if (mTerminate) {
                        MLog.d("DownloadTrackThreadExternal.run Terminate on ContentLength Check");
                        mError = DownloadTrackBean.ERROR_TERMINATED;
                        throw new Exception("download terminated on ContentLength Check");
                    } else if (contentLength != -1 && contentLength != totalLength) {
                        mError = DownloadTrackBean.ERROR_SERVER;
                        throw new Exception("download short contentLength:" + contentLength + " totalLength:" + totalLength);
                    }

                    // The output stream is flushed and closed before moraFileFilter reopens the
                    // same document. A failure in either step counts as ERROR_SD_CARD_FULL.
                    try {
                        os.flush();
                        os.close();
                        // Mora-Filter処理
                        moraFileFilter(mDownloadService.getApplicationContext(), saveFilePath);
                    } catch (Exception e) {
                        mError = DownloadTrackBean.ERROR_SD_CARD_FULL;
                        throw e;
                    }

                    // The final track of the group goes to STATUS_PREPARE and the others to
                    // STATUS_SUCCESS. set stores the bean in the shared list so that isAllSuccess
                    // below sees this track. Any failure here is ERROR_FATAL.
                    try {
                        // dbにtrackの状態を更新
                        if (mDownloadTrackListBean.isFinalTrack(mDownloadTrackBean)) {
                            mDownloadService.updateDownloadTrackBeanStatus(mDownloadTrackBean, DownloadTrackBean.STATUS_PREPARE);
                            // ブロードキャスト
                            mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_PREPARE, mDownloadTrackBean);
                        } else {
                            mDownloadService.updateDownloadTrackBeanStatus(mDownloadTrackBean, DownloadTrackBean.STATUS_SUCCESS);
                            // ブロードキャスト
                            mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_SUCCESS, mDownloadTrackBean);
                        }
                        mDownloadTrackListBean.set(mDownloadTrackBean);
                    } catch (Exception e) {
                        mError = DownloadTrackBean.ERROR_FATAL;
                        throw new Exception(e.getMessage());
                    }

                    // Only when every track in the group has succeeded does this thread move all
                    // of them, including those downloaded by other threads, using the temp URIs
                    // stored in each bean.
                    if (mDownloadTrackListBean.isAllSuccess()) {
                        DocumentFile moveDirectory = null;
                        boolean isMoveError = false;
                        MLog.d("DownloadTrackThreadExternal.run, In AllSuccess");

                        try {
                            for (DownloadTrackBean downloadTrackBean : mDownloadTrackListBean.getList()) {

                                // The final file name comes from getWalkManFileName with the DS
                                // file URL recorded by connectServer when isWalkman is true;
                                // otherwise it comes from getDownloadFileName with the SD root
                                // URI.
                                String downloadPath = downloadTrackBean.getPackageDownloadDirExternal();
                                String downloadFileName;
                                if (Util.isWalkman(mDownloadService.getApplicationContext())) {
                                    downloadFileName = downloadTrackBean.getWalkManFileName(true, downloadTrackBean.getDsFileUrl());
                                } else {
                                    downloadFileName = downloadTrackBean.getDownloadFileName(mDownloadService.getApplicationContext(), downloadTrackBean.getPackageDownloadDirExternal(), true, true, true, externalRootDir.getUri().toString());
                                }

                                // ApplicationDBを更新
                                mDownloadService.updateDownloadTrackBean(downloadTrackBean);

                                // Each track's destination folder is resolved from the SD root the
                                // same way as the temp folder: empty segments are skipped and
                                // missing folders are created.
                                moveDirectory = externalRootDir;
                                String[] downloadTree = downloadPath.split("/", 0);
                                for (String path : downloadTree) {
                                    if (!path.equals("")) {
                                        DocumentFile childDir = moveDirectory.findFile(path);
                                        if (childDir != null) {
                                            moveDirectory = childDir;
                                        } else {
                                            moveDirectory = moveDirectory.createDirectory(path);
                                        }
                                    }
                                }

                                // 4.2 renameDocument
                                Uri toFile = renameTempFile(mDownloadService.getApplicationContext(), baseDir, downloadTrackBean.getDownloadExternalTempUriString(), downloadFileName);
                                if (toFile == null) {
                                    MLog.d("DownloadTrackThreadExternal.run, renameDocument return null Error");
                                    isMoveError = true;
                                    break;
                                }

                                downloadTrackBean.setDownloadExternalTempRenameUriString(toFile.toString());
                                // データベース更新
                                mDownloadService.updateDownloadTrackBean(downloadTrackBean);

                                // 4.3 moveDocument
                                DocumentFile sourceDocumentFile = DocumentFile.fromTreeUri(mDownloadService.getApplicationContext(), toFile);
                                // The move receives the renamed URI as the source, the URI
                                // DocumentFile.fromTreeUri derives from it as the source parent,
                                // and the resolved folder as the target. A null result is a move
                                // error.
                                Uri moveFile = DocumentsContract.moveDocument(mDownloadService.getApplicationContext().getContentResolver(), toFile, sourceDocumentFile.getUri(), moveDirectory.getUri());
                                if (moveFile == null) {
                                    MLog.d("DownloadTrackThreadExternal.run, moveDocument return null Error");
                                    isMoveError = true;
                                    break;
                                }

                                // The moved URI is recorded before the second XOR pass on the same
                                // bytes, which reverses the one applied to the temp document.
                                downloadTrackBean.setDownloadExternalUriString(moveFile.toString());
                                // データベース更新
                                mDownloadService.updateDownloadTrackBean(downloadTrackBean);

                                // 4.4 moraFileFilter
                                moraFileFilter(mDownloadService.getApplicationContext(), moveFile);

                            }
                        } catch (FileNotFoundException error) {
                            // Any exception from any track in the loop only sets isMoveError, so
                            // the rollback below always runs before the failure is raised.
                            MLog.e("DownloadTrackThreadExternal.run, renameDocument & moveDocument & moraFileFilter : FileNotFoundException",error,new Object[0]);
                            isMoveError = true;
                        } catch (IOException error) {
                            MLog.e("DownloadTrackThreadExternal.run, moraFileFilter : IOException",error,new Object[0]);
                            isMoveError = true;
                        } catch (Exception e) {
                            MLog.e("DownloadTrackThreadExternal.run, renameDocument & moveDocument & moraFileFilter : UnknownException",e,new Object[0]);
                            isMoveError = true;
                        }

                        // Rollback for every track: delete the moved, temp and renamed documents,
                        // each in its own try so one failed delete does not stop the others. Then
                        // clear the URI fields and save. The group then fails as ERROR_FATAL, so
                        // the catch sends result 9 reports.
                        if (isMoveError) {
                            for (DownloadTrackBean tempDownloadTrack : mDownloadTrackListBean.getList()) {
                                try {
                                    if (tempDownloadTrack.getDownloadExternalUriString() != null) {
                                        Uri deleteUri = Uri.parse(tempDownloadTrack.getDownloadExternalUriString());
                                        DocumentsContract.deleteDocument(mDownloadService.getApplicationContext().getContentResolver(), deleteUri);
                                        tempDownloadTrack.setDownloadExternalUriString(null);
                                    }
                                } catch (Exception ex) {
                                    MLog.e(ex.getMessage(), ex, new Object[0]);
                                }
                                try {
                                    if (tempDownloadTrack.getDownloadExternalTempUriString() != null) {
                                        Uri deleteUri = Uri.parse(tempDownloadTrack.getDownloadExternalTempUriString());
                                        DocumentsContract.deleteDocument(mDownloadService.getApplicationContext().getContentResolver(), deleteUri);
                                        tempDownloadTrack.setDownloadExternalTempUriString(null);
                                    }
                                } catch (Exception ex) {
                                    MLog.e(ex.getMessage(), ex, new Object[0]);
                                }
                                try {
                                    if (tempDownloadTrack.getDownloadExternalTempRenameUriString() != null) {
                                        Uri deleteUri = Uri.parse(tempDownloadTrack.getDownloadExternalTempRenameUriString());
                                        DocumentsContract.deleteDocument(mDownloadService.getApplicationContext().getContentResolver(), deleteUri);
                                        tempDownloadTrack.setDownloadExternalTempRenameUriString(null);
                                    }
                                } catch (Exception ex) {
                                    MLog.e(ex.getMessage(), ex, new Object[0]);
                                }
                                mDownloadService.updateDownloadTrackBean(tempDownloadTrack);
                            }

                            mError = DownloadTrackBean.ERROR_FATAL;
                            throw new Exception("file move Error");
                        }

                        // One report with result 2 is sent per track, and individual failures are
                        // ignored. Progress is count * 100 / total, clamped to 99, so 3 tracks
                        // give 33, 66, then 99 instead of 100. Status and progress are written to
                        // this thread's own bean only.
                        int totaSendComplete = mDownloadTrackListBean.size();
                        int cntSendComplete = 0;
                        MLog.d("DownloadTrackThreadExternal.run, totaSendComplete:" + totaSendComplete);
                        isSendDownloadComplete = false;

                        for (DownloadTrackBean downloadTrackBean : mDownloadTrackListBean.getList()) {
                            try {
                                // ダウンロード完了協調送信
                                sendDownloadComplete(downloadTrackBean, 2);
                                isSendDownloadComplete = true;
                            } catch (Exception ex) {
                                // ここでエラーになっても無視・・・
                                MLog.e(ex.getMessage(), ex, new Object[0]);
                            }
                            cntSendComplete++;

                            MLog.d("DownloadTrackThreadExternal.run, SendComplete cntSendComplete:" + cntSendComplete);
                            if (cntSendComplete > 0) {
                                int progress = (int) ((cntSendComplete * 100) / totaSendComplete);
                                if (progress < 0) {
                                    progress = 0;
                                } else if (progress > 99) {
                                    progress = 99;
                                }
                                MLog.d("DownloadTrackThreadExternal.run, SendComplete progress:" + progress);

                                mDownloadService.updateDownloadTrackBeanStatus(mDownloadTrackBean, DownloadTrackBean.STATUS_SEND_COMPLETE);
                                mDownloadService.updateDownloadTrackBeanProgress(mDownloadTrackBean, progress);
                                mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_SEND_COMPLETE,mDownloadTrackBean);
                            }

                        }

                        // If every report failed, the documents at each track's getDownloadPath
                        // are deleted and the group fails as ERROR_FATAL.
                        if (!isSendDownloadComplete) {
                            MLog.e("DownloadTrackThreadExternal.run, Error isSendDownloadComplete:" + isSendDownloadComplete);
                            for (DownloadTrackBean tempDownloadTrack : mDownloadTrackListBean.getList()) {
                                try {
                                    if (tempDownloadTrack.getDownloadPath() != null) {
                                        Uri deleteUri = Uri.parse(tempDownloadTrack.getDownloadPath());
                                        DocumentsContract.deleteDocument(mDownloadService.getApplicationContext().getContentResolver(), deleteUri);
                                    }
                                } catch (Exception ex) {
                                    MLog.e(ex.getMessage(), ex, new Object[0]);
                                }
                                mDownloadService.updateDownloadTrackBean(tempDownloadTrack);
                            }

                            mError = DownloadTrackBean.ERROR_FATAL;
                            throw new Exception("file Send Complete Error");
                        }

                        // The whole list is marked COMPLETE in one call, then each track is
                        // broadcast separately so listeners get an update for every track.
                        mDownloadService.updateDownloadTrackListBeanStatus(mDownloadTrackListBean, DownloadTrackBean.STATUS_COMPLETE);
                        for (DownloadTrackBean tempDownloadTrack : mDownloadTrackListBean.getList()) {
                            // ブロードキャスト
                            mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_COMPLETE, tempDownloadTrack);
                        }

                        // Set before the media scan, so the outer finally treats the group as
                        // complete once this point is reached.
                        result = RESULT_COMPLETE;
                        MLog.d("DownloadTrackThreadExternal.run, media scan");
                        // SA/MYのデータベースを明示的にScanする
                        if (Util.isWalkman(mDownloadService.getApplicationContext())) {
                            MLog.d("DownloadTrackThreadExternal.run, walkman scan");
                            walkmanMediaScan();
                        }

                        MLog.d("DownloadTrackThreadExternal.run, complete");
                    } else {
                        // This track is stored but other tracks are still pending. Its temp
                        // document is kept for the later group move.
                        result = RESULT_SUCCESS;
                        MLog.d("DownloadTrackThreadExternal.run, success");
                    }
                } else {
                    mError = DownloadTrackBean.ERROR_SD_CARD_ACCESS;
                    throw new Exception("SD Access Error");
                }

            } catch (Exception e) {
                // Error path: the track is marked STATUS_ERROR with mError and broadcast. A
                // failure while saving is only logged.
                MLog.e("DownloadTrackThreadExternal.run", e, new Object[0]);

                // エラー状態を更新
                try {
                    mDownloadService.updateDownloadTrackBeanStatus(mDownloadTrackBean, DownloadTrackBean.STATUS_ERROR, mError);
                    mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_ERROR, mDownloadTrackBean);
                } catch (Exception ex) {
                    MLog.e(ex.getMessage(), ex, new Object[0]);
                }

                // 完了通知が送られていない場合は失敗を協調送信
                if (mError == DownloadTrackBean.ERROR_FATAL && !isSendDownloadComplete) {
                    for (DownloadTrackBean tempDownloadTrack : mDownloadTrackListBean.getList()) {
                        try {
                            sendDownloadComplete(tempDownloadTrack, 9);
                        } catch (Exception ex) {
                            MLog.e("DownloadTrackThreadExternal.run", ex, new Object[0]);
                        }
                    }
                }
            } finally {
                // Inner finally: closes the streams and finishes the HTTP controller. The temp
                // document is deleted only on FAILURE, so a SUCCESS track keeps it for the group
                // move. Cleanup errors are only logged.
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (mHttpController != null) {
                        mHttpController.finish();
                    }
                    // 失敗時は一時ファイルを削除
                    if (result == RESULT_FAILURE && mDownloadTrackBean.getDownloadExternalTempUriString() != null) {
                        Uri saveFilePath = Uri.parse(mDownloadTrackBean.getDownloadExternalTempUriString());
                        DocumentsContract.deleteDocument(mDownloadService.getApplicationContext().getContentResolver(), saveFilePath);
                    }
                } catch (Exception e) {
                    MLog.e(e.getMessage(), e, new Object[0]);
                }
            }
        } catch (Exception e) {
            MLog.e("DownloadTrackThreadExternal.run", e, new Object[0]);
        } finally {
            // Always runs. SUCCESS and COMPLETE pass different flags to finishDownloadThread, and
            // COMPLETE also shows the completion notification. The temp directory is cleared on
            // COMPLETE and on ERROR_FATAL; other errors leave it, along with other tracks' temp
            // documents.
            if (result == RESULT_SUCCESS) {
                mDownloadService.finishDownloadThread(mDownloadTrackBean, false, true);
            } else if (result == RESULT_COMPLETE) {
                new MoraNotificationManager(mDownloadService).dLComplete();
                mDownloadService.finishDownloadThread(mDownloadTrackBean, true, true);
                DownloadService.clearTempDirectoryExternal(mDownloadService.getApplicationContext());
            } else {
                new MoraNotificationManager(mDownloadService).dLError();
                mDownloadService.finishDownloadThread(mDownloadTrackBean, false, false);
                if (mError == DownloadTrackBean.ERROR_FATAL) {
                    DownloadService.clearTempDirectoryExternal(mDownloadService.getApplicationContext());
                }
            }

            MLog.d("DownloadTrackThreadExternal.run, end");
        }
    }

    /**
     * Sends one scan broadcast per track of the group, with that track's download path as the data
     * URI and read permission granted. Nothing happens when the list is null.
     */
    private void walkmanMediaScan(){
        if (mDownloadTrackListBean != null) {
            for (DownloadTrackBean tempDownloadTrack : mDownloadTrackListBean.getList()) {
                Uri mediaFileUri = Uri.parse(tempDownloadTrack.getDownloadPath());
                Intent intent = new Intent("com.sony.walkman.database.media.GenieMediaScannerService.ACTION_GENIE_MEDIA_SCANNER_SCAN_FILE",mediaFileUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mDownloadService.sendBroadcast(intent);
            }
        }
    }

    /**
     * Splits the query on "&" and each parameter on "=", and returns the value of the first
     * parameter named fileUrl in any case, or null if none matches. For "?a=1&fileUrl=x", the
     * first pass resets value to null and the second returns "x". A URL without a query, or a
     * parameter without "=", throws.
     */
    private String getSendDownloadCompleteFileUrl(String fileUrl) throws Exception {
        String value = null;

        URL url   = new URL(fileUrl);
        String[] params = url.getQuery().split("&");
        for(String param : params) {
            String name  = param.split("=")[0];
            value = param.split("=")[1];
            if(name.equalsIgnoreCase("fileUrl")) {
                break;
            } else {
                value = null;
            }
        }

        return value;
    }

    /**
     * Posts the extracted fileUrl, the commo channel and the result code to the download-complete
     * endpoint. run passes 2 after a completed group and 9 on a fatal error. The response bean is
     * not used. Exceptions are logged and rethrown so the caller decides whether to ignore them.
     */
    private void sendDownloadComplete(DownloadTrackBean downloadTrackBean, int result) throws Exception {
        DownloadCompleteParamBean params = new DownloadCompleteParamBean();
        params.fileUrl = this.getSendDownloadCompleteFileUrl(downloadTrackBean.getFileUrl());
        params.commoChannel = DownloadUtils.getCommoChannel(mDownloadService);
        params.result = result;
        MLog.d("DownloadTrackThreadExternal.sendDownloadComplete, fileUrl = " + params.fileUrl);
        MLog.d("DownloadTrackThreadExternal.sendDownloadComplete, commoChannel = " + params.commoChannel);
        MLog.d("DownloadTrackThreadExternal.sendDownloadComplete, result = " + params.result);

        try {
            MoraHttpController httpController = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getDownloadCompleteDo(), params);
            DownloadCompleteResBean result_bean = httpController.getBean(DownloadCompleteResBean.class);
        } catch (Exception e) {
            MLog.e("DownloadTrackThreadExternal.sendDownloadComplete", e, new Object[0]);
            throw e;
        }
    }

    /**
     * POSTs to the track's file URL and stores the controller in mHttpController for run to read
     * from. Connect failures map to ERROR_SERVER, and any final status other than 200 maps to
     * ERROR_FATAL. It must run before the temp file is created, because it sets mContentUrl and
     * the DS file URL.
     */
    private void connectServer() throws Exception {
        int http_status = 0;

        MLog.d("DownloadTrackThreadExternal.run, fileUrl = " + mDownloadTrackBean.getFileUrl());
        URI uri = new URI(mDownloadTrackBean.getFileUrl());
        mHttpController = new MoraHttpController(Http.Method.POST, uri.toString());
        try {
            mHttpController.connect();
        } catch (Exception e) {
            MLog.e("DownloadTrackThreadExternal.run, can't connected", e, new Object[0]);
            mError = DownloadTrackBean.ERROR_SERVER;
            throw e;
        }

        // 種類に応じて処理を分岐
        http_status = mHttpController.getStatusCode();
        // Only one redirect is followed: the first controller is finished and a new one connects
        // to the Location value. A second redirect status falls through to the 200 check and
        // fails.
        if (http_status == 302 || http_status == 301 || http_status == 303) {
            try {
                String location = mHttpController.getHeaderDateLocation();
                mHttpController.finish();
                mHttpController = new MoraHttpController(location);
                mHttpController.connect();
            } catch (Exception e) {
                MLog.e("DownloadTrackThreadExternal.run, can't connected", e, new Object[0]);
                mError = DownloadTrackBean.ERROR_SERVER;
                throw e;
            }
            // 種類に応じて処理を分岐
            http_status = mHttpController.getStatusCode();
        }

        MLog.d("DownloadTrackThreadExternal.run, http_status = " + http_status);
        MLog.d("DownloadTrackThreadExternal.run, mHttpController.getUrl() = " + mHttpController.getUrl());

        if (http_status != 200) {
            mError = DownloadTrackBean.ERROR_FATAL;
            throw new Exception("http response Error, http_status = " + http_status);
        }

        // mContentUrl is the URL of the final response, or the file URL when that is null. It
        // feeds the temp file name, and it is stored as the DS file URL, from which the track's
        // Walkman file name is made.
        mContentUrl = mHttpController.getUrl();
        if(mContentUrl == null) {
            mContentUrl = mDownloadTrackBean.getFileUrl();
        }

        MLog.d("DownloadTrackThreadExternal.run, mContentUrl = " + mContentUrl);
        mDownloadTrackBean.setDsFileUrl(mContentUrl);
    }

    /**
     * Renames the document at sourceUri and returns the new URI. tempDocumentFile is the folder
     * that holds it. On API 28 only, a FileNotFoundException from the rename is answered by
     * looking the new name up in that folder and returning its URI; on other versions the
     * exception is rethrown.
     */
    private Uri renameTempFile(Context context, DocumentFile tempDocumentFile, String sourceUri, String renameFileName) throws Exception {
        Uri renameFile;

        try {
            renameFile = DocumentsContract.renameDocument(context.getContentResolver(), Uri.parse(sourceUri), renameFileName);
        } catch (FileNotFoundException exception) {
            // API28の場合のエラー回避用対応
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
                renameFile = tempDocumentFile.findFile(renameFileName).getUri();
            } else{
                throw exception;
            }
        } catch (Exception e) {
            throw e;
        }
        return renameFile;
    }
}
