package com.landevio.sdk;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.landevio.sdk.ext.MPLiveSilentDetectActivity;
import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithm;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmFactory;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmInitParam;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmResult;
import com.landevio.sdk.mpbasecore.ui.MPAlgorithmAgent;
import com.landevio.sdk.mpbasecore.ui.MPCamera;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void theLivenessScreenIsRefusedByTheLicenceCheckAndCloses() throws Exception {
        File saveDir = new File(app.getCacheDir(), "live");
        saveDir.mkdirs();
        File old = new File(saveDir, "face_live_old_0.jpg");
        new FileOutputStream(old).close();
        Intent intent = new Intent(app, MPLiveSilentDetectActivity.class)
                .putExtra("savepath", saveDir.getAbsolutePath()).putExtra("numcapture", 3)
                .putExtra("timeout", 10).putExtra("voiceflag", false).putExtra("oldremove", true);

        MPLiveSilentDetectActivity screen = Robolectric.buildActivity(MPLiveSilentDetectActivity.class, intent).setup().get();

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

        assertEquals(IMPAlgorithm.INIT_ALGORITHM_ERROR_AUTHORITY, quality.initAlgorithm(listener));
        MPFaceQualDetectParam frame = new MPFaceQualDetectParam();
        frame.data = new byte[640 * 480 * 3 / 2];
        frame.width = 640;
        frame.height = 480;
        assertEquals(-1, ((MPFaceQualDetectResult) quality.executeAlgorithm(frame)).quality);

        assertNull(MPAlgorithmFactory.getInstance().createMPAlgorithm(IMPAlgorithm.ALGORITHM_TYPE_FACE_SEARCH));
        assertEquals(-1, new MPAlgorithmAgent(app, IMPAlgorithm.ALGORITHM_TYPE_LIVE_DETECT).initAlgorithm(listener));

        new MPFaceDouCamAlgorithm().run(app);
        assertTrue(logged("Authority Fail: -1"));
    }

    @Test
    public void camerasOpenPreviewAndStop() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.PreviewCallback frames = (data, camera) -> { };

        MPCamera camera = new MPCamera(frames, app, 0, 90, 1280, 720);
        assertEquals(0, camera.OpenCamera());
        camera.initCamera(1080, 1920);
        camera.startPreview();
        assertTrue(camera.isPreviewStarted());
        assertTrue(shadowOf(camera.getCamera()).isPreviewing());
        Camera.Size size = camera.getCamera().getParameters().getPreviewSize();
        assertTrue(camera.getCamera().getParameters().getSupportedPreviewSizes().contains(size));
        camera.stopPreview();
        assertFalse(shadowOf(camera.getCamera()).isPreviewing());
        camera.releaseCamera();

        MPDualCamera dual = new MPDualCamera(frames, app, 0, 1280, 720);
        assertEquals(0, dual.OpenCamera());
        dual.releaseCamera();
    }

    /** A device without a camera: the camera service refuses every open. */
    @Implements(Camera.class)
    public static class NoCamera extends ShadowCamera {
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.mp_facequality_tip_middle),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        MPLiveSoundPlayer sounds = new MPLiveSoundPlayer(app, new Handler(Looper.getMainLooper()));

        sounds.playSound(R.raw.mp_facequality_tip_middle, true);

        assertEquals(1, created.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(created.get(0)).getState());
    }
}
