/*
 * Track entry whose content URL is fetched on demand. The first getContentUrl call posts the id as
 * a material number to a server endpoint taken from Property and caches the returned URL in the
 * inherited field. Parcel content is the same as the base class, but this class's own CREATOR
 * restores the subclass.
 */
package jp.co.selrolix.moraroid.player.service;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.selrolix.moraroid.bean.meta.ListenDownloadParamBean;
import jp.co.selrolix.moraroid.bean.meta.ListenDownloadResBean;
import jp.co.selrolix.moraroid.core.MoraException;
import jp.co.selrolix.moraroid.core.Property;
import jp.co.selrolix.moraroid.net.Http;
import jp.co.selrolix.moraroid.net.MoraHttpController;

public class MoraPlayerMepBean extends MoraPlayerBean
{
    public static final Creator<MoraPlayerMepBean> CREATOR;

    public MoraPlayerMepBean(int id) {
        super(id);
    }

    public MoraPlayerMepBean(int id, String prefecture) {
        super(id, prefecture);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private MoraPlayerMepBean(Parcel source) {
        super(source);
    }

    /**
     * Sends the request only while mContentUrl is null, and later calls return the cached value.
     * If the request throws, or listenUrl comes back null, the field stays null and the next call
     * sends again.
     */
    public String getContentUrl() throws MoraException, Exception {
        if (mContentUrl == null) {
            ListenDownloadParamBean paramBean = new ListenDownloadParamBean();
            paramBean.materialNo = mId;

            MoraHttpController controller = new MoraHttpController(Http.Method.POST, Property.getMapfServer(),
                    Property.getListenDownloadDo(), paramBean);
            // The listen authentication header is set before the response bean is requested.
            controller.setHeaderListenAuth();
            ListenDownloadResBean resBean = controller.getBean(ListenDownloadResBean.class);
            mContentUrl = resBean.listenUrl;
        }

        return mContentUrl;
    }

    static {
        // Restores this subclass so unparceled entries keep the lazy URL lookup; only used where
        // this creator is named explicitly.
        CREATOR = new Parcelable.Creator<MoraPlayerMepBean>() {
            @Override
            public MoraPlayerMepBean createFromParcel(final Parcel source) {
                return new MoraPlayerMepBean(source);
            }

            @Override
            public MoraPlayerMepBean[] newArray(final int c) {
                return new MoraPlayerMepBean[c];
            }
        };
    }
}
