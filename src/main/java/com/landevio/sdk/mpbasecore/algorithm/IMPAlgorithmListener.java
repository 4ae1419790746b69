package com.landevio.sdk.mpbasecore.algorithm;

/**
 * 算法监听回调: gives the algorithm its init parameters and gets each result.
 */
public interface IMPAlgorithmListener {
	MPAlgorithmInitParam onAlgorithmInit();

	int onAlgorithmFinished(MPAlgorithmResult result);
}
