package com.google.android.gms.internal.measurement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the measurement SDK's base Binder stub: it checks the interface token of each call
 * and hands the call to M.
 */
public abstract class X_2 extends Binder implements IInterface {
    protected X_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return M(code, data, reply, flags);
    }

    protected abstract boolean M(int code, Parcel data, Parcel reply, int flags) throws RemoteException;
}
