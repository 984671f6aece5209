/*
 * saveResponse writes a body through its temporary file, and saveHeaders writes a JSON record of
 * selected headers plus a request_time stamp. isFresh later reads that stamp and the Cache-Control
 * max-age to decide whether the stored body may be reused, and updateRequestTime restarts that
 * window. getCacheFile and deleteCacheFile choose the body file or the header file by whether an
 * extension string is given. Lookups and header reads call touch, so each file's last-modified
 * time follows its recent use.
 */
package app.cache.disk;

import android.content.Context;
import android.text.TextUtils;

import app.net.StringUtil;
import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.Logger;
import app.util2.Md5Util;
import c.b.a.p.encoding.Charsets;
import app.sdk.ads.util.request.http.HttpHeaders;
import app.sdk.ads.util.request.http.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Disk cache for HTTP responses, keyed by the MD5 of the URL under the "talrinix" cache directory.
 * The body is stored as "<md5>", the saved headers as "<md5>-header", and the temporary download
 * as "<md5>cache".
 */
public final class HttpCacheUtils {
    /**
     * Streams the whole body into tempFile, then renames it to targetFile. Returns true when
     * targetFile holds exactly contentLength bytes, or, when contentLength is not positive, when it is non-empty.
     * For example, contentLength 1024 needs 1024 bytes, while contentLength 0 accepts any size
     * above zero.
     */
    public static  boolean writeResponseToFile( File tempFile,  File targetFile, HttpResponse httpResponse, int contentLength) throws IOException {
        boolean complete = false;
        byte[] buffer = new byte[4096];
        InputStream inputStream = httpResponse.body.stream;
        OutputStream fileOutputStream = new FileOutputStream(tempFile);
        try {
            while (true) {
                // read returns -1 only at the end of the stream, so the whole body is copied
                // whatever contentLength says.
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            fileOutputStream.flush();
        } finally {
            // Both streams are closed even if a read or write throws, and the exception then
            // propagates.
            DeviceUtil.closeQuietly(fileOutputStream);
            DeviceUtil.closeQuietly(inputStream);
        }
        // The size is measured on targetFile after the rename, so a rename that did not happen shows
        // up as a size mismatch.
        tempFile.renameTo(targetFile);
        long expectedLength = contentLength;
        long length = targetFile.length();
        if (expectedLength > 0) {
            if (length == expectedLength) {
                complete = true;
            }
            return complete;
        } else {
            if (length > 0) {
                complete = true;
            }
            return complete;
        }
    }

    /**
     * Returns true only when both the header file and the body file exist and the entry is younger
     * than its max-age. Example: a request_time 10000 ms ago with Cache-Control "max-age=60" gives
     * 10000 < 60000, so the entry is fresh; with no max-age the limit stays 0 and nothing is
     * fresh.
     */
    public static boolean isFresh( Context context,  String url) {
        boolean fresh = false;
        try {
            long maxAgeMillis;
            if (context == null) {
                if (AppContext.getApplication() == null) {
                    return false;
                }
                context = AppContext.getApplication();
            }
            File cacheDirectory = getCacheDirectory(context);
            String md5 = Md5Util.md5(url);
            File bodyFile = new File(cacheDirectory, md5);
            File headerFile = new File(cacheDirectory, md5 + "-header");
            if (headerFile.exists()) {
                if (bodyFile.exists()) {
                    touch(headerFile);
                    touch(bodyFile);
                    JSONObject headers = readHeaders(headerFile);
                    // age of the cached entry in milliseconds
                    long ageMillis;
                    // A missing stamp counts as age 0, so such an entry is fresh whenever max-age
                    // is positive.
                    if (headers == null || TextUtils.isEmpty(headers.optString("request_time"))) {
                        ageMillis = 0;
                    } else {
                        ageMillis = System.currentTimeMillis() - Long.parseLong(headers.optString("request_time"));
                    }
                    // max-age from Cache-Control, converted to milliseconds
                    maxAgeMillis = 0;
                    if (headers != null) {
                        String cacheControl = headers.optString("Cache-Control");
                        if (!(TextUtils.isEmpty(cacheControl) || !cacheControl.contains("max-age"))) {
                            for (String directive : cacheControl.split(",")) {
                                if (directive.contains("max-age")) {
                                    // Takes the text after "=" in each max-age directive, and the
                                    // last one wins; a directive without a parsable number makes
                                    // parseLong throw, and the catch below returns false.
                                    maxAgeMillis = Long.parseLong(directive.split("=")[1]) * 1000;
                                }
                            }
                        }
                    }
                    if (ageMillis < maxAgeMillis) {
                        fresh = true;
                    }
                    return fresh;
                }
            }
            return false;
        } catch (Exception e) {
            Logger.logDebugException("Cache", e);
            return false;
        }
    }

    /**
     * Returns the field as a string, or "" when the file cannot be opened, is empty or lacks the
     * field. Only the text from the first "{" to the last "}" is parsed, and text with no braces
     * makes substring throw.
     */
    public static  String readHeaderField( File headerFile, String fieldKey) throws IOException, JSONException {
        touch(headerFile);
        FileInputStream openFileIfExists = DeviceUtil.openFileIfExists(headerFile);
        if (openFileIfExists == null) {
            return "";
        }
        String str = new String(DeviceUtil.readAllBytes(openFileIfExists));
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return new JSONObject(str.substring(str.indexOf("{"), str.lastIndexOf("}") + 1)).optString(fieldKey);
    }

    /**
     * Uses the same parsing as readHeaderField but returns the whole object, or null for a missing
     * or empty file.
     */
    public static JSONObject readHeaders( File file) throws IOException, JSONException {
        touch(file);
        FileInputStream openFileIfExists = DeviceUtil.openFileIfExists(file);
        if (openFileIfExists == null) {
            return null;
        }
        String str = new String(DeviceUtil.readAllBytes(openFileIfExists));
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        return new JSONObject(str.substring(str.indexOf("{"), str.lastIndexOf("}") + 1));
    }

    public static boolean saveResponse( Context context, String url, HttpResponse httpResponse) throws IOException {
        File cacheDirectory = getCacheDirectory(context);
        String md5 = Md5Util.md5(url);
        File bodyFile = new File(cacheDirectory, md5);
        if (bodyFile.exists()) {
            bodyFile.delete();
            bodyFile = new File(cacheDirectory, md5);
        }
        File tempFile = new File(cacheDirectory, String.format("%scache", md5));
        String value = httpResponse.headers.getValue("Content-Length");
        // A missing Content-Length counts as 0, and the cast to int keeps only the low 32 bits of
        // larger lengths.
        int contentLength = (int) Long.parseLong(TextUtils.isEmpty(value) ? "0" : value);
        // With no known length, any leftover temp file is discarded and the body is downloaded
        // afresh.
        if (contentLength <= 0) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempFile = new File(cacheDirectory, String.format("%scache", md5));
            return writeResponseToFile(tempFile, bodyFile, httpResponse, contentLength);
        } else if (tempFile.length() == contentLength) {
            // a complete temporary file already exists, reuse it
            tempFile.renameTo(bodyFile);
            // The response stream is not read in this branch; success means the renamed body has
            // the full length.
            return bodyFile.length() == contentLength;
        } else {
            // A missing temp file has length 0, so with a positive Content-Length it lands here; a
            // partial one is deleted and the download restarts. Example: Content-Length 2048 with
            // a 1000-byte temp file.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            tempFile = new File(cacheDirectory, String.format("%scache", md5));
            return writeResponseToFile(tempFile, bodyFile, httpResponse, contentLength);
        }
    }


