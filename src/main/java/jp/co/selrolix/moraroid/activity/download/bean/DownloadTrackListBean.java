/*
 * Keeps an ordered list of download tracks together with per-group package tallies, and can be
 * sent through a Parcel. Every change to the track list through add, set, removeById,
 * removeByIndex or clear stamps mListVersion with the current time, so holders can tell that the
 * list changed. Tallies added through addTotalTrackCnt do not change the version, and clear leaves
 * them in place. Id lookups throw IndexOutOfBoundsException when the id is missing. setDownloadDir
 * picks one artist/album folder that keeps paths within a length budget and writes it into every
 * track.
 */
package jp.co.selrolix.moraroid.activity.download.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.selrolix.moraroid.activity.download.utils.DownloadUtils;
import jp.co.selrolix.moraroid.util.MLog;

public class DownloadTrackListBean implements Parcelable {

	/**
	 * Millisecond timestamp of the last track-list change; it is copied unchanged when read back
	 * from a Parcel.
	 */
	private long mListVersion;
	private List<DownloadTrackBean> mDownloadTrackBeans = new ArrayList<DownloadTrackBean>();
	/**
	 * One entry per download group id, as long as entries are only added through addTotalTrackCnt.
	 */
	private List<DownloadPackageBean> mDownloadPackageBeans = new ArrayList<DownloadPackageBean>();

