/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package app.util2;

import app.util.DeviceUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class Md5Util {
    public static final Charset utf8Charset = Charset.forName("UTF-8");

    public static String md5(String content) {
        byte[] data = content.getBytes(utf8Charset);
        byte[] hash = new byte[0];
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            hash = md5.digest(data);
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            // The failure is reported as an error event and then rethrown unchecked, so callers
            // never receive a partial or empty hash.
            throw new RuntimeException(e);
        }
        return toHex(hash);
    }

    /**
     * Lowercase hex, two digits a byte.
     */
    public static String toHex(byte[] hash) {
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking turns a negative byte into the range 0 to 255, so -1 becomes 255, written
            // "ff", instead of a sign-extended int.
            int i = (b & 0xFF);
            String v = Integer.toHexString(i);
            // Integer.toHexString drops leading zeros, so byte 0x0A yields "a" and gets a "0"
            // prefix to make "0a".
            if (v.length() == 1) {
                builder.append("0");
            }

            builder.append(v);
        }

        return builder.toString();
    }
}
