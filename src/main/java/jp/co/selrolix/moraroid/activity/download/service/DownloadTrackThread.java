/*
 * Downloads one track of a download group over HTTP into a temp file on its own thread. Once every
 * track of the group has succeeded, it moves each track's file to its final path, reports
 * completion for each track to the server, and starts media scanning. run keeps errorCode and
 * resultCode in step: each step sets errorCode just before throwing, and the catch turns that into
 * an error status on the bean. The finally blocks close the streams, delete the temp file on
 * failure and pass resultCode to DownloadService.finishDownloadThread. terminate may be called
 * from another thread and is checked before connecting and before each read.
 */
package jp.co.selrolix.moraroid.activity.download.service;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;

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

public class DownloadTrackThread extends Thread {
	/**
	 * Used as the size of both buffered streams and the read buffer, so each read returns at most
	 * 4096 bytes.
	 */
	private static final int BUFFER_LENGTH = 4096;

	private DownloadTrackListBean mDownloadTrackListBean = null;
	private DownloadService mDownloadService = null;
	private DownloadTrackBean mDownloadTrackBean = null;
	/**
	 * Volatile so that a terminate call from another thread is seen by the read loop on its next
	 * pass.
	 */
	private volatile boolean mTerminate = false;
	private MediaScannerConnection mMediaScannerConnection;

	/**
	 * resultCode starts as RESULT_FAILURE and is only raised on the success paths; the outer
	 * finally uses it to choose how finishDownloadThread is called and whether the group is
	 * treated as complete.
	 */
	private static final int RESULT_FAILURE		= 0;
	private static final int RESULT_SUCCESS		= 1;
	private static final int RESULT_COMPLETE	= 2;
	/**
	 * Aims for about 30 progress updates per file; see the progressStep calculation in run.
	 */
	private static final int PROGRESS_STEP		= 30;

	/**
	 * 3 * 1024 = 3072 bytes, the size of the file prefix that moraFileFilter rewrites.
	 */
	private static final int MORAFILTER_REPLACE_BYTE 	= 3 * 1024;

	public DownloadTrackThread(DownloadService downloadService,
								 DownloadTrackBean downloadTrackBean) {
		mDownloadService = downloadService;
		mDownloadTrackBean = downloadTrackBean;
		// The group list is fetched once, here; run later checks it with isFinalTrack and
		// isAllSuccess and walks it to move, report and scan every track of the group.
		mDownloadTrackListBean = mDownloadService.getListByDownloadGroupId(
				mDownloadTrackBean.getDownloadGroupId());
	}

