/*
 * Defines a Binder callback contract through which one side sends a playlist state object or an
 * error code with bytes to a listener, possibly in another process. Stub receives transactions,
 * checks the interface token, decodes arguments and dispatches to the abstract methods. Proxy does
 * the reverse: it writes the token and arguments into a Parcel and calls transact with the same
 * codes 1 and 2. Both sides must write and read arguments in the same order. Default supplies
 * empty implementations.
 */
package jp.co.selrolix.moraroid.player.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IMoraPlayerServiceCallback extends IInterface
{
    /**
     * Interface token that Proxy writes first and Stub checks; both sides must use the same
     * string.
     */
    String DESCRIPTOR = "jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback";

    void updateStatus(MoraPlayerListBean moraPlayerListBean) throws RemoteException;

    void doException(int n, byte[] array) throws RemoteException;

    public static class _Parcel
    {
        /**
         * Reads the flag written by writeTypedObject: 0 means the sender passed null; otherwise
         * the creator reads the object's fields that follow.
         */
        private static <T> T readTypedObject(final Parcel parcel, final Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 followed by the object, or only 0 for null, so readTypedObject can restore a
         * null argument.
         */
        private static <T extends Parcelable> void writeTypedObject(final Parcel parcel, final T t, final int n) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, n);
            }
            else {
                parcel.writeInt(0);
            }
        }
    }

    public abstract static class Stub extends Binder implements IMoraPlayerServiceCallback
    {
        /**
         * Codes shared with Proxy; changing one side alone would route calls to the wrong method.
         */
        static final int TRANSACTION_doException = 2;
        static final int TRANSACTION_updateStatus = 1;

        public Stub() {
            // Registering this object lets queryLocalInterface in asInterface return it directly
            // when caller and callee share a process.
            this.attachInterface(this, "jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback");
        }

        /**
         * A null binder gives null; a binder in the same process yields the Stub itself, so no
         * parceling happens; any other binder is wrapped in a Proxy.
         */
        public static IMoraPlayerServiceCallback asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface("jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback");
            if (queryLocalInterface != null && queryLocalInterface instanceof IMoraPlayerServiceCallback) {
                return (IMoraPlayerServiceCallback)queryLocalInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(final int n, final Parcel parcel, final Parcel parcel2, int n2) throws RemoteException {
            // For user transaction codes, enforceInterface checks the caller's token and throws a
            // SecurityException on a mismatch.
            if (n >= 1 && n <= 16777215) {
                parcel.enforceInterface("jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback");
            }
            // The other path, matching IBinder.INTERFACE_TRANSACTION, answers a descriptor query
            // by replying with the interface name.
            if (n != 1598968902) {
                switch (n) {
                    default: {
                        return super.onTransact(n, parcel, parcel2, n2);
                    }
                    case 2: {
                        // Reads the int and then the byte array, the order in which
                        // Proxy.doException writes them.
                        this.doException(parcel.readInt(), parcel.createByteArray());
                        // The success marker written here is what Proxy's readException consumes.
                        parcel2.writeNoException();
                        break;
                    }
                    case 1: {
                        // Yields null when the sender passed null, because of the 0 flag.
                        this.updateStatus(_Parcel.readTypedObject(parcel, MoraPlayerListBean.CREATOR));
                        parcel2.writeNoException();
                        break;
                    }
                }
            }
            else {
                parcel2.writeString("jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback");
            }
            return true;
        }

        private static class Proxy implements IMoraPlayerServiceCallback
        {
            private IBinder mRemote;

            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void doException(final int n, final byte[] array) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    // The token must come first, or Stub's enforceInterface rejects the call.
                    obtain.writeInterfaceToken("jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback");
                    obtain.writeInt(n);
                    obtain.writeByteArray(array);
                    // Flag 0 makes the call wait for a reply; readException then rethrows any
                    // exception the receiving side reported.
                    this.mRemote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                }
                finally {
                    // Runs even if transact throws, so both pooled parcels are always returned.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return "jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback";
            }

            @Override
            public void updateStatus(final MoraPlayerListBean moraPlayerListBean) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("jp.co.selrolix.moraroid.player.service.IMoraPlayerServiceCallback");
                    _Parcel.writeTypedObject(obtain, moraPlayerListBean, 0);
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                }
                finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation; asBinder returns null, so it cannot be sent through Binder.
     */
    public static class Default implements IMoraPlayerServiceCallback
    {
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void doException(final int n, final byte[] array) throws RemoteException {
        }

        @Override
        public void updateStatus(final MoraPlayerListBean moraPlayerListBean) throws RemoteException {
        }
    }
}
