package com.landevio.sdk.mpbasecore.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;

import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithmListener;

/**
 * 算法界面基类: a camera screen whose frames go to one algorithm. onCreate makes the listener and
 * the agent, initialises the algorithm and reports the result through onAlgorithInit.
 */
public abstract class MPAbsAlgorithmActivity extends Activity implements Camera.PreviewCallback {
    protected MPAlgorithmAgent mAlgAgent;
    protected IMPAlgorithmListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAlgorithmListener();
        initAlgorithmAgent();
        onAlgorithInit(mAlgAgent.initAlgorithm(mListener));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAlgAgent != null) {
            mAlgAgent.releaseAlgorithm();
        }
    }

    protected abstract void constructInitParam();

    protected abstract void initAlgorithmAgent();

    protected abstract void initAlgorithmListener();

    protected abstract void onAlgorithInit(int result);

    protected abstract boolean onDetectedSuccess(String result, Bitmap imgCapture);

    protected abstract void onDetectedRestart();
}
