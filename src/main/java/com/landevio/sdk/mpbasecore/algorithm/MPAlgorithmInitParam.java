/*
 * Base for algorithm init parameters; carries only the Android Context.
 */
package com.landevio.sdk.mpbasecore.algorithm;

import android.content.Context;

/**
 * 算法初始化参数
 */
public class MPAlgorithmInitParam {
	public Context context;
}
