/*
 * Wraps the legacy android.hardware.Camera API to open a front or back camera, configure preview
 * and picture sizes, frame rate, focus and display rotation, and drive preview, flash, exposure
 * and still capture. Callers are expected to call OpenCamera, then initCamera with a target size,
 * then setPreviewHolder and startPreview. stopPreview and releaseCamera undo those steps, and
 * switchCamera runs the whole sequence again for the other facing. The open Camera, the auto-focus
 * helper, the chosen preview size and a reusable preview buffer live in fields shared by all
 * methods. Most camera calls are skipped when no camera is open.
 */
package com.landevio.sdk.mpbasecore.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.landevio.sdk.mpbasecore.util.MPLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Camera Management
 */
public class MPCamera {
    private static final String TAG = "MPCamera";
    /**
     * Requested facing values: OpenCamera compares mCameraIndex against them, and stores
     * CAMERA_FACING_BACK after falling back to the default camera.
     */
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;
    protected Context mContext;
    protected Camera mCamera = null;
    protected Camera.PreviewCallback mCallback;
    /**
     * Defaults to front. It is also passed as the camera id to Camera.getCameraInfo when the
     * display rotation is computed.
     */
    protected int mCameraIndex = CAMERA_FACING_FRONT;
    private boolean isPreviewStarted = false;
    /**
     * Fixed display rotation in degrees. -1 means the rotation is derived from the activity's
     * display rotation and the camera's mounting angle in setCameraDisplayOrientation.
     */
    private int mDisplayOri = -1;
    /**
     * A new helper is created on each startPreview; stopPreview, releaseCamera and switchCamera
     * stop it.
     */
    private MPAutoFocusManager autoFocusManager;
    /**
     * Requested preview size. A width of 0 makes initCamera choose by aspect ratio and area
     * against its target size instead.
     */
    private int mPreWidth = 0, mPreHeight = 0;
    /**
     * Allocated once by initCamera and queued to the camera for buffered preview callbacks.
     * releaseCamera clears it so a later initCamera allocates a new one.
     */
    private byte[] mPreviewBuffer;
    /**
     * Preview size actually applied, read by getCurrentPreviewWidth/Height, which report 0 until
     * initCamera sets it.
     */
    private Camera.Size mPreSize = null;
    /**
     * When true, initCamera uses the largest-area picture size rather than one matched to the
     * target size.
     */
    private boolean isMaxPic = false;

    /**
     * Leaves callback and context null; the other constructors set them.
     */
    public MPCamera() {
    }

    /**
     * Camera object
     *
     * @param callback for callback
     * @param ctx for context
     * @param cameraIndex specify the camera for front or back
     */
    public MPCamera(Camera.PreviewCallback callback, Context ctx, int cameraIndex) {
        mCallback = callback;
        mCameraIndex = cameraIndex;
        mContext = ctx;
    }

    /**
     * Camera object
     *
     * @param callback for camera callback
     * @param ctx for context
     * @param cameraIndex specify the camera for front or back
     * @param displayOri for camera picture in SurfaceView orientation
     */
    public MPCamera(Camera.PreviewCallback callback, Context ctx, int cameraIndex, int displayOri) {
        mCallback = callback;
        mCameraIndex = cameraIndex;
        mContext = ctx;
        mDisplayOri = displayOri;
    }

    /**
     * Camera object (required preview width/height)
     *
     * @param callback for camera callback
     * @param ctx for context
     * @param cameraIndex specify the camera for front or back
     * @param prewidth required preview width
     * @param preheight required preview height
     */
    public MPCamera(Camera.PreviewCallback callback, Context ctx, int cameraIndex, int prewidth, int preheight) {
        mCallback = callback;
        mCameraIndex = cameraIndex;
        mContext = ctx;
        mPreWidth = prewidth;
        mPreHeight = preheight;
    }

    /**
     * Camera object (required preview width/height)
     *
     * @param callback for camera callback
     * @param ctx for context
     * @param cameraIndex specify the camera for front or back
     * @param displayOri for camera picture in SurfaceView orientation
     * @param prewidth required preview width
     * @param preheight required preview height
     */
    public MPCamera(Camera.PreviewCallback callback, Context ctx, int cameraIndex, int displayOri, int prewidth, int preheight) {
        mCallback = callback;
        mCameraIndex = cameraIndex;
        mContext = ctx;
        mDisplayOri = displayOri;
        mPreWidth = prewidth;
        mPreHeight = preheight;
    }

