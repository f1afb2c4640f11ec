/*
 * Downloads a URL with HTTP GET into a local file, and can resume a partial file with a Range
 * request. get() reads the tail of the existing file and asks the server for data starting 32
 * bytes before the file's end. It checks those echoed bytes against the file, then appends the
 * rest, counting bytes and reporting percent progress through DownloadPackageCallback. The status
 * code, content length, last-modified time and byte count are kept in fields, and the getters read
 * them back after get() returns or throws. terminate() is meant for another thread and stops the
 * copy loop after the current chunk.
 */
package jp.co.selrolix.moraroid.kgw.net;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.util.MLog;

/**
 * GETメソッドでコンテンツをダウンロードする。
 */
public class GetContents {

	
	/**
	 * ダウンロードの進行状況を通知するためのコールバック。
	 */
	public interface DownloadPackageCallback {
		/**
		 * コンテンツのダウンロードの進行状況を更新する。
		 * @param percent 進行状況(0~100)
		 */
		void updateProgress(int percent);
	}
    

    private String mUrl;
    private String mOutputFilePath;
    /**
     * get() clears this when the file is too short or unreadable, or when the server answers 200,
     * so afterwards it tells whether the last attempt appended.
     */
    private boolean mResume;
    private DownloadPackageCallback mCallback;

    /**
     * Volatile so that a terminate() call from another thread is seen by the copy loop in get(),
     * which checks it after each write.
     */
    private volatile boolean mTerminate = false;

    /**
     * Thrown when opening the connection, reading the response headers or getting the body stream
     * fails.
     */
    public class ConnectionException extends IOException {
        public ConnectionException(String message) {
            super(message);
        }
        public ConnectionException(Exception ex) {
            super(ex);
        }
    }

    /**
     * Carries the HTTP status that get() rejected: anything but 200 or 206, or a 206 to a request
     * sent without a Range header.
     */
    public class StatusCodeException extends Exception {
        int mStatusCode;
        public StatusCodeException(int statusCode, String message) {
            super(message);
            mStatusCode = statusCode;
        }
        public int getStatusCode() {
            return mStatusCode;
        }
    }

    /**
     * Thrown on resume when the 206 length is below 32 (this includes -1 for an unknown length) or
     * when the first 32 body bytes differ from the file's tail.
     */
    public class ResumeException extends Exception {
        public ResumeException(String message) {
            super(message);
        }
    }

    /**
     * Wraps failures writing or flushing the output file, or creating its parent directory.
     */
    public class FileWriteException extends IOException {
        public FileWriteException(Exception ex) {
            super(ex);
        }
    }

    /**
     * Wraps failures reading the response body.
     */
    public class CommReadException extends IOException {
        public CommReadException(Exception ex) {
            super(ex);
        }
    }

    /**
     * Thrown when the bytes counted disagree with Content-Length plus the range offset.
     */
    public class DownloadLengthException extends Exception {
        public DownloadLengthException(String message) {
            super(message);
        }
    }

    /**
     * Timeouts are in milliseconds, 30 seconds by default. They are applied when get() opens the
     * connection, so the setters must be called before get().
     */
    private int mConnectTimeout = 30*1000;
    private int mReadTimeout = 30*1000;
    /**
     * Output file size counted so far; on resume it starts at the existing file length, not at
     * zero.
     */
    private long mTotalLength = 0;
    private int mStatusCode = -1;
    /**
     * -1 until a response is read, and -1 when HttpURLConnection finds no usable Content-Length
     * header.
     */
    private int mContentLength = -1;
    /**
     * Expected final file size, used as the progress denominator.
     */
    private long mAllContentLength = -1;
    /**
     * HttpURLConnection reports 0 when the Last-Modified header is absent.
     */
    private long mLastModified = -1;
	
	
    public GetContents(String url,
            String outputFilePath,
            boolean resume,
            DownloadPackageCallback callback) {
        mUrl = url;
        mOutputFilePath = outputFilePath;
        mResume = resume;
        mCallback = callback;
    }

    /**
     * Bytes fetched again and compared with the file's tail to confirm that the server still
     * serves the same content.
     */
    private static final int RESUME_CHECK_LENGTH = 32;
    private static final int READ_BUFFER_LENGTH = 4096;


