/*
 * Keeps a camera refocusing: start asks for autofocus, and each completion callback posts the next
 * request two seconds later on the main looper until stop is called. All state changes happen
 * under the instance lock, and no new request is issued while one is in progress. stop removes the
 * pending task and cancels a focus in progress; a camera error while requesting focus ends the
 * cycle.
 */
package com.landevio.sdk.mpbasecore.ui;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.landevio.sdk.mpbasecore.util.MPLog;

/**
 * 自动对焦: asks the camera to focus again every two seconds while started.
 */
public class MPAutoFocusManager implements Camera.AutoFocusCallback {
    private static final String TAG = "MPAutoFocusManager";
    private static final long INTERVAL_MS = 2000;

    private final Camera mCamera;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mStopped = true;
    private boolean mFocusing;

    private final Runnable mFocusTask = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };

    public MPAutoFocusManager(Context context, Camera camera) {
        mCamera = camera;
    }

    public synchronized void start() {
        mStopped = false;
        focus();
    }

    public synchronized void stop() {
        mStopped = true;
        mHandler.removeCallbacks(mFocusTask);
        if (mFocusing) {
            try {
                mCamera.cancelAutoFocus();
            } catch (RuntimeException e) {
                MPLog.w(TAG, "stop->" + e);
            }
            mFocusing = false;
        }
    }

    public synchronized boolean isFocusing() {
        return mFocusing;
    }

    private synchronized void focus() {
        // Skipping while focusing keeps a start() during an active request from issuing a second
        // autoFocus.
        if (mStopped || mFocusing) return;
        try {
            mCamera.autoFocus(this);
            mFocusing = true;
        } catch (RuntimeException e) {
            MPLog.w(TAG, "focus->" + e);
            // The failure ends the loop; a later start() clears mStopped and tries again.
            mStopped = true;
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        mFocusing = false;
        if (!mStopped) {
            // The posted task re-enters focus(), which checks mStopped again before asking the
            // camera.
            mHandler.postDelayed(mFocusTask, INTERVAL_MS);
        }
    }
}
