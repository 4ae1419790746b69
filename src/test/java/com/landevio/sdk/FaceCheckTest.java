/*
 * Robolectric tests of the face SDK's device-side pieces: the silent-liveness screen and the
 * algorithm factory running into a licence refusal, the camera wrappers against shadowed camera
 * hardware, the tip sound player against a shadowed media player, and the drawing overlay against
 * a bitmap-backed surface. Each test builds its own fixtures from the application held in app, and
 * most assertions read back the static state of Robolectric's shadows (camera infos, media
 * players, toasts, captured logs). The NoCamera shadow applies only to the test that names it in
 * its Config annotation.
 */
package com.landevio.sdk;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.landevio.sdk.ext.MPLiveSilentDetectActivity;
import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithm;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmFactory;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmInitParam;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmResult;
import com.landevio.sdk.mpbasecore.ui.MPAlgorithmAgent;
import com.landevio.sdk.mpbasecore.ui.MPCamera;
import com.landevio.sdk.mpbasecore.ui.MPDrawView;
import com.landevio.sdk.mpbasecore.ui.MPDualCamera;
import com.landevio.sdk.mpbasecore.ui.MPLiveSoundPlayer;
import com.landevio.sdk.mpdoucam.MPFaceDouCamAlgorithm;
import com.landevio.sdk.mpfacequalitydetect.IMPFaceQualDetectListener;
import com.landevio.sdk.mpfacequalitydetect.MPFaceQualDetect;
import com.landevio.sdk.mpfacequalitydetect.MPFaceQualDetectParam;
import com.landevio.sdk.mpfacequalitydetect.MPFaceQualDetectResult;
import com.landevio.sdk.mpfacequalitydetect.MPFaceQualInitParam;
import com.mitetia.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest {
    /**
     * Reassigned before every test by setUp, so no test sees another's application instance.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Scans every message ShadowLog has captured for a substring, skipping items whose message is
     * null, and returns false when none matches; the licence results checked here surface only
     * through the log.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void theLivenessScreenIsRefusedByTheLicenceCheckAndCloses() throws Exception {
        // An empty stale capture file is placed in the save directory first, so the test can see
        // that the oldremove extra deletes earlier captures when the screen starts.
        File saveDir = new File(app.getCacheDir(), "live");
        saveDir.mkdirs();
        File old = new File(saveDir, "face_live_old_0.jpg");
        new FileOutputStream(old).close();
        Intent intent = new Intent(app, MPLiveSilentDetectActivity.class)
                .putExtra("savepath", saveDir.getAbsolutePath()).putExtra("numcapture", 3)
                .putExtra("timeout", 10).putExtra("voiceflag", false).putExtra("oldremove", true);

        // setup() drives the activity through create, start and resume, so the algorithm init and
        // its failure handling have already run when get() returns.
        MPLiveSilentDetectActivity screen = Robolectric.buildActivity(MPLiveSilentDetectActivity.class, intent).setup().get();

        // The screen still creates its save directory, removes the old file and inflates its
        // preview surface before the init fails; the failure shows a toast, finishes the activity
        // and logs an authority result of -1.
        assertTrue(saveDir.isDirectory());
        assertFalse(old.exists());
        assertNotNull(screen.findViewById(R.id.sv_facequalitydetect_record));
        assertEquals("Algorithm init fail!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(logged("authority:-1"));
    }

    @Test
    public void theAlgorithmsStopAtTheLicenceRefusal() {
        IMPAlgorithm quality = MPAlgorithmFactory.getInstance().createMPAlgorithm(IMPAlgorithm.ALGORITHM_TYPE_FACE_QUALITY_DETECT);
        assertTrue(quality instanceof MPFaceQualDetect);
        // Supplies an init param carrying only the application context; the finish callback's
        // return value plays no part in these checks.
        IMPFaceQualDetectListener listener = new IMPFaceQualDetectListener() {
            @Override
            public MPAlgorithmInitParam onAlgorithmInit() {
                MPFaceQualInitParam param = new MPFaceQualInitParam();
                param.context = RuntimeEnvironment.getApplication();
                return param;
            }

            @Override
            public int onAlgorithmFinished(MPAlgorithmResult result) {
                return 0;
            }
        };

        // The second algorithm's listener reuses the first listener's param and adds a model
        // directory under the app's files dir, and both inits still end in
        // INIT_ALGORITHM_ERROR_AUTHORITY, so a model path does not get past the licence check.
        assertEquals(IMPAlgorithm.INIT_ALGORITHM_ERROR_AUTHORITY, quality.initAlgorithm(listener));
        IMPAlgorithm ownModel = MPAlgorithmFactory.getInstance().createMPAlgorithm(IMPAlgorithm.ALGORITHM_TYPE_FACE_QUALITY_DETECT);
        assertEquals(IMPAlgorithm.INIT_ALGORITHM_ERROR_AUTHORITY, ownModel.initAlgorithm(new IMPFaceQualDetectListener() {
            @Override
            public MPAlgorithmInitParam onAlgorithmInit() {
                MPFaceQualInitParam param = (MPFaceQualInitParam) listener.onAlgorithmInit();
                param.modelPath = app.getFilesDir() + "/model";
                return param;
            }

            @Override
            public int onAlgorithmFinished(MPAlgorithmResult result) {
                return 0;
            }
        }));
        // The frame buffer holds one and a half bytes per pixel: 640 * 480 * 3 / 2 = 460800 bytes.
        // Run through the unlicensed algorithm, a frame of that size yields a quality of -1.
        MPFaceQualDetectParam frame = new MPFaceQualDetectParam();
        frame.data = new byte[640 * 480 * 3 / 2];
        frame.width = 640;
        frame.height = 480;
        assertEquals(-1, ((MPFaceQualDetectResult) quality.executeAlgorithm(frame)).quality);

        // The factory returns null for the face-search type, and an agent for live detection
        // reports -1 from initAlgorithm when given the quality listener.
        assertNull(MPAlgorithmFactory.getInstance().createMPAlgorithm(IMPAlgorithm.ALGORITHM_TYPE_FACE_SEARCH));
        assertEquals(-1, new MPAlgorithmAgent(app, IMPAlgorithm.ALGORITHM_TYPE_LIVE_DETECT).initAlgorithm(listener));

        // The dual-camera algorithm reports its licence refusal only in the log, which logged
        // checks afterwards.
        new MPFaceDouCamAlgorithm().run(app);
        assertTrue(logged("Authority Fail: -1"));
    }

    @Test
    public void camerasOpenPreviewAndStop() {
        // One back camera is registered at id 0 and two front cameras at ids 1 and 2; the preview
        // callback ignores frames, since only camera state is checked.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        ShadowCamera.addCameraInfo(2, front);
        Camera.PreviewCallback frames = (data, camera) -> { };

        MPCamera camera = new MPCamera(frames, app, 0, 90, 1280, 720);
        // OpenCamera returns 0 once the shadow camera opens.
        assertEquals(0, camera.OpenCamera());
        camera.initCamera(1080, 1920);
        camera.startPreview();
        assertTrue(camera.isPreviewStarted());
        assertTrue(shadowOf(camera.getCamera()).isPreviewing());
        // The wrapper's chosen preview size must be one of the sizes the shadow camera reports as
        // supported, whatever dimensions were passed to the constructor and initCamera.
        Camera.Size size = camera.getCamera().getParameters().getPreviewSize();
        assertTrue(camera.getCamera().getParameters().getSupportedPreviewSizes().contains(size));

        // switching to the front: the back camera's focus loop ends with it, and the first of
        // the two front cameras is the one opened
        Camera first = camera.getCamera();
        // Autofocus is pending on the back camera before the switch; after switchCamera(null) that
        // camera is released and its focus request cleared.
        assertTrue(shadowOf(first).hasRequestedAutoFocus());
        camera.switchCamera(null);
        assertTrue(shadowOf(first).isReleased());
        assertFalse(shadowOf(first).hasRequestedAutoFocus());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera.getCamera()).isPreviewing());
        // Stopping the preview leaves the front camera open, so releaseCamera is still called
        // afterwards.
        camera.stopPreview();
        assertFalse(shadowOf(camera.getCamera()).isPreviewing());
        camera.releaseCamera();

        MPDualCamera dual = new MPDualCamera(frames, app, 0, 1280, 720);
        // The dual wrapper opens against the same registered cameras and also reports 0.
        assertEquals(0, dual.OpenCamera());
        dual.releaseCamera();
    }

    /** A device without a camera: the camera service refuses every open. */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
        /**
         * Both open entry points fail: the id-based one throws the way a refused camera service
         * does, and the no-argument one returns null.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }

        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void withoutACameraOpeningReportsMinusOne() {
        Camera.PreviewCallback frames = (data, camera) -> { };
        assertEquals(-1, new MPCamera(frames, app, 0, 1280, 720).OpenCamera());
        assertEquals(-1, new MPDualCamera(frames, app, 0, 1280, 720).OpenCamera());
    }

    @Test
    public void theSoundPlayerPlaysATip() {
        // The tip resource is registered with a 200 ms duration and no preparation delay, so each
        // shadow player completes after 200 ms of main-looper time; the create listener records
        // every MediaPlayer the sound player builds, in creation order.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.mp_facequality_tip_middle),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        List<Integer> messages = new ArrayList<>();
        // Records the what code of every message the sound player posts back on the main looper.
        MPLiveSoundPlayer sounds = new MPLiveSoundPlayer(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });

        sounds.playSound(R.raw.mp_facequality_tip_middle, true);

        // Each playSound call builds a new player: the first call accounts for exactly one, and
        // later steps read players 1 and 2 from the same list.
        assertEquals(1, created.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(created.get(0)).getState());

        // Advancing 200 ms lets the first tip finish before the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // a tip with a follow-up: the message comes one second after the tip ends
        sounds.playSound(R.raw.mp_facequality_tip_middle, true, 0x42);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(created.get(1)).getState());
        // The follow-up is due at 200 ms of playback plus 1000 ms of delay, so idling 1200 ms
        // delivers exactly one 0x42 message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(Collections.singletonList(0x42), messages);

        // a looping tip starts again two seconds after each end, without troubling the caller
        sounds.playSound(R.raw.mp_facequality_tip_middle, true, true);
        // The looping tip is the third player created.
        MediaPlayer loop = created.get(2);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(loop).getState());
        // After 200 ms the player completes, and after 2000 ms more the same instance is started
        // again; the message list is unchanged, so the restart posts nothing to the handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(loop).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(loop).getState());
        assertEquals(Collections.singletonList(0x42), messages);
    }

    /**
     * NATIVE graphics mode makes drawing on the Canvas change the bitmap's real pixels, which the
     * pixel assertions depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOverlayDrawsItsBoxAndClearsToTransparent() {
        Bitmap surface = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        surface.eraseColor(Color.BLUE);
        // The proxy answers lockCanvas with a Canvas over the blue bitmap and returns null from
        // every other method, so unlocking and posting do nothing and the drawn pixels stay
        // readable.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
        // The instance initialiser runs after MPDrawView's constructor, replacing mHolder so all
        // drawing lands on the bitmap.
        MPDrawView overlay = new MPDrawView(app) {
            {
                mHolder = holder;
            }
        };

        // drawLine(10, 10, 60, 60) draws a box outline rather than a diagonal: (10, 30) lies on
        // the left edge and turns green, while the inside point (30, 30) is cleared from blue to
        // transparent.
        overlay.drawLine(10, 10, 60, 60);
        assertEquals(Color.GREEN, surface.getPixel(10, 30));
        assertEquals(Color.TRANSPARENT, surface.getPixel(30, 30));

        // After refilling with blue, clearDraw must clear the whole surface, down to the corner
        // pixel (99, 99).
        surface.eraseColor(Color.BLUE);
        overlay.clearDraw();
        assertEquals(Color.TRANSPARENT, surface.getPixel(10, 30));
        assertEquals(Color.TRANSPARENT, surface.getPixel(99, 99));
    }
}
