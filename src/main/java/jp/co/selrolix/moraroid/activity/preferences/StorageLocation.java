/*
 * Holds the chosen storage location name and folder URI string in one process-wide instance, and
 * persists them by Java serialization to a file in the app's private files directory. Callers load
 * before changing fields and save afterwards, because save writes every field at once.
 */
package jp.co.selrolix.moraroid.activity.preferences;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import jp.co.selrolix.moraroid.util.MLog;

public class StorageLocation implements Serializable{
	private String location = "";
	private String strUri = "";

	private static String fileName = "storageLocation.dat"; //保存の際のファイル名

	private StorageLocation() {}

	/**
	 * The holder class creates the single instance on the first call to getInstance.
	 */
	public static class StorageLocationInstanceHolder {
		private static final StorageLocation INSTANCE = new StorageLocation();
	}

	public static StorageLocation getInstance() {
		return StorageLocationInstanceHolder.INSTANCE;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setUri(String strUri) {
		this.strUri = strUri;
	}

	//ファイルをシリアライズとして保存する
	public void save(Context context) {
		// The singleton is written; with a private constructor it is the only instance that
		// exists. A write failure is only logged.
		StorageLocation instance = getInstance();
		File contextDir = new File(context.getFilesDir(), fileName);
		try (FileOutputStream fileOutputStream = new FileOutputStream(contextDir);
			 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
			objectOutputStream.writeObject(instance);
			objectOutputStream.close();
		} catch (Exception e) {
			MLog.e(e.getMessage(), e);
		}
	}

	//作っていたファイルをシリアライズを用いてインスタンスに戻す
	public void load(Context context) {
		File contextDir = new File(context.getFilesDir(), fileName);
		if (!contextDir.exists()) {
			// With no saved file, the location defaults to PRIVATE and the URI keeps its current
			// value.
			location = StorageType.PRIVATE.name();
			return;
		}
		try (FileInputStream fileInputStream = new FileInputStream(contextDir);
			 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
			StorageLocation storageLocation = (StorageLocation) objectInputStream.readObject();
			objectInputStream.close();
			// The fields are copied into this object, because the singleton reference is final and
			// cannot be replaced by the read object.
			this.location = storageLocation.location;
			this.strUri = storageLocation.strUri;
		} catch (Exception e) {
			location = StorageType.PRIVATE.name();
			// On a read failure the URI becomes null, unlike the missing-file case, which leaves
			// it unchanged.
			strUri = null;
		}
	}

	public String getLocation() {
		return location;
	}

	public String getStrUri() {
		return strUri;
	}
}
