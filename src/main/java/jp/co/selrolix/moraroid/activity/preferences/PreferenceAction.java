/*
 * Builds PreferenceBean arrays for settings screens from parallel arrays of string resource ids.
 * Each public getter supplies the title, summary, key and value ids for one group of settings.
 * getMakeMenuBeans pairs these ids up by index into beans. The download group has two entries and
 * every other group has one.
 */
package jp.co.selrolix.moraroid.activity.preferences;

import jp.co.selrolix.moraroid.bean.PreferenceBean;
import jp.co.selrolix.moratouch.R;

public class PreferenceAction {

	public PreferenceAction() { }

	/**
	 * Holds two entries, unsleep then auto; index i of every array describes the same preference,
	 * so the ids in the four arrays must stay in matching order.
	 */
	public PreferenceBean[] getDownloadPreferenceBeans() {
		return getMakeMenuBeans(
				new int[]{
					R.string.TIT_DOWNLOAD_UNSLEEP, R.string.TIT_DOWNLOAD_AUTO},
				new int[]{
						R.string.SUM_DOWNLOAD_UNSLEEP, R.string.SUM_DOWNLOAD_AUTO},
				new int[]{
						R.string.KEY_DOWNLOAD_UNSLEEP, R.string.KEY_DOWNLOAD_AUTO},
				new int[]{
						R.string.VAL_DOWNLOAD_UNSLEEP, R.string.VAL_DOWNLOAD_AUTO}
		);
	}

	public PreferenceBean[] getFlickPreferenceBeans() {
		return getMakeMenuBeans(
				new int[]{
					R.string.TIT_FLICK_SWITCH},
				new int[]{
					R.string.SUM_FLICK_SWITCH},
				new int[]{
					R.string.KEY_FLICK_SWITCH},
				new int[]{
					R.string.VAL_FLICK_SWITCH}
		);
	}

	public PreferenceBean[] getTilePreferenceBeans() {
		return getMakeMenuBeans(
				new int[]{
					R.string.TIT_TILE_SWITCH},
				new int[]{
					R.string.SUM_TILE_SWITCH},
				new int[]{
					R.string.KEY_TILE_SWITCH},
				new int[]{
					R.string.VAL_TILE_SWITCH}
		);
	}

	public PreferenceBean[] getGCMUsePreferenceBeans() {
		return getMakeMenuBeans(
				new int[]{
					R.string.TIT_GCM_USE},
				new int[]{
					R.string.SUM_GCM_USE},
				new int[]{
					R.string.KEY_GCM_USE},
				new int[]{
					R.string.VAL_GCM_USE}
		);
	}

	public PreferenceBean[] getGPSUsePreferenceBeans() {
		return getMakeMenuBeans(
				new int[]{
					R.string.TIT_GPS_USE},
				new int[]{
					R.string.SUM_GPS_USE},
				new int[]{
					R.string.KEY_GPS_USE},
				new int[]{
					R.string.VAL_GPS_USE}
		);
	}

	public PreferenceBean[] getremovableStorageUsePreferenceBeans() {
		return getMakeMenuBeans(
				new int[]{
						R.string.TIT_REMOVABLE_STORAGE_USE},
				new int[]{
						R.string.SUM_REMOVABLE_STORAGE_USE},
				new int[]{
						R.string.KEY_REMOVABLE_STORAGE_USE},
				new int[]{
						R.string.VAL_REMOVABLE_STORAGE_USE}
		);
	}

	public PreferenceBean[] getDeleteDownloadListPreferenceBeans() {
		return getMakeMenuBeans(
				new int[]{
					R.string.TIT_DELETE_DOWNLOAD_LIST},
				new int[]{
					R.string.SUM_DELETE_DOWNLOAD_LIST},
				new int[]{
					R.string.KEY_DELETE_DOWNLOAD_LIST},
				new int[]{
					R.string.VAL_DELETE_DOWNLOAD_LIST}
		);
	}

	public PreferenceBean[] getDeleteAppCachePreferenceBeans() {
		return getMakeMenuBeans(
				new int[]{
					R.string.TIT_DELETE_APP_CACHE},
				new int[]{
					R.string.SUM_DELETE_APP_CACHE},
				new int[]{
					R.string.KEY_DELETE_APP_CACHE},
				new int[]{
					R.string.VAL_DELETE_APP_CACHE}
		);
	}

	public PreferenceBean[] getDeleteHistoryCachePreferenceBeans() {
		return getMakeMenuBeans(
				new int[]{
					R.string.TIT_DELETE_SEARCH_HISTORY_CACHE},
				new int[]{
					R.string.SUM_DELETE_SEARCH_HISTORY_CACHE},
				new int[]{
					R.string.KEY_DELETE_SEARCH_HISTORY_CACHE},
				new int[]{
					R.string.VAL_DELETE_SEARCH_HISTORY_CACHE}
		);
	}

	public PreferenceBean[] getSelectDataStorageLocationPreferenceBeans() {
		return getMakeMenuBeans(
				new int[]{
						R.string.TIT_SELECT_DATA_STORAGE_LOCATION},
				new int[]{
						R.string.SUM_SELECT_DATA_STORAGE_LOCATION},
				new int[]{
						R.string.KEY_SELECT_DATA_STORAGE_LOCATION},
				new int[]{
						R.string.VAL_SELECT_DATA_STORAGE_LOCATION}
		);
	}

	/**
	 * The result length follows title_res, so the other three arrays must be at least as long or
	 * indexing throws ArrayIndexOutOfBoundsException.
	 */
	private PreferenceBean[] getMakeMenuBeans (int[] title_res, int[] summary_res, int[] key_res, int[] value_res) {
		PreferenceBean[] pb = new PreferenceBean[title_res.length];
		for(int i=0; i < pb.length; i++) {
			// For example, with two titles, pb[1] takes the second id from each of the four
			// arrays.
			pb[i] = new PreferenceBean(title_res[i], summary_res[i], key_res[i], value_res[i]);
		}
		return pb;
	}
}
