/*
 * Hand-written in the form the aidl tool gives for:
 *   package com.mirino.aidl;
 *   interface ISilentService { List<String> getHiddenApps(); }
 */
package com.mirino.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISilentService extends IInterface {

    /**
     * Stub is the service side: a Binder whose onTransact unpacks incoming calls and runs
     * getHiddenApps, which a subclass supplies. Clients get an ISilentService from asInterface
     * rather than building a Proxy themselves.
     */
    public static abstract class Stub extends Binder implements ISilentService {
        private static final String DESCRIPTOR = "com.mirino.aidl.ISilentService";
        static final int TRANSACTION_getHiddenApps = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registering the descriptor is what lets queryLocalInterface in asInterface find this
            // object when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISilentService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process this finds the Stub itself, so calls are direct Java calls with
            // no parcels. Across processes it gives null and a Proxy wraps the binder instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISilentService) {
                return (ISilentService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getHiddenApps:
                    // Rejects the call unless the client first wrote this same descriptor as its
                    // interface token, which Proxy does before transact.
                    data.enforceInterface(DESCRIPTOR);
                    List<String> result = this.getHiddenApps();
                    // The reply order, exception header then string list, must match the Proxy's
                    // readException followed by createStringArrayList.
                    reply.writeNoException();
                    reply.writeStringList(result);
                    return true;
            }
            // Codes other than the two above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISilentService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public List<String> getHiddenApps() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<String> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getHiddenApps, data, reply, 0);
                    // Rethrows on the client side any exception that the service side recorded in
                    // the reply header.
                    reply.readException();
                    result = reply.createStringArrayList();
                } finally {
                    // Both parcels are returned to the pool even when transact or the reads throw.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    public List<String> getHiddenApps() throws RemoteException;
}