    /**
     * Only these header names are stored; other response headers are dropped.
     */
    public static  String[] CACHED_HEADER_KEYS = new String[]{"Cache-Control", "Content-Type", "ETag", "Last-Modified", "Location"};
    
    /**
     * Does nothing when the response has no headers. An existing non-empty record is replaced, and
     * each stored header keeps only its first value, trimmed. request_time is the current time in
     * milliseconds as a string, which isFresh and updateRequestTime read.
     */
    public static void saveHeaders( Context context, String url, HttpResponse httpResponse) throws IOException, JSONException {
        HttpHeaders headers = httpResponse.headers;
        if (headers != null && !headers.values.isEmpty()) {
            File cacheDirectory = getCacheDirectory(context);
            File file = new File(cacheDirectory, Md5Util.md5(url) + "-header");
            if (file.length() > 0) {
                file.delete();
                file = new File(cacheDirectory, file.getName());
            }
            JSONObject json = new JSONObject();
            for (String key : CACHED_HEADER_KEYS) {
                if (headers.values.containsKey(key)) {
                    json.put(key, headers.get(key).get(0).trim());
                }
            }
            json.put("request_time", String.valueOf(System.currentTimeMillis()));
            DeviceUtil.writeBytesToFile(json.toString().getBytes(Charsets.UTF8), file);
        }
    }

