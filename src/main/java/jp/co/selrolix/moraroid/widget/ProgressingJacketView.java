/*
 * Shows a placeholder image in a FrameLayout, then swaps in a bitmap that is loaded on a shared
 * background thread pool. setImageFrom records imageUrl and builds an ImageLoader, and setup moves
 * the view to ORDERED. initImageView then shows either an already cached image or a size-based
 * now-loading drawable, and submits the loader to forImageLoad only in the placeholder case. The
 * loader claims the view by switching ORDERED to LOADING under the view lock, fetches bytes from
 * the bean, a DB table, ImageCache or the network, and posts an ImageWriter to the main-thread
 * handler. setBitmap applies that result only while the status is still LOADING. Downloaded
 * material images are also queued for a lazily started DB writer thread, and initActivity must run
 * before any load is submitted.
 */
package jp.co.selrolix.moraroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.selrolix.moraroid.bean.BannerBean;
import jp.co.selrolix.moraroid.bean.MaterialBean;
import jp.co.selrolix.moraroid.db.TableBanner;
import jp.co.selrolix.moraroid.db.TableMaterial;
import jp.co.selrolix.moraroid.util.ActionUtil;
import jp.co.selrolix.moraroid.util.AndroidUtil;
import jp.co.selrolix.moraroid.util.ImageCache;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.Util;
import jp.co.selrolix.moratouch.R;

/**
 * 画像読込みViewの処理を行う<br>
 * imageLoad用のThreadから呼び出しているがViewの内容は触らない<br>
 * ViewへのSetは全てハンドラーに伝達し、UIThreadのみで行う<br>
 */
public class ProgressingJacketView extends FrameLayout {

	/**
	 * 状態
	 */
	public enum LoadingStatus {
		/** 待機中 */
		BOOT,
		/** 読み込み中 */
		LOADING,
		/** 読み込み依頼している(キューに溜まっている場合もある) */
		ORDERED,
		/** 既に読み込み済 */
		LOADED,
		/** 読み込み中に中断された */
		INTERRUPTED,
		/**
		 * 画面外でリサイクルされた<br>
		 * (ListViewで画面外に行ってしまったView or OverScrollでスクリーンアウトしたView)
		 */
		SCREENOUT,
	};

	/**
	 * Shared by all views. It is null before initActivity and after shutdownActivity, and then
	 * setup still marks the view ORDERED but submits nothing.
	 */
	static ThreadPoolExecutor forImageLoad;
	/**
	 * Bound to the main looper, so every ImageWriter posted through handlerPost runs on the UI
	 * thread.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * マルチスレッドで画像読込み<br>
	 */
	static class ImageLoader implements Runnable {

		/** 画像URLからBMP読込みしてイメージに当てるView */
		ProgressingJacketView view;

		/** 画像Uri */
		Uri uri;

		/**
		 * Set only by the material constructor; together with banner it decides fromBean.
		 */
		MaterialBean material;

		BannerBean banner;

		/**
		 * Pending DB writes of material images, guarded by the ImageLoader class lock; the writer
		 * thread polls items from it.
		 */
		private static volatile LinkedList<UpdateImageQueue> QueueList = new LinkedList<>();

		/**
		 * The single DB writer thread, or null when idle; it is created and cleared only under the
		 * class lock.
		 */
		private static volatile Thread updateImageThread;

		/**
		 * 画像読込み
		 * @param view        画像読込みから生成した画像を当てるView
		 * @param uri         SDなどローカルの画像Uri
		 */
		ImageLoader(ProgressingJacketView view, Uri uri) {
			this.view = view;
			this.uri = uri;
		}

		/**
		 * マテリアル.画像読込み
		 * @param view        画像読込みから生成した画像を当てるView
		 * @param bean        対応するマテリアルBean(メモリキャッシュと画像URL取得用)
		 */
		ImageLoader(ProgressingJacketView view, MaterialBean bean) {
			this.view = view;
			this.material = bean;
		}

		ImageLoader(ProgressingJacketView view, BannerBean bean) {
			this.view = view;
			this.banner = bean;
		}

		/**
		 * True for the two bean constructors; the Uri constructor leaves both null, so run goes
		 * straight to the URL path.
		 */
		boolean fromBean() {
			return (banner != null || material != null);
		}

