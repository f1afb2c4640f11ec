/*
 * A Parcelable tally of the tracks in one download group, used to report download progress. Each
 * track is recorded with addTrackCnt, which updates the track counts and byte sizes; the getters
 * and getProgress read those totals. writeToParcel and the private Parcel constructor carry all
 * six fields between components in one fixed order.
 */
package jp.co.selrolix.moraroid.activity.download.bean;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.selrolix.moraroid.util.MLog;

/**
 * ダウンロードパッケージ情報
 * ダウンロード化、格納、更新、削除のために定義する処理単位情報
 */
public class DownloadPackageBean implements Parcelable {

	/** ダウンロードグループID */
	private String mDownloadGroupId;
	/** 購入ID */
	private int mPurchaseId = Integer.MIN_VALUE;
	/** 対象全トラック数 */
	private int mTotalTrackCnt = 0;
	/** ダウンロード成功トラック数 */
	private int mSuccessTrackCnt = 0;
	/** 全対象ファイルサイズ */
	private double mTotalFileSize = 0;
	/** 残ファイルサイズ */
	private double mRestFileSize = 0;

	/**
	 * コンストラクタ
	 * @param downloadGroupID ダウンロードグループID
	 */
	public DownloadPackageBean(String downloadGroupID) {
		// The counters and sizes start at zero, and the purchase ID starts at Integer.MIN_VALUE.
		mDownloadGroupId = downloadGroupID;
	}

	/**
	 * Parcel呼出し用コンストラクタ
	 * 
	 * @param in
	 */
	private DownloadPackageBean(Parcel in) {
		// These reads must keep exactly the order of writeToParcel; changing either side alone
		// would put values into the wrong fields.
		mDownloadGroupId = in.readString();
		mPurchaseId = in.readInt();
		mTotalTrackCnt = in.readInt();
		mSuccessTrackCnt = in.readInt();
		mTotalFileSize = in.readDouble();
		mRestFileSize = in.readDouble();
	}

	/**
	 * オブジェクト内容を出力する
	 */
	public void logDump(){
		MLog.d("DownloadPackageBean dump, mDownloadGroupId = " + mDownloadGroupId);
		MLog.d("DownloadPackageBean dump, mPurchaseId = " + mPurchaseId);
		MLog.d("DownloadPackageBean dump, mTotalTrackCnt = " + mTotalTrackCnt);
		MLog.d("DownloadPackageBean dump, mSuccessTrackCnt = " + mSuccessTrackCnt);
		MLog.d("DownloadPackageBean dump, mTotalFileSize = " + mTotalFileSize);
		MLog.d("DownloadPackageBean dump, mRestFileSize = " + mRestFileSize);
	}

	/*
	 * (非 Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// Returns 0 because no field is a file descriptor or other special object.
		return 0;
	}

	/*
	 * (非 Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDownloadGroupId);
		dest.writeInt(mPurchaseId);
		dest.writeInt(mTotalTrackCnt);
		dest.writeInt(mSuccessTrackCnt);
		dest.writeDouble(mTotalFileSize);
		dest.writeDouble(mRestFileSize);
	}

	/*
	 * CREATOR 
	 */
	public static final Parcelable.Creator<DownloadPackageBean> CREATOR = new Parcelable.Creator<DownloadPackageBean>() {
		@Override
		public DownloadPackageBean createFromParcel(Parcel in) {
			// Delegates to the private constructor, which rebuilds every field from the parcel.
			return new DownloadPackageBean(in);
		}
		@Override
		public DownloadPackageBean[] newArray(int size) {
			return new DownloadPackageBean[size];
		}
	};

	/**
	 * ダウンロードグループID取得
	 * @return ダウンロードグループID
	 */
	public String getDownloadGroupId() {
		return mDownloadGroupId;
	}

	/**
	 * 全対象ダウンロードトラック数プロパティ取得
	 * @return 全対象ダウンロードトラック数
	 */
	public int getTotalTrackCnt() {
		return mTotalTrackCnt;
	}

	/**
	 * 成功トラック数プロパティ取得
	 * @return 成功トラック数
	 */
	public int getSuccessTrackCnt() {
		return mSuccessTrackCnt;
	}

	/**
	 * 全対象ファイルサイズプロパティ取得
	 * @return 全対象ファイルサイズ
	 */
	public double getTotalFileSize() {
		return mTotalFileSize;
	}

	/**
	 * 残ファイルサイズプロパティ取得
	 * @return 残ファイルサイズ
	 */
	public double getRestFileSize() {
		return mRestFileSize;
	}

	/**
	 * ファイルカウントを追加
	 * @param isSuccess 成功処理フラグ
	 * @param lFileSize ファイルサイズ
	 */
	public void addTrackCnt(boolean isSuccess, double lFileSize) {
		// Every call adds one track and its size to the totals. Successes raise the success count,
		// and failures add their size to the remaining size. For example, (true, 10) then (false,
		// 5) gives 2 tracks, 1 success, a total size of 15 and a remaining size of 5.
		mTotalTrackCnt++;
		mTotalFileSize += lFileSize;
		if (isSuccess) {
			mSuccessTrackCnt++;
		} else {
			mRestFileSize += lFileSize;
		}
	}

	/**
	 * DL進捗を取得する
	 * 進捗はトラック単位成功率に、ダウンロード中ファイルの進捗をトラック数で割った値を加算したものとする。
	 * @param downloadingFileSize ダウンロード中ファイルの進捗
	 * @return 進捗
	 */
	public int getProgress(int downloadingFileSize) {
		// With zero tracks the result is 0, which avoids dividing by zero. Otherwise: 1 of 4
		// tracks done with downloadingFileSize 50 gives 25.0 + 50/4. The integer division makes
		// that 25.0 + 12 = 37.0, which is cast to 37.
		return (int)((getTotalTrackCnt() > 0) ? 
				  (((float)getSuccessTrackCnt() / (float)getTotalTrackCnt()) * (float)100)
				+ (downloadingFileSize / getTotalTrackCnt())
				: 0);
	}
}