	public DownloadTrackListBean() {
		updateListVersion();
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them (version, tracks, packages);
	 * changing the order on one side breaks the round trip.
	 */
	private DownloadTrackListBean(Parcel source) {
		mListVersion = source.readLong();
		mDownloadTrackBeans = source.createTypedArrayList(DownloadTrackBean.CREATOR);
		mDownloadPackageBeans = source.createTypedArrayList(DownloadPackageBean.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mListVersion);
		dest.writeTypedList(mDownloadTrackBeans);
		dest.writeTypedList(mDownloadPackageBeans);
	}

	private void updateListVersion() {
		// Wall-clock milliseconds, so two changes within the same millisecond leave the same
		// version.
		mListVersion = new Date().getTime();
	}

	/**
	 * Searches the packages linearly for the track's group id and adds the count and file size to
	 * the first match; if none matches, it creates and appends a new package, so repeated calls
	 * for one group add up in a single entry.
	 */
	public void addTotalTrackCnt(DownloadTrackBean downloadTrackBean, boolean isDownload) {
		boolean isExist = false;
		for(DownloadPackageBean downloadPackageBean:mDownloadPackageBeans){
			if(downloadPackageBean.getDownloadGroupId().equals(downloadTrackBean.getDownloadGroupId())){
				downloadPackageBean.addTrackCnt(isDownload, downloadTrackBean.getFileSize());
				isExist = true;
				break;
			}
		}
		if(!isExist){
			DownloadPackageBean downloadPackageBean = new DownloadPackageBean(downloadTrackBean.getDownloadGroupId());
			downloadPackageBean.addTrackCnt(isDownload, downloadTrackBean.getFileSize());
			mDownloadPackageBeans.add(downloadPackageBean);
		}
	}

	/**
	 * Returns null when no package has the group id, unlike getById, which throws.
	 */
	public DownloadPackageBean getDownloadPackageBean(String downloadGroupId){
		for(DownloadPackageBean downloadPackageBean:mDownloadPackageBeans){
			if(downloadPackageBean.getDownloadGroupId().equals(downloadGroupId)){
				return downloadPackageBean;
			}
		}
		return null;
	}

	public List<DownloadPackageBean> getPackageList(){
		// Hands out the live list, so changes made through it bypass the version stamp.
		return mDownloadPackageBeans;
	}

	// リストを取得
	public List<DownloadTrackBean> getList() {
		return mDownloadTrackBeans;
	}

	// リストに登録
	public void add(DownloadTrackBean downloadTrackBean) {

		mDownloadTrackBeans.add(downloadTrackBean);

		updateListVersion();
	}

	// リストに設定
	public int set(DownloadTrackBean downloadTrackBean) {

		// getIndexById throws when the id is absent, so set only replaces an existing entry with
		// the same id and never appends.
		int index = getIndexById(downloadTrackBean.getId());
		mDownloadTrackBeans.set(index, downloadTrackBean);

		updateListVersion();

		return index;
	}

	// 指定idのエントリを削除
	public void removeById(int id) {

		// Removes only the first entry with the id; when the id is absent nothing is removed, but
		// the version is still bumped.
		for ( Iterator<DownloadTrackBean> iter = mDownloadTrackBeans.iterator(); iter.hasNext(); ) {

			if (iter.next().getId() == id) {
				iter.remove();
				break;
			}

		}

		updateListVersion();
	}

	// 指定Indexのエントリを削除
	public void removeByIndex(int index) {

		mDownloadTrackBeans.remove(index);

		updateListVersion();
	}

	// リストを空にする
	public void clear() {
		mDownloadTrackBeans.clear();
		updateListVersion();
	}

	// 指定idのエントリを取得
	public DownloadTrackBean getById(int id) {

		DownloadTrackBean ret = null;

		for (DownloadTrackBean downloadTrackBean : mDownloadTrackBeans) {

			if (downloadTrackBean.getId() == id) {
				ret = downloadTrackBean;
				break;
			}

		}

		// A missing id is signalled by an exception rather than a null return.
		if (ret == null) {
			throw new IndexOutOfBoundsException("id not found, id = " + id);
		}

		return ret;
	}

	// 指定Indexのエントリを取得
	public DownloadTrackBean getByIndex(int index) {
		return mDownloadTrackBeans.get(index);
	}

	// 指定idのIndexを取得
	public int getIndexById(int id) {

		int ret = -1;

		for (int i = 0; i < mDownloadTrackBeans.size(); i++) {

			if (mDownloadTrackBeans.get(i).getId() == id) {
				ret = i;
				break;
			}

		}

		if (ret == -1) {
			throw new IndexOutOfBoundsException("id not found, id = " + id);
		}

		return ret;
	}

	// 指定Indexのidを取得
	public int getIdByIndex(int index) {
		return mDownloadTrackBeans.get(index).getId();
	}

	// 指定Indexのエラーコードを取得
	public int getErrorByIndex(int index) {
		return mDownloadTrackBeans.get(index).getError();
	}

	// 指定Indexのパッケージidを取得
	public String getDownloadGroupIdByIndex(int index) {
		return mDownloadTrackBeans.get(index).getDownloadGroupId();
	}

	// 指定idの次のidを取得
	public int getNextId(int id) {
		// Uses the list order: for ids [7, 9, 4], getNextId(9) finds index 1 and returns the id at
		// index 2, which is 4; for the last id, index size is out of range and ArrayList.get
		// throws.
		return getIdByIndex(getIndexById(id) + 1);
	}

	// リストのサイズを取得
	public int size() {
		return mDownloadTrackBeans.size();
	}

	// リストのバージョンを取得
	public long getListVersion() {
		return mListVersion;
	}

	// すべてのトラックが終了状態(ステータス2～5)で同一パッケージか判定
	public boolean isAllSuccess() {

		boolean ret = true;

		// An empty list throws instead of counting as all successful.
		if (mDownloadTrackBeans.isEmpty()) {
			throw new RuntimeException("List is empty");
		}

		// The first track's group is the reference, so one track from another group makes the
		// result false.
		final String downloadGroupId = mDownloadTrackBeans.get(0).getDownloadGroupId();

		for (DownloadTrackBean downloadTrackBean : mDownloadTrackBeans) {

			if (downloadTrackBean.getStatus() == DownloadTrackBean.STATUS_SUCCESS ||
				downloadTrackBean.getStatus() == DownloadTrackBean.STATUS_PREPARE ||
				downloadTrackBean.getStatus() == DownloadTrackBean.STATUS_SEND_COMPLETE ||
				downloadTrackBean.getStatus() == DownloadTrackBean.STATUS_COMPLETE) {
				if ( ! downloadTrackBean.getDownloadGroupId().equals(downloadGroupId) ) {
					ret = false;
					break;
				}
			} else {
				ret = false;
				break;
			}

		}

		return ret;
	}

	// 指定トラックが最終であるか判定
	public boolean isFinalTrack(DownloadTrackBean downloadTrackBean) {

		boolean ret = false;

		if (mDownloadTrackBeans.isEmpty()) {
			throw new RuntimeException("List is empty");
		}

		// Returns true only if the given id is in the list and every other track is STATUS_SUCCESS
		// in the same group; e.g. [id1 success g, id2 pending g] with id2 gives true, while any
		// other track not in success ends the loop with false.
		final int id = downloadTrackBean.getId();
		final String downloadGroupId = downloadTrackBean.getDownloadGroupId();

		boolean containsId = false;

		for (DownloadTrackBean localDownloadTrackBean : mDownloadTrackBeans) {

			if (localDownloadTrackBean.getId() == id) {
				containsId = true;
			} else {
				if ( localDownloadTrackBean.getStatus() == DownloadTrackBean.STATUS_SUCCESS &&
						localDownloadTrackBean.getDownloadGroupId().equals(downloadGroupId) ) {
					// pass
				} else {
					containsId = false;
					break;
				}
			}

		}

		ret = containsId;

		return ret;
	}

	// 保存先フォルダをセットする
	public String setDownloadDir(Context context, boolean isExternal) {

		// With an empty list this base folder is returned unchanged and no track is updated.
		String ret = DownloadUtils.getDownloadBaseDir(context, isExternal);

		// 変換用配列
		ArrayList<String> arrayList = new ArrayList<String>();

		// ファイルパスの長さが上限を超えないように、アーティスト/アルバムフォルダ名の長さを調整する
		for (DownloadTrackBean downloadTrackBean : mDownloadTrackBeans) {

			String artist = DownloadUtils.pathFilter(downloadTrackBean.getPackageArtist()); // アーティスト名
			String album = DownloadUtils.pathFilter(downloadTrackBean.getPackageTitle()); // アルバム名

			// 1文字制限についてはアルバム名を優先して短くする

			if ( artist.length() > 80 ){
				artist = DownloadUtils.pathFilter(artist.substring(0, 80)); // アーティスト名置き換え
			}
			if ( album.length() > 80 ){
				album = DownloadUtils.pathFilter(album.substring(0, 80)); // アルバム名
			}

			// Candidate folder for this track, built from the capped artist and album names.
			ret = DownloadUtils.getDownloadBaseDir(context, isExternal) + "/" + artist + "/" + album;

			// Only the length of this file name is used, to work out how much room the folder may
			// take.
			String CDName = downloadTrackBean.getDownloadFileName(context, ret, false, false, isExternal, DownloadUtils.getExternalRootStringUri(context));

			int restFldLength = CDName.length();

			// Characters over the 244 budget for folder + "/" + file name; e.g. folder 200 and
			// name 60 give 261 - 244 = 17 over.
			int errLen = ( ret.length() + 1 + restFldLength ) - 244;

			// The album is shortened first, by the overflow, but to no fewer than one character:
			// album 30 with errLen 17 becomes 13, and album 10 with errLen 17 becomes 1.
			if ( errLen > 0 && album.length() > 1) { // 上限文字数を超える

				int sName;
				if ( album.length() - errLen <= 1 ) {
					sName = 1;
				} else {
					sName = album.length() - errLen; // アルバム名を短く
				}

				// The cut is applied again after filtering, so the album ends up no longer than
				// sName.
				album = DownloadUtils.pathFilter(album.substring(0, sName));

				// フィルタで文字数が増えることがあるため、フィルタ後に改めて切り詰める
				album = album.substring(0, sName); // アルバム名

				ret = DownloadUtils.getDownloadBaseDir(context, isExternal) + "/" + artist + "/" + album;
			}

			// まだ上限を超える場合はアーティスト名を短くする
			errLen = ( ret.length() + 1 + restFldLength ) - 244;

			// The overflow is measured again with the shortened album. The artist is trimmed only
			// when it is longer than 33 characters, and never below 33: artist 50 with errLen 10
			// becomes 40, and with errLen 20 becomes 33. No further trimming follows, so the path
			// can still be over budget.
			if ( errLen > 0 ) {

				if ( artist.length() > 33 ){

					int sName;
					if ( artist.length() - errLen <= 33 ) {
						sName = 33 ;
					} else {
						sName = artist.length() - errLen; // アーティスト名を短く
					}

					artist = DownloadUtils.pathFilter(artist.substring(0, sName));

					artist = artist.substring(0, sName); // アーティスト名

					ret = DownloadUtils.getDownloadBaseDir(context, isExternal) + "/" + artist + "/" + album;

				}

			}

			// One candidate folder per track; tracks with different artist or album give different
			// candidates.
			arrayList.add(ret);

		}

		// ArtistAlbumの中で最短のパスを取得
		for (String path : arrayList) {
			// ret starts as the last track's candidate and is replaced only by a strictly shorter
			// one, so on equal lengths the current choice stays.
			if (path.length() < ret.length()) {
				ret = path;
			}
		}

		// 求めたフォルダのパスを書き込み
		for (DownloadTrackBean downloadTrackBean : mDownloadTrackBeans) {
			// The same folder goes into every track, in the internal or the external field
			// depending on isExternal.
			if(!isExternal){
				downloadTrackBean.setPackageDownloadDir(ret);
			}else{
				downloadTrackBean.setPackageDownloadDirExternal(ret);
			}
		}

		return ret;
	}

	// FLAC/DSD/ロスレス形式のトラックを含むか
	public boolean IsInHiresOrLossless(){
		// True when any track's media format number is 12, 13 or 15, as checked by the three
		// helpers below.
		if(isInFlac() || isInDsd() || isInLossLess()){
			return true;
		}else{
			return false;
		}
	}


	private boolean isInFlac(){

		for (DownloadTrackBean track : mDownloadTrackBeans) {
			// Logs each track's format number until a match ends the loop.
			MLog.d("DownloadTrackListBean isInFlac() + MediaFormatNo:" + track.getMediaFormatNo());
			if(track.getMediaFormatNo() == 12
					|| track.getMediaFormatNo() == 15){
				return true;
			}
		}
		return false;
	}

	private boolean isInDsd(){

		for (DownloadTrackBean track : mDownloadTrackBeans) {
			MLog.d("DownloadTrackListBean isInDsd() + MediaFormatNo:" + track.getMediaFormatNo());
			if(track.getMediaFormatNo() == 13){
				return true;
			}
		}
		return false;
	}

	private boolean isInLossLess(){

		for (DownloadTrackBean track : mDownloadTrackBeans) {
			MLog.d("DownloadTrackListBean isInDsd() + MediaFormatNo:" + track.getMediaFormatNo());
			if(track.getMediaFormatNo() == 15){
				return true;
			}
		}
		return false;
	}


	/**
	 * Reads the track fields directly instead of through getters, and logs the tracks first, then
	 * the package tallies, each numbered from zero.
	 */
	public void logDump() {
		int i = 0;
		MLog.d("DownloadTrackListBean.dump, begin");
		MLog.d("DownloadTrackListBean.dump, mListVersion = " + mListVersion);
		for (DownloadTrackBean downloadTrackBean : mDownloadTrackBeans) {
			MLog.d("DownloadTrackListBean.dump(" + i + "), title = " + downloadTrackBean.mTitle);
			MLog.d("DownloadTrackListBean.dump(" + i + "), id = " + downloadTrackBean.mId);
			MLog.d("DownloadTrackListBean.dump(" + i + "), downloadGroupId = " + downloadTrackBean.mDownloadGroupId);
			MLog.d("DownloadTrackListBean.dump(" + i + "), status = " + downloadTrackBean.mStatus);
			MLog.d("DownloadTrackListBean.dump(" + i + "), moraUserId = " + downloadTrackBean.mMoraUserId);
			MLog.d("DownloadTrackListBean.dump(" + i + "), error = " + downloadTrackBean.mError);
			++i;
		}
		i = 0;
		for (DownloadPackageBean downloadPackageBean : mDownloadPackageBeans) {
			MLog.d("DownloadTrackListBean.dump(" + i + "), mDownloadPackageBeans DownloadGroupId = " + downloadPackageBean.getDownloadGroupId());
			MLog.d("DownloadTrackListBean.dump(" + i + "), mDownloadPackageBeans TotalTrackCnt = " + downloadPackageBean.getTotalTrackCnt());
			MLog.d("DownloadTrackListBean.dump(" + i + "), mDownloadPackageBeans SuccessTrackCnt = " + downloadPackageBean.getSuccessTrackCnt());
			MLog.d("DownloadTrackListBean.dump(" + i + "), mDownloadPackageBeans TotalFileSize = " + downloadPackageBean.getTotalFileSize());
			MLog.d("DownloadTrackListBean.dump(" + i + "), mDownloadPackageBeans RestFileSize = " + downloadPackageBean.getRestFileSize());
			++i;
		}
		MLog.d("DownloadTrackListBean.dump, end");
	}

	/**
	 * Required by Parcelable; it rebuilds the object through the private Parcel constructor.
	 */
	public static final Creator<DownloadTrackListBean> CREATOR =
			new Creator<DownloadTrackListBean>() {

				@Override
				public DownloadTrackListBean createFromParcel(Parcel source) {
					return new DownloadTrackListBean(source);
				}

				@Override
				public DownloadTrackListBean[] newArray(int size) {
					return new DownloadTrackListBean[size];
				}
			};
}
