/*
 * Input for one live detection call: two byte buffers with a length, frame width and height, a
 * face box, min_detframe and max_detframe, type, rotate, flag and a list of image strings.
 */
package com.landevio.sdk.mplivedetect;

import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmParam;

import java.util.ArrayList;

public class MPLiveDetectParam extends MPAlgorithmParam {
    public int flag;
    public byte[] data;
    public byte[] data1;
    public int length;
    public int width;
    public int height;
    public int faceLeft;
    public int faceTop;
    public int faceWidth;
    public int faceHeight;
    public int min_detframe;
    public int max_detframe;
    public int type;
    public int rotate;
    public ArrayList<String> imageList;
}
