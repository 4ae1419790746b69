/*
 * Wraps a native face-quality engine: it licenses the engine, creates it with a 50-value
 * configuration, sends one frame per faceQuality call to Check, and reduces the native results to
 * a single integer. The configuration must be set through setConfig before the engine is created,
 * since initAlgorithmEngine passes the data field to Create. Check fills a 72-float measurement
 * array and a 12-int flag array. faceQuality copies the face rectangle out, logs the angles, and
 * then encodes either a glasses flag or the failed checks as bits.
 */
package com.landevio.sdk.mpfacequalitydetect;

import android.annotation.SuppressLint;
import android.content.Context;

import com.landevio.sdk.mpbasecore.algorithm.MPAbsAlgorithm;
import com.landevio.sdk.mpbasecore.util.MPLog;

@SuppressLint("DefaultLocale")
public class MPFaceQualAlgorithm extends MPAbsAlgorithm {
    private static final String TAG = "MPFaceQualAlgorithm";
    private long mHandleFaceQual = 0;
    /**
     * Configuration passed to Create; it is null until setConfig runs.
     */
    private float[] data;
    /**
     * Equals 70, the index in the measurement array from which faceQuality reads the glasses flag.
     */
    private final int INDEX_HAS_GLASS = 5 * 14;

    private float yawAngle;
    private float rollAngle;
    private float pitchAngle;

    @Override
    protected int authorityAlgorithm(String lisensePath, Context ctx) {
        // Any nonzero code is logged and returned unchanged.
        int authority = Authority(lisensePath, ctx);
        if (authority != 0) {
            MPLog.e("Landevio", "MPFaceQualAlgorithm initAlgorithm code=-4,  authority:" + authority);
        }
        return authority;
    }

    @Override
    protected long initAlgorithmEngine(String modelPath) {
        // A returned handle of 0 is logged as a creation failure and returned as is.
        mHandleFaceQual = Create(data, modelPath);
        if (mHandleFaceQual == 0) {
            MPLog.e("Landevio", "MPFaceQualAlgorithm initAlgorithm code=-5,  mHandleFaceQual:" + mHandleFaceQual);
        }
        return mHandleFaceQual;
    }

    @Override
    protected void releaseAlgorithmEngine(long handle) {
        // Destroys the stored handle, not the argument, and then resets it to 0.
        Destroy(mHandleFaceQual);
        mHandleFaceQual = 0;
    }

    /**
     * A supplied array is kept by reference; null selects a fresh default table of 50 floats.
     */
    public void setConfig(float[] config) {
        if (config != null) {
            data = config;
        } else {
            data = new float[5 * 10];
            initConfData(this.data);
        }
    }

    // Fills the default 50-value configuration passed to the native engine.
    public void initConfData(float[] data) {
        // Writes exactly 50 values, one per count++, in this order: 18 single values, four groups
        // of six, then 8. An array shorter than 50 makes this throw
        // ArrayIndexOutOfBoundsException.
        int count = 0;
        data[count++] = 1;
        data[count++] = 1;
        data[count++] = 1;
        data[count++] = 1;
        data[count++] = 0;
        data[count++] = 1;
        data[count++] = 0;
        data[count++] = 1;
        data[count++] = 1;
        data[count++] = 1;
        data[count++] = 4;
        data[count++] = 1;
        data[count++] = 0;
        data[count++] = 1.1F;
        data[count++] = 3;
        data[count++] = 300;
        data[count++] = 0;
        data[count++] = 1;

        data[count++] = 1.2F;
        data[count++] = 3;
        data[count++] = 24;
        data[count++] = 18;
        data[count++] = 0;
        data[count++] = 0;

        data[count++] = 1.2F;
        data[count++] = 3;
        data[count++] = 24;
        data[count++] = 18;
        data[count++] = 0;
        data[count++] = 0;

        data[count++] = 1.2F;
        data[count++] = 3;
        data[count++] = 30;
        data[count++] = 18;
        data[count++] = 0;
        data[count++] = 0;

        data[count++] = 1.2F;
        data[count++] = 3;
        data[count++] = 24;
        data[count++] = 18;
        data[count++] = 0;
        data[count++] = 0;

        data[count++] = 20;
        data[count++] = 0.2f;
        data[count++] = 20;
        data[count++] = 40;
        data[count++] = 220;
        data[count++] = 0.5f;
        data[count++] = 40;
        data[count++] = 1;
    }

