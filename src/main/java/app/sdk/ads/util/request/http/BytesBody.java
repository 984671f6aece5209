package app.sdk.ads.util.request.http;

/**
 * A request body: the bytes that the transport writes after the headers.
 */
public class BytesBody {
    public final byte[] bytes;

    public BytesBody(byte[] bytes) {
        this.bytes = bytes;
    }
}
