/*
 * Reads the device advertising ID and its limit-ad-tracking flag by binding directly to the Google
 * Play services identifier service and speaking its binder protocol by hand. getAdvertisingInfo
 * must run off the main thread. It binds with an AdServiceConnection and blocks in takeBinder
 * until the system delivers the service binder. It then wraps that binder in AdIdServiceProxy for
 * two synchronous transactions, and unbinds in a finally block whether or not those calls succeed.
 * Any failure, including a missing Play Store package or a refused bind, reaches the caller as an
 * exception.
 */
package com.dradevik.pdownloaderapp.flowvideos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressWarnings("Convert2Lambda")
public final class AdvertisingIdClient {

    /**
     * Immutable result pair; the constructor is package-private, so only this client builds
     * instances.
     */
    public static final class AdInfo {
        private final String id;
        private final boolean limitAdTracking;

        AdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return this.id;
        }

        public boolean isLimitAdTracking() {
            return this.limitAdTracking;
        }
    }

    /**
     * The call blocks until the service connects, and that callback arrives on the main thread, so
     * calling from the main thread would hang; the check turns that case into an immediate
     * IllegalStateException.
     */
    public static AdInfo getAdvertisingInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        try {
            // Throws PackageManager.NameNotFoundException when the Play Store package is absent,
            // which ends the call before any bind is attempted.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            AdServiceConnection adServiceConnection = new AdServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            // bindService returning false means no service matched the intent, so control falls
            // through to the IOException below.
            if (context.bindService(intent, adServiceConnection, Context.BIND_AUTO_CREATE)) {
                try {
                    // takeBinder blocks, with no timeout, until onServiceConnected has queued the
                    // binder.
                    AdIdServiceProxy adIdServiceProxy = new AdIdServiceProxy(adServiceConnection.takeBinder());
                    // The argument true is written as the int 1 into the second transaction's
                    // request.
                    return new AdInfo(adIdServiceProxy.getId(), adIdServiceProxy.isAdTrackingLimited(true));
                } catch (Exception exception) {
                    throw exception;
                } finally {
                    // Unbinding here runs after both transactions on success or failure, so the
                    // binding never outlives the call.
                    context.unbindService(adServiceConnection);
                }

            }
            throw new IOException("Google Play connection failed");

        } catch (Exception exception) {
            throw exception;
        }
    }

    /**
     * Hands the binder from the system's connection callback to the waiting caller thread through
     * a one-slot queue.
     */
    private static final class AdServiceConnection implements ServiceConnection {
        /**
         * Guards against a second takeBinder on the same connection, which would block forever
         * because only one binder is ever queued.
         */
        boolean retrieved;
        private final LinkedBlockingQueue<IBinder> binderQueue;

        AdServiceConnection() {
            this.retrieved = false;
            this.binderQueue = new LinkedBlockingQueue<>(1);
        }

        /**
         * Runs on the main thread; put blocks only if the slot is already full, and an
         * interruption drops the binder silently.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {

            }
        }

        public void onServiceDisconnected(ComponentName name) {

        }

        IBinder takeBinder() throws InterruptedException {
            if (this.retrieved) {
                throw new IllegalStateException();
            }
            this.retrieved = true;
            return this.binderQueue.take();
        }
    }

    /**
     * Hand-written client for the identifier service. Each method marshals the interface token
     * into a fresh Parcel, performs a blocking transact, and rethrows any remote exception through
     * readException.
     */
    private static final class AdIdServiceProxy implements IInterface {
        private IBinder binder;

        public AdIdServiceProxy(IBinder pBinder) {
            this.binder = pBinder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Flag 0 makes this a two-way call that waits for the reply.
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                // Both parcels return to the pool on every path, including a RemoteException from
                // transact or readException.
                reply.recycle();
                data.recycle();
            }
        }

        public boolean isAdTrackingLimited(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                boolean limited = true;
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(paramBoolean ? 1 : 0);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                // Any nonzero reply int counts as limited; for example, a reply of 1 returns true
                // and 0 returns false.
                if (reply.readInt() == 0) {
                    limited = false;
                }
                return limited;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