		/**
		 * Tries the banner first, then the material. A banner without bytes in the bean or the
		 * table falls through to the material check, which is null for a banner loader, so null is
		 * returned and run falls back to getImageUrl.
		 */
		byte[] getImageBytes() throws Exception {
			if (banner != null) {
				if (banner.image != null) {
					return banner.image;
				} else {
					byte[] imageBin = TableBanner.selectImageBinary(banner.id);
					if (imageBin != null) return imageBin;
				}
			}
			if (material != null) {
				// Density selects the URL variant; setImageFrom uses the same lookup, so the
				// ImageCache key here matches the imageUrl that setPreparedImage reads.
				float density = AndroidUtil.getDisplayDensity(view.mCtx);
				MLog.d("getImageBytes density" + density);

				String imageUrl = ActionUtil.getImageUrl(material, density);

				// Without a URL nothing is cached or downloaded.
				if (imageUrl == null) return null;
				if (material.image != null) {
					// 既に読み込み済なら取得
					putImageCache(imageUrl, material.image);
					return material.image;
				} else {
					// 一度読み込んでいた場合も読込
					byte[] imageBin = TableMaterial.selectImageBinary(material.materialNo);

					if (imageBin != null) {
						putImageCache(imageUrl, imageBin);
						return imageBin;
					}
					// Reached only when neither the bean nor the table holds bytes; the download
					// is cached and queued for DB storage, so the next load is served from the
					// table.
					imageBin = Util.loadBin(imageUrl);
					if (imageBin == null) return null;

					MLog.d("getImage imageBin length= " + imageBin.length);

					putImageCache(imageUrl, imageBin);

					// DBに保存
					updateImage(imageBin, material.materialNo);
					return imageBin;
				}
			}
			return null;
		}

		/**
		 * Drops the write if an item with the same materialNo is still queued. Creating the
		 * thread, adding the item and the thread's final empty check all hold the class lock, so
		 * an item is never left queued with no thread to drain it.
		 */
		private synchronized void updateImage(byte[] imageBin, int materialNo) throws Exception {
			synchronized (ImageLoader.class) {
				for (UpdateImageQueue t : QueueList)
					if (t.materialNo == materialNo) return;

				if (updateImageThread == null)
					updateImageThread = new Thread(new Runnable() {
						public synchronized void run() {
							UpdateImageQueue t;
							while (true) {
								synchronized (ImageLoader.class) {
									// Cleared only after the queue is drained, under the same
									// lock as add, so the next call creates a fresh thread.
									if ((t = QueueList.poll()) == null) {
										updateImageThread = null;
										return;
									}
								}
								// The DB write runs outside the lock so new items can be queued
								// meanwhile; a failure is logged and the loop moves on to the next
								// item.
								try {
									TableMaterial.updateImage(t.imageBin, t.materialNo);
								} catch (Exception e) {
									MLog.e("updateImage - Error", e);
								}
							}
						}
					});

				QueueList.add(new UpdateImageQueue(imageBin, materialNo));

				// A thread created just above is not alive yet and is started here; a thread
				// already draining is left running and picks up the new item.
				if (!updateImageThread.isAlive())
					try {
						updateImageThread.start();
					} catch (Exception e) {
						MLog.e("updateImage - Error", e);
					}
			}
		}

		/**
		 * Stores only when the view's isCache flag is set; with setIsCache(false) each load goes
		 * back to the DB or the network.
		 */
		private synchronized void putImageCache(String imageUrl, byte[] imageBin) {
			if (view.getIsCache()) {
				ImageCache.setImageBytes(imageUrl, imageBin);
			}
		}

		String getImageUrl() {
			if (banner != null) {
				return banner.imageUrl;
			} else {
				float density = AndroidUtil.getDisplayDensity(view.mCtx);
				MLog.d("getImageUrl density" + density);
				return ActionUtil.getImageUrl(material, density);
			}
		}

