/*
 * Downloads a URL's body over HttpURLConnection into a document named by a content URI, and can
 * resume a partial file. When resuming, get reads the last 32 bytes already on disk and asks for a
 * Range that starts at those bytes. It checks the first 32 bytes of the 206 reply against them,
 * then appends the rest. Progress goes to the optional callback, and terminate, called from
 * another thread, stops the copy loop through a volatile flag. Status, Content-Length and
 * Last-Modified from the last request stay in fields that the getters read after get returns or
 * throws.
 */
package jp.co.selrolix.moraroid.kgw.net;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import jp.co.selrolix.moraroid.util.MLog;

/**
 * contentを取得するクラス.<br>
 */
public class GetContentsExternal{

	/**
	 * 読み込みバッファ長.<br>
	 */
	private static final int READ_BUFFER_LENGTH = 4096;

	/**
	 * 途中再開時のデータ判定バッファ長.<br>
	 */
	private static final int RESUME_CHECK_LENGTH = 32; 
	
	/**
	 * リクエストURL.
	 * <br>
	 */
	private String mUrl;

	/**
	 * 出力ファイルパス.
	 * <br>
	 */
	private String mOutputFilePath;
	
	/**
	 * パッケージダウンロードの途中再開制御.
	 * <br>
	 * 途中再開制御有り(true)なら<br>
	 * 無し(false)なら<br>
	 * true:ダウンロード途中からの再開.<br>
	 * false:最初からのダウンロード.<br>
	 */
	private boolean mResume;
	
	/**
	 * 処理停止フラグ.
	 * <br>
	 * 停止要求(true)なら<br>
	 * 要求無し(false)なら<br>
	 * true:停止<br>
	 * false:継続<br>
	 */
	private volatile boolean mTerminate;
	
	/**
	 * ダウンロード済みデータ長.
	 * <br>
	 * パケージの途中再開時に前回ダウンロードデータ長を加算して表示する為に使用.<br>
	 */
	private long mTotalLength;
	
	/**
	 * 接続タイムアウト時間.
	 * <br>
	 */
	private int mConnectTimeout;

	/**
	 * 読み込みタイムアウト時間.
	 * <br>
	 */
	private int mReadTimeout;

	/**
	 * ステータスコード.
	 * <br>
	 */
	private int mStatusCode;

	/**
	 * Content-Length.
	 * <br>
	 */
	private int mContentLength;
	
	/**
	 * 全Contentの長さ。
	 */
	private long mAllContentLength;

	/**
	 * 最終更新日時.
	 * <br>
	 */
	private long mLastModified;
	
	/**
	 * ダウンロードの進捗状況を表示するコールバック.<br>
	 */
	private DownloadPackageCallback mCallback;
	
	/**
	 * updateProgress receives a value from 0 to 99 while data is copied, and 100 once when the
	 * stream ends normally.
	 */
	public interface DownloadPackageCallback {
		public void updateProgress(int downloadProgressRatio);
	}
	
	/**コンストラクタ<br>
	 * 
	 * @param callback ダウンロードの進捗状況を表示するコールバック<br>
	 */
	public GetContentsExternal(final String url, final String outputFilePath,
			boolean resume, final DownloadPackageCallback callback) {

		mTerminate = false;
		mTotalLength = 0;
		
		// Values are milliseconds, as HttpURLConnection expects, so each timeout defaults to 30
		// seconds.
		mConnectTimeout = 1000 * 30;
		mReadTimeout = 1000 * 30;
		
		// -1 marks values not yet taken from a response.
		mStatusCode = -1;
		mContentLength = -1;
		mAllContentLength = -1;
		mLastModified = -1;
		
		mUrl = url;
		mOutputFilePath = outputFilePath;
		mResume = resume;
		mCallback = callback;
	}
	
	/**
	 * 接続エラー.
	 */
	public class ConnectionException extends IOException{
		public ConnectionException(String msg) {
			super(msg);
		}
		public ConnectionException(Exception e) {
			super(e);
		}
	}
	
	/**
	 * Carries the HTTP status when the reply was neither 200 nor a 206 that answers a Range
	 * request.
	 */
	public class StatusCodeException extends Exception{
		int mStatusCode;
		public StatusCodeException(int code, String msg) {
			super(msg);
			mStatusCode = code;
		}
		public int getStatusCode() { return mStatusCode; }
	}
	
