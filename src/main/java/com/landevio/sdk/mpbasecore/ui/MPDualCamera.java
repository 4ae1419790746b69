/*
 * Subclass of MPCamera that opens a camera by exact id instead of searching for a facing, keeping
 * the parent's configuration, preview and flash behaviour. Both OpenCamera forms store the result
 * in the shared mCamera field.
 */
package com.landevio.sdk.mpbasecore.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;

import com.landevio.sdk.mpbasecore.util.MPLog;

/**
 * Dual Camera Management
 */
public class MPDualCamera extends MPCamera {

    private static final String TAG = "MPCamera";

    public MPDualCamera(Camera.PreviewCallback callback, Context ctx, int cameraIndex, int displayOri, int prewidth, int preheight) {
        super(callback, ctx, cameraIndex, displayOri, prewidth, preheight);
    }

    public MPDualCamera(Camera.PreviewCallback callback, Context ctx, int cameraIndex, int prewidth, int preheight) {
        super(callback, ctx, cameraIndex, prewidth, preheight);
    }

    public MPDualCamera(Camera.PreviewCallback callback, Context ctx, int cameraIndex, int displayOri) {
        super(callback, ctx, cameraIndex, displayOri);
    }

    public MPDualCamera(Camera.PreviewCallback callback, Context ctx, int cameraIndex) {
        super(callback, ctx, cameraIndex);
    }

    @SuppressLint("NewApi")
    @Override
    public int OpenCamera() {
        // The parent's switchCamera calls this override, so switching flips between ids 0 and 1
        // directly.
        return OpenCamera(mCameraIndex);
    }

    /**
     * Returns 0 on success and -1 when the open throws or yields no camera. Unlike the parent, it
     * neither falls back nor changes mCameraIndex.
     */
    public int OpenCamera(int index) {
        MPLog.i(TAG, "open camera index=" + index);

        try {
            mCamera = Camera.open(index);
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
                return -1;
            }
        }
        return mCamera == null ? -1 : 0;
    }
}
