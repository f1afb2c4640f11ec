/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package jp.co.selrolix.moraroid.player.service;
/**
 * Binder contract between player-service clients and the service. A client gets an instance from
 * Stub.asInterface; across processes that is a Proxy, which writes the interface token and the
 * arguments into a Parcel and sends a transaction code. On the service side, Stub.onTransact
 * checks the token, reads the arguments in the same order and calls the concrete service. Both
 * ends must share DESCRIPTOR, the TRANSACTION_ numbering and the argument layout, so a change to
 * any method has to be made to the interface, Stub and Proxy together.
 */
public interface IMoraPlayerService extends android.os.IInterface
{
  /** Default implementation for IMoraPlayerService. */
  public static class Default implements jp.co.selrolix.moraroid.player.service.IMoraPlayerService
  {
    /**
     * Default does nothing: every void method returns at once, skip reports false and asBinder
     * gives null. Once registered through Stub.setDefaultImpl, it is the fallback a Proxy calls
     * when transact returns false.
     */
    @Override public void addListener(jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void removeListener(jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void stop() throws android.os.RemoteException
    {
    }
    @Override public void play() throws android.os.RemoteException
    {
    }
    @Override public void pause() throws android.os.RemoteException
    {
    }
    @Override public void setList(jp.co.selrolix.moraroid.player.service.MoraPlayerListBean moraPlayerListBean) throws android.os.RemoteException
    {
    }
    @Override public boolean skip() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void cancel() throws android.os.RemoteException
    {
    }
    @Override public void finish() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Default has no binder behind it, so it cannot be handed across processes.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements jp.co.selrolix.moraroid.player.service.IMoraPlayerService
  {
    /**
     * Interface token: Proxy writes it at the head of each request, onTransact verifies it with
     * enforceInterface, and queryLocalInterface looks it up as the key.
     */
    private static final java.lang.String DESCRIPTOR = "jp.co.selrolix.moraroid.player.service.IMoraPlayerService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR, so asInterface on a binder from the same process
      // gets this object back instead of a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an jp.co.selrolix.moraroid.player.service.IMoraPlayerService interface,
     * generating a proxy if needed.
     */
    public static jp.co.selrolix.moraroid.player.service.IMoraPlayerService asInterface(android.os.IBinder obj)
    {
      // A null binder yields null, so callers must check the result before use.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // Same-process case: the service object is returned directly, and calls are plain method
      // calls with no parceling.
      if (((iin!=null)&&(iin instanceof jp.co.selrolix.moraroid.player.service.IMoraPlayerService))) {
        return ((jp.co.selrolix.moraroid.player.service.IMoraPlayerService)iin);
      }
      // Remote binder: a new Proxy is made on each call; it holds only the binder, so several may
      // wrap the same service.
      return new jp.co.selrolix.moraroid.player.service.IMoraPlayerService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers the framework's interface query with the descriptor, without a token check.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_addListener:
        {
          // Throws SecurityException when the request carries a different token, before any
          // argument is read.
          data.enforceInterface(descriptor);
          jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback _arg0;
          // The callback arrives as a binder and is turned back into an IMoraPlayerServiceCallback
          // before addListener is called.
          _arg0 = jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.addListener(_arg0);
          // Every handled case writes this no-exception header before any return value, because
          // Proxy calls readException first and only then reads a result.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_removeListener:
        {
          data.enforceInterface(descriptor);
          jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback _arg0;
          _arg0 = jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.removeListener(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stop:
        {
          data.enforceInterface(descriptor);
          this.stop();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_play:
        {
          data.enforceInterface(descriptor);
          this.play();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_pause:
        {
          data.enforceInterface(descriptor);
          this.pause();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setList:
        {
          data.enforceInterface(descriptor);
          jp.co.selrolix.moraroid.player.service.MoraPlayerListBean _arg0;
          // Presence flag: the Proxy writes 1 followed by the bean, or 0 for null, so a null list
          // arrives as null.
          if ((0!=data.readInt())) {
            _arg0 = jp.co.selrolix.moraroid.player.service.MoraPlayerListBean.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.setList(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_skip:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.skip();
          reply.writeNoException();
          // Booleans travel as int, 1 for true and 0 for false; the Proxy treats any non-zero
          // value as true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_cancel:
        {
          data.enforceInterface(descriptor);
          this.cancel();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_finish:
        {
          data.enforceInterface(descriptor);
          this.finish();
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes not declared here go to Binder.onTransact, which handles the framework's own
          // codes and returns false for the rest.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements jp.co.selrolix.moraroid.player.service.IMoraPlayerService
    {
      /**
       * Binder of the remote service; every call on this Proxy goes through its transact.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      /**
       * Returns the remote binder, so passing a Proxy into another call sends the service's own
       * binder.
       */
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void addListener(jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback callback) throws android.os.RemoteException
      {
        // Parcels come from a pool; the finally block recycles both on every exit, including the
        // fallback return and exceptions.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          // Flags 0 makes the call synchronous, so the caller blocks until the service replies. If
          // transact returns false and a default implementation is registered, that implementation
          // takes the call and the reply is not read.
          boolean _status = mRemote.transact(Stub.TRANSACTION_addListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().addListener(callback);
            return;
          }
          // Rethrows on the client side an exception that the service wrote into the reply;
          // otherwise it returns with nothing more to read for a void method.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void removeListener(jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback callback) throws android.os.RemoteException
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
      @Override public void stop() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stop();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void play() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().play();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void pause() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().pause();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setList(jp.co.selrolix.moraroid.player.service.MoraPlayerListBean moraPlayerListBean) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Null is written as a 0 flag with no bean; a non-null bean is written as 1 followed by
          // its own writeToParcel, matching the reader in onTransact.
          if ((moraPlayerListBean!=null)) {
            _data.writeInt(1);
            moraPlayerListBean.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_setList, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setList(moraPlayerListBean);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean skip() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_skip, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            // In the fallback the default's answer is returned and nothing is read from the reply;
            // the finally block still recycles both parcels.
            return getDefaultImpl().skip();
          }
          _reply.readException();
          // Read only after readException has confirmed there is no exception header.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void cancel() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().cancel();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void finish() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_finish, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().finish();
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
       * One static fallback, shared by every Proxy in the process and set through
       * Stub.setDefaultImpl.
       */
      public static jp.co.selrolix.moraroid.player.service.IMoraPlayerService sDefaultImpl;
    }
    /**
     * Codes are FIRST_CALL_TRANSACTION plus the method's position. Reordering or inserting methods
     * shifts them, so a client and a service built from different declarations would call the
     * wrong method.
     */
    static final int TRANSACTION_addListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_removeListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_stop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_play = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_pause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_setList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_skip = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_cancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_finish = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    /**
     * Accepts only the first non-null implementation; later calls, or a null argument, leave the
     * current one in place and return false.
     */
    public static boolean setDefaultImpl(jp.co.selrolix.moraroid.player.service.IMoraPlayerService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    /**
     * Returns null until setDefaultImpl has succeeded.
     */
    public static jp.co.selrolix.moraroid.player.service.IMoraPlayerService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Each method throws RemoteException when the call cannot reach the service, for example after
   * the service's process has died.
   */
  public void addListener(jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback callback) throws android.os.RemoteException;
  public void removeListener(jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback callback) throws android.os.RemoteException;
  public void stop() throws android.os.RemoteException;
  public void play() throws android.os.RemoteException;
  public void pause() throws android.os.RemoteException;
  public void setList(jp.co.selrolix.moraroid.player.service.MoraPlayerListBean moraPlayerListBean) throws android.os.RemoteException;
  public boolean skip() throws android.os.RemoteException;
  public void cancel() throws android.os.RemoteException;
  public void finish() throws android.os.RemoteException;
}