    /**
     * コンテンツを取得(ダウンロード)してローカルに保存する。
     * HTTPレスポンスコードが200(OK)、または206(Partial Content)でなければ
     * ダウンロードは失敗とみなし例外を送出する。
     * @throws MalformedURLException
     * @throws ConnectionException
     * @throws StatusCodeException
     * @throws ResumeException
     * @throws FileNotFoundException
     * @throws CommReadException
     * @throws FileWriteException
     * @throws InterruptedException
     * @throws DownloadLengthException Content-Lengthの値がコンテンツのバイト数と異なるとき
     */
    public void get(Context context)
            throws MalformedURLException,
                   ConnectionException,
                   StatusCodeException,
                   ResumeException,
                   FileNotFoundException,
                   CommReadException,
                   FileWriteException,
                   InterruptedException,
                   DownloadLengthException {
        URL url;
        HttpURLConnection con = null;
        InputStream is = null;
        BufferedOutputStream bos = null;

        // レジューム取得
        long fileLength = 0;
        // Request offset; fileLength keeps the full existing size. For a 1000-byte file,
        // rangeLength is 968 and resumeChk gets bytes 968 to 999.
        long rangeLength = 0;
        byte [] resumeChk = new byte[RESUME_CHECK_LENGTH];
        if (mResume) {
            // レジューム用ダウンロード
            // 既存ファイルの末尾RESUME_CHECK_LENGTHバイトを再取得して内容を照合する
            RandomAccessFile raf = null;
            try {
                File outFile = new File(mOutputFilePath);
                raf = new RandomAccessFile(outFile, "r");
                fileLength = raf.length();
                // A file of 32 bytes or fewer can't give both a check region and an offset, so the
                // download restarts from zero.
                if (fileLength > RESUME_CHECK_LENGTH) {
                    rangeLength = fileLength - RESUME_CHECK_LENGTH;
                    raf.seek(rangeLength);
                    raf.read(resumeChk, 0, RESUME_CHECK_LENGTH);
                } else {
                    fileLength = 0;
                    mResume = false;
                }
            } catch (Exception ex) {
                // Any failure here, such as a missing file, falls back to a full download instead
                // of failing.
                MLog.d(ex.getMessage());
                fileLength = 0;
                rangeLength = 0;
                mResume = false;
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (Exception e) {}
                }
            }
        }

        try {
            url = new URL(mUrl);
            try {
                con = (HttpURLConnection)url.openConnection();
            } catch (Exception ex) {
                throw new ConnectionException(ex);
            }
            con.setConnectTimeout(mConnectTimeout);
            con.setReadTimeout(mReadTimeout);
            if (mResume) {
                // The open-ended range makes the response start with the 32 bytes the file already
                // holds.
                con.setRequestProperty("Range", "bytes=" + Long.toString(rangeLength) + "-");
            }
            try {
                con.setRequestMethod("GET");
            } catch (Exception ex) {
                // 設定失敗すると実際はGETなのでエラーにしない
            }
            try {
                // getResponseCode sends the request, so network errors surface here.
                mStatusCode = con.getResponseCode();
                mContentLength = con.getContentLength();
                mLastModified = con.getLastModified();
            } catch (Exception ex) {
                throw new ConnectionException(ex);
            }
            if (mStatusCode == 200) {
                // レジューム要求に200が返った場合はレジュームせず最初から取得する
                if (mResume) {
                    mResume = false;
                    fileLength = 0;
                    rangeLength = 0;
                }
            } else if (mStatusCode == 206) {
                if (mResume) {
                    // A 206 of exactly 32 bytes holds only the check region, so the file is
                    // already complete. get() returns without reading the body or sending progress
                    // 100.
                    if (mContentLength == RESUME_CHECK_LENGTH) {
                        return;
                    }
                    else if (mContentLength < RESUME_CHECK_LENGTH) {
                        throw new ResumeException("content length error");
                    }
                } else {
                    // 206でもレジュームでない場合はエラーとみなす
                    throw new StatusCodeException(mStatusCode, "status code error");
                }
            } else {
                throw new StatusCodeException(mStatusCode, "status code error");
            }

            try {
                is = con.getInputStream();
            } catch (Exception ex) {
                throw new ConnectionException(ex);
            }

            File outFile = new File(mOutputFilePath);
            File parentDirectory = new File(outFile.getParent());
            // Creating the directory must succeed before the FileOutputStream opens; the error
            // message names the path from DownloadService.getTempDirectory.
            if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
                throw new FileWriteException(new Exception("TempDirectory mkdirs failed: path " + DownloadService.getTempDirectory(context, false)));
            }
            // Opens in append mode when resuming, keeping the existing bytes; otherwise the file
            // is truncated.
            bos = new BufferedOutputStream(new FileOutputStream(outFile, mResume));

