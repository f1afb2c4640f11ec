/*
 * Holds one track entry: an int id, a content URL, playback position, duration and a store-name
 * string, transported as a Parcelable. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them.
 */
package jp.co.selrolix.moraroid.player.service;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.selrolix.moraroid.core.MoraException;

public class MoraPlayerBean implements Parcelable
{
    public static final Creator<MoraPlayerBean> CREATOR;
    protected int mId;
    protected String mContentUrl;
    protected int mPosition;
    protected int mDuration;
    /**
     * 店舗名
     */
    protected String mPrefecture;


    /**
     * Field order must match writeToParcel; either string may arrive as null.
     */
    public MoraPlayerBean(Parcel source) {
        mId = source.readInt();
        mContentUrl = source.readString();
        mPosition = source.readInt();
        mDuration = source.readInt();
        mPrefecture = source.readString();
    }

    /**
     * The URL and store name stay null, and position and duration stay 0, until set.
     */
    public MoraPlayerBean(int id) {
        mId = id;
    }

    public MoraPlayerBean(int id, String prefecture) {
        mId = id;
        mPrefecture = prefecture;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mContentUrl);
        dest.writeInt(mPosition);
        dest.writeInt(mDuration);
        dest.writeString(mPrefecture);
    }

    /**
     * Returns the stored URL, which may be null; MoraPlayerMepBean overrides this to fetch the
     * URL, which is why exceptions are declared.
     */
    public String getContentUrl() throws MoraException, Exception {
        return mContentUrl;
    }

    public int getId() {
        return mId;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    static {
        // This creator always builds the base class, whatever subclass was written.
        CREATOR = new Parcelable.Creator<MoraPlayerBean>() {
            @Override
            public MoraPlayerBean createFromParcel(final Parcel parcel) {
                return new MoraPlayerBean(parcel);
            }
            
            @Override
            public MoraPlayerBean[] newArray(final int n) {
                return new MoraPlayerBean[n];
            }
        };
    }

    public String getPrefecture() {
        return mPrefecture;
    }
}