		/**
		 * バックグラウンドでワークしているのでViewへの直接アクセス以外は非同期的に<br>
		 * 各種の処理、全てスレッドプールからの生成物なので内部でエラーハンドリング
		 */
		public void run() {
			// ListViewフレーム外ならスキップ
			if (view.position > Integer.MIN_VALUE) {
				// Views outside a list keep position at Integer.MIN_VALUE and skip this check. A
				// row the adapter reports as off screen is dropped and stays ORDERED.
				boolean isVisible = true;
				if (view.listViewAdapter != null)
					isVisible = view.listViewAdapter.isVisibleItem(view.position);
				else if (view.listViewNaviAdapter != null)
					isVisible = view.listViewNaviAdapter.isVisibleItem(view.position);

				if (!isVisible) return;
			}

			// Shares the view lock with disposeImage, so only a view still ORDERED is claimed; a
			// SCREENOUT or already claimed view is skipped.
			synchronized (view) {
				if (view.status != LoadingStatus.ORDERED) return;
				view.status = LoadingStatus.LOADING;
			}
			Bitmap bmp = null;
			// For Uri loaders url is the Uri string; bean loaders start with null and set url only
			// when getImageBytes yields nothing.
			String url = (uri == null ? null : uri.toString());

			try {
				// Beanから画像を取得する処理
				if (fromBean()) {
					byte[] data = getImageBytes();
					int no = (banner != null ? banner.id : material.materialNo);
					if (data != null)
						bmp = Util.byteToBitmap(data);
					else {
						MLog.i("ProgressingJacketView-ImageLoader from ImageURL [%d] - %s", no,
								getImageUrl());
						url = getImageUrl();
					}
				}

				if (url != null) {
					byte[] imgbyte;

					// ImageCache is keyed by the URL string; on a miss the bytes are downloaded
					// and then cached.
					if ((imgbyte = ImageCache.getImageBytes(url)) == null) {
						imgbyte = Util.loadBin(url);
						putImageCache(url, imgbyte);
					}
					// Marks the bitmap as baseline density, so drawing it scales it by the screen
					// density.
					if ((bmp = Util.byteToBitmap(imgbyte)) != null)
						bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					else MLog.w("ImageLoader failed [%s]", url);
				}
			} catch (InterruptedException e) {
				if (bmp != null) bmp.recycle();
				MLog.d("InterruptedException: %s", view.toString());
				// shutdownNow interrupts running loaders; INTERRUPTED lets setup order this view
				// again.
				view.status = LoadingStatus.INTERRUPTED;
			} catch (OutOfMemoryError e) {
				// 画像読み込みでメモリエラーが発生する場合があるため例外処理を追加
				Util.L("******************** image load outof memory error : recycle start");
				if (bmp != null) bmp.recycle();
				Util.L("******************** image load outof memory error : recycle end");
			} catch (Exception e) {
				if (bmp != null) bmp.recycle();
				if (uri != null)
					MLog.e("ImageLoader Error [%s]", e, uri.toString());
				else
					MLog.e("ImageLoader Error", e);
			}

			// getTag()の値が変わっていたら処理スキップ(Viewオブジェクトの使いまわし対応)
			if (view.getTag() != null && !url.equals(view.getTag())) {
				// Viewオブジェクトが別画像に変わってしまった場合は以降の処理をスキップ
				MLog.d("ImageLoader view.getTag():" + view.getTag() + " -> url:" + url);
				// The result is dropped without posting, so the view's status stays LOADING.
				return;
			}

			// 生成が完了したらUI-ThreadのHandlerに対してタスクを積む
			handlerPost(new ImageWriter(view, bmp));
		}

		/**
		 * One pending DB write; materialNo is the key used to skip duplicates.
		 */
		class UpdateImageQueue {
			public byte[] imageBin;
			public int materialNo;

			public UpdateImageQueue(byte[] imageBin, int materialNo) {
				this.imageBin = imageBin;
				this.materialNo = materialNo;
			}
		}

	}

	/**
	 * UI-Threadでビットマップをセットするためのタスク
	 *
	 */
	static class ImageWriter implements Runnable {

		/** 画像読み込みから生成した画像を当てるView */
		ProgressingJacketView view;
		
		/** 生成されるビットマップ */
		Bitmap bmp;

		/**
		 * Constructor.
		 * 
		 * @param v Imageを当てるView.
		 * @param bmp ビットマップ生成物.
		 */
		ImageWriter(ProgressingJacketView v, Bitmap bmp) {
			view = v;
			this.bmp = bmp;
		}

