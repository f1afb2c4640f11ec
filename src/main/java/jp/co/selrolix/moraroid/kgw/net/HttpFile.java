/*
 * A File that carries an optional upload name for multipart requests, falling back to the file's
 * own name when that name is null or empty.
 */
package jp.co.selrolix.moraroid.kgw.net;

import java.io.File;

public class HttpFile extends File {
	private String mFileName;

	public HttpFile(File dir, String path) {
		super(dir, path);
		this.mFileName = null;
	}

	public HttpFile(String path) {
		super(path);
		this.mFileName = null;
	}

	public void setFileName(String s) {
		this.mFileName = s;
	}

	public String getFileName() {
		if (this.mFileName == null || this.mFileName.length() <= 0) {
			return this.getName();
		}
		return this.mFileName;
	}
}