	/**
	 * Only sets the flag; run notices it at its next check, throws with ERROR_TERMINATED, and the
	 * finally deletes the partial temp file.
	 */
	public void terminate() {
		mTerminate = true;
	}
	/**
	 * Inverts every bit of the first min(length, 3072) bytes in place, so applying it twice gives
	 * back the original bytes; run applies it once to the temp file and again to the moved file.
	 * Example: a 1000-byte file has bytes 0..999 inverted; a 10 MB file has only bytes 0..3071
	 * inverted.
	 */
	public static void moraFileFilter(File filterFile) throws Exception {
		RandomAccessFile inFile = new RandomAccessFile(filterFile, "rw");
        int readByte = MORAFILTER_REPLACE_BYTE;
		try {
			byte[] buf = new byte[MORAFILTER_REPLACE_BYTE];
			// Files shorter than the prefix are processed whole, so the read and write never go
			// past the end of the file.
			if (inFile.length() < MORAFILTER_REPLACE_BYTE) {
				readByte = (int)inFile.length();
			}
			MLog.d("DownloadTrackThread.moraFileFilter, write length = " + readByte);
			inFile.seek(0);
			inFile.read(buf, 0, readByte);
			// Seeks back to offset 0 so the inverted bytes overwrite the bytes just read, not the
			// bytes that follow them.
			inFile.seek(0);
			for (int index = 0; index < readByte; index++) {
				buf[index] = (byte) (buf[index] ^ 0xff);
			}
			inFile.write(buf, 0, readByte);
			MLog.d("DownloadTrackThread.moraFileFilter, finish");
		} catch (Exception e) {
			MLog.e("DownloadTrackThread.moraFileFilter:" + e.getMessage());
			throw e;
		} finally {
			inFile.close();
		}
	}
	/**
	 * Runs one download from start to finish. Errors go to the inner catch, which records
	 * errorCode, and the outer finally always reports the outcome to the service, so
	 * finishDownloadThread is called exactly once per run.
	 */
	public void run() {
		MoraHttpController httpController = null;
		InputStream inputStream = null;
		BufferedInputStream bufferedStream = null;
		FileOutputStream outputStream = null;
		BufferedOutputStream bufferedfStream = null;
		byte[] buffer = null;
		int readByteNum = 0;
		int httpStatus = 0;
		// Default code if an exception is thrown before any step has set a more specific one.
		int errorCode = DownloadTrackBean.ERROR_SYSTEM;
		int resultCode = RESULT_FAILURE;
		// Becomes true once at least one completion report has reached the server; the catch only
		// sends the result-9 reports when it is still false.
		boolean isSendDownloadComplete = false;
		long contentLength = 0;

		try {
			MLog.d("DownloadTrackThread.run, start");
			MLog.d("DownloadTrackThread.run TrackNo:" + mDownloadTrackBean.getTrackNo());
			try {
				resultCode = RESULT_FAILURE;
				//cookie取得用の処理
				mDownloadTrackBean.loadCookie();

				// The status is changed and broadcast before the terminate check, so a terminated
				// thread first shows as downloading and then as an error.
				mDownloadService.updateDownloadTrackBeanStatus(mDownloadTrackBean, DownloadTrackBean.STATUS_DOWNLOADING); //ダウンロード開始ステータス
				mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_START, mDownloadTrackBean);
				if (true != mTerminate) {
					// The URL goes through URI only to be validated; a malformed URL throws with
					// the default ERROR_SYSTEM.
					if (AndroidUtil.isSdAccess() == true) {
						MLog.d("DownloadTrackThread.run, fileUrl = " + mDownloadTrackBean.getFileUrl());
						URI uri = new URI(mDownloadTrackBean.getFileUrl());
						httpController = new MoraHttpController(Http.Method.POST, uri.toString());
					} else {
						errorCode = DownloadTrackBean.ERROR_SD_CARD_ACCESS;
						throw new Exception("SD Access Error");
					}
				} else {
					errorCode = DownloadTrackBean.ERROR_TERMINATED;
					MLog.d("ownloadTrackThread.run Terminate on First Step"); //途中でスレッドが中止された
					throw new Exception("download terminated on First Step");
				}

				try {
					httpController.connect();
				} catch (Exception e) {
					MLog.e("DownloadTrackThread.run, can't connected", e);
					errorCode = DownloadTrackBean.ERROR_SERVER;
					throw e;
				}
				httpStatus = httpController.getStatusCode();
				// Follows one redirect for 301, 302 and 303. If the second response is also a
				// redirect, it is not 200 and falls through to the ERROR_FATAL branch.
				if ((httpStatus == 302) ||
					(httpStatus == 301) ||
					(httpStatus == 303)) {
					// リダイレクト先へ1回だけ接続し直す
					try {
						String headerDataLocation = httpController.getHeaderDateLocation();
						httpController.finish();
						httpController = new MoraHttpController(headerDataLocation);
						httpController.connect();
					} catch (Exception e) {
						MLog.e("DownloadTrackThread.run, can't connected", e);
						errorCode = DownloadTrackBean.ERROR_SERVER;
						throw e;
					}
					httpStatus = httpController.getStatusCode();
				}

				MLog.d("DownloadTrackThread.run, http_status = " + httpStatus);
				MLog.d("DownloadTrackThread.run, httpController.getUrl() = " + httpController.getUrl());
				String contentUrl = null;
				if (httpStatus == 200) {
					// Prefers the URL reported by the controller after any redirect and falls back
					// to the bean's file URL when that is null.
					contentUrl = httpController.getUrl();
					if (contentUrl == null) {
						contentUrl = mDownloadTrackBean.getFileUrl();
					}
					MLog.d("DownloadTrackThread.run, contentUrl = " + contentUrl);
					mDownloadTrackBean.setDsFileUrl(contentUrl);
					File tempDirectory = new File(DownloadService.getTempDirectory(mDownloadService.getApplicationContext(), false));
					MLog.d("DownloadTrackThread.run, tempDirectory = " + tempDirectory.getPath());
					if (tempDirectory.exists() == false) {
						tempDirectory.mkdirs();
					}
					// An existing temp path is kept and only a missing one is built, so a bean
					// that already has a temp path writes to the same file; the stream below opens
					// it with append false, which truncates it.
					if (Util.isEmpty(mDownloadTrackBean.getDownloadTempPath())) {
						mDownloadTrackBean.setDownloadTempPath(
								tempDirectory.getPath() + "/" +
								mDownloadTrackBean.getTempFileName(false, contentUrl));
					}
					MLog.d("ver_2.4.5 #11555-> Title:"+mDownloadTrackBean.getTitle()+" TrackNo:"+mDownloadTrackBean.getTrackNo()+" MediaType:"+mDownloadTrackBean.getMediaType()+" FileSize:"+mDownloadTrackBean.getFileSize());
					// When Util.isWalkman is true, the final path is fixed now; otherwise the move
					// step builds it later from getDownloadFileName.
					if (Util.isWalkman(mDownloadService.getApplicationContext())) {
						mDownloadTrackBean.setPackageDownloadDir(DownloadUtils.getDownloadBaseDir(mDownloadService.getApplicationContext(), false));
						mDownloadTrackBean.setDownloadPath(mDownloadTrackBean.getPackageDownloadDir() + "/" +
								mDownloadTrackBean.getWalkManFileName(false, contentUrl));
					}
					// Persists the temp path and final path before any bytes are written, so the
					// finally and the cleanup loops can find the files.
					mDownloadService.updateDownloadTrackBean(mDownloadTrackBean);
					File tempFile = new File(mDownloadTrackBean.getDownloadTempPath());
					MLog.d("DownloadTrackThread.run, tempFile = " + tempFile.getPath());
					// A value of -1 is treated later as an unknown length; it turns off percentage
					// updates and accepts whatever total is read.
					contentLength = httpController.getHeaderContentLength();
					try {
						inputStream = httpController.getInputStream();
						bufferedStream = new BufferedInputStream(inputStream, BUFFER_LENGTH);
					} catch (Exception e) {
						errorCode = DownloadTrackBean.ERROR_SERVER;
						throw e;
					}
					try {
						outputStream = new FileOutputStream(tempFile, false);
						bufferedfStream = new BufferedOutputStream(outputStream, BUFFER_LENGTH);
					} catch (Exception e) {
						errorCode = DownloadTrackBean.ERROR_SD_CARD_ACCESS;
						throw e;
					}
					buffer = new byte[BUFFER_LENGTH];
					long progressStep;
					// Counts reads, not bytes, between progress updates. Example: contentLength
					// 12,288,000 / (4096 * 30) = 100, so an update is sent every 100 reads. Any
					// length under 122,880, and -1, gives 0, which is raised to 1.
					progressStep = contentLength / (BUFFER_LENGTH * PROGRESS_STEP);
					if (progressStep < 1) {
						progressStep = 1;
					}
					long progressCount = progressStep;
					long totalLength = 0;
					// Each pass either writes one chunk and continues, or falls through on end of
					// stream or termination into the completion checks. The loop ends by break on
					// success or by throwing.
					while (true) {
						if (true != mTerminate) {
							try {
								readByteNum = bufferedStream.read(buffer);
							} catch (Exception e) {
								errorCode = DownloadTrackBean.ERROR_SERVER;
								throw e;
							}
							if (readByteNum != -1) {
								try {
									bufferedfStream.write(buffer, 0, readByteNum);
								} catch (Exception e) {
									// A write failure on the SD card is reported as
									// ERROR_SD_CARD_FULL, whatever its cause.
									errorCode = DownloadTrackBean.ERROR_SD_CARD_FULL;
									throw e;
								}
								totalLength += readByteNum;
								progressCount --;
								if (progressCount <= 0) {
									progressCount = progressStep;
									if (contentLength > 0) {
										// Computed in long before the cast, so 100 * totalLength
										// does not overflow int. It is capped at 99 and only the
										// status changes below mark the track as done. Example:
										// 6,000,000 of 12,288,000 bytes gives 48.
										int progress = (int)(100 * totalLength / contentLength);
										if (progress < 0) {
											progress = 0;
										} else if (progress > 99) {
											progress = 99;
										}
										mDownloadService.updateDownloadTrackBeanProgress(mDownloadTrackBean, progress);
										mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_PROGRESS, mDownloadTrackBean);
										mDownloadService.progressNotification(mDownloadTrackBean, mDownloadTrackListBean);
									}
								}
								continue;
							}
						}
						// 読み込み終了またはスレッド中止
						MLog.d("DownloadTrackThread.run, server to SD finish");
						// Checked again after the loop because a terminate during the loop also
						// lands here; without this check a terminated partial file could pass the
						// length test when contentLength is -1.
						if (true == mTerminate) {
							MLog.d("DownloadTrackThread.run Terminate on ContentLength Check");
							errorCode = DownloadTrackBean.ERROR_TERMINATED;
							throw new Exception("download terminated on ContentLength Check"); //ダウンロードスレッドが途中で中止された時
						}
						// A known length that differs from the bytes read means the stream ended
						// early, and the download fails with ERROR_SERVER.
						if ((contentLength == -1) ||
								(contentLength == totalLength)) {
							try {
								// Flushes before filtering because moraFileFilter opens the file
								// separately and would otherwise miss bytes still held in the
								// buffer.
								bufferedfStream.flush();
								// moraファイルフィルタ
								moraFileFilter(tempFile);
							} catch (Exception e) {
								errorCode = DownloadTrackBean.ERROR_SD_CARD_FULL;
								throw e;
							}
							try {
								// The last track of the group gets STATUS_PREPARE and the others
								// get STATUS_SUCCESS. The updated bean is then written back into
								// the shared list so that isAllSuccess sees this track's new
								// status.
								if (mDownloadTrackListBean.isFinalTrack(mDownloadTrackBean)) {
									mDownloadService.updateDownloadTrackBeanStatus(
											mDownloadTrackBean, DownloadTrackBean.STATUS_PREPARE); //ダウンロード完了
									mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_PREPARE, mDownloadTrackBean);
								} else {
									mDownloadService.updateDownloadTrackBeanStatus(
											mDownloadTrackBean, DownloadTrackBean.STATUS_SUCCESS); //途中までダウンロード完了
									mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_SUCCESS, mDownloadTrackBean);
								}
								mDownloadTrackListBean.set(mDownloadTrackBean);
							} catch (Exception e) {
								errorCode = DownloadTrackBean.ERROR_FATAL;
								throw new Exception(e.getMessage());
							}
							// Only the thread that brings the group to all-success moves, reports
							// and scans; other threads stop at RESULT_SUCCESS.
							if (mDownloadTrackListBean.isAllSuccess() == true) {
								// 全トラック成功したので保存先へ移動する
								MLog.d("ver_1.0.2a #5571-> DownloadTrackThread.run, In AllSuccess");
								boolean isMoveError = false;
								Iterator<DownloadTrackBean> downloadIterator = mDownloadTrackListBean.getList().iterator();
								while (downloadIterator.hasNext()) {
									DownloadTrackBean downloadTrackBean = downloadIterator.next();
									// The destination directory is created as needed, and each
									// temp file is renamed to its final path. A failed rename or
									// failed second filter pass stops the loop and sets
									// isMoveError.
									if (!Util.isWalkman(mDownloadService.getApplicationContext())) {
										downloadTrackBean.setDownloadPath(downloadTrackBean.getPackageDownloadDir() + "/" +
														   downloadTrackBean.getDownloadFileName(mDownloadService.getApplicationContext(), downloadTrackBean.getPackageDownloadDir(), true, true, false, null));
									}
									mDownloadService.updateDownloadTrackBean(downloadTrackBean);
									MLog.d("ver_1.0.2a #5571-> DownloadPath:"+downloadTrackBean.getDownloadPath());
									File directory = new File(downloadTrackBean.getDownloadPath()).getParentFile();
									MLog.d("ver_1.0.2a #5571-> DownloadTrackThread.run, directory:"+directory.toString());
									MLog.d("ver_1.0.2a #5571-> DownloadTrackThread.run, directory.exists():"+directory.exists());
									if (directory != null && !directory.exists()) {
										boolean isMkdirs = directory.mkdirs();
										MLog.d("ver_1.0.2a #5571-> DownloadTrackThread.run, isMkdirs:"+isMkdirs);
									}
									File srcFile = new File(downloadTrackBean.getDownloadTempPath());
									File dstFile = new File(downloadTrackBean.getDownloadPath());
									if (srcFile.renameTo(dstFile) == false) {
										MLog.d("ver_1.0.2a #5571-> DownloadTrackThread.run, renameTo Error");
										MLog.d("ver_1.0.2a #5571-> DownloadTrackThread.run, srcFile:"+srcFile.toString());
										MLog.d("ver_1.0.2a #5571-> DownloadTrackThread.run, dstFile:"+dstFile.toString());
									} else {
										try {
											//移動が成功したら、moraファイルフィルタを再度かける
											moraFileFilter(dstFile);
											continue;
										} catch (Exception e) {
											MLog.d("ver_1.0.2a #5571-> DownloadTrackThread.run, moraFileFilter Error");
											MLog.d("ver_1.0.2a #5571-> DownloadTrackThread.run, dstFile:"+dstFile.toString());
										}
									}

									// エラー時
									isMoveError = true;
									break;
								}
								// On a move error, deletes both temp and final files of every
								// track in the group and clears both paths, so no track keeps a
								// partly moved state. Because isSendDownloadComplete is still
								// false, the catch then sends result 9 for each track.
								if (isMoveError) {
									// 全てのファイルが成功だったが移動時にエラーが発生 TrackListBeanの初期化と物理ファイルの削除
									Iterator<DownloadTrackBean>  it = mDownloadTrackListBean.getList().iterator();
									while(it.hasNext()) {
										DownloadTrackBean downloadTrackBean = it.next();
										File srcFile = new File(downloadTrackBean.getDownloadTempPath());
										try {
											if (srcFile.exists()) {
												srcFile.delete();
											}
											downloadTrackBean.setDownloadTempPath(null);
										} catch (Exception e) {}
										try {
											if (downloadTrackBean.getDownloadPath() != null) {
												File dstFile =  new File(downloadTrackBean.getDownloadPath());
												if (dstFile.exists()) {
													dstFile.delete();
												}
												try {
													downloadTrackBean.setDownloadPath(null);
												} catch (Exception e1) {}
											}
										} catch (Exception e) {}
										mDownloadService.updateDownloadTrackBean(downloadTrackBean);
									}
									errorCode = DownloadTrackBean.ERROR_FATAL;
									throw new Exception("file move error");
								} else {
									// 全トラックのダウンロード完了を通知する
									isSendDownloadComplete = false;
									// Sends result 2 for every track, keeping going past failures.
									// The progress shown is the share of reports attempted, capped
									// at 99; example: with 4 tracks it shows 25, 50, 75, then 99.
									int totaSendComplete = mDownloadTrackListBean.size();
									int cntSendComplete = 0;
									MLog.d("DownloadTrackThread.run, totaSendComplete:"+totaSendComplete);
									errorCode = DownloadTrackBean.ERROR_SYSTEM;
									DownloadTrackBean downloadTrackBean = null;
									Iterator<DownloadTrackBean> iterator = mDownloadTrackListBean.getList().iterator();
									while (iterator.hasNext()) {
										downloadTrackBean = iterator.next();
										try {
											sendDownloadComplete(downloadTrackBean, 2);
											isSendDownloadComplete = true;
										} catch (Exception e) {
										}
										cntSendComplete ++;
										MLog.d("DownloadTrackThread.run, SendComplete cntSendComplete:"+cntSendComplete);
										if(cntSendComplete > 0) {
											int progress = (cntSendComplete*100)/totaSendComplete;
											if (progress < 0) {
												progress = 0;
											} else if (progress > 99) {
												progress = 99;
											}
											MLog.d("DownloadTrackThread.run, SendComplete progress:"+progress);
											mDownloadService.updateDownloadTrackBeanStatus(mDownloadTrackBean, DownloadTrackBean.STATUS_SEND_COMPLETE);
											mDownloadService.updateDownloadTrackBeanProgress(mDownloadTrackBean, progress);
											mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_SEND_COMPLETE, mDownloadTrackBean);
										}
									}
									// If no report succeeded, the final files are deleted and the
									// run fails with ERROR_FATAL. isSendDownloadComplete is false,
									// so the catch sends result 9 for every track.
									if (!isSendDownloadComplete) {
										MLog.e("DownloadTrackThread.run, error isSendDownloadComplete:"+isSendDownloadComplete);
										// 通知が1件も成功しない場合、ファイルを削除する
										Iterator<DownloadTrackBean>  it = mDownloadTrackListBean.getList().iterator();
										while(it.hasNext()) {
											DownloadTrackBean DlTrackBean = it.next();
											try {
									        	if (DlTrackBean.getDownloadPath() != null) {
									        		File file = new File(DlTrackBean.getDownloadPath());
									        		if (file.exists()) {
									        			file.delete();
									        		}
									        	}
											} catch(Exception e) {
											}
											mDownloadService.updateDownloadTrackBean(DlTrackBean);
										}
										errorCode = DownloadTrackBean.ERROR_FATAL;
										throw new Exception("file Send Complete error");
									}
									// The whole group is marked complete in one call, then each
									// track's bean is broadcast separately so listeners see every
									// track finish.
									mDownloadService.updateDownloadTrackListBeanStatus(mDownloadTrackListBean, DownloadTrackBean.STATUS_COMPLETE);
									downloadIterator = mDownloadTrackListBean.getList().iterator();
									while (downloadIterator.hasNext()) {
										downloadTrackBean = downloadIterator.next();
										mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_COMPLETE, downloadTrackBean);
									}
									// Set before scanning, so a later exception here does not make
									// the finally delete the temp path or report failure.
									resultCode = RESULT_COMPLETE;
									MLog.d("DownloadTrackThread.run, media scan");
									// Connecting is asynchronous; the scan itself starts in
									// mMediaScannerConnectionClient.onMediaScannerConnected once
									// the connection is made.
									mMediaScannerConnection = new MediaScannerConnection(mDownloadService.getApplicationContext(), mMediaScannerConnectionClient);
									mMediaScannerConnection.connect();
									if (Util.isWalkman(mDownloadService.getApplicationContext())) {
										MLog.d("DownloadTrackThread.run, walkman scan");
										walkmanMediaScan();
									}
									MLog.d("DownloadTrackThread.run, complete");
								}
							} else {
								resultCode = RESULT_SUCCESS;
								MLog.d("DownloadTrackThread.run, success");
							}
							break; // whileを抜ける
						} else {
							errorCode = DownloadTrackBean.ERROR_SERVER;
							throw new Exception("download short contentLength:" + contentLength + " totalLength:" + totalLength);
						}
					} // while
				} else {
			    	// Any final status other than 200, including a second redirect, is reported as
			    	// ERROR_FATAL.
			    	errorCode = DownloadTrackBean.ERROR_FATAL;
					throw new Exception("http response error, http_status = " + httpStatus);  //HTTPレスポンスエラー
				}
			} catch (Exception e) {
				MLog.e("DownloadTrackThread.run", e);
				// Failures while reporting the error are swallowed so that the stream cleanup in
				// the finally still runs.
				try {// 失敗報告
					mDownloadService.updateDownloadTrackBeanStatus(mDownloadTrackBean, DownloadTrackBean.STATUS_ERROR, errorCode); //エラーステータス
					mDownloadService.broadcastUpdateBean(DownloadService.UPDATE_BEAN_MESSAGE_ERROR, mDownloadTrackBean);
				} catch(Exception e1) {
				}
				// After a fatal error, and only if no success report has been sent, result 9 is
				// sent for every track of the group, each attempt on its own.
				if ((errorCode == DownloadTrackBean.ERROR_FATAL) &&
					(!isSendDownloadComplete)) {
					Iterator<DownloadTrackBean>  it = mDownloadTrackListBean.getList().iterator();
					while(it.hasNext()) {
						DownloadTrackBean DlTrackBean = it.next();
						try {
							sendDownloadComplete(DlTrackBean, 9);
						} catch(Exception e1) {
							MLog.e("DownloadTrackThread.run", e1);
						}
					}
				}
			} finally {
				// Each group of closes sits in its own try, so a failure closing the file stream
				// does not skip closing the HTTP side. The last block deletes the temp file only
				// when resultCode is still RESULT_FAILURE.
				try {
					if (bufferedfStream != null) {
						bufferedfStream.close();
					}
				} catch (Exception e2) {
				}
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					if (bufferedStream != null) {
						bufferedStream.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
					if (httpController != null) {
						httpController.finish();
					}
				} catch (Exception e2) {
				}
				try {
					String tempFilePath = mDownloadTrackBean.getDownloadTempPath();
					if ((resultCode == RESULT_FAILURE) && (tempFilePath != null)) {
						File tempFile = new File(tempFilePath);
						tempFile.delete();
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			MLog.e("DownloadTrackThread.run", e);
		} finally {
			// RESULT_SUCCESS ends this track only; RESULT_COMPLETE also shows the completion
			// notification and clears the temp directory. Every other value, including a run that
			// threw, shows the error notification.
			switch (resultCode) {
			case RESULT_SUCCESS:
				mDownloadService.finishDownloadThread(mDownloadTrackBean, false, true);
				break;
			case RESULT_COMPLETE:
				MoraNotificationManager mraNotificationManager = new MoraNotificationManager(mDownloadService);
				mraNotificationManager.dLComplete();
				mDownloadService.finishDownloadThread(mDownloadTrackBean, true, true);
				DownloadService.clearTempDirectory(mDownloadService.getApplicationContext());
				break;
			case RESULT_FAILURE:
			default:
				MoraNotificationManager mraNotificationManagerError = new MoraNotificationManager(mDownloadService);
				mraNotificationManagerError.dLError();
				mDownloadService.finishDownloadThread(mDownloadTrackBean, false, false);
			}
			MLog.d("DownloadTrackThread.run, end");
		}
	}

	/**
	 * Builds one array with every track's final path and scans them together. The mime-type array
	 * is sized to match and left with null entries, and each completion callback disconnects the
	 * connection.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient mMediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
		@Override
		public void onMediaScannerConnected() {
			if (mDownloadTrackListBean == null) {
				return;
			}
			String[] pathList = new String[mDownloadTrackListBean.size()];
			String[] mimeTypes = new String[mDownloadTrackListBean.size()];
			int index = 0;
			Iterator<DownloadTrackBean> iterator = mDownloadTrackListBean.getList().iterator();
			while (iterator.hasNext()) {
				DownloadTrackBean downloadTrackBean = iterator.next();
				pathList[index] = downloadTrackBean.getDownloadPath();
				index ++;
			}
			mMediaScannerConnection.scanFile(mDownloadService.getApplicationContext(), pathList, mimeTypes,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							mMediaScannerConnection.disconnect();
						}
					});
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mMediaScannerConnection.disconnect();
		}
	};

	/**
	 * Sends one broadcast per track, each carrying that track's final path as a file URI, using
	 * the intent action named below.
	 */
	private void walkmanMediaScan() {
		//walkman対応時の処理
		//１曲ごとにintentを呼び出す
		if (mDownloadTrackListBean == null) {
			return;
		}
		Iterator<DownloadTrackBean> iterator = mDownloadTrackListBean.getList().iterator();
		while (iterator.hasNext()) {
			DownloadTrackBean downloadTrackBean = iterator.next();
			Uri uri = Uri.parse("file://" + downloadTrackBean.getDownloadPath());
			Intent intent = new Intent("com.sony.walkman.database.media.GenieMediaScannerService.ACTION_GENIE_MEDIA_SCANNER_SCAN_FILE", uri);
			mDownloadService.sendBroadcast(intent);
		}
	}

	/**
	 * Returns the value of the first query parameter whose name equals "fileUrl", ignoring case,
	 * or null if there is none. The value is returned as it appears in the query. A URL with no
	 * query, or a pair with no '=', throws, and the exception reaches the caller.
	 */
	private String getSendDownloadCompleteFileUrl(String fileUrl) throws Exception {
		String rtnFileUrl = null;
		try {
			URL url = new URL(fileUrl);
			String[] queryString = url.getQuery().split("&");
			for (int i = 0; i < queryString.length; i++) {
				String[] param = queryString[i].split("=");
				String key   = param[0];
				String value = param[1];
				if (key.equalsIgnoreCase("fileUrl")) {
					rtnFileUrl = value;
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return rtnFileUrl;
	}

	/**
	 * Posts one completion report for the given track to the server from Property. run passes 2
	 * after a successful download and 9 after a fatal error. A failed request is logged and
	 * rethrown so that run can count or skip it.
	 */
	private void sendDownloadComplete(DownloadTrackBean downloadTrackBean, int result) throws Exception {
		DownloadCompleteParamBean downloadCompleteParamBean = new DownloadCompleteParamBean();
		downloadCompleteParamBean.fileUrl = getSendDownloadCompleteFileUrl(downloadTrackBean.getFileUrl());
		downloadCompleteParamBean.commoChannel = DownloadUtils.getCommoChannel(mDownloadService);
		downloadCompleteParamBean.result = result;
		MLog.d("DownloadTrackThread.sendDownloadComplete, fileUrl = " + downloadCompleteParamBean.fileUrl);
		MLog.d("DownloadTrackThread.sendDownloadComplete, commoChannel = " + downloadCompleteParamBean.commoChannel);
		MLog.d("DownloadTrackThread.sendDownloadComplete, result = " + downloadCompleteParamBean.result);

		try{
			MoraHttpController mora = new MoraHttpController(Http.Method.POST, Property.getMapfServer(), Property.getDownloadCompleteDo(), downloadCompleteParamBean);
			mora.getBean(DownloadCompleteResBean.class);
		}
		catch ( Exception e) {
			MLog.e("DownloadTrackThread.sendDownloadComplete", e);
			throw e;
		}
	}
}