		/**
		 * ViewにBMPをセットするだけっす
		 */
		public void run() {
			// A view disposed or re-ordered in the meantime is no longer LOADING, so setBitmap
			// ignores this stale bitmap.
			view.setBitmap(bmp);
		}
	}

	/**
	 * Moves BOOT to ORDERED in setup, to LOADING in the loader or on a cache hit, and to LOADED in
	 * setBitmap. disposeImage sets SCREENOUT and shutdown sets INTERRUPTED; setup accepts only
	 * BOOT, INTERRUPTED and SCREENOUT.
	 */
	LoadingStatus status = LoadingStatus.BOOT;
	int kind = 0;
	/**
	 * Cache key that lets setPreparedImage show an already cached image without a background load.
	 */
	String imageUrl = null; // 表示する画像のURL
	private ImageView imageView;
	private int imgBgColor = 0;

	public ProgressingJacketView(Context mCtx) {
		super(mCtx);
		this.mCtx = mCtx;
	}

	public ProgressingJacketView(Context mCtx, AttributeSet attrs) {
		super(mCtx, attrs);
		// Only this constructor applies the 2px padding.
		setPadding(2, 2, 2, 2);
		this.mCtx = mCtx;
	}

	public ProgressingJacketView(Context mCtx, AttributeSet attrs, int defStyle) {
		super(mCtx, attrs, defStyle);
		this.mCtx = mCtx;
	}

	ImageLoader imageLoader;
	private boolean isTile = false;
	private boolean isMusicPackage = false;
	/**
	 * Integer.MIN_VALUE means unset; any other id replaces the size-based placeholder choice.
	 */
	private int nowLoadingImgId = Integer.MIN_VALUE;
	private boolean isCache = true;
	Context mCtx;
	public void setTile() {
		isTile = true;
	}

	public void setMuiscPackage() {
		isMusicPackage = true;
	}

	public void setNowLoadingImgId(int resId) {
		this.nowLoadingImgId = resId;
	}
	
	/**
	 * 共用のHandlerにPostする
	 * @param run
	 */
	static void handlerPost(Runnable run) {
		synchronized (handler) {
			handler.post(run);
		}
	}

	/**
	 * 既に文字情報やリスナは設定済のものを再度画像読み込みし直す
	 */
	public void reLoadDraw() {
		// Reuses the last loader; it does nothing unless the status was reset first, for example
		// to SCREENOUT by disposeImage.
		setup(imageLoader);
	}

	/**
	 * 現在のステータスに応じて読み込み処理を開始
	 * 
	 * @param loader 読み込み処理
	 */
	protected void setup(ImageLoader loader) {
		// Prevents double submission: ORDERED, LOADING and LOADED views are left alone.
		if (!(status == LoadingStatus.BOOT
				|| status == LoadingStatus.INTERRUPTED || status == LoadingStatus.SCREENOUT))
			return;

		if (loader == null) return;

		// Set before initImageView because a cache hit in setPreparedImage overwrites it with
		// LOADING, then LOADED.
		status = LoadingStatus.ORDERED;

		boolean isLoad = initImageView();
		ThreadPoolExecutor executor = forImageLoad;
		// isLoad is false when the cached image was already applied, so no loader is needed.
		if (executor != null && isLoad)
			executor.execute(loader);
	}