    /**
     * Camera object
     *
     * @param callback camera callback
     * @param ctx context
     * @param cameraIndex specify the camera for front or back
     * @param maxPic to check if use max picture size
     */
    public MPCamera(Camera.PreviewCallback callback, Context ctx, int cameraIndex, boolean maxPic) {
        mCallback = callback;
        mCameraIndex = cameraIndex;
        mContext = ctx;
        isMaxPic = maxPic;
    }

    /**
     * get Camera object
     *
     * @return Camera object
     */
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Open camera object with Camera.PreviewCallback
     *
     * @return open result
     */
    @SuppressLint("NewApi")
    public int OpenCamera() {
        // The first front-facing camera that opens is used. If none opens, the code falls through
        // to the default camera below.
        if (mCameraIndex == CAMERA_FACING_FRONT) {
            // Camera ids run from 0 to getNumberOfCameras()-1. getCameraInfo is read before
            // opening, so only front-facing ids are attempted, and a failed open lets the scan
            // move to the next id.
            for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); ++cameraId) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        mCamera = Camera.open(cameraId);
                        // Stops the scan so later front cameras are not also opened.
                        break;
                    } catch (Exception e) {
                        if (mCamera != null) {
                            mCamera.stopPreview();
                            mCamera.setPreviewCallback(null);
                            mCamera.release();
                            mCamera = null;
                        }
                    }
                }
            }
        }

        if(mCamera==null){
            try {
                // Camera.open() with no id opens the first back-facing camera and can return null
                // when the device has none, which leads to the -1 result below.
                mCamera = Camera.open();
            } catch (Exception e) {
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                    mCamera.release();
                    mCamera = null;
                }
            }
            // Recorded as back whether or not this open succeeded, so getCurrentCameraId and
            // switchCamera see the facing that was attempted.
            mCameraIndex = CAMERA_FACING_BACK;
        }
        // 0 means a camera is held in mCamera; -1 means none could be opened.
        if (mCamera == null) {
            return -1;
        } else {
            return 0;
        }
    }

    public void takePhoto(Camera.PictureCallback callback) {
        if (null != mCamera) {
            // Passes only the JPEG callback; the shutter and raw callbacks are null.
            mCamera.takePicture(null, null, callback);
        }
    }

    public void stopPreview() {
        // Stops and drops the auto-focus helper first; startPreview creates a new one.
        if (autoFocusManager != null) {
            autoFocusManager.stop();
        }
        autoFocusManager = null;
        if (mCamera != null) {
            // Detaches the frame callback before stopping, so no further frames reach the caller.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
        isPreviewStarted = false;
    }

    public boolean isPreviewStarted() {
        return isPreviewStarted;
    }

    public void startPreview() {
        if (mCamera != null) {
            // Installs the plain per-frame callback, which takes the place of the buffered one set
            // in initCamera, then starts a fresh auto-focus helper bound to this camera.
            mCamera.setPreviewCallback(mCallback);
            mCamera.startPreview();
            autoFocusManager = new MPAutoFocusManager(mContext, mCamera);
            autoFocusManager.start();
        }
        isPreviewStarted = true;
    }

    public void releaseCamera() {
        // Stops focus, detaches the callback, stops preview and releases the hardware, in that
        // order. It then drops the camera and the preview buffer so that initCamera allocates
        // again after a reopen.
        if (mCamera != null) {
            if (autoFocusManager != null) {
                autoFocusManager.stop();
            }
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mPreviewBuffer = null;
            mCamera = null;
        }
    }

    /**
     * With setPreviewCallbackWithBuffer, frames are only delivered while a queued buffer is
     * available, so the callback is expected to hand each buffer back here.
     */
    public void addCallbackBuffer(byte[] data) {
        if (mCamera != null) {
            mCamera.addCallbackBuffer(data);
        }
    }

    @SuppressLint("NewApi")
    public void initCamera(int width, int height) {
        // Configures the open camera for a target size; switchCamera passes the screen's pixel
        // size. Call after OpenCamera and before startPreview.
        if (mCamera != null) {
            Camera.Parameters parameters;
            try {
                parameters = mCamera.getParameters();
                // NV21 preview frames and JPEG stills. The buffer size below is derived from this
                // preview format.
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.setPictureFormat(ImageFormat.JPEG);
                // Asks for 25 fps. The chosen range, in the API's units of thousandths of a frame
                // per second, is applied directly.
                int[] result = determineClosestSupportedFramerate(parameters, 25);
                parameters.setPreviewFpsRange(result[0], result[1]);

                List<Camera.Size> sizesPic = parameters.getSupportedPictureSizes();
                List<Camera.Size> sizesPre = parameters.getSupportedPreviewSizes();
                for (int i=0; i<sizesPic.size(); i++) {
                    MPLog.d(TAG, "=========sizesPic   width:" + sizesPic.get(i).width + "   height:" + sizesPic.get(i).height);
                }
                for (int i=0; i<sizesPre.size(); i++) {
                    MPLog.d(TAG, "=========sizesPre   width:" + sizesPre.get(i).width + "   height:" + sizesPre.get(i).height);
                }
                // An explicit preview size from the constructor is matched by nearest pixel area
                // alone. Otherwise the target size is matched by aspect ratio first, then area.
                if (mPreWidth > 0) {
                    mPreSize = determineClosestSupportedResolution(parameters, mPreWidth, mPreHeight);
                } else {
                    mPreSize = getOptimalPreviewSize(sizesPre, width, height);
                }

                Camera.Size picSize;
                if (isMaxPic) {
                    picSize = getMaxPicSize(sizesPic);
                } else {
                    // The picture size uses the same ratio-then-area rule as the preview, applied
                    // to the picture size list.
                    picSize = getOptimalPreviewSize(sizesPic, width, height);
                }
                parameters.setPreviewSize(mPreSize.width, mPreSize.height);
                parameters.setPictureSize(picSize.width,picSize.height);

                List<String> focusModes = parameters.getSupportedFocusModes();
                for (int i=0; i<focusModes.size(); i++) {
                    MPLog.e(TAG, "focusModes:" + focusModes.get(i));
                }
                // Auto focus is set only when the camera lists it; otherwise the current focus
                // mode is kept.
                if (focusModes.contains("auto")) {
                    parameters.setFocusMode("auto");
                }
                MPLog.i("exposure", "cur="+parameters.getExposureCompensation()
                        +",min="+parameters.getMinExposureCompensation()
                        +",max="+parameters.getMaxExposureCompensation());
                // All settings are applied in one call. If anything in this block throws, the
                // catch only logs it and no preview buffer is allocated, but the callback and
                // orientation steps below still run.
                mCamera.setParameters(parameters);

                if (mPreviewBuffer == null) {
                    int previewFormat = parameters.getPreviewFormat();
                    // getBitsPerPixel for NV21 is 12, so integer division gives 1 byte per pixel
                    // and the buffer is width*height*3 bytes. For example, 640x480 gives 921600
                    // bytes, against the 460800 bytes of one NV21 frame.
                    int bytes_per_pixel = ImageFormat.getBitsPerPixel(previewFormat) / 8;
                    int expectedBytes = mPreSize.width * mPreSize.height * bytes_per_pixel * 3;
                    mPreviewBuffer = new byte[expectedBytes];
                    // Only one buffer is queued, so frames stop arriving until the callback
                    // returns it through addCallbackBuffer.
                    mCamera.addCallbackBuffer(mPreviewBuffer);
                }
            } catch (Exception e) {
                MPLog.w(TAG, "camera get parameters failed");
            }

            mCamera.setPreviewCallbackWithBuffer(mCallback);
            mCamera.cancelAutoFocus();

            // A fixed orientation from the constructor is used as given, except that 0 becomes 180
            // on one device identified by Build.PRODUCT and Build.MODEL. Otherwise the orientation
            // is computed from the display rotation.
            if (mDisplayOri != -1) {
                /** nexus 5X system managed issue: can not get the correct display orientation **/
                if (mDisplayOri == 0 && "bullhead".equals(Build.PRODUCT) && "Nexus 5X".equals(Build.MODEL)) {
                    mDisplayOri = 180;
                }
                mCamera.setDisplayOrientation(mDisplayOri);
            } else {
                setCameraDisplayOrientation(mCameraIndex, mCamera);
            }
        }
    }

    /**
     * Toggles between torch and off based on the current flash mode. It returns true when the
     * torch was turned on, and false when it was turned off or no camera is open.
     */
    public boolean switchFlash() {
        boolean ret = false;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            String mode = parameters.getFlashMode();
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                ret = false;
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                ret = true;
            }
            mCamera.setParameters(parameters);
        }
        return ret;
    }

    public boolean isAutoFocusing() {
        // False whenever no focus helper exists.
        return autoFocusManager != null ? autoFocusManager.isFocusing() : false;
    }

    @SuppressLint("NewApi")
    private void setCameraDisplayOrientation(int cameraId, Camera camera) {
        // mContext must be an Activity, because the window's display rotation is read from it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int result;
        int degrees = 0;
        int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();

        // Maps Surface rotation constants to degrees; an unmatched value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Front camera example: mounting 270 with the display at 0 gives 270, and the mirror step
        // turns that into 90. Back camera example: mounting 90 with the display at 90 gives
        // (90-90+360)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // compensate the front camera mirror
            result = (360 - result) % 360;
        } else {
            // Adding 360 keeps the value non-negative before the modulo when the display rotation
            // exceeds the mounting angle.
            result = (info.orientation - degrees + 360) % 360;
        }
        MPLog.d(TAG, "rotation = " + rotation + ", degrees = " + degrees
                + ", result = " + result + ",info.orientation = " + info.orientation);

        /** nexus 5X system managed issue: can not get the correct display orientation **/
        if (result == 0 && "bullhead".equals(Build.PRODUCT) && "Nexus 5X".equals(Build.MODEL)) {
            // Same device override as in initCamera: a computed 0 becomes 180.
            result = 180;
        }

        camera.setDisplayOrientation(result);
    }

    public void openFlash() {
        // Sets torch unconditionally, unlike switchFlash, which reads the current mode first.
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
        }
    }

    public void closeFlash() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * set Camera Preview surface
     *
     * @param holder display view surface
     */
    public void setPreviewHolder(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                // An IOException from attaching the surface is logged and not rethrown, so callers
                // get no failure signal.
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                MPLog.e(TAG, e.getMessage());
            }
        }
    }

    /**helper to determine optimal preview size on nonstandard resolutions**/
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // A null size list yields a null result.
        if (sizes == null) return null;
        // Keeps sizes whose width/height ratio is within 0.1 of w/h and picks the one whose area
        // is nearest w*h. For example, w=1920, h=1080 (ratio 1.78) keeps 1280x720 and 1920x1080
        // but drops 640x480 (1.33), and 1920x1080 wins with an area difference of 0.
        double targetRatio = (double) w / h;
        Camera.Size optimalSize = null;
        // Try to find an size match aspect ratio and size
        List<Camera.Size> radio_sizes = new ArrayList<>();
        // Sorting changes the caller's list in place. Because the loops below keep only strictly
        // smaller differences, an equal-difference tie goes to the smaller area.
        Collections.sort(sizes, new CameraSizeComparator());
        String logStr = "support==>";
        Iterator<Camera.Size> iterator;
        for (iterator = sizes.iterator(); iterator.hasNext(); ) {
            Camera.Size size = iterator.next();
            logStr += size.width + "x" +size.height + (iterator.hasNext() ? ", " : "");
        }
        MPLog.i(TAG, logStr);
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.1D) {
                continue;
            }
            radio_sizes.add(size);
        }
        int minDiff = Integer.MAX_VALUE;
        if (radio_sizes.size() > 0) {
            for (Camera.Size size : radio_sizes) {
                int temp = Math.abs(size.height * size.width - w * h);
                if (temp < minDiff) {
                    optimalSize = size;
                    minDiff = temp;
                }
            }
        }
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Fallback over every size by area alone, used when no size passed the ratio test.
            minDiff = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                int temp = Math.abs(size.height * size.width - w * h);
                if (temp < minDiff) {
                    optimalSize = size;
                    minDiff = temp;
                }
            }
        }
        return optimalSize;
    }

    private Camera.Size getMaxPicSize(List<Camera.Size> sizes) {
        // Sorting ascending by area puts the largest size last; the list is modified in place.
        Collections.sort(sizes,new CameraSizeComparator());
        Camera.Size maxSizePic = sizes.get(sizes.size()-1);

        return maxSizePic;
    }

    private static class CameraSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // Orders by width*height only, so sizes of equal area but different shape compare as
            // equal.
            return lhs.width * lhs.height==rhs.width * rhs.height?0:(lhs.width * lhs.height>rhs.width * rhs.height?1:-1);
        }
    }

    public void setExposure(int value) {
        if (null != mCamera) {
            Camera.Parameters params = mCamera.getParameters();
            // The value is passed straight through; the camera's accepted range is the min and max
            // logged in initCamera.
            params.setExposureCompensation(value);
            mCamera.setParameters(params);
        }
    }
    public int getExposure() {
        // -100 is returned when no camera is open.
        int value = -100;
        if (null != mCamera) {
            Camera.Parameters params = mCamera.getParameters();
            value = params.getExposureCompensation();
        }
        return value;
    }

    public void setCameraOrientation(int value) {
        if (null != mCamera) {
            // Sets the rotation directly, bypassing mDisplayOri and the device override.
            mCamera.setDisplayOrientation(value);
        }
    }

    /**
     * switch Front/Back
     */
    public void switchCamera(SurfaceHolder holder) {
        // Acts only when a camera is open. It flips the requested facing and fully releases the
        // current camera, then reruns OpenCamera, initCamera with the screen's pixel size,
        // setPreviewHolder and startPreview. Switching to front falls back to the default camera
        // when no front camera opens.
        if (null != mCamera) {
            if (mCameraIndex == CAMERA_FACING_FRONT) {
                mCameraIndex = CAMERA_FACING_BACK;
            } else {
                mCameraIndex = CAMERA_FACING_FRONT;
            }
            if (autoFocusManager != null) {
                autoFocusManager.stop();
            }
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            OpenCamera();
            initCamera(mContext.getResources().getDisplayMetrics().widthPixels, mContext.getResources().getDisplayMetrics().heightPixels);
            setPreviewHolder(holder);
            startPreview();
        }
    }


    /**
     * Calculate the most matching frame rate,
     * based on the distance of the incoming frame rate to the nearest bound of each supported range
     *
     * @param parameters camera params
     * @param framerate Incoming frame rate
     * @return the closest supported fps range
     */
    @SuppressLint("NewApi")
    private int[] determineClosestSupportedFramerate(Camera.Parameters parameters, int framerate) {
        String logStr  = "support framerate: ";
        int[] closestRange = new int[]{0, 0};
        List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();
        int difference = Integer.MAX_VALUE;
        // The API reports fps ranges scaled by 1000, so 25 becomes 25000.
        int requestFps = framerate * 1000;
        for (Iterator<int[]> iterator = supportedFpsRanges.iterator(); iterator.hasNext(); ) {
            int[] range = iterator.next();
            logStr += range[0]/1000 + "-" + range[1]/1000 + "fps" + (iterator.hasNext() ? ", " : "");

            // Inside a range, the score is the distance to the nearer bound. So 25000 scores 5000
            // against 15000-30000 but 0 against 7000-25000, and the latter wins.
            int cur_diff = 0;
            if (requestFps < range[0]) {
                /** int request < min **/
                cur_diff = range[0] - requestFps;
            } else {
                if (requestFps > range[1]) {
                    /** in request > max **/
                    cur_diff = requestFps - range[1];
                } else {
                    /** min  < in request < max **/
                    int min_diff = requestFps - range[0];
                    int max_diff = range[1] - requestFps;
                    cur_diff = min_diff >= max_diff ? max_diff:min_diff;
                }
            }

            // Strict comparison keeps the first range on ties; an empty list leaves the result at
            // {0, 0}.
            if (difference > cur_diff) {
                difference = cur_diff;
                closestRange = range;
            }
        }
        MPLog.i(TAG, String.format(Locale.getDefault(), "support==>%s \n set framerate-->%d adapte ==>min:%d  max:%d", logStr, framerate, closestRange[0], closestRange[1]));
        return closestRange;
    }

    private Camera.Size determineClosestSupportedResolution(Camera.Parameters parameters, int iw, int ih) {
        // Picks the supported preview size whose pixel area is nearest iw*ih, ignoring aspect
        // ratio; ties keep the earlier size. For example, 1000x1000 (1,000,000) picks 1280x720
        // (921,600) over 1920x1080 (2,073,600).
        int difference = Integer.MAX_VALUE;
        Camera.Size closestSize = null;
        String logStr  = "support==>";

        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        for (Iterator<Camera.Size> iterator = supportedSizes.iterator(); iterator.hasNext(); ) {
            Camera.Size size = iterator.next();
            logStr += size.width + "x" + size.height + (iterator.hasNext() ? ", " : "");

            int cur_diff = Math.abs(iw * ih - size.width * size.height);
            if (cur_diff < difference) {
                difference = cur_diff;
                closestSize = size;
            }
        }
        MPLog.i(TAG, logStr);
        MPLog.i(TAG, "select optimal Size ==>" + closestSize.width + "x" + closestSize.height);
        // Logs when the exact requested size was not available.
        if (iw != closestSize.width || ih != closestSize.height) {
            MPLog.i(TAG, "setting not support,modify to ==>" + closestSize.width + "x" + closestSize.height);
        }
        return closestSize;
    }

    /**
     * get current camera id
     *
     * @return camera id
     */
    public int getCurrentCameraId() {
        return mCameraIndex;
    }

    /**
     * get mPreSize.width
     *
     * @return mPreSize.width
     */
    public int getCurrentPreviewWidth() {
        return mPreSize == null ? 0 : mPreSize.width;
    }

    /**
     * get mPreSize.height
     *
     * @return mPreSize.height
     */
    public int getCurrentPreviewHeight() {
        return mPreSize == null ? 0 : mPreSize.height;
    }
}
