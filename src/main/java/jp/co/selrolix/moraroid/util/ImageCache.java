/*
 * Keeps image bytes in memory by string key. Entries sit in a WeakHashMap, and the same key
 * strings are also held in cacheKeys, which stops them from being collected. When a sampled heap
 * reading reaches 8 MiB, setImageBytes empties cacheKeys first so older entries can be dropped by
 * the garbage collector.
 */
package jp.co.selrolix.moraroid.util;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.WeakHashMap;

public class ImageCache {
	/** 使用ヒープがこれ以上になったらimagecash抑制 */
	private static final long AVAILABLE_FREE_HEAP_BYTE = 8 * 1024 * 1024;
	/** 何回画像取得に１回メモリ状況更新するかflag */
	private static final int REFRESH_MEMORY_INFO = 16;

	private static WeakHashMap<String, byte[]> imageCache = new WeakHashMap<String, byte[]>();

	/** キーだけ保持用 */
	private static HashMap<String, String> cacheKeys = new HashMap<String, String>();
	private static int refreshMemoryInfoCount = 0;
	private static long usedHeap = 0;

	static DecimalFormat df = new DecimalFormat("[0,000kB]");

	public static byte[] getImageBytes(String mapDoImagePathWithDate) {
		byte[] buf = imageCache.get(mapDoImagePathWithDate);
		if (buf != null) {
			return buf;
		}
		return null;
	}

	public static void setImageBytes(String mapDoImagePathWithDate, byte[] imageBytes) {
		if (mapDoImagePathWithDate != null && imageBytes != null) {
			// A key already present keeps its first bytes; the new array is ignored and no heap
			// check runs.
			if(imageCache.containsKey(mapDoImagePathWithDate)) return;
			
			if (!canAddImagecasheKey()) {
				ImageCache.clearKeys();
			}
			cacheKeys.put(mapDoImagePathWithDate, "");
			imageCache.put(mapDoImagePathWithDate, imageBytes);
			return;
		}
	}

	public static void clear() {
		Util.L("ImageCache clear[" + imageCache.size() + "]");
		imageCache.clear();
	}

	/**
	 * Imageをクリアせずにキーのみクリアする。
	 * WeakHashMapで常に保持するように設定することによりcanAddImagecasheKeyの判定を回避する
	 * たぶんGCに任せればImageも消えていくはず
	 */
	public static void clearKeys() {
		Util.L("ImageCache clear keys[" + cacheKeys.size() + "]");
		cacheKeys.clear();
	}

	/** 追加可能かどうかチェック */
	private static boolean canAddImagecasheKey() {
		// Heap is measured only when the counter is zero, then reset to 16, so readings happen on
		// calls 1, 18, 35 and so on; calls in between reuse the last usedHeap.
		if (refreshMemoryInfoCount == 0) {
			usedHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			refreshMemoryInfoCount = REFRESH_MEMORY_INFO;
		} else {
			refreshMemoryInfoCount--;
		}

		// The limit is 8 * 1024 * 1024 = 8,388,608 bytes; a used heap at or above it fails the
		// check.
		final boolean result = usedHeap < AVAILABLE_FREE_HEAP_BYTE;
		Util.L("ImageCache canAddImagecashe heap[" + df.format(usedHeap / 1024) + "] < [" + AVAILABLE_FREE_HEAP_BYTE + "] canAdd[" + result + "]");
		return result;
	}
}
