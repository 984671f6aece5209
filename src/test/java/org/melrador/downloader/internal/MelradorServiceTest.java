/*
 * Robolectric tests of the download service and of Downloader against a stub server that records
 * each request's Range header and each logged event. setUp launches the app, waits for the SDK's
 * Config, then clears those records so each test sees only its own traffic. tapDownload clicks the
 * download button and builds the service from the intent it asked for. awaitInstaller polls
 * started activities for the ACTION_VIEW installer. The tests cover the split into parts and the
 * launch after install, resuming a leftover part, a part file that fails its MD5, a cut-short
 * part, a file under one part, a reply without a length, and an install that is not allowed.
 */
package org.melrador.downloader.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrador.downloader.activity.DownLoaderView;
import org.melrador.downloader.activity.MainActivity;
import org.melrador.downloader.internal.download.Downloader;
import org.melrador.downloader.util.GlobalUtil;
import org.melrador.yowin.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import app.cache.disk.ConfigHolder;
import app.download.task.DownloadListener;
import app.util2.Md5Util;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class MelradorServiceTest {
    /**
     * The download folder is named after the MD5 of this URL, so leftover parts must be placed
     * under that name.
     */
    private static final String URL = "https://files.app.example/promoted/app.apk";
    private StubServer server;
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        activity = Host.launch("gaid-j9").get();
        app = RuntimeEnvironment.getApplication();
        Host.await("the SDK's config", () -> ConfigHolder.ConfigManagerHolder.instance.get("Config") != null);
        // Clearing after Config arrives keeps the launch's own requests and events out of each
        // test's counts.
        server.records.clear();
        server.ranges.clear();
    }

    /** The button's tap, then the host starting the service that it asks for. */
    private MelradorService tapDownload() {
        assertTrue(Host.clickText(activity.getWindow().getDecorView(), activity.getString(R.string.ui_download)));
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start would.
        return Robolectric.buildService(MelradorService.class, started).create().startCommand(0, 1).get();
    }

    /**
     * Each poll takes the next started activity and keeps the first ACTION_VIEW one; any other
     * intent taken on the way is dropped. The array lets the lambda store its result.
     */
    private Intent awaitInstaller() throws InterruptedException {
        Intent[] installer = new Intent[1];
        Host.await("the installer opens", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                installer[0] = next;
            }
            return installer[0] != null;
        });
        return installer[0];
    }

    /** A part file as an earlier start left it: the given bytes of part 1. */
    private void leavePartOne(byte[] bytes) throws Exception {
        // Writes apppackage.apk.part1 into the URL's MD5-named folder, as a stopped earlier
        // download would have left it.
        File folder = new File(app.getExternalFilesDir(null), Md5Util.md5(URL));
        folder.mkdirs();
        Files.write(new File(folder, "apppackage.apk.part1").toPath(), bytes);
    }

    /**
     * Lists each download_end event's is_success, in the order the server recorded them.
     */
    private List<Boolean> downloadEnds() {
        List<Boolean> ends = new ArrayList<>();
        for (StubServer.Record record : server.records("download_end")) {
            ends.add(record.body.getAsJsonObject("data").get("is_success").getAsBoolean());
        }
        return ends;
    }

    @Test
    public void theButtonDownloadsInPartsInstallsAndTheInstalledAppIsLaunched() throws Exception {
        // Without this, the installer is not opened and the failure toast shows instead, as the
        // last test checks.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MelradorService service = tapDownload();

        Intent installer = awaitInstaller();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is handed over through the app's FileProvider, under the downloads path and the
        // URL's MD5 folder.
        assertEquals("content://org.melrador.yowin.fileprovider/downloads/" + Md5Util.md5(URL) + "/apppackage.apk",
                installer.getData().toString());
        File apk = new File(Downloader.getInstance(URL).getTempPath());
        assertArrayEquals(server.promoted, Files.readAllBytes(apk.toPath()));
        // Sorted so the check does not depend on request order. Parts are 1048576 bytes: the first
        // request has no Range header, the next two ask 1048576-2097151 and 2097152-3145727, and
        // the last is open-ended to the file's end.
        assertEquals(Arrays.asList("", "bytes=1048576-2097151", "bytes=2097152-3145727", "bytes=3145728-"),
                server.ranges.stream().sorted().collect(Collectors.toList()));
        // The download notification has id 100; at the end it shows full progress with the install
        // text on the high-priority channel.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("notification_channel_id_high", notification.getChannelId());
        assertEquals(app.getString(R.string.ui_install), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Host.await("the button shows 100%", () -> "100%".contentEquals(DownLoaderView.shown.get().getText()));
        Host.await("the download's events are logged", () -> !server.records("download_start").isEmpty() && !downloadEnds().isEmpty());
        assertEquals(Arrays.asList(true), downloadEnds());

        PackageInfo target = new PackageInfo();
        target.packageName = "com.example.promoted";
        shadowOf(app.getPackageManager()).installPackage(target);
        // Installs the package in the shadow package manager and sends the broadcast a real
        // install would; idle() delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.promoted")));
        shadowOf(Looper.getMainLooper()).idle();

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.promoted.MainActivity", launched.getComponent().getClassName());
        // After the launch, the service has stopped itself and the broadcast receiver field is
        // cleared.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(GlobalUtil.INSTANCE.mBroadcastReceiver);
        Host.await("install and launch are logged", () -> !server.records("install_end").isEmpty()
                && !server.records("launch_package").isEmpty());
    }

    @Test
    public void anInterruptedPartResumesFromTheBytesItHolds() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The part holds 300000 correct bytes from offset 1048576, so the resume asks from 1048576
        // + 300000 = 1348576 to the part's end, 2097151. The total stays four requests.
        leavePartOne(Arrays.copyOfRange(server.promoted, 1048576, 1048576 + 300000));
        tapDownload();

        awaitInstaller();
        assertTrue(server.ranges.toString(), server.ranges.contains("bytes=1348576-2097151"));
        assertEquals(4, server.ranges.size());
        assertArrayEquals(server.promoted, Files.readAllBytes(new File(Downloader.getInstance(URL).getTempPath()).toPath()));
    }

    @Test
    public void aFileThatFailsItsMd5IsWipedAndDownloadedAgain() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // 300000 zero bytes resume like real data, but the finished file then fails its MD5. That
        // folder is wiped, the second download goes into "<md5>_1", and download_end is logged
        // twice, false then true.
        leavePartOne(new byte[300000]);
        tapDownload();

        Intent installer = awaitInstaller();
        assertFalse("the first folder is wiped", new File(app.getExternalFilesDir(null), Md5Util.md5(URL)).exists());
        assertTrue(installer.getData().getPath().endsWith(Md5Util.md5(URL) + "_1/apppackage.apk"));
        assertArrayEquals(server.promoted, Files.readAllBytes(new File(Downloader.getInstance(URL).getTempPath()).toPath()));
        Host.await("both ends are logged", () -> downloadEnds().size() == 2);
        assertEquals(Arrays.asList(false, true), downloadEnds());
    }

    @Test
    public void aPartCutShortIsAskedAgainFromWhereItStopped() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The server cuts the next ranged reply after 100000 bytes; asking again for the rest
        // makes five requests instead of four.
        server.cutNextRange = 100000;
        tapDownload();

        awaitInstaller();
        assertEquals(server.ranges.toString(), 5, server.ranges.size());
        assertArrayEquals(server.promoted, Files.readAllBytes(new File(Downloader.getInstance(URL).getTempPath()).toPath()));
    }

    /** A download of another file of the host, straight through the downloader: how it ends. */
    private List<String> download(String name) throws InterruptedException {
        List<String> ends = new CopyOnWriteArrayList<>();
        Downloader job = Downloader.getInstance("https://files.app.example/promoted/" + name);
        job.setListener(new DownloadListener() {
            @Override
            public void onProgress(Downloader downloader, int downloaded, int total, int percent) {
            }

            @Override
            public void onComplete(Downloader downloader) {
                ends.add("complete");
            }

            @Override
            public void onBegin(Downloader downloader) {
            }

            @Override
            public void onInterrupted(Downloader downloader) {
                ends.add("interrupted");
            }
        });
        job.start();
        Host.await("the download ends", () -> !ends.isEmpty());
        return ends;
    }

    @Test
    public void aFileShorterThanOnePartIsDownloadedByTheFirstPartAlone() throws Exception {
        // small.apk is 300000 bytes, under one 1048576-byte part, so a single request without a
        // Range header fetches all of it.
        assertEquals(Arrays.asList("complete"), download("small.apk"));
        assertEquals(Arrays.asList(""), server.ranges);
        assertArrayEquals(Arrays.copyOf(server.promoted, 300000), Files.readAllBytes(
                new File(Downloader.getInstance("https://files.app.example/promoted/small.apk").getTempPath()).toPath()));
    }

    @Test
    public void aReplyWithoutALengthEndsTheDownloadAsInterrupted() throws Exception {
        // stream.apk's reply gives no length, so the download ends interrupted, not complete.
        assertEquals(Arrays.asList("interrupted"), download("stream.apk"));
    }

    @Test
    public void anInstallThatIsNotAllowedShowsTheFailureToast() throws Exception {
        // Install permission is not granted here, unlike the other download tests.
        tapDownload();

        Host.await("the failure toast", () -> app.getString(R.string.ui_install_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Drains every recorded activity start; none may be the ACTION_VIEW installer.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals("no installer", Intent.ACTION_VIEW, started.getAction());
        }
    }
}
