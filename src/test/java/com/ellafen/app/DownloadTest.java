/*
 * Robolectric tests that drive the download button through JsInterface against a local HttpServer
 * serving a 100,000-byte fake APK. pressDownload returns the intent the button sent, and each test
 * feeds it to DownloadService; status() reads the JSON state the page would get. The server can
 * hold its responses at fixed byte offsets on two latches. This lets the pause test stop the first
 * transfer at exactly half and the resumed one at three quarters before releasing them.
 */
package com.ellafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ellafen.app.client.JsInterface;
import com.ellafen.app.download.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final int SIZE = 100_000;
    /**
     * Filled with (byte)(i*31) so any misplaced or dropped range shows up in the byte comparison.
     */
    private final byte[] apk = new byte[SIZE];
    private final CountDownLatch firstHalfSent = new CountDownLatch(1); // a released latch lets the server go on
    private final CountDownLatch resumedPartSent = new CountDownLatch(1);
    private boolean holdBack; // the first response stops at half, the resumed one at three quarters
    private HttpServer server;
    private String url;
    private Application app;
    private MainActivity activity;
    private JsInterface js;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SIZE; i++) {
            apk[i] = (byte) (i * 31);
        }
        // Port 0 lets the OS pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apk/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Takes the digits of the Range header, so bytes=50000- gives 50000; with no header
            // the response starts at byte 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
            // Declares the remaining length: 100000 for a 200, or 50000 for a resumed 206 from
            // 50000.
            exchange.sendResponseHeaders(range == null ? 200 : 206, SIZE - from);
            OutputStream out = exchange.getResponseBody();
            // With holdBack, the first response writes bytes 0 to 50000 and the resumed one 50000
            // to 75000, then each blocks on its latch.
            int stop = !holdBack ? SIZE : range == null ? SIZE / 2 : SIZE * 3 / 4;
            out.write(apk, from, stop - from);
            out.flush();
            if (stop < SIZE) {
                await(range == null ? firstHalfSent : resumedPartSent);
                if (range == null) {
                    // Dropping the first connection makes the paused task's read end, after which
                    // the task saves its record.
                    throw new IOException("connection dropped, as when the app pauses");
                }
                out.write(apk, stop, SIZE - stop);
            }
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/apk/game.apk";
        app = RuntimeEnvironment.getApplication();
        activity = TestSupport.startAgreed().get();
        js = TestSupport.androidJs(activity);
    }

    private static void await(CountDownLatch latch) throws IOException {
        try {
            // Times out after 15 seconds and carries on, so a test that never counts down cannot
            // hang the server thread.
            latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @After
    public void tearDown() {
        // Released here so blocked handler threads finish before the server stops.
        firstHalfSent.countDown();
        resumedPartSent.countDown();
        server.stop(0);
    }

    private String status() {
        // Asks about a package that is installed only in installedAppIsReportedAndLaunched.
        return js.getAppInstallInfo("com.other.game", url);
    }

    /** What the page's download button does; returns the service intent the app sent, if any. */
    private Intent pressDownload() {
        js.startDownload(url);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the press started no service, for example when it installed, launched or asked
        // for permission.
        return shadowOf(app).getNextStartedService();
    }

    private String pageScript() {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastEvaluatedJavascript();
    }

    @Test
    public void downloadsToCompleteFileThenInstallsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("{\"status\": 0, \"data\": \"\"}", status());
        Intent start = pressDownload();
        assertEquals("ACTION_START", start.getAction());
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

        // Waits for the page script with 100, which DownloadService broadcasts only after the .tmp
        // file was renamed.
        TestSupport.idleUntil(() -> "javascript:refreshProcess(100)".equals(pageScript()));
        assertEquals("{\"status\": 2, \"data\": \"\"}", status());
        File saved = new File(activity.getExternalFilesDir(null), "ellafen/downloads/game.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // With the file present, pressing again installs it instead of starting the service.
        assertNull(pressDownload());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.ellafen.app.fileprovider/downloads/game.apk", install.getData().toString());
    }

    @Test
    public void pausesAndResumesFromSavedRecord() throws Exception {
        holdBack = true;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        status();
        // The service is built once and called directly, so all three commands reach the same task
        // map.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.onStartCommand(pressDownload(), 0, 1);
        // 50 is 50000 of 100000 bytes, the point where the server holds back.
        TestSupport.idleUntil(() -> status().equals("{\"status\": 3, \"data\": \"50\"}"));

        Intent stop = pressDownload();
        assertEquals("ACTION_STOP", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        // Only now does the server drop the connection, so the stop flag is already set while the
        // read is blocked.
        firstHalfSent.countDown();
        // The row appears once the paused task has ended and inserted it.
        TestSupport.idleUntil(() -> !MainActivity.threadDao.getThreads(url).isEmpty());
        assertEquals("{\"status\": 4, \"data\": \"50\"}", status());

        Intent resume = pressDownload();
        assertEquals("ACTION_START", resume.getAction());
        // The new task joins the paused one, then resumes from byte 50000 with a Range request.
        service.onStartCommand(resume, 0, 3);
        TestSupport.idleUntil(() -> status().equals("{\"status\": 3, \"data\": \"75\"}"));
        // At 75 the running task has already read and deleted the row.
        assertEquals(0, MainActivity.threadDao.getThreads(url).size());
        resumedPartSent.countDown();
        TestSupport.idleUntil(() -> status().equals("{\"status\": 2, \"data\": \"\"}"));
        File saved = new File(activity.getExternalFilesDir(null), "ellafen/downloads/game.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void installedAppIsReportedAndLaunched() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.other.game";
        shadowOf(activity.getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game");
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.other.game";
        main.activityInfo.name = "com.other.game.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, main);
        File cached = new File(activity.getExternalFilesDir(null), "ellafen/downloads/game.apk");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), apk);

        // Status for an installed package; the query itself is expected to delete the cached APK.
        assertEquals("{\"status\": 1, \"data\": \"\"}", status());
        assertFalse(cached.exists());
        // Pressing launches the installed app rather than downloading.
        assertNull(pressDownload());
        assertEquals("com.other.game", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void withoutStoragePermissionTheFragmentLeadsToSettings() {
        // Without the storage permission no service starts, and a dialog fragment is shown
        // instead.
        assertNull(pressDownload());
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.ellafen.app"), settings.getData());
    }

    @Test
    public void emptyUrlShowsToast() {
        // The text undefined counts as an empty link.
        js.startDownload("undefined");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载链接不能为空，请联系客服", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
