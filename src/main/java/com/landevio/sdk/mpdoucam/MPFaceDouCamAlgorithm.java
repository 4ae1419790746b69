/*
 * Runs a native face-processing engine on a pair of images, visible and near-infrared, and returns
 * its result code and two face rectangles. The MPAbsAlgorithm hooks license the engine with
 * Authority, create a handle with Create and free it with Destroy. executeAlgorithm then passes
 * the stored handle and both frames to Process. run is a standalone batch pass over image files on
 * storage: it does its own license, create, process and destroy sequence and logs each result.
 */
package com.landevio.sdk.mpdoucam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.landevio.sdk.mpbasecore.algorithm.MPAbsAlgorithm;
import com.landevio.sdk.mpbasecore.util.MPLog;
import com.landevio.sdk.mplivedetect.MPLiveDetectParam;
import com.landevio.sdk.mplivedetect.MPLiveDetectResult;

import java.nio.ByteBuffer;

public class MPFaceDouCamAlgorithm extends MPAbsAlgorithm{
    private long hface = 0;

    /**
     * Licensing must return 0 before Create is called; any other code is only logged, and no
     * engine is created.
     */
    public void run(Context cxt) {
        int ret = Authority("/sdcard2/U/model/license.lic",cxt);
        if (0 == ret){
            // This handle is a local variable, separate from the hface field that
            // initAlgorithmEngine sets and executeAlgorithm uses.
            long hface = Create("/sdcard2/U/model");
            String strInfo = String.format("hface: %d", hface);
            MPLog.i("MPLOG----------",strInfo);

            String strPicsDir = "/sdcard2/U/video/ImageLog_live";
            // Reads 122 numbered pairs: idx_pic 0 gives 10000_oridinary.bmp and
            // 10000_infrared.bmp, and the last, 121, gives the 10121 pair.
            for (long idx_pic=0;idx_pic<122;++idx_pic) {
                int channel = 2;

                String imgPath_vis = String.format("%s/%d_oridinary.bmp", strPicsDir, 10000 + idx_pic);
                String imgPath_nir = String.format("%s/%d_infrared.bmp", strPicsDir, 10000 + idx_pic);

                Bitmap mBitmap_vis = BitmapFactory.decodeFile(imgPath_vis);
                Bitmap mBitmap_nir = BitmapFactory.decodeFile(imgPath_nir);
                // A missing or unreadable pair is skipped, so Destroy below still runs.
                if (mBitmap_vis == null || mBitmap_nir == null) continue;

                int bytes_vis = mBitmap_vis.getByteCount();
                int bytes_nir = mBitmap_nir.getByteCount();

                // Each buffer is sized from getByteCount so that copyPixelsToBuffer can write the
                // whole bitmap in its own pixel format; allocate gives a heap buffer whose array()
                // is the byte[] that Process takes.
                ByteBuffer buf_vis = ByteBuffer.allocate(bytes_vis);
                ByteBuffer buf_nir = ByteBuffer.allocate(bytes_nir);

                mBitmap_vis.copyPixelsToBuffer(buf_vis);
                mBitmap_nir.copyPixelsToBuffer(buf_nir);

                float imginfo_vis[] = new float[4];
                float imginfo_nir[] = new float[4];

                // The image-info layout is width, height, channel, then a fourth value that
                // executeAlgorithm fills with the rotation; here the fourth value is fixed at 0
                // and the channel at 2.
                imginfo_vis[0] = mBitmap_vis.getWidth();
                imginfo_vis[1] = mBitmap_vis.getHeight();
                imginfo_vis[2] = channel;
                imginfo_vis[3] = 0;

                imginfo_nir[0] = mBitmap_nir.getWidth();
                imginfo_nir[1] = mBitmap_nir.getHeight();
                imginfo_nir[2] = channel;
                imginfo_nir[3] = 0;

                int face_vis[] = new int[4];
                int face_nir[] = new int[4];

                // face_vis and face_nir are passed to Process as output arrays and are logged
                // after the call, together with its return code.
                int result = Process(hface, buf_vis.array(), imginfo_vis, buf_nir.array(), imginfo_nir, face_vis, face_nir);

                strInfo = String.format("%d %d face_vis:(%d %d %d %d) face_nir:(%d %d %d %d)",
                        idx_pic, result,
                        face_vis[0], face_vis[1], face_vis[2], face_vis[3],
                        face_nir[0], face_nir[1], face_nir[2], face_nir[3]);
                MPLog.i("MPLOG----------",strInfo);
            }
            // Destroy runs once, after the loop, with the handle created above.
            Destroy(hface);
        }
        else{
            String strInfo = String.format("Authority Fail: %d", ret);
            MPLog.i("MPLOG--------",strInfo);
        }
    }

    @Override
    protected int authorityAlgorithm(String lisensePath,Context ctx) {
        return Authority(lisensePath,ctx);
    }

    @Override
    protected long initAlgorithmEngine(String modelPath) {
        // The stored handle is the one executeAlgorithm passes to Process.
        hface = Create(modelPath);
        return hface;
    }

    @Override
    protected void releaseAlgorithmEngine(long handle) {
        Destroy(handle);
    }

    /**
     * Both image-info arrays are built from the same width, height, type and rotate, so data and
     * data1 must share one size and format. The return code of Process becomes liveResult, and the
     * two rectangles receive its face output.
     */
    public MPLiveDetectResult executeAlgorithm(MPLiveDetectParam param) {
        MPLiveDetectResult liveResult = new MPLiveDetectResult();
        liveResult.faceRect = new int[4];
        liveResult.faceRect1 = new int[4];

        float imginfo_vis[] = new float[4];
        float imginfo_nir[] = new float[4];

        imginfo_vis[0] = param.width;
        imginfo_vis[1] = param.height;
        imginfo_vis[2] = param.type;
        imginfo_vis[3] = param.rotate;

        imginfo_nir[0] = param.width;
        imginfo_nir[1] = param.height;
        imginfo_nir[2] = param.type;
        imginfo_nir[3] = param.rotate;

        int result = Process(hface, param.data, imginfo_vis, param.data1, imginfo_nir, liveResult.faceRect, liveResult.faceRect1);

        liveResult.liveResult = result;

        return liveResult;
    }

    public static native int Authority(String lisensePath, Object ctx);

    public static native long Create(String modelPath);

    public static native void Destroy(long hface);

    public static native int Process(long hface, byte[] vis, float[] imginfo_vis, byte[] nir, float[] imginfo_nir, int[] face_vis, int[] face_nir);

    static {

        // Loads the JNI library and then the OpenCV library when the class is first initialized,
        // before any native method can run.
        try {
            System.loadLibrary("MPFaceDouCamJni");
            System.loadLibrary("opencv_java3");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