            // レジュームデータのチェック
            if (mResume) {
                byte [] readResumeBuf = new byte[RESUME_CHECK_LENGTH];
                // Loops because one read may return fewer than 32 bytes. These bytes are only
                // compared, never written, since the file already has them.
                int startNum = 0, readNum = RESUME_CHECK_LENGTH;
                do {
                    try {
                        int rn = is.read(readResumeBuf, startNum, readNum);
                        startNum += rn;
                        readNum -= rn;
                    } catch (Exception ex) {
                        throw new CommReadException(ex);
                    }
                } while (readNum > 0);
                if (!Arrays.equals(resumeChk, readResumeBuf)) {
                    throw new ResumeException("content data error");
                }
            }

            byte [] readBuf = new byte[READ_BUFFER_LENGTH];
            // Resume example: fileLength 1000 and Content-Length 532 give mAllContentLength 1532,
            // 32 more than the final size because the check bytes are counted twice.
            mTotalLength = fileLength;
            mAllContentLength = fileLength + mContentLength;
            // 進行状況の通知は一定回数の読み込みごとに行う
            long updateProgressTiming = mAllContentLength / (120 * 1024);
            if (updateProgressTiming < 1) updateProgressTiming = 1;
            long trigger = updateProgressTiming;
            for(;;) {
                int readLength;
                try {
                    readLength = is.read(readBuf);
                } catch (Exception ex) {
                    throw new CommReadException(ex);
                }

                // read returns -1 at end of stream; 0 is treated as the end too.
                if (readLength <= 0) {
                    // ダウンロード完了
                    try {
                        bos.flush();
                    } catch (Exception ex) {
                        throw new FileWriteException(ex);
                    }
                    // ダウンロード完了チェック
                    String message = ("totalLength = " + mTotalLength + ", " +
                                      "contentLength = " + mContentLength + ", " +
                                      "rangeLength = " + rangeLength);
                    MLog.d(message);
                    // The check is skipped when nothing was counted or the length is unknown.
                    // Resume example: 968 + 532 = 1500 = 1000 existing + 500 appended.
                    if (mTotalLength != 0 && mContentLength >= 0) {
                        if (mContentLength + rangeLength != mTotalLength) {
                            throw new DownloadLengthException(message);
                        }
                    }

                    // Progress 100 is sent only here, after the flush and the length check pass;
                    // the loop itself caps at 99.
                    if (mCallback != null) {
                        mCallback.updateProgress(100);
                    }
                    break;
                }

                try {
                    bos.write(readBuf, 0, readLength);
                } catch (Exception ex) {
                    throw new FileWriteException(ex);
                }

                // The chunk just read is already written, so the file keeps it after an
                // interruption.
                if (mTerminate) {
                    // 中断された
                    throw new InterruptedException();
                }

                // getDownloadLength and the final length check read this count.
                mTotalLength += (long)readLength;
                if (mCallback != null) {
                    trigger--;
                    if (trigger <= 0) {
                        try {
                            if (mAllContentLength > 0) {
                                // For example, 750 of 1500 gives 50. The check above skips this
                                // when the total is not positive.
                                int progress = (int)(mTotalLength * 100L / mAllContentLength);
                                if (progress < 0) {
                                    progress = 0;
                                } else if (progress > 99) {
                                    progress = 99;
                                }
                                mCallback.updateProgress(progress);
                            }
                            trigger = updateProgressTiming;
                        } catch (Exception ex) {
                            // A throwing callback is logged and the counter reset, so the download
                            // continues.
                            trigger = updateProgressTiming;
                            MLog.e(ex.getMessage(), ex);
                        }
                    }
                }
            }

        } finally {
            // Runs on every exit, including the early return for a complete file. Close errors are
            // swallowed so they don't replace the exception already thrown.
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception ex) {}
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {}
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }


    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public void terminate() {
        mTerminate = true;
    }

    /**
     * Counts the existing file length on resume as well, so after a failure it tells how large the
     * output file has grown.
     */
    public long getDownloadLength() {
        return mTotalLength;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public int getContentLength() {
        return mContentLength;
    }

    public long getLastModified() {
        return mLastModified;
    }

    /**
     * Removes the output file; returns false when File.delete fails or the file is absent.
     */
    public boolean delete() {
        File outFile = new File(mOutputFilePath);
        return outFile.delete();
    }
}
