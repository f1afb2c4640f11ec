/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package jp.co.selrolix.moraroid.activity.download.service;
/**
 * Contract for three callbacks carried across a Binder: a message code with an optional
 * DownloadTrackBean, an optional DownloadTrackListBean, and a track ID with a byte array; every
 * call may throw RemoteException when the other process fails.
 */
public interface IDownloadServiceCallback extends android.os.IInterface
{
  /** Default implementation for IDownloadServiceCallback. */
  public static class Default implements jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback
  {
    /**
     * No-op implementation: each callback is ignored, so it can serve as the fallback that
     * Stub.setDefaultImpl installs.
     */
    @Override public void updateBean(int message, jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean bean) throws android.os.RemoteException
    {
    }
    @Override public void updateList(jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean listBean) throws android.os.RemoteException
    {
    }
    @Override public void doException(int downloadTrackId, byte[] exception) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Null because this object is not backed by any Binder.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback
  {
    /**
     * Interface token written first in every request parcel and checked by enforceInterface on
     * receipt; both sides must use the same string or the transaction is rejected.
     */
    private static final java.lang.String DESCRIPTOR = "jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that asInterface in the same process finds it
      // through queryLocalInterface and calls it directly instead of through a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback interface,
     * generating a proxy if needed.
     */
    public static jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback asInterface(android.os.IBinder obj)
    {
      // A null binder maps to a null callback.
      if ((obj==null)) {
        return null;
      }
      // For a binder in this process, queryLocalInterface returns the stub itself, so calls skip
      // parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback))) {
        return ((jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback)iin);
      }
      // A binder from another process is wrapped so that each call is marshalled into a
      // transaction.
      return new jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Dispatches an incoming transaction by code; the reads in each case must mirror the writes in
     * the matching Proxy method in order and type, or the arguments are misread.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers a descriptor query with the interface token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_updateBean:
        {
          // Throws if the caller wrote a different interface token.
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean _arg1;
          // A leading int flags presence: 0 means the sender passed null, and any other value
          // means the bean's fields follow and are rebuilt through its CREATOR.
          if ((0!=data.readInt())) {
            _arg1 = jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          this.updateBean(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_updateList:
        {
          data.enforceInterface(descriptor);
          jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean _arg0;
          if ((0!=data.readInt())) {
            _arg0 = jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.updateList(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_doException:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          byte[] _arg1;
          // createByteArray reads the length-prefixed array written by writeByteArray, so a null
          // array on the sender side comes back as null.
          _arg1 = data.createByteArray();
          this.doException(_arg0, _arg1);
          // The empty reply header tells the Proxy that no exception was thrown; the methods
          // return nothing else.
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Unknown codes go to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void updateBean(int message, jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean bean) throws android.os.RemoteException
      {
        // Both parcels come from the pool and are returned in the finally block, even when
        // transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(message);
          if ((bean!=null)) {
            // Writes presence flag 1 and then the bean, matching the read order in onTransact.
            _data.writeInt(1);
            bean.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // A false result means the remote did not handle the code; the call then goes to the
          // static default implementation if one was set.
          boolean _status = mRemote.transact(Stub.TRANSACTION_updateBean, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().updateBean(message, bean);
            return;
          }
          // Rethrows an exception the receiving side wrote into the reply; otherwise it consumes
          // the no-exception header.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void updateList(jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean listBean) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((listBean!=null)) {
            _data.writeInt(1);
            listBean.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_updateList, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().updateList(listBean);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void doException(int downloadTrackId, byte[] exception) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(downloadTrackId);
          // The array is written with its length, so null and empty arrays stay distinct on the
          // other side.
          _data.writeByteArray(exception);
          boolean _status = mRemote.transact(Stub.TRANSACTION_doException, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().doException(downloadTrackId, exception);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * Process-wide fallback shared by all proxies, set once through Stub.setDefaultImpl.
       */
      public static jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback sDefaultImpl;
    }
    /**
     * Codes count up from FIRST_CALL_TRANSACTION; sender and receiver must use the same numbering,
     * or a call is dispatched to the wrong method.
     */
    static final int TRANSACTION_updateBean = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_updateList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_doException = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    /**
     * Installs the fallback only once: it returns false and keeps the first one when a fallback is
     * already set or when impl is null.
     */
    public static boolean setDefaultImpl(jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * bean and listBean may be null; the presence flag carries that across the Binder.
   */
  public void updateBean(int message, jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean bean) throws android.os.RemoteException;
  public void updateList(jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean listBean) throws android.os.RemoteException;
  public void doException(int downloadTrackId, byte[] exception) throws android.os.RemoteException;
}
