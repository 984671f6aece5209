/*
 * Reads the advertising id and the limit-ad-tracking setting over a raw binder. Each request
 * parcel is written by hand, in the order the remote side reads it, and the reply is unpacked the
 * same way.
 */
package app.util2.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of Play services' advertising-id service: each call is one transaction on the
 * binder that AdvertisingIdConnection hands over.
 */
public class BinderIdProxy {
    public static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    public final IBinder binder;

    public BinderIdProxy(IBinder binder) {
        this.binder = binder;
    }

    public String getAdvertisingId() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token has to be written first, because the remote side checks it
            // before it reads any argument.
            data.writeInterfaceToken(DESCRIPTOR);
            // Flag 0 makes this a blocking call that waits for the reply to be filled.
            binder.transact(1, data, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply, before
            // the result is read.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            // Both parcels are recycled in finally, so they return to the pool even when transact
            // or readException throws.
            data.recycle();
        }
    }

    public boolean isLimitAdTrackingEnabled(boolean defaultValue) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // The boolean travels as an int, 1 or 0. The reply is read back the same way, and any
            // nonzero int counts as true.
            data.writeInt(defaultValue ? 1 : 0);
            binder.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
