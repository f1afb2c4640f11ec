/*
 * Closes a resource when one is given and swallows any IOException, so a cleanup call cannot throw
 * over the caller's own result.
 */
package jp.co.selrolix.moraroid.activity.download.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * 入出力の後始末
 */
public class IOUtils {

	/**
	 * nullでなければ閉じる。閉じる際の例外は無視する(MLogのfinallyから呼ばれるため、ここではログも出さない)。
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			// 閉じられなくても呼び出し元の処理は終わっているので無視する
		}
	}
}