    /**
     * Any non-empty extension selects the "<md5>-header" file whatever its text, while null or
     * empty selects the body. Returns false, after logging, when the file is absent or cannot be
     * deleted.
     */
    public static boolean deleteCacheFile( Context context,  String url,  String extension) {
        File cacheDirectory = getCacheDirectory(context);
        String md5 = Md5Util.md5(url);
        if (!TextUtils.isEmpty(extension)) {
            md5 = md5 + "-header";
        }
        File file = new File(cacheDirectory, md5);
        boolean delete;
        String str;
        if (file.exists()) {
            delete = file.delete();
            Object[] objArr = new Object[2];
            objArr[0] =  url;
            objArr[1] =  extension;
            str = String.format( delete ? "deleteCacheFile success, url: %s, suffix:%s" : "deleteCacheFile failed, url: %s, suffix:%s", objArr);
            Logger.logDebugTag("Cache", str);
            return delete;
        }
        delete = false;
        String format = String.format("deleteCacheFile failed, url: %s, suffix:%s ,file was not exist",  url, extension);
        Logger.logDebugTag("Cache", format);
        return delete;
    }

    public static boolean fileExists( String path) {
        return new File(path).exists();
    }

    
    /**
     * Builds the same path as deleteCacheFile without creating the file; touch changes its time
     * only if it already exists.
     */
    public static File getCacheFile( Context context,  String url,  String extension) {
        File cacheDirectory = getCacheDirectory(context);
        String md5 = Md5Util.md5(url);
        if (!TextUtils.isEmpty(extension)) {
            md5 = md5 + "-header";
        }
        File file = new File(cacheDirectory, md5);
        Logger.logDebug(StringUtil.startBuilder("result:").append(file.toString()).toString());
        touch(file);
        return file;
    }

    
    /**
     * context must be non-null, since only isFresh substitutes the application context. The
     * directory is created on first use, and its File is returned even if mkdirs fails.
     */
    public static File getCacheDirectory( Context context) {
        String str = context.getCacheDir().getAbsolutePath() + File.separator + "talrinix";
        File file = new File(str);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    
    public static void touch( File cacheFile) {
        if (cacheFile != null && cacheFile.exists()) {
            cacheFile.setLastModified(System.currentTimeMillis());
        }
    }
    
    /**
     * Rewrites the header record with a new request_time and every other field kept, so isFresh
     * measures age from now. Does nothing when the record is missing or empty.
     */
    public static void updateRequestTime( Context context, String url) throws IOException, JSONException {
        File cacheDirectory = getCacheDirectory(context);
        File file = new File(cacheDirectory, Md5Util.md5(url) + "-header");
        if (file.exists() && file.length() >= 0) {
            JSONObject readHeaders = readHeaders(file);
            if (readHeaders == null) {
                return;
            }
            readHeaders.put("request_time", String.valueOf(System.currentTimeMillis()));
            DeviceUtil.writeBytesToFile(readHeaders.toString().getBytes(Charsets.UTF8), file);
        }
    }
}
