/*
 * Base for native-backed algorithms. initAlgorithm runs license authorization and then engine
 * creation through the subclass hooks, and keeps the engine handle in mHandle. canAlgorithmWorked
 * reports ready only when authorization has passed and the handle is non-zero. In that state
 * initAlgorithm returns success at once, so repeated calls do not build a second engine.
 * releaseAlgorithm frees and zeroes the handle, after which a new initAlgorithm call authorizes
 * and builds the engine again.
 */
package com.landevio.sdk.mpbasecore.algorithm;

import android.content.Context;
import android.text.TextUtils;

import com.landevio.sdk.mpbasecore.util.MPLog;
import com.landevio.sdk.mpbasecore.util.MPUtils;

/**
 * 算法抽象类
 */

public abstract class MPAbsAlgorithm {

	private static final String TAG = "MPAbsAlgorithm";
	protected long mHandle = 0; //算法引擎句柄
	private boolean mAuthoritySuccess = false;//鉴权是否成功

	/* 加载后台算法授权库 */
	static {
		// Runs once, when the class is first initialized; if the native library cannot be loaded,
		// the class itself fails to load.
		System.loadLibrary("MPLicVerify");
	}

	
	/**
	 * 算法鉴权
	 * @param lisensePath 授权文件位置
	 * @return 0 鉴权成功
	 * 		  -1 鉴权失败
	 */
	protected abstract int authorityAlgorithm(String lisensePath, Context context);
	
	/**
	 * 算法初始化
	 * @param modelPath 算法模型文件位置
	 * @return 算法引擎句柄，0表示初始化失败
	 */
	protected abstract long initAlgorithmEngine(String modelPath);
	
	/**
	 * 释放算法引擎
	 */
	protected abstract void releaseAlgorithmEngine(long handle);

	public int initAlgorithm(String modelPath,String lisensePath, Context context) {
		int result = IMPAlgorithm.INIT_ALGORITHM_SUCCESS;
		do {
			if (canAlgorithmWorked()) {
				MPLog.i(TAG, "initAlgorithm -> algorithm can already worked");
				break;
			}
			MPLog.d(TAG,"initAlgorithm lic path:"+lisensePath+", model path:"+modelPath);

			//未指定授权文件路径时使用默认路径
			if (TextUtils.isEmpty(lisensePath)) {
				// The file name is appended directly to the root directory string, with no
				// separator added here.
				lisensePath = MPUtils.getSDKRootDir() + "license.lic";
			}
			if (TextUtils.isEmpty(modelPath)) {
				MPLog.e(TAG, " initAlgorithm modelPath is null");
				result = IMPAlgorithm.INIT_ALGORITHM_ERROR_MODEL_PATH;
				break;
			}

			// Authorization runs only after the model path is known to be non-empty, so an empty
			// model path returns -3 without touching the license.
			int authorityResult = authorityAlgorithm(lisensePath, context);
			MPLog.i(TAG, "initAlgorithm -> authority = " + authorityResult);
			if (authorityResult < 0) {
				result =  IMPAlgorithm.INIT_ALGORITHM_ERROR_AUTHORITY;
				break;
			}
			mAuthoritySuccess = true;

			mHandle = initAlgorithmEngine(modelPath);
			MPLog.i(TAG, "initAlgorithm -> mHandle = " + mHandle);
			if(mHandle == 0){
				result = IMPAlgorithm.INIT_ALGORITHM_ERROR_ENGINE;
				break;
			}
		} while (false);
		return result;
	}

	public void releaseAlgorithm() {
		if(mHandle != 0) {
			releaseAlgorithmEngine(mHandle);
			// Zeroing the handle makes canAlgorithmWorked false and prevents a second release of
			// the same handle.
			mHandle = 0;
		}
	}

	public boolean canAlgorithmWorked() {
		boolean result = true;
		do {
			if (!mAuthoritySuccess) {
				MPLog.i(TAG, "executeAlgorithm ->authority failed");
				result = false;
				break;
			}
			
			if (mHandle == 0) {
				MPLog.i(TAG, "executeAlgorithm ->algorithm engine is not init");
				result = false;
				break;
			}
		} while (false);
		return result;
	}
}
