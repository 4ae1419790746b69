package com.landevio.sdk.mpbasecore.algorithm;

/**
 * 算法检测参数
 */
public class MPAlgorithmParam {
}
