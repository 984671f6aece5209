/*
 * A ServiceConnection that passes the bound service's IBinder from the binder callback to one
 * waiting caller through a single-slot blocking queue. takeBinder may succeed only once per
 * instance, and it blocks until onServiceConnected has put the binder.
 */
package c.b.a.p.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public final class AdvertisingIdConnection implements ServiceConnection {

    public boolean bound = false;
    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

    public AdvertisingIdConnection(EmptyMarker marker) {
    }

    public IBinder takeBinder() throws InterruptedException {
        // A second call throws IllegalStateException, because the queue receives only one binder.
        if (this.bound) {
            throw new IllegalStateException();
        }

        this.bound = true;
        return this.binderQueue.take();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            // put blocks while an untaken binder already fills the single slot. An interruption or
            // other failure is logged and reported instead of being thrown.
            this.binderQueue.put(service);
        } catch (Throwable e) {
            Logger.logDebugException("AdvertisingIdClient", e);
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
