/*
 * Downloads one URL in parallel byte ranges into part files, then joins them into one file and
 * checks its MD5. start() runs a master worker on part 0, and the first reply gives the total
 * length. splitIntoParts then starts one worker for each further 1 MiB range. Each PartWorker
 * resumes its own part file with HTTP Range requests, retries connect failures with a growing
 * wait, and reports to onWorkerDone. Once every expected part has reported, the parts are joined
 * and checked, and a mismatch resets the job and starts it again. Begin, interruption and
 * completion are saved as JSON through PrefsStore, which cleanup() reads back, and are passed on
 * to registered listeners.
 */
package app.download.task;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.melrador.downloader.internal.download.Downloader;
import org.melrador.downloader.internal.download.throwable.PsConnectException;
import org.melrador.downloader.internal.download.throwable.PsDownloadException;
import app.midano.AppUtils;
import app.storage.prefs.KeyValuePair;
import app.storage.prefs.PrefsStore;

public class SegmentedDownloadJob extends Downloader implements DownloadListener {
    /**
     * Return value of downloadPart that PartWorker.download treats as success.
     */
    public static final int ZERO = 0;
    /**
     * Equal to Integer.MAX_VALUE, so ANDing a file length cast to int with it clears the sign bit
     * and gives a non-negative value.
     */
    private static final int MASK_INT = 2147483647;
    /**
     * Set by this class to STANDBY, BEGIN, COMPLETE or INTR; cleanup() may load any stored string.
     */
    public String status;
    /**
     * Workers that finished with result 0; guarded by lock and emptied by reset().
     */
    public final List<PartWorker> finishedParts = new ArrayList();
    public final Object lock = new Object();
    /**
     * Every worker started for the current run, master included; start() only proceeds while it is
     * empty.
     */
    public final List<PartWorker> parts = new ArrayList();
    /**
     * Threads of running workers, each added by PartWorker.run.
     */
    public final List<Thread> threads = Collections.synchronizedList(new ArrayList());
    /**
     * Number of parts expected to report, set by splitIntoParts from the total length.
     */
    public volatile int workerCount = 0;
    /**
     * Total file length in bytes, -1 until the master's first reply is known; start() only
     * proceeds while it is -1.
     */
    public volatile int totalLength = -1;
    /**
     * Expected digest, stored lowercase by setMd5; null or empty skips the check.
     */
    public String md5 = null;
    /**
     * Copy-on-write, so callbacks from worker threads can iterate while another thread adds a
     * listener.
     */
    public List<DownloadListener> listeners = new CopyOnWriteArrayList();

    /**
     * Collects a finished worker under the job lock and, when the last expected part arrives,
     * joins and verifies the file. A part file lives at the temp path plus ".part" and its id, so
     * a worker whose file lies elsewhere belongs to another path and is dropped.
     */
    public static void onWorkerDone(SegmentedDownloadJob job, PartWorker worker) {
        synchronized(job.lock) {
            if (!worker.partFile.getAbsolutePath().startsWith(job.getTempPath())) {
                Log.e(TAG, "Abandoned worker get back -- ignore it.");
            } else {
                job.finishedParts.add(worker);
                // With workerCount 3, the third report triggers assembly; a count above it only
                // logs.
                if (job.finishedParts.size() >= job.workerCount) {
                    if (job.finishedParts.size() > job.workerCount) {
                        Log.e(TAG, String.format("re-collect worker count mismatch (%d to %d)! probably bug", job.finishedParts.size(), job.workerCount));
                    }

                    // A copy, so sorting leaves the shared list in arrival order.
                    List<PartWorker> parts = new ArrayList(job.finishedParts);
                    Collections.sort(parts, new TaskPartComparator(job));

                    try {
                        long startTime = System.currentTimeMillis();
                        job.reassembleFiles(parts);
                        long assembledTime = System.currentTimeMillis();
                        Log.i(TAG, "---- time cost in reAssembleFiles(): " + (assembledTime - startTime));
                        if (!job.verifyMd5()) {
                            Log.e(TAG, "Bad download file! trying to re-download");
                            job.onInterrupted(job);
                            // reset() must come before start(), whose guard needs an empty parts
                            // list and a totalLength of -1; it also deletes the bad file and all
                            // parts.
                            job.reset();
                            ++job.retryIndex;
                            job.start();
                        } else {
                            Log.i(TAG, "Good file, continue.");
                            Log.i(TAG, "---- time cost in targetFileSanityCheck(): " + (System.currentTimeMillis() - assembledTime));
                            job.onComplete(job);
                        }
                    } catch (IOException e) {
                        // An I/O error while joining leaves the part files on disk, because
                        // reassembleFiles deletes them only after writing all of them.
                        e.printStackTrace();
                        job.onInterrupted(job);
                    }
                }
            }

        }
    }

