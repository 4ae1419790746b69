/*
 * Runs the update check that WebViewActivity starts and follows it through the mock server, the
 * dialogs, the DownloadService download and the install intent. The dispatcher answers the version
 * file from versionJson, the APK from the apk array at a rate set by throttleMs, and anything else
 * with 500; serve fills versionJson before a start. setUp clears the UpdateCenter singleton by
 * reflection so each test begins without one, and startWithStorage grants storage first, since the
 * last test shows no request is made without it.
 */
package com.mitetia.mobile.update;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.mitetia.mobile.R;
import com.mitetia.mobile.TestApp;
import com.mitetia.mobile.TestSupport;
import com.mitetia.mobile.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The update check as WebViewActivity runs it at start (installed version: 1.0.0, code 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * 50 000 bytes, several 8192-byte chunks when the body is throttled.
     */
    private final byte[] apk = new byte[50_000];
    /**
     * volatile, like the AtomicReference below, because the dispatcher reads these on the server's
     * thread while the tests set them on their own.
     */
    private volatile long throttleMs = 0;
    private final AtomicReference<String> versionJson = new AtomicReference<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("agreePrivacy", true).commit();
        // Reflection reaches the private static instance field; setting it to null drops any
        // UpdateCenter left by an earlier test.
        java.lang.reflect.Field instance = UpdateCenter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // each start is a new process
        // Each byte is its index cut to a byte, a repeating 0..255 pattern, so the byte-for-byte
        // compare catches lost or reordered chunks.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        TestApp.server = server.url("/");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The version path must carry a v query parameter; with versionJson null it falls
                // through to 500, which the server-error case relies on.
                if (request.getPath().startsWith("/appres/apk/version.json?v=") && versionJson.get() != null) {
                    return new MockResponse().setBody(versionJson.get());
                }
                if (request.getPath().equals("/apk/portal-2.0.0.apk")) {
                    // throttleBody sends 8192 bytes, then waits throttleMs before the next chunk;
                    // at 0 the file comes at once.
                    return new MockResponse().setBody(new Buffer().write(apk)).throttleBody(8192, throttleMs, TimeUnit.MILLISECONDS);
                }
                return new MockResponse().setResponseCode(500);
            }
        });
    }

    /**
     * The message is fixed, and apkUrl points back at this server so the download hits the
     * dispatcher's APK branch.
     */
    private void serve(String name, int code, boolean force) {
        versionJson.set("{\"versionName\":\"" + name + "\",\"versionCode\":" + code + ",\"updateMessage\":\"修复问题\",\"force\":" + force
                + ",\"apkUrl\":\"" + server.url("/apk/portal-2.0.0.apk") + "\"}");
    }

    private WebViewActivity startWithStorage() {
        // With both storage permissions granted the activity goes on to the check without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get();
    }

    private Dialog awaitDialog() throws Exception {
        TestSupport.until("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until the cumulative request count reaches requests, then keeps calling the wait
     * helper for 500 ms so a dialog following the reply has time to appear before the caller
     * asserts none did.
     */
    private void awaitCheckDone(int requests) throws Exception {
        TestSupport.until("the version request", () -> server.getRequestCount() >= requests);
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            TestSupport.until("idle", () -> true);
        }
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
        // 2.0.0 is above the installed 1.0.0 while the code stays 1, so the name alone makes it
        // newer; not forced, so cancel shows.
        serve("2.0.0", 1, false);
        startWithStorage();

        Dialog ask = awaitDialog();
        assertEquals("修复问题", ((TextView) ask.findViewById(R.id.custom_dialog_message)).getText().toString());
        assertEquals(View.VISIBLE, ask.findViewById(R.id.custom_dialog_cancel).getVisibility());
        ask.findViewById(R.id.custom_dialog_confirm).performClick();
        // Confirming replaces the question with a progress dialog.
        TestSupport.until("the progress dialog", () -> ShadowDialog.getLatestDialog() != ask);
        Dialog progress = ShadowDialog.getLatestDialog();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // Robolectric only records started services, so the test creates the service and starts it
        // with the recorded intent.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);

        AtomicReference<Intent> install = new AtomicReference<>();
        TestSupport.until("the install intent", () -> {
            install.set(shadowOf(app).getNextStartedActivity());
            return install.get() != null;
        });
        assertEquals(Intent.ACTION_VIEW, install.get().getAction());
        assertEquals("application/vnd.android.package-archive", install.get().getType());
        // The APK goes out as a content URI from the app's provider authority rather than a file
        // path.
        assertEquals("content", install.get().getData().getScheme());
        assertEquals("com.mitetia.mobile.ynsw.provider", install.get().getData().getAuthority());
        java.nio.file.Path saved = UpdateCenter.getLocalFile(app, "/portal-2.0.0.apk").toPath();
        assertArrayEquals(apk, Files.readAllBytes(saved));
        // For a second after the install intent the saved file is checked every 50 ms and must
        // never become writable by others.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            assertFalse("other apps may not change the package before it is installed",
                    Files.getPosixFilePermissions(saved).contains(PosixFilePermission.OTHERS_WRITE));
        }
        // The download reached 100% and the progress dialog closed.
        assertEquals("100%", ((TextView) progress.findViewById(R.id.progress_dialog_percent)).getText().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheDownload() throws Exception {
        // At 600 ms per 8192 bytes the 50 000 byte file needs seven chunks and over three seconds,
        // so the cancel lands mid-download.
        throttleMs = 600;
        serve("2.0.0", 1, false);
        startWithStorage();
        Dialog ask = awaitDialog();
        ask.findViewById(R.id.custom_dialog_confirm).performClick();
        TestSupport.until("the progress dialog", () -> ShadowDialog.getLatestDialog() != ask);
        Dialog progress = ShadowDialog.getLatestDialog();
        Intent download = shadowOf(app).getNextStartedService();
        org.robolectric.android.controller.ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // Two requests: the version check and the APK.
        TestSupport.until("the download to begin", () -> server.getRequestCount() == 2);

        progress.findViewById(R.id.progress_dialog_cancel).performClick();
        // Cancel must stop the service; since a stop is only recorded, the test destroys the
        // service itself.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        assertFalse(progress.isShowing());
        // After waiting past the point where a late install could come, there is no install intent
        // and the partial file is gone.
        Thread.sleep(1500);
        TestSupport.until("idle", () -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(UpdateCenter.getLocalFile(app, "/portal-2.0.0.apk").exists());
    }

    @Test
    public void aForcedUpdateOfTheSameNameWithAHigherCodeHasNoCancel() throws Exception {
        // Same name as installed but code 2 above 1 counts as newer, and force hides the cancel
        // button.
        serve("1.0.0", 2, true);
        startWithStorage();

        assertEquals(View.GONE, awaitDialog().findViewById(R.id.custom_dialog_cancel).getVisibility());
    }

    @Test
    public void versionNamesCompareByNumber() throws Exception {
        // With 1.9.0 installed, 1.10.0 ranks lower as a string, so a dialog proves the name parts
        // compare as numbers; the code 1 equals the installed one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
        serve("1.10.0", 1, false);
        startWithStorage();

        awaitDialog();
    }

    @Test
    public void aLaterScreenChecksWithItsOwnContext() throws Exception {
        serve("2.0.0", 1, false);
        WebViewActivity first = startWithStorage();
        awaitDialog().dismiss();
        first.finish();
        // UpdateCenter is not reset between these two starts, so one singleton serves both
        // screens.
        ShadowDialog.reset();

        WebViewActivity second = startWithStorage();
        // The second dialog must be built on the second activity, not one kept from the first; the
        // dialog's context wraps it.
        assertEquals(second, ((android.content.ContextWrapper) awaitDialog().getContext()).getBaseContext());
    }

    @Test
    public void anEqualOrOlderVersionOrAServerErrorOpensNothing() throws Exception {
        // Equal name and code open nothing.
        serve("1.0.0", 1, false);
        startWithStorage();
        // The counts passed are cumulative across the three starts in this test.
        awaitCheckDone(1);
        assertNull(ShadowDialog.getLatestDialog());

        // An older name opens nothing even with a higher code, unlike the same name with a higher
        // code.
        serve("0.9.0", 5, false);
        startWithStorage();
        awaitCheckDone(2);
        assertNull(ShadowDialog.getLatestDialog());

        // With versionJson null the dispatcher answers 500.
        versionJson.set(null);
        startWithStorage();
        awaitCheckDone(3);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedStorageShowsTheToast() {
        // Storage is not granted here, so the activity asks through a fragment tagged
        // RxPermissions.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get();

        Fragment asking = activity.getFragmentManager().findFragmentByTag("RxPermissions");
        // Feeding a denial for both permissions straight to that fragment acts as the user
        // refusing.
        asking.onRequestPermissionsResult(42,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("很遗憾您把权限禁用了", ShadowToast.getTextOfLatestToast());
        // No request reached the server: the check runs only once storage is granted.
        assertEquals(0, server.getRequestCount());
    }
}
