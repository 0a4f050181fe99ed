/*
 * Defines a one-method Binder interface that passes a Bundle to another component, with the usual
 * Stub and Proxy pair. Stub.asInterface turns an IBinder into the interface. Across processes, the
 * Proxy packs the Bundle into a Parcel and transacts, and the receiving Stub's onTransact unpacks
 * it and calls the concrete handleBundle. A process-wide default implementation can take calls the
 * remote side does not handle.
 */
package aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface McsSdkService extends IInterface {

    void handleBundle(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements McsSdkService {
        /**
         * Written by the proxy as the interface token and checked by enforceInterface in
         * onTransact, so both ends must use the same value.
         */
        public static final String DESCRIPTOR = "com.mcs.aidl.IMcsSdkService";
        public static final int TRANSACTION_handleBundle = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static McsSdkService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the local Stub is returned directly and calls skip parceling;
            // any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof McsSdkService) {
                return (McsSdkService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements McsSdkService {

            public static McsSdkService sDefaultImpl;

            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void handleBundle(Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // An int flag, 1 or 0, says whether a Bundle follows; onTransact reads it in
                    // the same order, so a null Bundle survives the trip.
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a blocking call that waits for the reply. A false result
                    // means the remote side did not handle the code; then a registered default
                    // implementation runs locally instead.
                    boolean _status = remote.transact(Stub.TRANSACTION_handleBundle, _data, _reply, 0);
                    if (!_status && McsSdkService.Stub.getDefaultImpl() != null) {
                        McsSdkService.Stub.getDefaultImpl().handleBundle(bundle);
                        return;
                    }
                    // Rethrows an exception written into the reply by the receiving side;
                    // writeNoException there lets this return normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(McsSdkService impl) {
            // Only the first non-null implementation is kept; later calls and null arguments
            // return false and leave it unchanged.
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static McsSdkService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_handleBundle: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    handleBundle(bundle);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * No-op implementation whose binder is null, usable with setDefaultImpl.
     */
    class DefaultImpl implements McsSdkService {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void handleBundle(Bundle bundle) {

        }
    }
}