    /**
     * Returns -1 when canAlgorithmWorked is false. Otherwise it returns 4096 when glasses are
     * reported, 0 when fqResult[0] is 0, or else the bitmask from checkQualityError. face must
     * have at least four entries.
     */
    public int faceQuality(byte mYuvData[], int width, int height, int type, int rot, int[] face) {
        if (canAlgorithmWorked()) {
            // Only the first four of the 50 entries are set: width, height, type and rotation.
            float imageinfo[] = new float[5 * 10];
            imageinfo[0] = width;
            imageinfo[1] = height;
            imageinfo[2] = type;
            imageinfo[3] = rot;

            // The 72 floats are read in this order, with running totals: face, left eye, right
            // eye, mouth and open-eye boxes (20); 21 alignment points (62); three angles (65);
            // margin, eye distance and three illumination values (70); then the glasses pair,
            // which ends exactly at 72.
            float fqValue[] = new float[2 * 36];
            int fqResult[] = new int[12];

            String fpath = "";
            long res = Check(mHandleFaceQual, mYuvData, imageinfo, fqValue, fqResult, fpath);
            String.format("Check res %d", res);
            float temp[] = new float[11];
            int idx = 0;

            temp[0] = fqValue[idx++];
            temp[1] = fqValue[idx++];
            temp[2] = fqValue[idx++];
            temp[3] = fqValue[idx++];
            String.format("Face Location:left %f, top %f, width %f, height %f",
                    temp[0], temp[1], temp[2], temp[3]);

            // The cast truncates toward zero, so a left edge of 12.7 becomes 12.
            face[0] = (int)temp[0];
            face[1] = (int)temp[1];
            face[2] = (int)temp[2];
            face[3] = (int)temp[3];

            //  Left.
            temp[0] = fqValue[idx++];
            temp[1] = fqValue[idx++];
            temp[2] = fqValue[idx++];
            temp[3] = fqValue[idx++];
            String.format("Left eye Location:left %f, top %f, width %f, height %f",
                    temp[0], temp[1], temp[2], temp[3]);
            // Right.
            temp[0] = fqValue[idx++];
            temp[1] = fqValue[idx++];
            temp[2] = fqValue[idx++];
            temp[3] = fqValue[idx++];
            String.format("Right eye Location:left %f, top %f, width %f, height %f",
                    temp[0], temp[1], temp[2], temp[3]);
            //  Mouth.
            temp[0] = fqValue[idx++];
            temp[1] = fqValue[idx++];
            temp[2] = fqValue[idx++];
            temp[3] = fqValue[idx++];
            String.format("Mouth Location:left %f, top %f, width %f, height %f",
                    temp[0], temp[1], temp[2], temp[3]);
            // Open eye.
            temp[0] = fqValue[idx++];
            temp[1] = fqValue[idx++];
            temp[2] = fqValue[idx++];
            temp[3] = fqValue[idx++];
            String.format("OpenEye Location:left %f, top %f, width %f, height %f",
                    temp[0], temp[1], temp[2], temp[3]);
            // Alignment
            for (int i = 0; i < 21; i++) {
                temp[0] = fqValue[idx++];
                temp[1] = fqValue[idx++];
                String.format("Alignment[%d]:x %f, y %f", i, temp[0], temp[1]);
            }
            // Face Angle: yaw, roll, pitch

            temp[0] = fqValue[idx++];
            temp[1] = fqValue[idx++];
            temp[2] = fqValue[idx++];
            String strInfo = String.format("Face Angle: yaw:%f, roll:%f, pitch:%f", temp[0], temp[1], temp[2]);
            MPLog.i("MPFaceQualAlgorithm", "strInfo========Face Angle===========" + strInfo);

            // Margin.
            temp[0] = fqValue[idx++];
            String.format("Margin:%f", temp[0]);
            // Eye distance.
            temp[0] = fqValue[idx++];
            String.format("Eye distance:%f", temp[0]);
            // Intensoty,Definition and Homogeneity.
            temp[0] = fqValue[idx++];
            temp[1] = fqValue[idx++];
            temp[2] = fqValue[idx++];
            String.format("illumination: intensity:%f, definition1:%f, homogeneity:%f",
                    temp[0], temp[1], temp[2]);
            // has glass
            temp[0] = fqValue[idx++];
            temp[1] = fqValue[idx++];
            String.format("haveGlass  %f, confGlass %f", temp[0], temp[1]);
            // The glasses value is truncated to int, so only a value whose truncation is 1 counts
            // as glasses.
            int haveGlass = (int) temp[0];
            int quality = 0;
            // Glasses set bit 12 (4096) alone and skip checkQualityError, so no other bit can
            // appear with it.
            if (haveGlass == 1) {
                quality += 1 << 12;
            } else {
                // When fqResult[0] is 0 the result is 0, and checkQualityError runs only for its
                // log line.
                if (fqResult[0] == 0) {
                    quality = 0;
                    checkQualityError(fqResult);
                } else {
                    quality = checkQualityError(fqResult);
                }
            }
            return quality;
        } else {
            return -1;
        }
    }

