/*
 * Tracks, per user, which tracks of each purchase are still pending, in a private
 * SharedPreferences file. A key is the user id, a colon and the purchase id. Its value is "*"
 * while a purchase has no tracks, or else colon-prefixed four-digit track numbers such as
 * ":0003:0015". The add methods grow an entry, removeTrackNo shrinks it and drops the key once
 * empty, and getStatus reads back only this user's entries. Writes use commit, so each is saved
 * synchronously.
 */
package jp.co.selrolix.moraroid.activity.download.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import jp.co.selrolix.moraroid.util.MLog;

public class DownloadStatus {

	private static final String PREFERENCE_NAME = "DownloadStatus";
	private static final String SEPARATOR_KEY = ":";
	private static final String SEPARATOR_VALUE = ":";
	private static final String RESERVED_DOWNLOAD_ID = "*";

	private String mMoraUserId;
	private Context mContext;

	public DownloadStatus(Context context, String moraUserId) {
		mContext = context;
		mMoraUserId = moraUserId;
	}

	private SharedPreferences getPreference() {
		return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	private String getKey(int purchaseId) {
		return mMoraUserId + SEPARATOR_KEY + purchaseId;
	}

	/**
	 * Zero-pads to four digits, so track 3 becomes ":0003"; the leading colon keeps numbers
	 * delimited in the stored string.
	 */
	private String getValueWithSeparator(int trackNo) {
		DecimalFormat df = new DecimalFormat("0000");
		return SEPARATOR_VALUE + df.format(trackNo);
	}

	public void addPurchaseId(int purchaseId) {
		String key = getKey(purchaseId);
		SharedPreferences.Editor editor = getPreference().edit();
		editor.putString(key, RESERVED_DOWNLOAD_ID);
		editor.commit();
	}

	public void addTrackNo(int purchaseId, int trackNo) {
		String key = getKey(purchaseId);
		String value = getValueWithSeparator(trackNo);
		SharedPreferences pref = getPreference();
		String values = pref.getString(key, RESERVED_DOWNLOAD_ID);
		// The "*" placeholder is dropped before the first track is appended, so purchase 12 then
		// track 3 stores ":0003" rather than "*:0003".
		if (RESERVED_DOWNLOAD_ID.equals(values)) {
			values = "";
		}
		// Skips duplicates, so adding the same track twice leaves the value unchanged.
		if (-1 == values.indexOf(value)) {
			values += value;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, values);
		editor.commit();
	}

	public void removePurchaseId(int purchaseId) {
		String key = getKey(purchaseId);
		SharedPreferences.Editor editor = getPreference().edit();
		editor.remove(key);
		editor.commit();
	}

	private String getRemoveTrackNoValue(int purchaseId, int trackNo) {
		String key = getKey(purchaseId);
		String value = getValueWithSeparator(trackNo);
		String values = getPreference().getString(key, "");
		// Null means nothing is stored; otherwise the value with that one track cut out, e.g.
		// ":0003:0015" minus track 3 gives ":0015".
		if ("".equals(values)) {
			return null;
		}
		return values.replace(value, "");
	}

	public void removeTrackNo(int purchaseId, int trackNo) {
		String values = getRemoveTrackNoValue(purchaseId, trackNo);
		if (values == null) {
			return;
		}
		// A purchase left with no tracks, or only the placeholder, has its key removed entirely.
		if ("".equals(values) || RESERVED_DOWNLOAD_ID.equals(values)) {
			removePurchaseId(purchaseId);
		}
		else {
			String key = getKey(purchaseId);
			SharedPreferences.Editor editor = getPreference().edit();
			editor.putString(key, values);
			editor.commit();
		}
	}

	/**
	 * True only when the stored value is exactly this one track, since removing it must leave an
	 * empty string; nothing is written.
	 */
	public boolean isLastTrack(int purchaseId, int trackNo) {
		String values = getRemoveTrackNoValue(purchaseId, trackNo);
		if ("".equals(values)) {
			return true;
		}
		return false;
	}

	public boolean isIncomplete() {
		return !getStatus().isEmpty();
	}

	/**
	 * Clears the whole preference file, including entries of other users.
	 */
	public void clear() {
		SharedPreferences.Editor editor = getPreference().edit();
		editor.clear();
		editor.commit();
	}

	public HashMap<String, String> getStatus() {
		SharedPreferences pref = getPreference();
		HashMap<String, String> status = new HashMap<String, String>();

		Map<String, ?> data = pref.getAll();
		if (!data.isEmpty()) {
			for (Map.Entry<String, ?> e : data.entrySet()) {
				String k = e.getKey();
				String v = (String)e.getValue();
				// Key "u1:12" splits into user "u1" and purchase "12"; the result maps purchase id
				// strings to stored values.
				String[] keys = k.split(SEPARATOR_KEY);
				if (mMoraUserId.equals(keys[0])) {
					status.put(keys[1], v);
				}
			}
		}
		return status;
	}

	public void logDump() {
		SharedPreferences pref = getPreference();
		MLog.d("DownloadStatus: dump, begin");
		Map<String, ?> data = pref.getAll();
		if (!data.isEmpty()) {
			int cnt = 0;
			for (Map.Entry<String, ?> e : data.entrySet()) {
				String k = e.getKey();
				String v = (String)e.getValue();
				MLog.d("DownloadStatus: dump(" + cnt + ")" + ", " + k + " = " + v);
				cnt++;
			}
		}
		MLog.d("DownloadStatus: dump, end");
	}
}