    public SegmentedDownloadJob(String url) {
        super(url);
        if(TextUtils.isEmpty(status)){
            status = "STANDBY";
        }
    }

    /**
     * Starts the master worker as part 0, from offset 0 with an open end, so its reply can reveal
     * the full length. A second call while parts exist or the length is known only logs.
     */
    @Override
    public void start() {
        Log.i(TAG, new StringBuilder("Job submitted, url=").append(this.url).append(", localpath=").append(this.getTempPath()).toString());
        if (this.parts.size() == 0 && this.totalLength == -1) {
            SegmentedDownloadJob.PartWorker worker = new SegmentedDownloadJob.PartWorker(this, DownloadMode.MASTER, 0, 0, -1);
            this.parts.add(worker);
            DOWNLOAD_POOL.execute(worker);
            this.onBegin(this);
        } else {
            Log.e(TAG, "Multiple begin delivered -- probably bug");
        }

    }

    /**
     * Restores status, total length and retry count from the JSON that buildStateJson wrote under
     * "dl_" plus the hash key. With nothing saved, the job returns to STANDBY with no retries. A
     * missing totallen reads as 0, and unparsable JSON leaves every field unchanged.
     */
    @Override
    public void cleanup() {
        final String json =  PrefsStore.getInstance().prefs.getString(new StringBuilder("dl_").append(super.getHashKey()).toString(), null);
        if (TextUtils.isEmpty(json)) {
            this.status = "STANDBY";
            super.retryIndex = 0;
        } else {
            try {
                JSONObject object = new JSONObject(json);
                this.status = object.optString("stat");
                this.totalLength = object.optInt("totallen");
                super.retryIndex = object.optInt("retryCount", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Serialises the given status with the current length and retry count under the keys cleanup()
     * reads; returns an empty string if building fails.
     */
    public final String buildStateJson(String status) {

        try {
            JSONObject json = new JSONObject();
            json.put("stat", status);
            json.put("totallen", totalLength);
            json.put("retryCount", retryIndex);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Opens a connection to the job URL with a 60 s read timeout but does not connect it. Extra
     * headers are set after the User-Agent, so one with the same name replaces it. Any failure is
     * rethrown unchecked.
     */
    public final URLConnection openConnection(KeyValuePair<String, String> ... headers) {
        URLConnection connection = null;

        try {
            URL url = new URL(this.url);
            connection = url.openConnection();
            connection.setRequestProperty("User-Agent", "MelradorDownloader/0.1");
            connection.setReadTimeout(60000);
            if(headers.length > 0)
            for (int i = 0; i < headers.length; i++) {
                connection.setRequestProperty(headers[i].key, headers[i].value);
            }

            connection.setDoInput(true);
        } catch (Throwable e) {
             throw sneakyThrow(e);
        }

        return connection;
    }

    /**
     * Copies exactly length bytes from is to stream in 8 KiB reads and never asks for more than
     * remain. For a length of 20000 it reads up to 8192, then 8192, then up to 3616 bytes, and a
     * short read just loops again. Errors are rethrown unchecked, so an EOFException still reaches
     * the IOException catch around this call in downloadPart.
     */
    public final void pullStream(SegmentedDownloadJob.PartWorker worker, DownloadMode mode, InputStream is, OutputStream stream, int length) {
        try {
            if (mode == DownloadMode.MASTER) {
                Log.i("test", "stub!");
            }

            Log.i("doHttpPull", String.format("worker[%d] download start, length: %d", worker.partId, length));
            byte[] buf = new byte[8192];

            int read;
            int downloaded;
            // The update clause publishes the running byte count to the worker after each chunk is
            // written.
            for (downloaded = 0; downloaded < length; worker.downloaded.set(downloaded)) {
                if (length - downloaded >= buf.length) {
                    read = is.read(buf);
                } else {
                    if (length - downloaded <= 0) {
                        break;
                    }

                    read = is.read(buf, 0, length - downloaded);
                }

                // The server closed the stream early; the caller retries from what was written.
                if (read == -1) {
                    throw new EOFException("stream ended after " + downloaded + " of " + length + " bytes");
                }
                downloaded += read;
                stream.write(buf, 0, read);
            }

            Log.i("doHttpPull", String.format("worker[%d] download end, length: %d, download size: %d", worker.partId, length, downloaded));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Records the total length and starts a slave worker for each part after the master's, with
     * inclusive ends as HTTP ranges use. For 2,500,000 bytes at 1,048,576 per part, parts is 2 and
     * the remainder of 402,848 makes workerCount 3. Slave 1 takes bytes 1048576-2097151, and slave
     * 2 takes 2097152 to the end.
     */
    public final void splitIntoParts(int totalLen, int partLen) {
        this.totalLength = totalLen;
        int parts = totalLen / partLen;
        this.workerCount = parts;
        // A remainder needs one more part, which is open-ended.
        if (totalLen - partLen * parts > 0) {
            ++this.workerCount;
        }

        // Starts at 1 because part 0 belongs to the master.
        for (int i = 1; i < parts; ++i) {
            SegmentedDownloadJob.PartWorker worker = new SegmentedDownloadJob.PartWorker(this, DownloadMode.SLAVE, i, partLen * i, partLen * (i + 1) - 1);
            this.parts.add(worker);
            DOWNLOAD_POOL.execute(worker);
        }

        // A file shorter than one part is the master's alone.
        if (parts > 0 && totalLen > partLen * parts) {
            SegmentedDownloadJob.PartWorker lastWorker = new SegmentedDownloadJob.PartWorker(this, DownloadMode.SLAVE, parts, partLen * parts, -1);
            this.parts.add(lastWorker);
            DOWNLOAD_POOL.execute(lastWorker);
        }

        // The poller is queued once, when the length first becomes known.
        SERIAL_POOL.execute(new ProgressPoller(this));
    }

    /**
     * Only logs when the part file length differs from expect; it never fails the part.
     */
    public final void checkPartLength(PartWorker p, File f, int expect){
        if(f.length() != expect) {
            Log.e(TAG, new StringBuilder("partid=").append(p.partId).append(", required_length=").append(f.length()).append(", but totallength=").append(expect).toString());
        }
    }

    /**
     * Rebuilds the target file from the part files in list order, so the caller must pass them
     * sorted. Any old target is deleted first. Part files are deleted only after every one has
     * been copied and the output closed.
     */
    public final void reassembleFiles(List<PartWorker> parts) throws IOException {
        File finalFile = new File(this.getTempPath());
        boolean status = finalFile.isFile();
        if(status) {
            finalFile.delete();
        }

        finalFile.createNewFile();
        byte[] buf = new byte[8192];
        FileOutputStream fos = new FileOutputStream(finalFile);

        try {
            for(int i=0;i<parts.size();i++) {
                PartWorker pt = parts.get(i);
                File next = pt.partFile;

                FileInputStream fis = new FileInputStream(next);

                int length = 0;

                try {
                    while((length=fis.read(buf)) != -1) {
                        fos.write(buf, 0, length);
                    }

                    fos.flush();
                } finally {
                    fis.close();
                }
            }

            fos.flush();
        } finally {
            fos.close();
        }

        for(int i=0;i<parts.size();i++) {
            parts.get(i).partFile.delete();
        }
    }

    // Returns 1 when an invalid argument, a reply without length or an I/O error aborted the part,
    // 0 otherwise
    public final int downloadPart(PartWorker worker, File f, DownloadMode mode, int lengthFrom, int lengthTo) throws PsConnectException {
        // Network I/O on the main thread is refused before anything is opened.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new NetworkOnMainThreadException();
        } else {
            OutputStream stream = null;
            URLConnection connection = null;
            // Set once the master has split the job, so a master retry only covers its own first part
            int reservedLength = 0;

            try {
                connection = this.openConnection();
                // Resumes after the bytes already in the part file: a slave for part 1 whose file
                // holds 100000 bytes asks from offset 1148576.
                long seekTo = lengthFrom + f.length();
                // When the file has reached the end offset, the range is done without connecting.
                // Otherwise slaves and retries only fetch offsets below the known total, and the
                // master always asks because the total is not yet known.
                if (lengthTo != -1 && seekTo >= lengthTo) {
                        Log.i(TAG, "File were already satisfied, end this worker.");
                        closeConnection(connection, null);
                        return 0;
                } else if (mode == DownloadMode.MASTER || seekTo < this.totalLength) {
                        // Only a fresh master sends no Range header, since it wants the whole file
                        // so that the reply length gives the total.
                        if (seekTo > ZERO || lengthTo != -1) {
                                connection.addRequestProperty("Range", (new StringBuilder()).append("bytes=").append(seekTo).append("-").append(lengthTo != -1?Integer.valueOf(lengthTo):"").toString());
                        }
                        this.connect(mode, lengthFrom, lengthTo, connection);
                        Log.i(TAG, "Begin download job, id=" + worker.partId + ", mode=" + mode + ", from offset " + seekTo + " to offset " + lengthTo);
                        // getContentLength returns -1 when the reply states no length, so only a
                        // positive value is used.
                        int contentLength = connection.getContentLength();
                        if (contentLength > 0) {
                            if (connection instanceof HttpURLConnection) {
                                int responseCode = ((HttpURLConnection)connection).getResponseCode();
                                // 416 answers a range the server cannot satisfy; the part is
                                // reported as done and the MD5 check decides.
                                if (responseCode == 416) {
                                    Log.e(TAG, "HTTP 416 received, shut down this session and let file check to decide if my job well done or not.");
                                    closeConnection(connection, null);
                                    return 0;
                                }
                            }

                            reservedLength = 1048576;
                            if (mode == DownloadMode.MASTER) {
                                // The reply covers seekTo to the end, so the two add up to the
                                // total. For a resumed master holding 300000 bytes and a reply of
                                // 2200000, the total is 2500000, and the master then pulls only
                                // 748576 bytes and stops at the end of part 0.
                                this.splitIntoParts((int)seekTo + contentLength, 1048576);
                                contentLength = Math.min(contentLength, 1048576 - (int)seekTo);
                            }

                            // Appends when the file already holds bytes, so a resumed part keeps
                            // what it had.
                            stream = new FileOutputStream(f, f.length() > 0L);
                            try {
                                // Expected part file length once the pull has finished.
                                int len = (int)f.length() + contentLength;
                                this.pullStream(worker, mode, connection.getInputStream(), stream, contentLength);
                                stream.flush();
                                checkPartLength(worker, f, len);
                            } catch (IOException e) {
                                // Read failures, including an early end of stream, become a retry
                                // rather than a failed part.
                                PsDownloadException retry = new PsDownloadException("Re-try");
                                retry.initCause(e);
                                throw retry;
                            }

                            return 0;
                        } else {
                            // Without a length the part cannot be split or checked; asking again
                            // would get the same reply, so the part is given up.
                            Log.e(TAG, "Length == " + contentLength + ", clean up");
                            closeConnection(connection, null);
                            return 1;
                        }
                    } else {
                        Log.i(TAG, "Job part were satisfied, end this worker.");
                        closeConnection(connection, null);
                        return 0;
                    }
            } catch (PsDownloadException e) {
                e.printStackTrace();
                closeConnection(connection, stream);
                // The retry keeps the original start offset, because downloadPart recomputes the
                // offset from the part file length and so resumes after what was written.
                int retryTo = lengthTo;
                if (mode == DownloadMode.MASTER) {
                    retryTo = reservedLength - 1;
                }

                // Saves the bytes already on disk and clears the count for this pass before the
                // next attempt.
                worker.writtenBytes.set(MASK_INT & (int)worker.partFile.length());
                worker.downloaded.set(0);
                if (worker.partId == 0 && mode == DownloadMode.MASTER) {
                    Log.i(TAG, "length == 0, totalLen == 0");
                }

                // RETRIED is not MASTER, so the retry never splits the job again and must stay
                // below totalLength. This call returns 0 whatever the retry returns.
                this.downloadPart(worker, f, DownloadMode.RETRIED, lengthFrom, retryTo);
                return 0;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                return 1;
            } finally {
                closeConnection(connection, stream);
            }
        }
    }

    /**
     * Returns true when no expected digest is set, false when the target file is missing, and
     * otherwise whether the file's hex MD5 equals md5. If MD5 is unavailable, the computed hash
     * stays empty and cannot equal a non-empty md5, so the result is false. A read error also
     * gives false.
     */
    public final boolean verifyMd5() {
        if(TextUtils.isEmpty(this.md5)) {
            Log.e(TAG, "No MD5 value present -- chooses trust this file.");
            return true;
        } else {
            File tempPath = new File(this.getTempPath());
            if(!tempPath.isFile()) {
                Log.e(TAG, "No file -- WTF????");
                return false;
            } else {
                // The stream is closed on a read error too.
                try (FileInputStream stream = new FileInputStream(tempPath)) {
                    byte[] buf = new byte[8192];
                    String md5Hash = "";

                    try {
                        MessageDigest digest = MessageDigest.getInstance("MD5");

                        int length;
                        while((length = stream.read(buf)) > 0) {
                            digest.update(buf, 0, length);
                        }

                        // Compared as is with md5, which setMd5 stored lowercase.
                        md5Hash = AppUtils.bytesToHex(digest.digest());
                    } catch (NoSuchAlgorithmException ignored) {
                        ;
                    }

                    if(md5Hash.equals(this.md5)) {
                        Log.i(TAG, "File (path:\"" + tempPath.getAbsolutePath() + "\") correct.");
                        stream.close();
                        return true;
                    }

                    Log.e(TAG, "Fuck you!");
                    stream.close();
                } catch (IOException ignored) {
                    ;
                }
        
                return false;
            }
        }
    }

    /**
     * Forwards progress to each registered listener in the order they were added.
     */
    @Override
    public void onProgress(Downloader downloader, int downloaded, int total, int percent) {
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onProgress(downloader, downloaded, total, percent);
        }

    }

    /**
     * Saves COMPLETE before updating the field and notifying listeners, so a later cleanup() reads
     * it back.
     */
    @Override
    public void onComplete(Downloader downloader) {
        PrefsStore.getInstance().saveString(new StringBuilder("dl_").append(super.getHashKey()).toString(), this.buildStateJson("COMPLETE"));
        this.status = "COMPLETE";
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onComplete(downloader);
        }

    }

    /**
     * Same persistence for BEGIN; start() calls this after queueing the master.
     */
    @Override
    public void onBegin(Downloader downloader) {
        PrefsStore.getInstance().saveString(new StringBuilder("dl_").append(super.getHashKey()).toString(), this.buildStateJson("BEGIN"));
        this.status = "BEGIN";
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onBegin(downloader);
        }

    }

    /**
     * Fired when a worker gives up and also before a failed MD5 check restarts the job, so INTR
     * can be followed by BEGIN.
     */
    @Override
    public void onInterrupted(Downloader downloader) {
        PrefsStore.getInstance().saveString(new StringBuilder("dl_").append(super.getHashKey()).toString(), this.buildStateJson("INTR"));
        this.status = "INTR";
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onInterrupted(downloader);
        }

    }

    /**
     * Adds rather than replaces: each call registers one more listener, and a listener added twice
     * is called twice.
     */
    @Override
    public void setListener(DownloadListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public String getStatus() {
        return this.status;
    }

    /**
     * Path of the joined file; part files are this path plus ".part" and the part id, which
     * onWorkerDone relies on.
     */
    @Override
    public String getTempPath() {
        return this.getDirPath() + "/" + "apppackage.apk";
    }

    /**
     * Stored lowercase to match the hex digest; an empty value keeps the previous one.
     */
    @Override
    public void setMd5(String md5) {
        if(!TextUtils.isEmpty(md5)) {
            this.md5 = md5.toLowerCase();
        }

    }

    /**
     * Flushes and closes the output, then closes the connection's input stream. Every error is
     * printed and swallowed, so closing never changes the result of downloadPart.
     */
    public final void closeConnection(URLConnection conn, OutputStream o) {
        try {
            if(o != null) {
                o.flush();
                o.close();
            }

            if(conn != null) {
                InputStream is = conn.getInputStream();
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the whole download directory, target and part files included, and restores the state
     * that start() requires. workerCount and listeners are left as they are.
     */
    public final void reset() {
        AppUtils.deleteRecursive(new File(this.getDirPath()));
        this.totalLength = -1;
        this.threads.clear();
        this.parts.clear();
        this.finishedParts.clear();
    }

    /**
     * Uses a 30 s connect timeout. An IOException is wrapped in PsConnectException with the mode
     * and range, which PartWorker.download reads to retry the same request.
     */
    public final void connect(DownloadMode mode, int lengthFrom, int lengthTo, URLConnection connection) {
        try {
            try {
                connection.setConnectTimeout(30000);
                connection.connect();
            } catch (IOException e) {
                throw new PsConnectException(e, mode, lengthFrom, lengthTo);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable leaves unchanged; callers write throw
        // sneakyThrow(e) so the compiler sees the statement end.
        throw (T) thrown;
    }

    /**
     * One part of the job, with its byte range, its part file and its byte counters; a rangeEnd of
     * -1 means up to the end of the file.
     */
    public static class PartWorker implements Runnable {
        public File partFile;
        public SegmentedDownloadJob job;
        public DownloadMode mode;
        public int partId;
        public int rangeStart;
        public int rangeEnd;
        /**
         * Bytes pulled in the current pass; cleared before a retry.
         */
        public AtomicInteger downloaded = new AtomicInteger(0);
        /**
         * Bytes already in the part file when the pass began, with the sign bit cleared.
         */
        public AtomicInteger writtenBytes = new AtomicInteger(0);

        /**
         * Runs downloadPart until it returns or throws something other than PsConnectException.
         * After a connect failure, the next try reuses the mode and range carried by the
         * exception. The wait grows 3, 6, 9, 12, then 15 s and stays there. A result of 0 reports
         * the part to the job, and any other result marks the job interrupted.
         */
        public final void download() {
            File file = this.partFile;
            long reconnSec = 3L;
            PsConnectException error = null;

            boolean done;
            do {
                done = true;

                try {
                    DownloadMode mode = error != null?error.getPreviousMode():this.mode;
                    int lengthFrom = error != null?error.getLengthFrom():this.rangeStart;
                    int lengthTo = error != null?error.getLengthTo():this.rangeEnd;
                    if(this.job.downloadPart(this, file, mode, lengthFrom, lengthTo) == SegmentedDownloadJob.ZERO) {
                        SegmentedDownloadJob.onWorkerDone(this.job,this);
                    } else {
                        this.job.onInterrupted(this.job);
                    }

                    return;
                } catch (PsConnectException e) {
                    error = e;
                    Log.e(TAG, new StringBuilder("Part ").append(this.partId).append(" (").append(e.getPreviousMode()).append(") connect failed, re-try in ").append(reconnSec).append(" s").toString());
                    done = false;
                    long time = 1000L * reconnSec;

                    try {
                        // An interrupt only cuts the wait short; the loop still retries.
                        Thread.sleep(time);
                        if(reconnSec < 15L) {
                            reconnSec += 3L;
                        }
                    } catch (InterruptedException ignored) {
                        ;
                    }
                }
            } while(!done);

        }

        @Override
        public void run() {
            // Each worker registers its thread before doing any work.
            this.job.threads.add(Thread.currentThread());

            try {
                File fileLocation = new File(this.job.getDirPath());
                if(!fileLocation.isDirectory()) {
                    fileLocation.mkdirs();
                }

                // An existing part file is kept, so the download resumes from its length.
                File tmpFile = new File(this.job.getTempPath() + ".part" + this.partId);
                if(!tmpFile.isFile()) {
                    tmpFile.createNewFile();
                }

                this.partFile = tmpFile;
                this.writtenBytes.set(MASK_INT & (int)tmpFile.length());
                this.download();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        public PartWorker(SegmentedDownloadJob job, DownloadMode mode,int partId, int startPos, int endPos) {
            this.job = job;
            this.mode = mode;
            this.partId = partId;
            this.rangeStart = startPos;
            this.rangeEnd = endPos;
        }
    }
}
