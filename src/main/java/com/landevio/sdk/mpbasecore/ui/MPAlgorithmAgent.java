/*
 * Wraps the algorithm that the factory builds for one type and guards each call against its
 * absence: with none, init returns the init error constant, execute returns null and release
 * returns -1. MPAbsAlgorithmActivity inits it with a listener in onCreate and releases it in
 * onDestroy.
 */
package com.landevio.sdk.mpbasecore.ui;

import android.content.Context;

import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithm;
import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithmListener;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmFactory;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmParam;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmResult;
import com.landevio.sdk.mpbasecore.util.MPLog;

/**
 * 算法代理: the algorithm of one type, made by MPAlgorithmFactory. A type whose module is absent
 * initialises to -1 and executes to null.
 */
public class MPAlgorithmAgent {
    private static final String TAG = "MPAlgorithmAgent";
    private final Context mContext;
    private IMPAlgorithm mAlgorithm;

    public MPAlgorithmAgent(Context context, int type) {
        mContext = context;
        // A null algorithm is kept rather than thrown; each method below checks this field first.
        mAlgorithm = MPAlgorithmFactory.getInstance().createMPAlgorithm(type);
    }

    public int initAlgorithm(IMPAlgorithmListener listener) {
        if (mAlgorithm == null) {
            MPLog.e(TAG, "initAlgorithm->no algorithm");
            return IMPAlgorithm.INIT_ALGORITHM_ERROR_PARAM;
        }
        return mAlgorithm.initAlgorithm(listener);
    }

    public MPAlgorithmResult executeAlgorithm(MPAlgorithmParam param) {
        return mAlgorithm == null ? null : mAlgorithm.executeAlgorithm(param);
    }

    public int releaseAlgorithm() {
        return mAlgorithm == null ? -1 : mAlgorithm.releaseAlgorithm();
    }
}
