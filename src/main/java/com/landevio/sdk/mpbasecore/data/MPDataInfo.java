/*
 * One recognition record: identifiers, type, result and capture time as strings, plus eight image
 * byte arrays, each null until set.
 */
package com.landevio.sdk.mpbasecore.data;

/**
 * 一条识别记录
 */
public class MPDataInfo {
    public String uid;
    public String algType;
    public String resultCode;
    public String captureTime;
    public String detectResult;
    public String recogResult;
    public byte[] imgData1;
    public byte[] imgData2;
    public byte[] imgData3;
    public byte[] imgData4;
    public byte[] imgData5;
    public byte[] imgData6;
    public byte[] imgData7;
    public byte[] imgData8;
}
