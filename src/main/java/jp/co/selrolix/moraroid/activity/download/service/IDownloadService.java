/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package jp.co.selrolix.moraroid.activity.download.service;
/**
 * Binder interface for the download service. Clients register callbacks, start, stop and query
 * downloads, and add to or remove from the download list. Stub receives the calls inside the
 * service, and Proxy sends them from clients.
 */
public interface IDownloadService extends android.os.IInterface
{
  /** Default implementation for IDownloadService. */
  public static class Default implements jp.co.selrolix.moraroid.activity.download.service.IDownloadService
  {
    /**
     * Every method does nothing and returns false or 0. Such an object can be installed with
     * setDefaultImpl as the fallback that Proxy calls when a transaction fails.
     */
    @Override public void addListener(jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void removeListener(jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback callback) throws android.os.RemoteException
    {
    }
    @Override public boolean startDownload(int downloadTrackId, boolean isForce) throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean startDownloadFirst(boolean isForce) throws android.os.RemoteException
    {
      return false;
    }
    @Override public void terminateDownload() throws android.os.RemoteException
    {
    }
    @Override public boolean isDownloadActive() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void addList(jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean downloadTrackListBean) throws android.os.RemoteException
    {
    }
    @Override public void requestList() throws android.os.RemoteException
    {
    }
    @Override public int removeListById(int downloadTrackId) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int removeListByDownloadGroupId(java.lang.String downloadGroupId) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int clearList() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public void removeNotification() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Returns no binder because a Default instance is not backed by any remote object.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements jp.co.selrolix.moraroid.activity.download.service.IDownloadService
  {
    /**
     * Written first into every request by Proxy and checked by enforceInterface in onTransact.
     * Both ends must use the identical string or the calls are rejected.
     */
    private static final java.lang.String DESCRIPTOR = "jp.co.selrolix.moraroid.activity.download.service.IDownloadService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds it
      // within the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an jp.co.selrolix.moraroid.activity.download.service.IDownloadService interface,
     * generating a proxy if needed.
     */
    public static jp.co.selrolix.moraroid.activity.download.service.IDownloadService asInterface(android.os.IBinder obj)
    {
      // A null binder gives null, so callers must check the result before use.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // In the same-process case the service object itself is returned, and calls go straight to
      // it without parceling.
      if (((iin!=null)&&(iin instanceof jp.co.selrolix.moraroid.activity.download.service.IDownloadService))) {
        return ((jp.co.selrolix.moraroid.activity.download.service.IDownloadService)iin);
      }
      // Any other binder is wrapped in a Proxy that parcels each call and sends it through
      // transact.
      return new jp.co.selrolix.moraroid.activity.download.service.IDownloadService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      // The stub is its own binder, which is what a service hands to clients.
      return this;
    }
    /**
     * Maps an incoming transaction code to its method. Each case reads the arguments in the order
     * Proxy wrote them, calls the method, writes the no-exception marker, then writes any result.
     * The order of reads and writes must stay aligned with Proxy.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // The interface query is answered with the descriptor and no interface check.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_addListener:
        {
          // Rejects a parcel that was not written with this descriptor, before any argument is
          // read.
          data.enforceInterface(descriptor);
          jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback _arg0;
          // The binder is turned back into a callback interface; a null binder becomes a null
          // callback.
          _arg0 = jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.addListener(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeListener:
        {
          data.enforceInterface(descriptor);
          jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback _arg0;
          _arg0 = jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.removeListener(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_startDownload:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          boolean _arg1;
          // Booleans travel as ints. Any nonzero value reads as true.
          _arg1 = (0!=data.readInt());
          boolean _result = this.startDownload(_arg0, _arg1);
          reply.writeNoException();
          // Writes 1 for true and 0 for false; the proxy reads any nonzero value as true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_startDownloadFirst:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          boolean _result = this.startDownloadFirst(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        // Calls without arguments or results still check the descriptor and write the marker,
        // because the proxy's readException reads it.
        case TRANSACTION_terminateDownload:
        {
          data.enforceInterface(descriptor);
          this.terminateDownload();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_isDownloadActive:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isDownloadActive();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_addList:
        {
          data.enforceInterface(descriptor);
          jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean _arg0;
          // A leading int says whether a bean follows. 0 means null; otherwise the bean's CREATOR
          // builds it from the rest of the parcel.
          if ((0!=data.readInt())) {
            _arg0 = jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.addList(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_requestList:
        {
          data.enforceInterface(descriptor);
          this.requestList();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeListById:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _result = this.removeListById(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_removeListByDownloadGroupId:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          // A null string written by the proxy reads back as null.
          _arg0 = data.readString();
          int _result = this.removeListByDownloadGroupId(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_clearList:
        {
          data.enforceInterface(descriptor);
          int _result = this.clearList();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_removeNotification:
        {
          data.enforceInterface(descriptor);
          this.removeNotification();
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes not listed above go to Binder's own handling, which returns false for codes it
          // does not know.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Client side of the interface. Each method obtains two parcels, writes the descriptor and the
     * arguments, and calls transact with flags 0, so the call waits for a reply. It then reads the
     * exception marker and the result.
     */
    private static class Proxy implements jp.co.selrolix.moraroid.activity.download.service.IDownloadService
    {
      /**
       * The remote binder that every call goes through.
       */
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
      @Override public void addListener(jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Sends the callback's binder so that the service can call back into this process. A
          // null callback is sent as a null binder.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_addListener, _data, _reply, 0);
          // When transact returns false and a default implementation is set, the call is handed to
          // that implementation and the reply is not read.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().addListener(callback);
            return;
          }
          // Rethrows an exception that the service reported, before any result is read.
          _reply.readException();
        }
        finally {
          // Both parcels go back to the pool on every path, including early returns and
          // exceptions.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void removeListener(jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_removeListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().removeListener(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean startDownload(int downloadTrackId, boolean isForce) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The write order must match the read order in onTransact: track ID first, then the
          // force flag.
          _data.writeInt(downloadTrackId);
          _data.writeInt(((isForce)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_startDownload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().startDownload(downloadTrackId, isForce);
          }
          _reply.readException();
          // Set only on the normal path. The default-implementation branch has already returned.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean startDownloadFirst(boolean isForce) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((isForce)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_startDownloadFirst, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().startDownloadFirst(isForce);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void terminateDownload() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_terminateDownload, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().terminateDownload();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean isDownloadActive() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isDownloadActive, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isDownloadActive();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void addList(jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean downloadTrackListBean) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes the null marker 0, or 1 followed by the bean's own parcel form, matching the
          // read in onTransact.
          if ((downloadTrackListBean!=null)) {
            _data.writeInt(1);
            downloadTrackListBean.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_addList, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().addList(downloadTrackListBean);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void requestList() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_requestList, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().requestList();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int removeListById(int downloadTrackId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(downloadTrackId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_removeListById, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().removeListById(downloadTrackId);
          }
          _reply.readException();
          // The count comes from the service's removeListById.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int removeListByDownloadGroupId(java.lang.String downloadGroupId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // writeString accepts null, which the service side reads back as null.
          _data.writeString(downloadGroupId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_removeListByDownloadGroupId, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().removeListByDownloadGroupId(downloadGroupId);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int clearList() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_clearList, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().clearList();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void removeNotification() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_removeNotification, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().removeNotification();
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
       * Fallback shared by every proxy in the process; it is set through setDefaultImpl.
       */
      public static jp.co.selrolix.moraroid.activity.download.service.IDownloadService sDefaultImpl;
    }
    /**
     * Codes start at FIRST_CALL_TRANSACTION and follow the method order. Both ends must use the
     * same numbering, so inserting or reordering methods changes the codes sent over the binder.
     */
    static final int TRANSACTION_addListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_removeListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_startDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_startDownloadFirst = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_terminateDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_isDownloadActive = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_addList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_requestList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_removeListById = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_removeListByDownloadGroupId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_clearList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_removeNotification = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    /**
     * Sets the fallback only the first time and only for a non-null impl. Later calls return false
     * and leave the existing fallback in place.
     */
    public static boolean setDefaultImpl(jp.co.selrolix.moraroid.activity.download.service.IDownloadService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    /**
     * Null until setDefaultImpl succeeds. While it is null, a failed transact falls through to
     * readException.
     */
    public static jp.co.selrolix.moraroid.activity.download.service.IDownloadService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Contract implemented by Stub subclasses in the service and by Proxy in clients. Across
   * processes a failed binder call surfaces as RemoteException.
   */
  public void addListener(jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback callback) throws android.os.RemoteException;
  public void removeListener(jp.co.selrolix.moraroid.activity.download.service.IDownloadServiceCallback callback) throws android.os.RemoteException;
  public boolean startDownload(int downloadTrackId, boolean isForce) throws android.os.RemoteException;
  public boolean startDownloadFirst(boolean isForce) throws android.os.RemoteException;
  public void terminateDownload() throws android.os.RemoteException;
  public boolean isDownloadActive() throws android.os.RemoteException;
  /**
   * Across processes the service receives a parceled copy of the bean, not the caller's object.
   */
  public void addList(jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean downloadTrackListBean) throws android.os.RemoteException;
  public void requestList() throws android.os.RemoteException;
  public int removeListById(int downloadTrackId) throws android.os.RemoteException;
  public int removeListByDownloadGroupId(java.lang.String downloadGroupId) throws android.os.RemoteException;
  public int clearList() throws android.os.RemoteException;
  public void removeNotification() throws android.os.RemoteException;
}
