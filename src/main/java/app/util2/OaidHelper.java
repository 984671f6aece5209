/*
 * Obtains the device OAID through the com.bun.miitmdid identifier library and passes it, or an
 * empty string, to a callback. requestOaid first resets the shared completed flag. It answers at
 * once with an empty string when the library class is missing, when init returns one of the listed
 * error codes, or when init throws. When init returns the delay code, it waits for the listener
 * and schedules a two-second timeout. A supported result is also kept in the static oaid field.
 */
package app.util2;

import android.content.Context;

import app.net.StringUtil;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class OaidHelper {

    /**
     * Shared by all requests; it is set once some path has delivered a result for the current
     * request.
     */
    public static AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * Last OAID obtained. It stays empty until a supported result arrives, and a new request does
     * not clear it.
     */
    public static String oaid = "";

    public static class OaidListener implements IIdentifierListener {

        public OaidCallback callback;

        public OaidListener(OaidCallback callback) {
            this.callback = callback;
        }

        @Override
        public void OnSupport(boolean ret, IdSupplier idSupplier) {
            if (idSupplier != null && idSupplier.isSupported()) {
                oaid = idSupplier.getOAID();
                Logger.logDebugTag("OaidHelper", StringUtil.startBuilder("oaid : ").append(oaid).toString());
                // A supported result updates oaid even after completion, but the callback is
                // skipped then. Marking completion first lets only one of listener and timeout
                // deliver.
                if (callback == null || !completed.compareAndSet(false, true)) {
                    return;
                }
            } else {
                // Explains in the debug log why no OAID came back.
                String supportVal = "idSupplier is null";
                if (idSupplier != null) {
                    supportVal = Boolean.toString(idSupplier.isSupported());
                }

                Logger.logDebugTag("OaidHelper", String.format("getOaid failed, ret: %s, idSupplier: %s", Boolean.toString(ret), supportVal));
                if (callback == null || !completed.compareAndSet(false, true)) {
                    return;
                }
            }

            // On the unsupported path this passes whatever oaid holds, which may be a value from
            // an earlier successful request.
            callback.onOaidResult(oaid);
        }
    }

    public static class OaidTimeoutTask implements Runnable {
        public OaidCallback callback;

        public OaidTimeoutTask(OaidCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The timeout delivers an empty string only if the listener has not already completed
            // the request.
            if (callback == null || !completed.compareAndSet(false, true)) {
                return;
            }

            Logger.logDebugTag("OaidHelper", "getOaid timeout");
            callback.onOaidResult("");
        }
    }

    public interface OaidCallback {
        void onOaidResult(String oaid);
    }

    public static void requestOaid(Context context, OaidCallback callback) {
        // Clearing completed lets this new request deliver a result.
        if (completed.get()) {
            completed.set(false);
        }

        try {
            // Checking for the helper class first means a missing library gives an empty OAID
            // before any other library class is used.
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        } catch (ClassNotFoundException e) {
            Logger.logDebugTag("OaidHelper", StringUtil.startBuilder("getOaid failed, exception: ").append(e.toString()).toString());
            callback.onOaidResult("");
            completed.set(true);
            return;
        }

        try {
            JLibrary.InitEntry(context);
            int ret = MdidSdkHelper.InitSdk(context, true, new OaidListener(callback));
            switch (ret) {
                // These return codes from InitSdk are handled as immediate failures and answered
                // with an empty OAID.
                case 1008611:
                case 1008613:
                case 1008612:
                case 1008615:
                    Logger.logDebugTag("OaidHelper", "getOaid error : " + ret);
                    callback.onOaidResult("");
                    completed.set(true);
                    break;
                case 1008614:
                    // the result arrives later through the listener; give up after 2 seconds
                    Logger.logDebugTag("OaidHelper", "getOaid delay");
                    ThreadPoolHolder.schedule(new OaidTimeoutTask(callback), 2L, TimeUnit.SECONDS);
                    break;
                // Any other code schedules no timeout, so delivery then depends on the listener
                // alone.
                default:
                    break;
            }
        } catch (Exception e) {
            // An exception during init still marks completion, so a later listener result updates
            // oaid but is not delivered.
            callback.onOaidResult("");
            completed.set(true);
        }
    }
}
