/*
 * Base for algorithm results; holds only an integer status code.
 */
package com.landevio.sdk.mpbasecore.algorithm;

/**
 * 算法检测结果
 */
public class MPAlgorithmResult {
	public int status;
}