	public class ResumeException extends Exception{
		public ResumeException(String msg) {
			super(msg);
		}
	}
	
	public class CommReadException extends IOException{
		public CommReadException(Exception e) {
			super(e);
		}
	}
	
	public class FileWriteException extends IOException{
		public FileWriteException(Exception e) {
			super(e);
		}
	}
	
	public class DownloadLengthException extends Exception{
		public DownloadLengthException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * 指定されたURLのデータを取得する.
	 * <br>
	 * 
	 * @throws MalformedURLException URLの指定に誤りがある
     * @throws ConnectionException
     * @throws StatusCodeException
     * @throws ResumeException
     * @throws FileNotFoundException
     * @throws CommReadException
     * @throws FileWriteException
     * @throws InterruptedException
     * @throws DownloadLengthException
	 */
	public void get(final Context context) throws MalformedURLException,
			ConnectionException, StatusCodeException,
            ResumeException, FileNotFoundException, CommReadException,
            FileWriteException, InterruptedException, DownloadLengthException {
		
		// 既存ファイルのサイズ
		long statSize = 0;
		// Byte offset sent in the Range header: file size minus 32, so the server resends the 32
		// bytes already at the file's end as a check. Example: a 1000-byte file gives 968 and
		// "bytes=968-".
		long rangeLength = 0;
		byte checkBuffer[] = null;
		ByteBuffer buffer = null;
						
		if(mResume) {
			
			FileChannel channel = null;
			FileInputStream fis = null;
			ParcelFileDescriptor fd = null;
			
			try {
				fd = context.getContentResolver().openFileDescriptor(Uri.parse(mOutputFilePath), "r");
				fis = new FileInputStream(fd.getFileDescriptor());
				channel = fis.getChannel();			
			
				statSize = fd.getStatSize();
			
				//ダウンロード済みのコンテンツより途中再開チェックバイト長が短い場合は最初からダウンロード
				if( fd.getStatSize() < RESUME_CHECK_LENGTH) {
					// A file shorter than the check window cannot be verified, so the download
					// restarts from zero.
					mResume = false;
				} else {
					rangeLength = statSize - RESUME_CHECK_LENGTH;

					checkBuffer = new byte[RESUME_CHECK_LENGTH];
			
					buffer = ByteBuffer.allocate(RESUME_CHECK_LENGTH);
						
					// Positional read of the file's tail at rangeLength; flip switches the buffer
					// from filling to draining before the bytes are copied out.
					channel.read(buffer, rangeLength);
					buffer.flip();
					buffer.get(checkBuffer);	
				}
			
			} catch (final Exception e) {
				// Any failure while opening or reading the existing file, such as a missing
				// document, falls back to a full download instead of failing.
				MLog.d(e.getMessage());
				
				//エラーの場合は最初からダウンロード
				mResume = false;

			} finally {
				// Errors while closing are ignored so that they cannot cancel the download that
				// follows.
				try {
					if(channel != null) {
						channel.close();					
					}	
					if(fis != null) {
						fis.close();
					}
						
					if(fd != null) {
						fd.close();
					}	
				} catch (final Exception e) {
					
				}
			}				
		}
		
		URL targetUrl = null;		
		HttpURLConnection connection = null;
		
		try{
			///////////////////////////////////////////////////////////
			//サーバーへの接続.
			targetUrl = new URL(mUrl);
			try {
				connection = (HttpURLConnection)targetUrl.openConnection();
			}catch (final Exception e) {
				throw new ConnectionException(e);
			}
			///////////////////////////////////////////////////////////
			
			///////////////////////////////////////////////////////////
			//Headerセットおよびリクエスト
			connection.setConnectTimeout(mConnectTimeout);
			connection.setReadTimeout(mReadTimeout);
			
			// Rangeヘッダに途中データ取得範囲を指定   
			if(mResume) {
				// Open-ended range from rangeLength to the end of the resource.
				connection.setRequestProperty("Range", "bytes=" + Long.toString(rangeLength) + "-");	
			}
	
			try {
				// An error here is swallowed; HttpURLConnection uses GET by default anyway.
				connection.setRequestMethod("GET");
				
			} catch (final Exception e) {
				
			}
			
			///////////////////////////////////////////////////////////
			//リクアスト結果取得.
			try{
				// getResponseCode sends the request, and the header values read after it come from
				// that response.
				mStatusCode = connection.getResponseCode();
				mContentLength = connection.getContentLength();
				mLastModified = connection.getLastModified();
			}catch (final Exception e) {
				throw new ConnectionException(e);
			}
			///////////////////////////////////////////////////////////
			
			boolean errorCheck = false;
			switch(mStatusCode) {
			 case HttpURLConnection.HTTP_OK:
			
				 //HTTP_OKが返却されたら途中再開は出来ない。
				 if(mResume) {
					 // The server ignored the Range and sent the whole body, so the file is
					 // rewritten from the start.
					 mResume = false;
				}
				break;
			 case HttpURLConnection.HTTP_PARTIAL:
					 
				 //HTTP_PARTIALが返却されたら途中再開チェックし、コンテンツ長はチェックバイト長以上に必ずなる。
				 if(!mResume){
					 // A 206 that answers no Range request is treated as a status error.
					 errorCheck = true;
				} else if (mContentLength == RESUME_CHECK_LENGTH) {
					// 残りがチェックバイトのみなので取得済み
					return;
				} else if (mContentLength < RESUME_CHECK_LENGTH){
					// A 206 shorter than 32 bytes cannot hold the check window. One of exactly 32
					// returns just above without touching the file, because only the check bytes
					// remain.
					throw new ResumeException("content length error");
				}
				break;
			 default:
				errorCheck = true;
			}
			
			if(errorCheck) {
				
				throw new StatusCodeException(mStatusCode, "status code error");
			
			}
		
			///////////////////////////////////////////////////////////
			//コンテンツデータ取得.			
			InputStream in = null;
			OutputStream os = null; 
			BufferedOutputStream bos = null;
			
			try {
				in = connection.getInputStream();
			} catch(final Exception e) {
				throw new ConnectionException(e);
			}
			
			try{
				if(!mResume) {
					// Without resume, the length check and progress start from an empty file.
					statSize = 0;
					rangeLength = 0;
				}
				// Mode "wa" appends, so resumed data lands after the bytes already in the file.
				// Without resume, mode "wt" truncates the file before writing.
				os = context.getContentResolver().openOutputStream(Uri.parse(mOutputFilePath), mResume ? "wa" : "wt");
				bos = new BufferedOutputStream(os);
				
				if(mResume) {
					// read may return fewer bytes than asked, so offset and length track the
					// unfilled part of the 32-byte window.
					byte[] responceCheckBuffer = new byte[RESUME_CHECK_LENGTH];
					int offset = 0;
					int length = RESUME_CHECK_LENGTH;
					
					while(true) {
						int readBytes = 0;
						
						try{
							readBytes = in.read(responceCheckBuffer, offset, length);
						} catch(final Exception e) {
							
							throw new CommReadException(e);

						}
						
						offset += readBytes;
						length -= readBytes;
						
						if(length <= 0) {
							
							break;
							
						}
					}

					// A mismatch means the server's content differs from the partial file. The
					// check bytes are never written, because the file already holds them, so
					// appended data begins exactly at the old end.
					if (!Arrays.equals(checkBuffer, responceCheckBuffer)) {
						
						throw new ResumeException("content data error");
						
					}
				}
				
				byte[] readBuffer = new byte[READ_BUFFER_LENGTH];

				//　コンテンツ全長（既存ダウンロード長+取得中のダウンロード長）
				mTotalLength = statSize;
				// Example: 1000 bytes on disk plus a Content-Length of 5032 gives 6032. An unknown
				// length (-1) just lowers the total by one.
				mAllContentLength = mTotalLength + mContentLength;
				//　プログレスバー用のメソッド呼び出し間隔カウンター
				long notifyCounter = mAllContentLength / (READ_BUFFER_LENGTH * 30);
				if( notifyCounter < 1) {
					notifyCounter = 1;
				}
				long counter = notifyCounter;
				
				while (true) {
					int readBytes = 0;

					try{
						// Returns -1 at end of stream, and the test below also treats 0 as
						// completion.
						readBytes = in.read(readBuffer);
					} catch(final Exception e) {
						
						throw new CommReadException(e);

					}
					//２．読み込み結果を判断する
					//　　【条件１】で読み込み結果が0以下の場合正常終了とみなす
					if (readBytes <= 0) {
						// 要求データの取得完了
						try{
							bos.flush();
						} catch(final Exception e) {
							throw new FileWriteException(e);
						}
						final String debugStr = "GetConetntsExternal totalLength = " + mTotalLength + ", contentLength = " + mContentLength + ", rangeLength = " + rangeLength;
						MLog.d(debugStr);
						// Content-Length と読み込み長を比較してチェックする
						if ((mTotalLength != 0) && (mContentLength >= 0) && (rangeLength + mContentLength != mTotalLength)) {
							// Skipped when nothing was counted or Content-Length is unknown. Fresh
							// 5000-byte file: 0 + 5000 == 5000. Resume from 1000 bytes with range
							// 968 and length 5032: total starts at 1000 and gains 5000 after the
							// 32 check bytes, and 968 + 5032 == 6000.
							throw new DownloadLengthException(debugStr);
						}
						
						if(mCallback != null) {
							mCallback.updateProgress(100);
						}
						
						return;
					}
					//　　【条件２】
					//　　１バイト以上のデータを読み込んだら
					else {
						// 読み込みデータをファイルへ
						try{
							// The chunk is written before the stop check, so data already read is
							// kept and flushed when the stream is closed.
							bos.write(readBuffer, 0, readBytes);
						} catch(final Exception e) {
							
							throw new FileWriteException(e);
							
						}
						
						// Checked once per non-empty chunk; the exception passes through the
						// finally blocks, which close the streams and disconnect.
						if(mTerminate) {
							throw new InterruptedException();
						}

						mTotalLength += readBytes;
						// プログレスバーを取り扱うcallbackの呼び出し
						try {
							if( null != mCallback) {
								if( null != mCallback) {
									// Counts down each chunk, and continue skips the callback
									// until zero, then the counter is reset to notifyCounter.
									counter -= 1;
									if( 0 < counter) {
										continue;
									}
									counter = notifyCounter;
									
									if(mAllContentLength > 0) {
										// Computed in long to avoid overflow. Example: 3000 of
										// 6000 gives 50. It is capped at 99 so that only the
										// end-of-stream call reports 100.
										int ratio = (int)((mTotalLength * 100) / mAllContentLength);
										if(ratio < 0) {
											ratio = 0;
										} else if(ratio > 99) {
											ratio = 99;
										}
										mCallback.updateProgress(ratio);
									}
								}
							}
						} catch (final Exception e){
							// A failing callback is logged and does not stop the download.
							MLog.e(e.getMessage(), e);
						}
					}
				} // of while
							
			} catch(final Exception e) {
				throw e;
			} finally {
				// Each stream is closed in its own try, so a failure closing one does not skip the
				// others.
				try {
					if(bos != null) {
						bos.close();
					}
				} catch (Exception e2) {
				}
				
				try {
					if(os != null) {
						os.close();
					}
				} catch (Exception e2) {
				}
				
				try {
					if(in != null) {
						in.close();
					}
				} catch (Exception e2) {
				}
			}   
		} finally {
			// Runs on every exit, including the early return for an already complete resume.
			if(connection != null) {
				connection.disconnect();					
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
	/**
	 * Sets the flag the download thread reads after each written chunk. It has no effect while
	 * that thread is blocked in read, which can last up to the read timeout.
	 */
	public void terminate() {
		mTerminate = true;
	}
	/**
	 * Counts bytes in the output file, including those present before a resume.
	 */
	public long getDownloadLength() {
		return mTotalLength;
	}

	public int getStatusCode() { return mStatusCode; }
	
	public int getContentLength() { return mContentLength; }
	
	public long getLastModified() { return mLastModified; }
	
	/**
	 * Deletes the output document through DocumentsContract, using the same URI string that get
	 * writes to.
	 */
	public boolean delete(Context context) throws FileNotFoundException { return(DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(mOutputFilePath))); }
}