	private boolean initImageView() {
		boolean isLoad = true;
		// The child ImageView is created and added once; later calls reuse it.
		boolean isClear = imageView == null;

		if (isClear)
			imageView = new ImageView(getContext());

		// Layout params must already be set; sizes are in pixels.
		int height = getLayoutParams().height;
		int width = getLayoutParams().width;
		float sc = getResources().getDisplayMetrics().density;
		// Any non-square view counts as a banner. For example, a square 300px at density 2.0 is
		// 150dp: not large (over 200) but middle (100 or more), so it gets jacket_100 with 2px
		// padding.
		boolean isBanner = (width != height);
		boolean isLarge = (int) (width / sc) > 200;
		boolean isMidle = (int) (width / sc) >= 100;

		if( nowLoadingImgId > Integer.MIN_VALUE ){
			isLoad = setPreparedImage(nowLoadingImgId);
		}else if (isMusicPackage) {
			if (isBanner) {
				imageView.setPadding(2, 2, 2, 2);
				isLoad = setPreparedImage(R.drawable.banner_nowloading);
			}else if (isLarge) {
				imageView.setPadding(5, 5, 5, 5);
				isLoad = setPreparedImage(R.drawable.nowloading_jacket_200);
			} else if (isMidle) {
				imageView.setPadding(2, 2, 2, 2);
				isLoad = setPreparedImage(R.drawable.nowloading_jacket_100);
			} else {
				imageView.setPadding(2, 2, 2, 2);
				isLoad = setPreparedImage(R.drawable.nowloading_jacket_80);
			}
		} else {
			if (isBanner) {
				imageView.setPadding(2, 2, 2, 2);
				isLoad = setPreparedImage(R.drawable.banner_nowloading);
			}else if (isLarge) {
				imageView.setPadding(5, 5, 5, 5);
				// Outside music packages, large views also use the 100 placeholder, with 5px
				// padding.
				isLoad = setPreparedImage(R.drawable.nowloading_jacket_100);
			} else if (isMidle) {
				imageView.setPadding(2, 2, 2, 2);
				isLoad = setPreparedImage(R.drawable.nowloading_jacket_100);
			} else {
				imageView.setPadding(2, 2, 2, 2);
				isLoad = setPreparedImage(R.drawable.nowloading_jacket_80);
			}
		}

		// Tile mode overrides every padding chosen above.
		if (isTile)  imageView.setPadding(0, 0, 0, 0);

		if (isClear)
			addView(imageView);

		return isLoad;
	}

	/**
	 * アセットの画像を設定する
	 * @param localImg
	 * @return ローカルの画像を使ってるか(true: キャッシュ画像を表示した場合：false 、Nowloading画像を表示した場合:true)
	 */
	private boolean setPreparedImage(int localImg) {
		imageView.setBackgroundColor(imgBgColor);

		// On a hit the status becomes LOADING so that setBitmap accepts the image at once, and
		// returning false keeps the loader from running.
		byte[] imgbyte = ImageCache.getImageBytes(imageUrl);
		if (imgbyte != null) {
			try {
				status = LoadingStatus.LOADING;
				setBitmap(Util.byteToBitmap( imgbyte));
				return false;
			} catch (Exception e) {
				// キャッシュ画像の展開は失敗してもロード画像を使うので落とさない
				status = LoadingStatus.ORDERED;
				Util.L("setImageFrom(MaterialBean failed.[" + imageUrl + "]" + e);
			}
		}

		imageView.setImageResource(localImg);
		return true;
	}

	/**
	 * SD上のイメージをQueueにPush
	 * @param uri
	 */
	public void setImageFrom(Uri uri) {
		// imageUrl must be set before setup, because setPreparedImage looks it up.
		imageUrl = uri.toString();
		setup(imageLoader = new ImageLoader(this, uri));
	}

	/**
	 * 楽曲ジャケットのイメージをQueueにPush
	 * @param bean
	 */
	public void setImageFrom(MaterialBean bean) {
		float density = AndroidUtil.getDisplayDensity(mCtx);
		MLog.d("ProgressingJacketView density" + density);
		imageUrl = ActionUtil.getImageUrl(bean, density);
		setup(imageLoader = new ImageLoader(this, bean));
	}

	public void setImageFrom(BannerBean bean) {
		imageUrl = bean.imageUrl;
		setup(imageLoader = new ImageLoader(this, bean));
	}

	/**
	 * このViewにてHoldしているイメージを破棄済(SCREENOUT)にする
	 * (既に破棄済の場合は何もせずに返る<br>
	 * テーブルViewなどで利用する場合にScrollにより画面外に出た<br>
	 * Viewのためのもの<br>
	 * 
	 * @param tag デバグ用タグ.
	 * @return 破棄対象だった場合はTrue.
	 */
	public boolean disposeImage(Object tag) {
		// A view that was never set up has no ImageView to dispose.
		if (imageView == null) return false;

		if (status == LoadingStatus.BOOT
				|| status == LoadingStatus.SCREENOUT)
			return false;

		boolean isRecycle = false;

		// Only a LOADED view counts as recycled, and only below API P is its drawing cache
		// destroyed; the bitmap stays in the ImageView.
		if (status == LoadingStatus.LOADED) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				imageView.destroyDrawingCache();
			}

