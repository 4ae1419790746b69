/*
 * Shows the camera preview on a SurfaceView and ties the camera's lifetime to the surface. init
 * must be called with the camera object before the surface appears, because the callback it
 * registers uses that object. The callback opens the camera when the surface is created,
 * configures and starts the preview on every size change, and releases the camera when the surface
 * is destroyed. With resizing enabled, the view's height is recomputed in portrait to keep the
 * preview's aspect ratio.
 */
package com.landevio.sdk.mpbasecore.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.landevio.sdk.mpbasecore.util.MPLog;
import com.landevio.sdk.mpbasecore.util.MPUtils;

/**
 * Surfaceview实现的预览控件
 */


public class MPPreviewWidget extends SurfaceView {
    private static final String TAG="MPPreview";

    private SurfaceHolder mHolder;
    private MPCamera mMPCamera;
    /**
     * Off by default; it is read only in surfaceChanged to decide whether resetSize runs.
     */
    private boolean mSupportResize=false;
    public MPPreviewWidget(Context context) {
        super(context);
    }

    public MPPreviewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MPPreviewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MPPreviewWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSupportResize(boolean supportResize){
           mSupportResize=supportResize;
    }


    /**
     * This only acts in portrait, and it relies on init having set mMPCamera. The preview size is
     * treated as landscape, so its width maps to the view's height. For example, a measured width
     * of 1080 with a 1280x720 preview gives a height of 1080*1280/720 = 1920.
     */
    public void resetSize(){
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            //竖屏
            ViewGroup.LayoutParams svParams = this.getLayoutParams();
            if (mMPCamera.getCamera() != null) {
                //视频预览的原始宽高
                int videoWidth = mMPCamera.getCamera().getParameters().getPreviewSize().width;
                int videoHeight = mMPCamera.getCamera().getParameters().getPreviewSize().height;
                //最终预览的高宽
                svParams.width = getMeasuredWidth();
                svParams.height = svParams.width * videoWidth / videoHeight;
                MPLog.i("reset size","w,h="+svParams.width+","+svParams.height);
                this.setLayoutParams(svParams);
            }
        }
    }

    public void init(MPCamera mpCamera){
        mHolder=this.getHolder();
        mMPCamera=mpCamera;
        mHolder.addCallback(surfaceHolderCallback);
        // Older platforms need the push-buffer type for camera preview; newer ones set it
        // automatically.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
         mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private SurfaceHolder.Callback surfaceHolderCallback=new SurfaceHolder.Callback() {
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            MPLog.d(TAG,"surfaceDestroyed enter");
            // The camera is released here and opened again when the next surface is created.
            mMPCamera.releaseCamera();
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            MPLog.d(TAG,"surfaceCreated enter");
            //init camera
            int res=mMPCamera.OpenCamera();
            // A negative result shows a toast using the string resource named mp_base_nocamera in
            // the app package. surfaceChanged still runs its setup afterwards.
            if(res<0){
                String pkgname=getContext().getApplicationContext().getPackageName();
                int id= MPUtils.getIdByName(pkgname,"string","mp_base_nocamera");
              Toast.makeText(getContext(),getContext().getResources().getString(id),Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            MPLog.d(TAG,"surfaceChanged enter");
            // initCamera receives the full display size in pixels, not the surface's width and
            // height.
            int swidth=getContext().getResources().getDisplayMetrics().widthPixels;
            int sheight=getContext().getResources().getDisplayMetrics().heightPixels;
            if(mMPCamera!=null){
                mMPCamera.initCamera(swidth,sheight);
                // resetSize runs after initCamera and before the preview starts, so it reads the
                // camera parameters as initCamera left them.
                if(mSupportResize)
                    resetSize();
                mMPCamera.setPreviewHolder(mHolder);
                //start preview
                mMPCamera.startPreview();
            }
        }
    };
}
