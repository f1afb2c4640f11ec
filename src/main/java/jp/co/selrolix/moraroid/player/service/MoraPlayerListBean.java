/*
 * Keeps an ordered list of track entries together with a current index and an int status. The
 * current-track methods act on the entry at mIndex. The Parcel layout is index, typed list, then
 * status. addIndex and subtractIndex keep the index within the list; setIndex does not check it.
 */
package jp.co.selrolix.moraroid.player.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.selrolix.moraroid.core.MoraException;

public class MoraPlayerListBean implements Parcelable
{
    public static final Creator<MoraPlayerListBean> CREATOR;
    private static final int UNSET_ID = -1;
    protected int mIndex;
    private int mStatus;
    protected List<MoraPlayerBean> mMoraPlayerBeanList;
    
    public MoraPlayerListBean() {
        mIndex = 0;
        mStatus = 0;
        mMoraPlayerBeanList = new ArrayList<MoraPlayerBean>();
    }
    
    private MoraPlayerListBean(final Parcel parcel) {
        mIndex = 0;
        mStatus = 0;
        mIndex = parcel.readInt();
        // Uses MoraPlayerBean.CREATOR, so every received entry is a base MoraPlayerBean even if
        // the sender held a subclass, and getContentUrl returns only the URL stored when it was
        // sent.
        mMoraPlayerBeanList = parcel.createTypedArrayList(MoraPlayerBean.CREATOR);
        mStatus = parcel.readInt();
    }
    
    public int describeContents() {
        return 0;
    }
    
    /**
     * Order of index, list and status must match the Parcel constructor.
     */
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeInt(mIndex);
        parcel.writeTypedList(mMoraPlayerBeanList);
        parcel.writeInt(mStatus);
    }
    
    public List<MoraPlayerBean> getMoraPlayerListBean() {
        return mMoraPlayerBeanList;
    }
    
    public int getSize() {
        return mMoraPlayerBeanList.size();
    }
    
    /**
     * Resets status and index to 0 along with emptying the list.
     */
    public void clear() {
        mStatus = 0;
        mMoraPlayerBeanList.clear();
        mIndex = 0;
    }
    
    /**
     * Unlike getCurrentTrackId, this has no bounds check: an empty list or an index past the end
     * throws IndexOutOfBoundsException.
     */
    public String getCurrentTrackContentUrl() throws IndexOutOfBoundsException, MoraException, Exception {
        return mMoraPlayerBeanList.get(mIndex).getContentUrl();
    }
    
    public int getCurrentTrackId() throws IndexOutOfBoundsException {
        // For size 3 and index 3, or an empty list with index 0, the check fails and -1 is
        // returned instead of throwing.
        if (mMoraPlayerBeanList.size() > mIndex) {
            return mMoraPlayerBeanList.get(mIndex).getId();
        }
        return -1;
    }
    
    public void setCurrentTrackPosition(final int position) throws IndexOutOfBoundsException {
        mMoraPlayerBeanList.get(mIndex).setPosition(position);
    }
    
    public int getCurrentTrackPosition() throws IndexOutOfBoundsException {
        return mMoraPlayerBeanList.get(mIndex).getPosition();
    }
    
    public void setCurrentTrackDuration(final int duration) throws IndexOutOfBoundsException {
        mMoraPlayerBeanList.get(mIndex).setDuration(duration);
    }
    
    public int getCurrentTrackDuration() throws IndexOutOfBoundsException {
        return mMoraPlayerBeanList.get(mIndex).getDuration();
    }

    /**
     * Same guard as getCurrentTrackId, returning null when the index is past the end.
     */
    public String getCurrentPrefecture() throws IndexOutOfBoundsException {
        if (mMoraPlayerBeanList.size() > mIndex) {
            return mMoraPlayerBeanList.get(mIndex).getPrefecture();
        }
        return null;
    }
    
    public int getIndex() {
        return mIndex;
    }
    
    /**
     * No range check; current-track getters without a guard throw if the value is out of range.
     */
    public void setIndex(final int mIndex) {
        this.mIndex = mIndex;
    }
    
    /**
     * Stops at 0: at index 0 it returns false and leaves the index unchanged.
     */
    public boolean subtractIndex() {
        if (mIndex > 0) {
            --mIndex;
            return true;
        }
        return false;
    }
    
    /**
     * Advances only when another entry follows: for size 3, index 1 becomes 2 and returns true,
     * while index 2 returns false; an empty list gives -1 > 0, so false.
     */
    public boolean addIndex() {
        if (mMoraPlayerBeanList.size() - 1 > mIndex) {
            ++mIndex;
            return true;
        }
        return false;
    }
    
    public int getStatus() {
        return mStatus;
    }
    
    public void setStatus(final int mStatus) {
        this.mStatus = mStatus;
    }
    
    static {
        CREATOR = new Parcelable.Creator<MoraPlayerListBean>() {
            public MoraPlayerListBean createFromParcel(final Parcel parcel) {
                return new MoraPlayerListBean(parcel);
            }
            
            public MoraPlayerListBean[] newArray(final int n) {
                return new MoraPlayerListBean[n];
            }
        };
    }
}