			isRecycle = true;
		}

		MLog.d("ProgressingJacketView canceled. [%d] recycle[%s] [%s]", tag,
				isRecycle, status);

		// Uses the lock the loader takes when claiming the view: a loader not yet started then
		// exits, and one already LOADING has its result ignored by setBitmap.
		synchronized (this) {
			status = LoadingStatus.SCREENOUT;
		}
		return true;
	}

	/**
	 * BMPを設定
	 * @param bmp ImageWriterから呼び出され、ImageLoader側で生成されたBMPをView側にセットする
	 */
	public void setBitmap(Bitmap bmp) {
		if (imageView == null) {
			MLog.d("setBitmap ... imageView == null");
			return;
		}
		// Rejects late results. A null bitmap keeps the placeholder but still marks the view
		// LOADED, so setup will not retry it.
		if (status != LoadingStatus.LOADING) return;
		if (bmp != null) imageView.setImageBitmap(bmp);
		status = LoadingStatus.LOADED;
	}

	/**
	 * 画像読込み用のスレッドプールを生成する
	 */
	public static void initActivity() {
		// Four fixed workers at minimum priority with an unbounded queue. Calling this again
		// replaces the field without shutting down the previous pool.
		forImageLoad = new ThreadPoolExecutor(4, 4, 5, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread th = new Thread(r);
						th.setPriority(Thread.MIN_PRIORITY);
						return th;
					}
				});

		MLog.d("ImageLoader's thread pool is created.");
	}

	/**
	 * 画像処理スレッドを停止する<br>
	 * この処理は別スレッドで実行しているのでUIThreadはフリーズしない
	 */
	public static void shutdownActivity() {
		MLog.i("ProgressingJacketView.shutdownActivity");

		final ThreadPoolExecutor stoppingThreadPool = forImageLoad;
		if (stoppingThreadPool != null) {
			// Cleared first, so setup stops submitting while the old pool shuts down on its own
			// thread.
			forImageLoad = null;

			new Thread(new Runnable() {
				public void run() {
					MLog.d("ImageLoader's thread pool is terminating. wait...");
					// The returned tasks were queued but never ran; all of them are ImageLoaders,
					// and their views become INTERRUPTED so setup can order them again.
					List<Runnable> entry = stoppingThreadPool.shutdownNow();
					for (int i = 0; i < entry.size(); i++)
						((ImageLoader) entry.get(i)).view.status = LoadingStatus.INTERRUPTED;

					try {
						// Waits in 100 ms steps until every worker has finished.
						while (!stoppingThreadPool.awaitTermination(100,
								TimeUnit.MILLISECONDS))
							;
						MLog.d("Thread pool terminated.");
					} catch (InterruptedException e) {
						MLog.e("MISS terminate thread pool.", e);
					}
				}
			}).start();
		}
	}

	public LoadingStatus getJacketStatus() {
		return status;
	}

	public void setImgBgColor(int imgBgColor) {
		this.imgBgColor = imgBgColor;
	}

	public boolean getIsCache() {
		return isCache;
	}

	public void setIsCache(boolean isCache) {
		this.isCache = isCache;
	}
	private ListViewAdapter listViewAdapter = null;
	private ListViewNaviAdapter listViewNaviAdapter = null;
	public void setListViewAdapter(ListViewAdapter adapter) {
		this.listViewAdapter = adapter;
	}
	public void setListViewNaviAdapter(ListViewNaviAdapter adapter) {
		this.listViewNaviAdapter = adapter;
	}
	/**
	 * Integer.MIN_VALUE means not in a list, so run skips the visibility check.
	 */
	private int position = Integer.MIN_VALUE;
	public void setPosition(int position) {
		this.position = position;
	}
	/**
	 * Lets callers reset the status, for example to BOOT so that setup accepts the view again.
	 */
	public void setStatus(LoadingStatus status) {
		this.status = status;
	}
	
	/**
	 * Viewで保持しているImageViewオブジェクトを変更する
	 * @param imageView
	 * @return 設定したImageView
	 */
	public ImageView setImageView(ImageView imageView) {
		// While this is non-null, initImageView neither creates nor adds its own ImageView.
		this.imageView = imageView;
		return this.imageView;
	}

	/**
	 * Viewで保持しているImageViewオブジェクトを返す
	 * @return imageView
	 */
	public ImageView getImageView() {
		return this.imageView;
	}
}
