/*
 * Generic contract: compare images described by a parameter, returning a result.
 */
package com.landevio.sdk.mpbasecore.algorithm;

/**
 * 图像比对接口
 */
public interface IImageMatch<P, R> {
	R doImageMatch(P param);
}
