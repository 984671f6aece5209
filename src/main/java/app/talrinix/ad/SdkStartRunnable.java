/*
 * Runnable that, when run, asks the TorroNorManager singleton to release the entry for the
 * activity's posInfo ecId.
 */
package app.talrinix.ad;

import app.torronor.TorroNorManager;

import com.talrinix.sdk.BTActivity;

public class SdkStartRunnable implements Runnable {
    public final BTActivity activity;

    public SdkStartRunnable(BTActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        TorroNorManager.ManagerHolder.instance.release(this.activity.posInfo.ecId);
    }
}