    /**
     * Builds a bitmask from fqResult, adding each bit at most once so that the sums equal an OR.
     * Bit 0 is the face check, bit 1 any eye or mouth check, and bit 2 eye status. Pose codes 1 to
     * 5 set bits 3 to 7, exposure codes 1 and 2 set bits 8 and 9, bit 10 is blur and bit 11
     * uniformity. Entries 7 and 8 are only logged. Example: fqResult[1]=1, [6]=3 and [9]=2 give
     * 1+32+512=545.
     */
    @SuppressLint("DefaultLocale")
    private int checkQualityError(int[] fqResult) {
        int temquality = 0;
        int[] temp2 = new int[12];
        int idx = 0;
        temp2[idx++] = fqResult[0];// isQualified
        temp2[idx++] = fqResult[1];// faceDetect
        temp2[idx++] = fqResult[2];// leftEyeDetect
        temp2[idx++] = fqResult[3];// rightEyeDetect
        temp2[idx++] = fqResult[4];// mouthDetect
        temp2[idx++] = fqResult[5];// openEye
        temp2[idx++] = fqResult[6];// poseValue
        temp2[idx++] = fqResult[7];// alignValue
        temp2[idx++] = fqResult[8];// distValue
        temp2[idx++] = fqResult[9];
        temp2[idx++] = fqResult[10];
        temp2[idx++] = fqResult[11];

        String strInfo = String.format("Qualified %d faceDet %d lEyeDet %d rEyeDet %d mouthDet %d openEyeDet %d faceAngle %d faceMargin %d eyeDis %d illuIntensity %d imgDefinition %d IllumHomog %d",
                temp2[0], temp2[1], temp2[2], temp2[3],
                temp2[4], temp2[5], temp2[6], temp2[7],
                temp2[8], temp2[9], temp2[10], temp2[11]);
        MPLog.w("MPFaceQualAlgorithm", "strInfo===================" + strInfo);
        // Face detection warning.
        if (temp2[1] == 1) {
            // No face is detected.
            temquality += 1 << 0;
        }
        // Warning during eye or mouth detection.
        if ((temp2[2] == 1) || (temp2[3] == 1) || (temp2[4] == 1)) {
            temquality += 1 << 1;
        }
        // Eye status.
        if (temp2[5] == 1) {
            temquality += 1 << 2;
        }
        // Pose, position, and orientation.
        if (temp2[6] == 1) {
            temquality += 1 << 3;
        } else if (temp2[6] == 2) {
            temquality += 1 << 4;
        } else if (temp2[6] == 3) {
            temquality += 1 << 5;
        } else if (temp2[6] == 4) {
            temquality += 1 << 6;
        } else if (temp2[6] == 5) {
            temquality += 1 << 7;
        }

        // Illustrate quality: exposure.
        if (temp2[9] == 1) {
            temquality += 1 << 8;
        } else if (temp2[9] == 2) {
            temquality += 1 << 9;
        }

        // Image quality: blurring.
        if (temp2[10] == 1) {
            temquality += 1 << 10;
        }

        // Illuminate Uniformity.
        if (temp2[11] == 1) {
            temquality += 1 << 11;
        }

        return temquality;
    }

    private static native long Create(float[] qualityConfig, String modelPath);

    private static native void Destroy(long hface);

    private static native int Authority(String lisensePath, Object ctx);

    /**
     * Check takes facevalue and faceres as outputs; faceQuality sizes them at 72 and 12 entries.
     */
    private static native long Check(long hface, byte yuvData[], float[] imageinfo, float[] facevalue, int[] faceres, String fpath);

    static {
        // The shared C++ runtime is loaded before the JNI library, so it is already present when
        // that library loads.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("MPFaceQuality_jni");
    }
}
