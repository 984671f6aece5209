/*
 * Passes a position-download completion straight to a DownloadResultListener with status code 0.
 * It does nothing when the listener is null.
 */
package app.endcard;

public class ResultForwarder implements PositionDownloadTask.DownloadCallback{

   public final DownloadResultListener listener;


    public ResultForwarder(ResourceCache instance, DownloadResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(boolean result) {
        if(this.listener != null){
            this.listener.onResult(result, 0);
        }
    }
}
