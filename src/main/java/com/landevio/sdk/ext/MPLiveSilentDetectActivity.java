/*
 * Runs a silent liveness check on camera preview frames. In portrait, each frame is rotated
 * upright, then passed to the face-quality algorithm. A frame whose face passes the quality and
 * size checks is saved as a numbered JPEG under the save path. In local mode the live-detect agent
 * also scores each saved frame, and once NUM_SILENT_LIVE frames are in, their average score is
 * compared with SCORE_THRESH. In remote mode the full set is uploaded from a background task once
 * enough frames are saved. Liveness outcomes end the activity through setResult with JSON from
 * onLiveDetectFinish, while prompts and the timeout travel as mHandler messages.
 */
package com.landevio.sdk.ext;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithm;
import com.landevio.sdk.mpbasecore.algorithm.IMPAlgorithmListener;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmInitParam;
import com.landevio.sdk.mpbasecore.algorithm.MPAlgorithmResult;
import com.landevio.sdk.mpbasecore.ui.MPAbsAlgorithmActivity;
import com.landevio.sdk.mpbasecore.ui.MPAlgorithmAgent;
import com.landevio.sdk.mpbasecore.ui.MPCamera;
import com.landevio.sdk.mpbasecore.ui.MPLiveSoundPlayer;
import com.landevio.sdk.mpbasecore.ui.MPPreviewWidget;
import com.landevio.sdk.mpbasecore.util.MPLog;
import com.landevio.sdk.mpbasecore.util.MPUtils;
import com.landevio.sdk.mpfacequalitydetect.IMPFaceQualDetectListener;
import com.landevio.sdk.mpfacequalitydetect.MPFaceQualDetectParam;
import com.landevio.sdk.mpfacequalitydetect.MPFaceQualDetectResult;
import com.landevio.sdk.mpfacequalitydetect.MPFaceQualInitParam;
import com.landevio.sdk.mplivedetect.IMPLiveDetectListener;
import com.landevio.sdk.mplivedetect.MPLiveDetectInitParam;
import com.landevio.sdk.mplivedetect.MPLiveDetectParam;
import com.landevio.sdk.mplivedetect.MPLiveDetectResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MPLiveSilentDetectActivity extends MPAbsAlgorithmActivity {
	private static final String TAG = MPLiveSilentDetectActivity.class.getSimpleName();
	
	private static float DEFAULT_SCORE_THRESH     = 0.331480f;// the smaller,the strict	
	/**
	 * Static and reassigned by getScoreThreshByNumCapture on every initView, so all instances
	 * share one value; a local set passes when its average score is below it, and a frame adds to
	 * mCountSucc only when its score lies in [0, SCORE_THRESH).
	 */
	private static float SCORE_THRESH             = DEFAULT_SCORE_THRESH;// the smaller,the strict
	/**
	 * Used instead of the table when the devicetype extra is 3; NUM_SILENT_LIVE then stays as it
	 * was passed.
	 */
	private static final float SCORE_THRESH_DEVICE_3   = 0.835355f;// the smaller,the strict
	/**
	 * Used for landscape layouts when devicetype is not 3, again without rounding NUM_SILENT_LIVE.
	 */
	private static final float SCORE_THRESH_LAND       = 0.674623f;// the smaller,the strict
	
	/**
	 * Allowed capture counts in ascending order. getScoreThreshByNumCapture rounds the requested
	 * count up to one of these and takes the threshold at the same index in sScoreThresh, so both
	 * arrays must keep the same length and order.
	 */
	private static final int[]   sFrameMax        = {3, 5, 7, 9, 11};
	private static final float[] sScoreThresh     = {0.507f, 0.469f, 0.496f, 0.514f, 0.480f};
	
	private static final boolean ENABLE_DIANGOU    = false;

	private static final int MSG_FACE_QUAL_DETECT_SUCESS     = 0x100;
	private static final int MSG_FACE_QUAL_DETECT_FAIL       = 0x101;
	private static final int MSG_FACE_QUAL_DETECT_START_PREVIEW = 0x102;
	private static final int MSG_FACE_QUAL_DETECT_BACK       = 0x103;
	private static final int MSG_LIVEDETECT_FAIL_TIMEOUT     = 0x104;
	
	/**
	 * Sent one second after each shown failure tip to put the title text back.
	 */
	private static final int MSG_FACE_TIP_COMMON = 0x105;
	
	/**
	 * Directory for captured JPEGs, set in initParam from the savepath extra or PATH_DIR, and
	 * reported as imagepath in the success JSON.
	 */
	private String mSavePath = "";
	private String PATH_DIR = Environment.getExternalStorageDirectory()+"/SampleVendor/APP/livefaceDetect/";
	
	private ImageView mIvBackgroud;
	private ImageView mIvTips;
	
	private MPPreviewWidget mSvFaceQualDetectRecord;
	private TextView mTvFaceQualDetectRecordResult;
	private ImageButton mBtnBack;
	private ImageButton mBtnVoice;
	private ImageButton mBtnCameraChange;
	
	/**
	 * Set while the face-quality algorithm runs on a frame and cleared at the end of
	 * onPreviewFrame; together with isDetectSucess it decides whether a preview frame is
	 * processed.
	 */
	private boolean isDetecting = false;
	/**
	 * Set once a full remote set is saved, so later frames are skipped until the remote listener
	 * asks for a new set.
	 */
	private boolean isDetectSucess = false;
	private MPCamera mMPCamera;
	
	private int mFrameCount = 0;
	/**
	 * 1 equals Camera.CameraInfo.CAMERA_FACING_FRONT, so capture starts on the front camera. The
	 * value also picks the rotation direction for frames and the camera built in onResume and
	 * initMedia.
	 */
	private int mCameraIndex = 1;
	private MPFaceQualInitParam mpFaceQualInitParam;
	private MPFaceQualDetectParam mpFaceQualDetectParam;
	
	/**
	 * Raw sound ids filled in initMedia, in a fixed order: index 0 plays when preview starts, and
	 * failure tips pick indices 0 to 3 through mTipSoundsindex, so reordering the array changes
	 * which sound each tip plays.
	 */
	private int[] mTipSounds;
	/**
	 * Chosen by onDetectFail from the quality code and also sent with the move-closer tip; codes
	 * with no mapping leave the previous index in place.
	 */
	private int   mTipSoundsindex;
	private int[] mResultSounds;
	private MPLiveSoundPlayer mMPLiveSoundPlayer;
	/**
	 * Created while the activity is constructed, so it runs on the main thread; frame callbacks
	 * and the remote listener go through it to touch views and finish.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent from onResume, so the start prompt plays again each time the activity returns
			// to the foreground, but only when voice is on.
			case MSG_FACE_QUAL_DETECT_START_PREVIEW:
				if (mMPLiveSoundPlayer != null && mVoiceFlag) {
					mMPLiveSoundPlayer.playSound(mTipSounds[0], true);
				}
				break;
			case MSG_FACE_QUAL_DETECT_SUCESS:
				// onPause may have released the camera in the second before this message.
				if (mMPCamera != null) mMPCamera.stopPreview();
				mIvTips.setImageResource(MPUtils.getIdByName(mPackageName, "drawable", "icon_facequal_success"));
				mTvFaceQualDetectRecordResult.setVisibility(View.VISIBLE);
				mTvFaceQualDetectRecordResult.setText(MPUtils.getIdByName(mPackageName, "string", "tv_facequalitydetect_record_result_success"));
				mTvFaceQualDetectRecordResult.setTextColor(Color.GREEN);
				
				// Remote mode uploads the saved set; the local branch re-scores the saved files
				// from disk with the live-detect agent.
				if(mRemoteSilent){
					uploadLiveImages();
				}else{
					checkLiveSilentLocal();
				}
				
				break;
			case MSG_FACE_TIP_COMMON:
				mTvFaceQualDetectRecordResult.setText(MPUtils.getIdByName(mPackageName, "string", "mp_facequalitydetect_tv_record_title"));				
				break;
			case MSG_FACE_QUAL_DETECT_FAIL:				
				// Throttles tips: a failure is shown only if 500 ms have passed since the last
				// shown one. For example, messages at 0, 200 and 600 ms show the first and third
				// and drop the second.
				long durationShow = (System.nanoTime() - startShow) / (1000 * 1000);
				if (durationShow >= 500) {
					startShow = System.nanoTime();
					mTvFaceQualDetectRecordResult.setText((String) msg.obj);
					
					if (mMPLiveSoundPlayer != null && mVoiceFlag) {
						mMPLiveSoundPlayer.playSound(mTipSounds[msg.arg1], false);
					}
					
					// Restores the title one second later, which can also overwrite a newer tip
					// shown within that second.
					mHandler.sendEmptyMessageDelayed(MSG_FACE_TIP_COMMON, 1000);
				}
				break;
			// Returns a fixed code 0 and the save path under keys that differ from the JSON
			// "result" used by the other outcomes.
			case MSG_FACE_QUAL_DETECT_BACK:
				Intent resIntent = new Intent();
				resIntent.putExtra("FaceQualDetectResult", 0);
				resIntent.putExtra("FaceQualDetectSavePath", mSavePath);
				setResult(RESULT_OK, resIntent);

				finish();
				break;
			// Posted by mTimerUpdateTask when the countdown ends; it reports -3 and releases the
			// camera before finishing.
			case MSG_LIVEDETECT_FAIL_TIMEOUT:
				MPLog.d(TAG, "FAIL FINISH");
				Intent resIntent2 = new Intent();
				String liveResult = onLiveDetectFinish(-3, mSavePath);
				resIntent2.putExtra("result", liveResult);
				setResult(RESULT_OK, resIntent2);

				if (mMPCamera != null) {
					mMPCamera.releaseCamera();
					mMPCamera = null;
				}

				finish();
				break;
			}
		}

	};

	/**
	 * Time of the last shown failure tip, used by the 500 ms throttle in
	 * MSG_FACE_QUAL_DETECT_FAIL.
	 */
	private long startShow = System.nanoTime();
	/**
	 * Live-detect agent for local scoring, created on first use by checkLiveSilentSingle or
	 * checkLiveSilentLocal and released in onDestroy.
	 */
	private MPAlgorithmAgent mAlgLiveSilentAgent;
	private MPLiveDetectParam mSilentParam;
	private IMPAlgorithmListener mLiveSilentListener;
	private MPLiveDetectResult mSilentRes;
	private AudioManager mAudioManager;
	private int mMaxVol;
	private int mCurVol;
	/**
	 * Starts from the voiceflag extra and is toggled by the voice button; it is checked each time
	 * a prompt would play.
	 */
	private boolean mVoiceFlag = true;
	/**
	 * When true, the camera uses rotation 0 and frames are analysed unrotated; otherwise frames
	 * are rotated 90 degrees and their width and height swap.
	 */
	private boolean isLand = false;
	private String mPackageName;	
	/**
	 * True when the landscape extra is present; it forces the orientation and skips reading it
	 * from the configuration.
	 */
	private boolean mOriHasCustom=false;
	
	/**
	 * From the oldremove extra; when true, initParam deletes the files already in an existing save
	 * directory.
	 */
	private boolean mIsOldRemoved = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initParam must come first, because it sets the package name, orientation, save path and
		// capture count that the later steps read.
		initParam();
		// Window features must be requested before content is set by setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		if(mOriHasCustom){
			if(isLand)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Layouts, strings and drawables are looked up by name in this package, so an empty
		// package extra falls back to the app's own package.
		if(TextUtils.isEmpty(mPackageName)) mPackageName = getApplicationContext().getPackageName();
		setContentView(MPUtils.getIdByName(mPackageName, "layout", "mp_silent_livedetect_activity"));

		// Without the extra, orientation comes from the current configuration; this must precede
		// initView, which picks the threshold and background by isLand.
		if(!mOriHasCustom)	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) isLand = true;
		
		// initView must run before initMedia, because initMedia uses the preview widget and voice
		// button that initView finds.
		initView();
		setOnClickListener();
		initMedia();
	}

	/**
	 * check whether live detect is finished or not;called only for local
	 * 
	 * @return 0: finished,-1:init fail
	 */
	private int checkLiveSilentLocal() {
		// Builds the agent on first use; a negative init result releases it and leaves the field
		// null, so a later call tries again.
		if (mAlgLiveSilentAgent == null) {
			initAlgLiveSilentListener();
			mAlgLiveSilentAgent = new MPAlgorithmAgent(this, IMPAlgorithm.ALGORITHM_TYPE_LIVE_DETECT);
			int initRes = mAlgLiveSilentAgent.initAlgorithm(mLiveSilentListener);
			MPLog.d("checkIdCardQuality", "init result=" + initRes);
			if (initRes < 0) {
				mAlgLiveSilentAgent.releaseAlgorithm();
				mAlgLiveSilentAgent = null;
				return -1;
			}
		}
		
		// Re-reads each saved frame as a decoded bitmap and passes its raw pixels, so unlike
		// checkLiveSilentSingle no face box is supplied.
		for(int i=0;i<NUM_SILENT_LIVE;i++){
			Bitmap mBitmap1 = BitmapFactory.decodeFile(mSavePath + File.separator + mFaceName+i+".jpg");
			
			mSilentParam = new MPLiveDetectParam();
			
			// getByteCount is the size of the bitmap's pixel buffer, so the ByteBuffer exactly
			// holds copyPixelsToBuffer's output in the bitmap's own pixel layout.
			int bytes1 = mBitmap1.getByteCount();
			ByteBuffer buf1 = ByteBuffer.allocate(bytes1);
			mBitmap1.copyPixelsToBuffer(buf1);
			mSilentParam.flag |= 1;
			mSilentParam.data = buf1.array();
			mSilentParam.length = mSilentParam.data.length;
			mSilentParam.width  = mBitmap1.getWidth();
			mSilentParam.height = mBitmap1.getHeight();
			mSilentParam.faceLeft = 0;
			mSilentParam.faceTop = 0;
			mSilentParam.min_detframe = 3;
			mSilentParam.max_detframe = 5;
			mSilentParam.type = 1;
			mSilentParam.rotate = 0;
			
			mSilentRes = (MPLiveDetectResult) mAlgLiveSilentAgent.executeAlgorithm(mSilentParam);
			
			if (mSilentRes != null) {
				MPLog.d("checkLiveSilentLocal", "result=" + mSilentRes.voteResult);
			}
		}
		
		// Only the result for the last file decides: voteResult 1 reports 0, and any other value
		// or no result reports -1. The activity finishes either way.
		if (mSilentRes != null && mSilentRes.voteResult == 1) {
			Intent resIntent = new Intent();
			String liveResult = onLiveDetectFinish(0, mSavePath);
			resIntent.putExtra("result", liveResult);
			setResult(RESULT_OK, resIntent);
			if (mMPCamera != null) {
				mMPCamera.releaseCamera();
				mMPCamera = null;
			}

			finish();
		} else {
			Intent resIntent = new Intent();
			String liveResult = onLiveDetectFinish(-1, mSavePath);
			resIntent.putExtra("result", liveResult);
			setResult(RESULT_OK, resIntent);

			if (mMPCamera != null) {
				mMPCamera.releaseCamera();
				mMPCamera = null;
			}

			finish();
		}
		
		// Returns 0 after finishing in both branches; only an agent init failure returns -1.
		return 0;
	}

	/**
	 * check whether live detect is finished or not;
	 * 
	 * @param data
	 * @param width
	 * @param height
	 * @param face
	 * @return 0: normal,-1:init fail
	 */
	private int checkLiveSilentSingle(byte[] data, int width, int height,int[] face) {
		if (mAlgLiveSilentAgent == null) {
			initAlgLiveSilentListener();
			mAlgLiveSilentAgent = new MPAlgorithmAgent(this, IMPAlgorithm.ALGORITHM_TYPE_LIVE_DETECT);
			int initRes = mAlgLiveSilentAgent.initAlgorithm(mLiveSilentListener);
			MPLog.d("checkIdCardQuality", "init result=" + initRes);
			if (initRes < 0) {
				mAlgLiveSilentAgent.releaseAlgorithm();
				mAlgLiveSilentAgent = null;
				return -1;
			}
		}
		// The face array holds left, top, width and height from the quality result for the same
		// rotated frame.
		MPLog.d("checkLiveSilentSingle", "face " + face[0] + "," + face[1] + ","
				+ face[2] + "," + face[3]);
		mSilentParam = new MPLiveDetectParam();
		
		// Flag 0 passes the raw preview bytes together with the face box, while the bitmap path
		// sets bit 0 and leaves the box at zero.
		mSilentParam.flag = 0;
		mSilentParam.data = data;
		mSilentParam.length = data.length;
		mSilentParam.width  = width;
		mSilentParam.height = height;
		mSilentParam.faceLeft = face[0];
		mSilentParam.faceTop = face[1];
		mSilentParam.faceWidth = face[2];
		mSilentParam.faceHeight = face[3];
		mSilentParam.type = 5;
		mSilentParam.rotate = 0;
		mSilentRes = (MPLiveDetectResult) mAlgLiveSilentAgent.executeAlgorithm(mSilentParam);

		if (mSilentRes != null) {
			MPLog.d("checkLiveSilentLocal", "result=" + mSilentRes.voteResult);
			MPLog.d("checkLiveSilentLocal", "score=" + mSilentRes.score);
			// Every returned score is summed, negative ones included; onPreviewFrame has already
			// counted this frame in mCountFace.
			mScoreSum += mSilentRes.score;
			if(mSilentRes.score>=0&&mSilentRes.score<SCORE_THRESH){
				mCountSucc++;
			}
			// Until NUM_SILENT_LIVE frames have been saved, each call only accumulates; with 5
			// frames, the fifth call computes the average.
			if(mCountFace<NUM_SILENT_LIVE){
				return 0;
			}
			// For example, scores 0.3, 0.4, 0.5, 0.2 and 0.6 sum to 2.0, giving an average of 0.4,
			// which passes the 5-frame threshold of 0.469.
			mAvgFace = mScoreSum / NUM_SILENT_LIVE;
			MPLog.d("checkLiveSilentLocal", "average score=" + mAvgFace+",num="+NUM_SILENT_LIVE);
			// finish
			boolean succ = mAvgFace < SCORE_THRESH;
			if (succ) {
			
				Intent resIntent = new Intent();
				String liveResult = onLiveDetectFinish(0, mSavePath);
				resIntent.putExtra("result", liveResult);
				setResult(RESULT_OK, resIntent);
				
				if (mMPCamera != null) {
					mMPCamera.releaseCamera();
					mMPCamera = null;
				}
				
				finish();
			} else {
				// 重新采集一组图片
				mCountFace = 0;
				// mCountFace was just set to 0, so the next set overwrites the same file names
				// from index 0; this call clears the score totals.
				onDetectedRestart();
			}
		}
		// Returns 0 whether or not a decision was reached.
		return 0;
	}
	
	/**
	 * init live silent detect algorithm listener
	 */
	private void initAlgLiveSilentListener() {
		// onAlgorithmInit supplies init parameters with the application context and flag bit 0x40
		// set; the other callbacks only log or return 0.
		mLiveSilentListener = new IMPLiveDetectListener() {

			@Override
			public int onAlgorithmFinished(MPAlgorithmResult result) {
				return 0;
			}

			@Override
			public MPAlgorithmInitParam onAlgorithmInit() {
				MPLiveDetectInitParam initParam = new MPLiveDetectInitParam();
				initParam.flag |= 0x40;
				initParam.context = getApplicationContext();
				return initParam;
			}

			@Override
			public void onLiveDetected(MPLiveDetectResult result) {
				MPLog.d("onLiveDetected", result.liveResult +",voteresult="+ result.voteResult);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted on every resume so the start prompt plays again.
		mHandler.sendEmptyMessage(MSG_FACE_QUAL_DETECT_START_PREVIEW);
		
		// onPause releases the camera, so resuming rebuilds it with the same 1280x720 size and
		// orientation rules as initMedia. The preview widget stays hidden while it is re-bound.
		if (mMPCamera == null) {
			mSvFaceQualDetectRecord.setVisibility(View.INVISIBLE);
			
			if(isLand){
				if (mCameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mMPCamera = new MPCamera(this, this, MPCamera.CAMERA_FACING_BACK, 0, 1280, 720);
				}else{
					mMPCamera = new MPCamera(this, this, MPCamera.CAMERA_FACING_FRONT, 0, 1280, 720);
				}
			}else{
				if (mCameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mMPCamera = new MPCamera(this, this, MPCamera.CAMERA_FACING_BACK, 90, 1280, 720);
				}else{
					mMPCamera = new MPCamera(this, this, MPCamera.CAMERA_FACING_FRONT, 90, 1280, 720);
				}
			}

			mSvFaceQualDetectRecord.init(mMPCamera);
			mSvFaceQualDetectRecord.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The handler cases check the camera for null because messages can still arrive after it
		// is released here.
		if (mMPCamera != null) {
			mMPCamera.stopPreview();
			mMPCamera.releaseCamera();
			mMPCamera = null;
		}
		
		if (mMPLiveSoundPlayer != null) {
			mMPLiveSoundPlayer.releaseMediaPlayer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the first tick the countdown reposts itself on mTimerUpdateHandler, so removing
		// callbacks there stops further ticks once the activity is destroyed.
		if(mTimeoutTimer>0&&mTimerUpdateHandler!=null){
			mTimerUpdateHandler.removeCallbacks(mTimerUpdateTask);
		}
		if (mAlgLiveSilentAgent != null) {
			mAlgLiveSilentAgent.releaseAlgorithm();
			mAlgLiveSilentAgent = null;
		}
	}

	//------------------------------------------------------------------------
	//					
	private boolean mDebugFlag = false;
	private String DebugSaveFile = Environment.getExternalStorageDirectory()+"/SampleVendor/APP/livefaceDetect/result_live.txt";
	private int mDebugCount = 0;
	
	/**
	 * File name prefix; initParam adds a per-launch timestamp, and frames are then saved as prefix
	 * + index + .jpg.
	 */
	private String mFaceName = "face_live_";
	private int mCountFace = 0;
	private int DEFAULT_NUM_SILENT_LIVE = 5;
	/**
	 * Frames per set, taken from the numcapture extra; in portrait, when devicetype is not 3,
	 * getScoreThreshByNumCapture rounds it to 3, 5, 7, 9 or 11.
	 */
	private int NUM_SILENT_LIVE = DEFAULT_NUM_SILENT_LIVE;
	private int mCountSucc = 0;
	private float mAvgFace = 0;
	/**
	 * Score total for the current set, cleared by onDetectedRestart.
	 */
	private float mScoreSum = 0;
	private int mMaxImageSize = 0;//不为0表示需要压缩图片
	private int mDeviceType = 0;
	private  final boolean NeedRestart = true;
	/**
	 * Reads the launching intent's extras; with no intent, every field keeps its default.
	 */
	private void initParam(){
		Intent intent = getIntent();
		if(intent != null){
			mSavePath = intent.getStringExtra("savepath");
			mIsOldRemoved = intent.getBooleanExtra("oldremove", true);
			// An empty or absent savepath extra falls back to PATH_DIR.
			if(TextUtils.isEmpty(mSavePath)) mSavePath = PATH_DIR;
			
			File f = new File(mSavePath);
			// A missing directory is created; an existing one is emptied of plain files only when
			// oldremove is true.
			if(!f.exists()){
				f.mkdirs();
			}else {
				if(mIsOldRemoved) removeOldFiles(f);
			}
			
			mRemoteSilent = intent.getBooleanExtra("remotesilent", false);//为true表示服务器检测
			mDebugFlag = intent.getBooleanExtra("debugflag", false);
			NUM_SILENT_LIVE = intent.getIntExtra("numcapture",DEFAULT_NUM_SILENT_LIVE);
			mDeviceType = intent.getIntExtra("devicetype", 0);
			mMaxImageSize = intent.getIntExtra("maximagesize", 0);
			mVoiceFlag = intent.getBooleanExtra("voiceflag", true);
			
			mPackageName = intent.getStringExtra("package");

			mOriHasCustom = intent.hasExtra("landscape");
			if(mOriHasCustom)
				isLand = intent.getBooleanExtra("landscape", false);

			//每次进入重新加时间戳
			String uuid = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
			// The stamp has one-second resolution (face_live_, twelve digits, then an underscore),
			// so launches in different seconds write distinct file names.
			mFaceName = "face_live_" + uuid + "_";
			
			// Timeout in seconds; the default -1 disables the countdown, because initView posts it
			// only for a positive value.
			mTimeoutTimer = intent.getIntExtra("timeout", -1);
			mCurrentTimer = mTimeoutTimer;
		}
	}
	
	/**
	 * Deletes the regular files directly inside a directory and leaves subdirectories alone.
	 * Returns true when done or when the path is absent, and false for null, a non-directory, or
	 * the first file that fails to delete, which also stops the loop.
	 */
	private boolean removeOldFiles(File file){
		if(file!=null){
			if(!file.exists())return true;
			if(file.isDirectory()){
				File[] children = file.listFiles();
				if(children!=null&&children.length!=0){
					for(File f:children){
						if(f.isFile()){
							if(!deleteFile(f))return false;
						}
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when the file is absent or was deleted; false for null or for a path that exists but is
	 * not a regular file.
	 */
	public static boolean deleteFile(File file){
		if(file!=null){
			if(file.exists()){
				if(file.isFile()){
					return file.delete();
				}
			}else{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Picks the threshold and may adjust NUM_SILENT_LIVE. Device type 3 and landscape use fixed
	 * values; otherwise the count is rounded up to the nearest sFrameMax entry. For example, 4
	 * stops at index 1 and gives 5 frames at 0.469, 0 or less gives 3 frames at 0.507, and 12 is
	 * capped at 11 frames at 0.480.
	 */
	private void getScoreThreshByNumCapture(){
		if(mDeviceType == 3){
			SCORE_THRESH = SCORE_THRESH_DEVICE_3;
		}else{
			if(isLand){
				SCORE_THRESH = SCORE_THRESH_LAND;
			}else {
				if(NUM_SILENT_LIVE<=sFrameMax[sFrameMax.length-1]){
					
					int i ;
					// The loop stops before the last index, so a count of 10 or 11 leaves i at the
					// last entry.
					for(i=0;i<sFrameMax.length-1;i++){
						if(NUM_SILENT_LIVE<=sFrameMax[i]) break;
					}
					SCORE_THRESH = sScoreThresh[i];
					NUM_SILENT_LIVE = sFrameMax[i];
				
				}else{
					SCORE_THRESH = sScoreThresh[sFrameMax.length-1];
					NUM_SILENT_LIVE = sFrameMax[sFrameMax.length-1];
				}	
			}
		}
	}
	
	/**
	 * From the remotesilent extra; it chooses uploading the saved set over scoring each frame
	 * locally.
	 */
	private boolean mRemoteSilent = false;
	protected IMPAlgorithmListener mRemoteListener;
	MPAlgorithmAgent mRemoteAlgAgent;
	private MPLiveDetectInitParam mRemoteInitParam;
	protected void uploadLiveImages() {
		// The remote agent and its listener are created once and reused when the server asks for a
		// new set.
		if(mRemoteAlgAgent == null){
			
			mRemoteAlgAgent = new MPAlgorithmAgent(MPLiveSilentDetectActivity.this, IMPAlgorithm.ALGORITHM_TYPE_LIVE_DETECT);
			mRemoteInitParam = new MPLiveDetectInitParam();
			mRemoteInitParam.flag |= 0x40;
			mRemoteInitParam.flag |= 0x100;
			mRemoteInitParam.context = getApplicationContext();
			mRemoteListener = new IMPLiveDetectListener() {

				@Override
				public int onAlgorithmFinished(MPAlgorithmResult result) {
					return 0;
				}

				@Override
				public MPAlgorithmInitParam onAlgorithmInit() {
					return mRemoteInitParam;
				}

				@Override
				public void onLiveDetected(MPLiveDetectResult result) {
					if(result!=null){
						MPLog.d("SampleVendor", "LiveDetect  executeAlgorithm code="+result.status+", alg result="+result.liveResult+",voteResult="+result.voteResult+",currentAction="+result.currentAction);
						
						// Status -4 ends the check with result -2.
						if(result.status == -4){
							Intent resIntent = new Intent();
							String liveResult = onLiveDetectFinish(-2, mSavePath);
							resIntent.putExtra("result", liveResult);
							setResult(RESULT_OK, resIntent);

							if (mMPCamera != null) {
								mMPCamera.releaseCamera();
								mMPCamera = null;
							}
							finish();
						}else if(result.liveResult == 8){//远程调用请求完成
							if(result.remoteResult == 2){// 活体校验通过
								Intent resIntent = new Intent();
								String liveResult = onLiveDetectFinish(0, mSavePath);
								resIntent.putExtra("result", liveResult);
								setResult(RESULT_OK, resIntent);
								
								if (mMPCamera != null) {
									mMPCamera.releaseCamera();
									mMPCamera = null;
								}
								
								finish();
							}else if(result.remoteResult == 1){//返回-1
								Intent resIntent = new Intent();
								String liveResult = onLiveDetectFinish(-1, mSavePath);
								resIntent.putExtra("result", liveResult);
								setResult(RESULT_OK, resIntent);

								if (mMPCamera != null) {
									mMPCamera.releaseCamera();
									mMPCamera = null;
								}
								finish();
							}else{// 重新采集图片
								// The remote result asked for a new set. Clearing both flags and
								// restarting the preview stopped when the set completed lets
								// onPreviewFrame resume capturing from index 0.
								mCountFace = 0;
								isDetectSucess = false;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mMPCamera != null) mMPCamera.startPreview();
									}
								});
							}
							
						}
					}else{
						MPLog.d("SampleVendor", "result is null ");
					}
				}};
			mRemoteAlgAgent.initAlgorithm(mRemoteListener);
		}

		//使用远程server检测
		new AsyncTask<Void, Integer, Integer>() {

			// Shows a spinner that cannot be cancelled, on the UI thread, while the upload runs.
			protected void onPreExecute() {
				super.onPreExecute();
				mDialog = new ProgressDialog(MPLiveSilentDetectActivity.this);
				mDialog.setMessage(getStringFromXML(getApplicationContext(), "mp_livesilent_processing"));
				mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mDialog.setCancelable(false);
				mDialog.show();
			}

			@Override
			protected Integer doInBackground(Void... arg0) {
				MPLiveDetectParam param = new MPLiveDetectParam();
				param.imageList = new ArrayList<String>();
		
				// Names the same files that onPreviewFrame wrote: indices 0 to NUM_SILENT_LIVE-1
				// with this launch's prefix.
				for(int i=0;i<NUM_SILENT_LIVE;i++){
					param.imageList.add(mSavePath + File.separator + mFaceName+i+".jpg");	
				}

				// Runs off the UI thread. Outcomes are handled in mRemoteListener.onLiveDetected,
				// and the task's own return value is a constant 1.
				mRemoteAlgAgent.executeAlgorithm(param);
				return  1;
			}

			protected void onPostExecute(Integer args) {
				super.onPostExecute(args);
				if (mDialog != null) {
					mDialog.dismiss();
				}
				
			};
		}.execute();
	}
	
	/**
	 * Builds the JSON handed back to the caller; a JSONException yields an empty string. Non-zero
	 * results carry empty paths. For 0, imagepath comes from the mSavePath field and the three
	 * newest frames are named by index, so mCountFace 5 gives indices 4, 3 and 2.
	 */
	protected String onLiveDetectFinish(int result, String imagepath) {
		String jsonString = "";
		JSONObject object = new JSONObject();
		try {
			if(result != 0){
				object.put("result", result);
				object.put("imagepath", "");
				object.put("imagelive01", "");
				object.put("imagelive02", "");
				object.put("imagelive03", "");
			}else{
				object.put("result", result);
				object.put("imagepath", mSavePath);
				object.put("imagelive01", mFaceName+(mCountFace-1)+".jpg");
				object.put("imagelive02", mFaceName+(mCountFace-2)+".jpg");
				object.put("imagelive03", mFaceName+(mCountFace-3)+".jpg");
			}
			
			jsonString = object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonString;
		
	}
	
	//------------------------------------------------------------------------

	@Override
	protected void constructInitParam() {
		mpFaceQualInitParam = new MPFaceQualInitParam();
		mpFaceQualInitParam.context = getApplicationContext();
	}

	@Override
	protected void initAlgorithmAgent() {
		// mAlgAgent, inherited from the base activity, runs face-quality detection for each
		// processed frame through executeFaceQualDetectAlgorithm.
		mAlgAgent = new MPAlgorithmAgent(MPLiveSilentDetectActivity.this, IMPAlgorithm.ALGORITHM_TYPE_FACE_QUALITY_DETECT);
	}

	@Override
	protected void initAlgorithmListener() {
		// The init callback builds a fresh MPFaceQualInitParam each time through
		// constructInitParam.
		mListener = new IMPFaceQualDetectListener() {

			@Override
			public MPAlgorithmInitParam onAlgorithmInit() {
				constructInitParam();
				return mpFaceQualInitParam;
			}

			@Override
			public int onAlgorithmFinished(MPAlgorithmResult result) {
				return 0;
			}
		};
		
	}
	
	@Override
	protected void onAlgorithInit(int result) {
		// A negative init result shows a toast and closes the activity without setting a result.
		if (result < 0) {
			Toast.makeText(this, "Algorithm init fail!", Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	@Override
	protected boolean onDetectedSuccess(String result, Bitmap imgCapture) {
		return false;
	}

	// 检测失败后重置计数
	@Override
	protected void onDetectedRestart() {
		// The caller resets mCountFace, so this clears only the score accumulators.
		mCountSucc = 0;
		mAvgFace = 0;
		mScoreSum = 0;
	}
	
	//--------------------------------------------------------------------------
	//						Private Method
	// init view
	private void initView() {
		// Depends on isLand and NUM_SILENT_LIVE already being set in onCreate, and may change
		// NUM_SILENT_LIVE before any frame is captured.
		getScoreThreshByNumCapture();
		mBtnBack = (ImageButton) findViewById(MPUtils.getIdByName(mPackageName, "id", "imgbtn_back"));
		mBtnVoice = (ImageButton) findViewById(MPUtils.getIdByName(mPackageName, "id", "btn_voice"));
		mBtnCameraChange = (ImageButton) findViewById(MPUtils.getIdByName(mPackageName, "id", "btn_camera_change"));
		mSvFaceQualDetectRecord = (MPPreviewWidget) findViewById(MPUtils.getIdByName(mPackageName, "id", "sv_facequalitydetect_record"));
		mTvFaceQualDetectRecordResult = (TextView) findViewById(MPUtils.getIdByName(mPackageName, "id", "tv_facequalitydetect_record_result"));
		mIvTips = (ImageView)findViewById(MPUtils.getIdByName(mPackageName, "id", "ivTips"));
		
		mBtnCameraChange.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				// Toggles between back and front; the new index also flips the rotation direction
				// in onPreviewFrame and saveYuvDataToSDCard.
				mCameraIndex = mCameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
				if (mMPCamera != null) {
					mMPCamera.switchCamera(mSvFaceQualDetectRecord.getHolder());
				}

			}
		});

		mIvBackgroud = (ImageView) findViewById(MPUtils.getIdByName(mPackageName, "id", "img_person"));
		if(isLand){
			mIvBackgroud.setBackgroundResource(MPUtils.getIdByName(mPackageName, "drawable", "mp_live_land_background2"));
		}else{			
			mIvBackgroud.setBackgroundResource(MPUtils.getIdByName(mPackageName, "drawable", "mp_facequailtydetect_record_bg01"));
		}
		
		// The first tick runs on mHandler; later ticks are rescheduled on mTimerUpdateHandler.
		if(mCurrentTimer>0){
			mHandler.post(mTimerUpdateTask);
		}
		
	}

	// 定时更新
	private int DEFAULT_MAX_TIME = -1;
	private int mCurrentTimer = DEFAULT_MAX_TIME;
	private int mTimeoutTimer = DEFAULT_MAX_TIME;
	private Handler mTimerUpdateHandler;
	/**
	 * Counts down once per second and sends the timeout once the count is no longer above 1. With
	 * timeout 3 it ticks 3 to 2, then 2 to 1, then fires about two seconds after the first run.
	 */
	private Runnable mTimerUpdateTask = new Runnable() {

		@Override
		public void run() {			
			if (mCurrentTimer > 1) {
				mCurrentTimer -= 1;
				if (mTimerUpdateHandler != null) {
					mTimerUpdateHandler.postDelayed(this, 1000);
				} else {
					mTimerUpdateHandler = new Handler();
					mTimerUpdateHandler.postDelayed(this, 1000);
				}

			} else {
				mHandler.sendEmptyMessage(MSG_LIVEDETECT_FAIL_TIMEOUT);
			}
		}
	};
	
	/**
	 * Back only finishes, without setting a result. The voice button flips mVoiceFlag and its
	 * icon, which affects only prompts played later.
	 */
	private void setOnClickListener() {
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mBtnVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mVoiceFlag) {
					mVoiceFlag = false;
					mBtnVoice.setBackgroundResource(MPUtils.getIdByName(mPackageName, "drawable", "mp_facequailtydetect_btn_voice_mute"));
				} else {
					mVoiceFlag = true;
					mBtnVoice.setBackgroundResource(MPUtils.getIdByName(mPackageName, "drawable", "mp_facequailtydetect_btn_voice"));
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// delete files under current saved path
	public boolean deleteSavePath(File file) {
		// Deletes the non-directory entries directly under the path and ignores any single
		// failure; returns true whenever the path exists, even when it is a plain file.
		boolean rt = false;

		if (file != null && file.exists()) {
			rt = true;

			if (file.isDirectory()) {
				String[] children = file.list();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						File fileList = new File(file, children[i]);
						if (!fileList.isDirectory()) {
							if (fileList.exists()) {
								fileList.delete();
							}
						}
					}
				}
			}
		}

		return rt;
	}

	// init media(player,bitmap,camera)
	private void initMedia() {

		// Landscape uses rotation 0 and portrait 90, both at 1280x720, for whichever camera
		// mCameraIndex selects.
		if(isLand){
			if (mCameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mMPCamera = new MPCamera(this, this, MPCamera.CAMERA_FACING_BACK, 0, 1280, 720);
			}else{
				mMPCamera = new MPCamera(this, this, MPCamera.CAMERA_FACING_FRONT, 0,  1280, 720);
			}
		}else{
			if (mCameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mMPCamera = new MPCamera(this, this, MPCamera.CAMERA_FACING_BACK, 90, 1280, 720);
			}else{
				mMPCamera = new MPCamera(this, this, MPCamera.CAMERA_FACING_FRONT, 90,  1280, 720);
			}
		}

		mSvFaceQualDetectRecord.init(mMPCamera);

		// init media
		mTipSounds = new int[] { 
				MPUtils.getIdByName(mPackageName, "raw", "mp_facequality_tip_middle"),
				MPUtils.getIdByName(mPackageName, "raw", "mp_face_quality_side_too_much"),
				MPUtils.getIdByName(mPackageName, "raw", "mp_face_quality_too_high"),
				MPUtils.getIdByName(mPackageName, "raw", "mp_face_quality_too_low")};

		mResultSounds = new int[] { 
				MPUtils.getIdByName(mPackageName, "raw", "mp_facequality_success")};

		mMPLiveSoundPlayer = new MPLiveSoundPlayer(this, mHandler);
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mMaxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mCurVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Sets the voice icon to match the voiceflag extra.
		if (mVoiceFlag) {
			mBtnVoice.setBackgroundResource(MPUtils.getIdByName(
					mPackageName, "drawable", "mp_facequailtydetect_btn_voice"));
		} else {
			mBtnVoice.setBackgroundResource(MPUtils.getIdByName(
					mPackageName, "drawable", "mp_facequailtydetect_btn_voice_mute"));
		}
	}
	
	//------------------------------------------------------------------------------------
	//						camera relative
	private int mWidth;
	private int mHeight;
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size is read once and cached; if getParameters throws, the frame is dropped
		// and the next frame tries again.
		if(mWidth==0||mHeight==0){
			// getParameters may throw on some devices
			try{
				mWidth = camera.getParameters().getPreviewSize().width;
				mHeight = camera.getParameters().getPreviewSize().height;				
			}catch(Exception e){
				MPLog.w(TAG, "camera get parameters failed");
				return;
			}
		}
		
		// Frames are skipped while one is being analysed, after a full remote set, and once the
		// camera is released.
		if (!isDetecting && !isDetectSucess && mMPCamera != null) {
			mFrameCount++;
			
			long start = System.nanoTime();
	
			int imageWidth;
			int imageHeight;
			byte[] data90;
			// Portrait frames are rotated so the face is upright, swapping width and height (a
			// 1280x720 preview becomes 720x1280); the back camera uses +90 and the front camera
			// -90.
			if(isLand){
				imageWidth = mWidth;
				imageHeight = mHeight;
				data90 = data;
			}else{
				imageWidth = mHeight;
				imageHeight = mWidth;
				if(mCameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK){
					data90 = YUV420spRotatePositive90(data, mWidth, mHeight);
				}else{
					data90 = YUV420spRotateNegative90(data, mWidth, mHeight);
				}	
			}
			
			long duration = System.nanoTime() - start;
			String tintT = "Rotate=========耗时" + duration / (1000 * 1000) + "ms";
			MPLog.e(TAG, tintT);
			start = System.nanoTime();
			MPFaceQualDetectResult mpFaceQualDetectResult = executeFaceQualDetectAlgorithm(data90,// byte[] data
					imageWidth, // int width
					imageHeight);// int height
			duration = System.nanoTime() - start;
			tintT = "FaceQualityDetect=========耗时" + duration / (1000 * 1000) + "ms"+"   quality:"+mpFaceQualDetectResult.quality;
			MPLog.e(TAG, tintT);
			// Quality 0 means no problem was flagged; any other code becomes a tip through
			// onDetectFail.
			if (mpFaceQualDetectResult.quality == 0) {
				// A passing face is still rejected when it covers less than half the guide area,
				// and the move-closer tip reuses the last sound index.
				if (isFaceSmall(imageWidth, imageHeight, mpFaceQualDetectResult.faceRect)) {
					String result = "请靠近屏幕";
					Message msg = new Message();
					msg.what = MSG_FACE_QUAL_DETECT_FAIL;
					msg.obj = result;
					msg.arg1 = mTipSoundsindex;
					mHandler.sendMessage(msg);					
				}else{
					//保存本地图片
					String fSave = mSavePath+File.separator+mFaceName+(mCountFace++)+".jpg";
					// fSave took the index before the increment, so mCountFace counts saved
					// frames: the fifth save writes index 4 and leaves the count at 5.
					saveYuvData(data90, imageWidth, imageHeight, null, fSave);
					
					//压缩
					if(mMaxImageSize!=0){
						// compressBitmap writes trial encodings to this temp file and then
						// replaces fSave with it when fSave is larger than mMaxImageSize bytes.
						String fTemp = mSavePath+File.separator+mFaceName+"temp.jpg";
						compressBitmap(fSave, fSave, fTemp, mMaxImageSize);
					}
					
					if (mRemoteSilent) {
						// Once the set is full, isDetectSucess stops further capture and the
						// success message fires one second later.
						if (mCountFace >= NUM_SILENT_LIVE) {
							isDetectSucess = true;
							mHandler.sendEmptyMessageDelayed(MSG_FACE_QUAL_DETECT_SUCESS, 1000);
						}
					} else {
						checkLiveSilentSingle(data90,imageWidth,imageHeight,mpFaceQualDetectResult.faceRect);
					}
				}
				
			} else {//error messahe
				onDetectFail(mpFaceQualDetectResult.quality);
			}
			
			// Cleared here because executeFaceQualDetectAlgorithm set it; the preview buffer then
			// goes back to the camera for reuse.
			isDetecting = false;
			if (mMPCamera != null) {
				mMPCamera.addCallbackBuffer(data);
			}
		}
	}
	//人脸面积小于提示框面积的一半时返回true，提示用户“请靠近屏幕”
	private boolean isFaceSmall(int imageWidth, int imageHeight,
			int[] faceRect) {
		// The guide box is 800x800 on a 1080x1920 layout and is scaled to the image. For a
		// 720x1280 frame both scales are 0.667, giving 533x533 = 284089 pixels, so a 400x350 face
		// covers 0.49 of it and counts as small.
		int benchmark_w = 1080;
		int benchmark_h = 1920;
		int[] mask = new int[] { 140, 580, 800, 800 };
		float scale_w = (float) imageWidth / (float) benchmark_w;
		float scale_h = (float) imageHeight / (float) benchmark_h;
		int maskWidth = (int) (mask[2] * scale_w);
		int maskHeight = (int) (mask[3] * scale_h);
		float ratio = (float) faceRect[2] * faceRect[3]
				/ ((float) maskWidth * (float) maskHeight);

		return ratio < 0.5;
	}
	
	//------------------------------------------------------------------------------------
	//						alg relative
	private MPFaceQualDetectResult executeFaceQualDetectAlgorithm(byte[] data, int width, int height) {
		// Sets isDetecting; onPreviewFrame clears it once the frame has been handled.
		isDetecting = true;
		mpFaceQualDetectParam = new MPFaceQualDetectParam();
		mpFaceQualDetectParam.flag = 0;
		mpFaceQualDetectParam.data = data;
		mpFaceQualDetectParam.width = width;
		mpFaceQualDetectParam.height = height;
		mpFaceQualDetectParam.type = 5;

		MPFaceQualDetectResult mpFaceQualDetectResult = (MPFaceQualDetectResult) mAlgAgent.executeAlgorithm(mpFaceQualDetectParam);
		return mpFaceQualDetectResult;
	}
	
	@SuppressWarnings("deprecation")
	private void onDetectFail(int resultQuality ) {
		
		String result = "";
		// Codes are compared for equality, so a combined value such as 3 matches no branch and
		// falls back to the no-face text. Codes 4, 256, 512, 1024, 2048 and 4096 keep the previous
		// sound index.
		if (resultQuality != 0) {

			if (resultQuality == 1) {
				result += getStringFromXML(this,"mp_face_fail_noface");
				mTipSoundsindex = 0;
			}
			if (resultQuality == 2) {
				result += getStringFromXML(this,"mp_face_fail_blockface");
				mTipSoundsindex = 0;
			}
			if (resultQuality == 4) {
				result += getStringFromXML(this,"mp_face_fail_closeeye");
			}
			if (resultQuality == 8) {
				result += getStringFromXML(this,"mp_face_fail_lookleft");
				mTipSoundsindex = 1;
			}
			if (resultQuality == 16) {
				result += getStringFromXML(this,"mp_face_fail_lookright");
				mTipSoundsindex = 1;
			}
			if (resultQuality == 32) {
				result += getStringFromXML(this,"mp_face_fail_headtilt");
				mTipSoundsindex = 1;
			}
			if (resultQuality == 64) {
				result += getStringFromXML(this,"mp_face_fail_lookup");
				mTipSoundsindex = 2;
			}
			if (resultQuality == 128) {
				result += getStringFromXML(this,"mp_face_fail_lookdown");
				mTipSoundsindex = 3;
			}
			if (resultQuality == 256) {
				result += getStringFromXML(this,"mp_face_fail_toolow");
			}
			if (resultQuality == 512) {
				result += getStringFromXML(this,"mp_face_fail_toohigh");
			}
			if (resultQuality == 1024) {
				result += getStringFromXML(this,"mp_face_fail_blurred");
			}
			if (resultQuality == 2048) {
				result += getStringFromXML(this,"mp_face_fail_uneven");
			}
			if(resultQuality == 4096) {
				result += getStringFromXML(this,"mp_face_fail_glass");
			}
			if(TextUtils.isEmpty(result)) result = getStringFromXML(this,"mp_face_fail_noface");
		}

		
		Message msg = new Message();
		msg.what = MSG_FACE_QUAL_DETECT_FAIL;
		msg.obj = result;
		msg.arg1 = mTipSoundsindex;
		mHandler.sendMessage(msg);
	}
	
	//------------------------------------------------------------------------------------
	//						other
	private class SaveYuvDataAsncTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Runs saveYuvDataToSDCard off the UI thread; params must be data, width, height, rect
			// and path, in that order.
			saveYuvDataToSDCard((byte[]) params[0], (Integer) params[1], (Integer) params[2], (Rect) params[3], (String) params[4]);
			return null;
		}

	}
	
	private String getStringFromXML(Context context, String name) {
		// Resolves the string id by name in mPackageName, so a custom package must contain every
		// string requested here.
		return context.getResources().getString(MPUtils.getIdByName(mPackageName, "string", name));
	}
	
	/**
	 * Encodes the NV21 frame, or only rect, to an in-memory JPEG at quality 100 and decodes it. It
	 * then rotates the image -90 degrees for the front camera or 90 otherwise, and writes it out
	 * again at quality 100.
	 */
	private void saveYuvDataToSDCard(byte[] data, int width, int height, Rect rect, String path) {
		YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
		try {
			if (image != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (rect == null) {
					image.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
				} else {
					image.compressToJpeg(rect, 100, baos);
				}
				Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
				Matrix matrix = new Matrix();
				matrix.setRotate(mCameraIndex == Camera.CameraInfo.CAMERA_FACING_FRONT ? -90 : 90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				File file = new File(path);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				fos.flush();
				fos.close();
				baos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private ProgressDialog mDialog;	
	//------------------------------------------------------------------------------

		//---------------------------- 旋转转换 --------------------------------------
	public static byte[] YUV420spRotatePositive90(byte[] src,int srcWidth, int srcHeight){
		// Rotates an NV21 frame 90 degrees clockwise into a buffer of the same size; the result is
		// srcHeight wide and srcWidth tall. nWidth and nHeight are 0, so wh and uvHeight are set
		// for any non-zero size.
		byte[] dst = new byte[src.length];
		int nWidth = 0, nHeight = 0;
		int wh = 0;
		int uvHeight = 0;
		if (srcWidth != nWidth || srcHeight != nHeight) {
			wh = srcWidth * srcHeight;
			uvHeight = srcHeight >> 1;
		}
		//旋转Y
		int k = 0;
		// Output row i is source column i, read from the bottom row up.
		for (int i = 0; i < srcWidth; i++) {
			int nPos = wh - srcWidth;
			for (int j = 0; j < srcHeight; j++) {
				// For W=4 and H=2, nPos starts at 4, so output row 0 is src[4] followed by src[0].
				dst[k] = src[nPos + i];
				k++;
				nPos -= srcWidth;
			}
		}
		//旋转UV
		for (int i = 0; i < srcWidth; i+=2) {
			// Chroma bytes are moved as pairs, so each output chroma row holds one source pair
			// column across all H/2 rows, bottom row first.
			int nPos = wh + (uvHeight - 1) * srcWidth;
			for (int j = 0; j < uvHeight; j++) {
				dst[k] = src[nPos + i];
				dst[k+1] = src[nPos + i + 1];
				k+=2;
				nPos -= srcWidth;
			}
		}
		return dst;
	}
	public static byte[] YUV420spRotateNegative90(byte[] src, int srcWidth,
			int srcHeight) {
		// Rotates 90 degrees counter-clockwise: output row i is source column W-1-i read from top
		// to bottom, so W=4 and H=2 give row 0 as src[3] then src[7].
		byte[] dst = new byte[src.length];
		int nWidth = 0, nHeight = 0;
		int wh = 0;
		int uvHeight = 0;
		if (srcWidth != nWidth || srcHeight != nHeight) {
			wh = srcWidth * srcHeight;
			uvHeight = srcHeight >> 1;
		}
		//旋转Y
		int k = 0;
		for (int i = 0; i < srcWidth; i++) {
			int nPos = srcWidth - 1;
			for (int j = 0; j < srcHeight; j++) {
				dst[k] = src[nPos - i];
				k++;
				nPos += srcWidth;
			}
		}
		//旋转UV
		for (int i = 0; i < srcWidth; i+=2) {
			int nPos = wh + srcWidth - 1;
			for (int j = 0; j < uvHeight; j++) {
				// Takes the rightmost unread pair in each chroma row and keeps its two bytes in
				// source order; for i=0 these sit at offsets W-2 and W-1 of the row.
				dst[k] = src[nPos - i - 1];
				dst[k+1] = src[nPos - i];
				k+=2;
				nPos += srcWidth;
			}
		}
		return dst;
	}
	
		/**
		 * Writes the frame as a JPEG without rotating it, because callers pass data that is
		 * already rotated. Quality is mCompressRatio (90) when the debug flag is set, else 100,
		 * and a null rect encodes the whole frame.
		 */
		public void saveYuvData(byte[] data, int width, int height, Rect rect, String path) {
			try {
				YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
				File file = new File(path);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				if(mDebugFlag){
					if (rect == null) {
						image.compressToJpeg(new Rect(0, 0, width, height), mCompressRatio, fos);
					} else {
						image.compressToJpeg(rect, mCompressRatio, fos);
					}
				}else{
					if (rect == null) {
						image.compressToJpeg(new Rect(0, 0, width, height), 100, fos);
					} else {
						image.compressToJpeg(rect, 100, fos);
					}
				}

				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		private int mCompressRatio = 90;
		/**
		 * Re-encodes an existing image at the given JPEG quality into out; returns false when the
		 * source is missing or the output cannot be opened, flushed or closed.
		 */
		public static boolean compressBitmap(String orig, String out, int percent){
			File fileOrig = new File(orig);
			if(fileOrig.exists()){
				Bitmap bmp =  BitmapFactory.decodeFile(orig);
				File f =  new File(out);
				FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}
				bmp.compress(Bitmap.CompressFormat.JPEG, percent, fOut);
				try {
					fOut.flush();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
			
			return false;
			
		}
		/**
		 * Shrinks orig in place until it fits maxLength bytes, and leaves files already within the
		 * limit untouched. The start quality is 50 when lenOrig/maxLength exceeds 4 under integer
		 * division (five times or more), else 70.
		 */
		private boolean compressBitmap(String orig,String out, String tempfile, int maxLength){
			
			File fileOrig = new File(orig);
			if(fileOrig.exists()){
				long lenOrig = fileOrig.length();
				int percent = 70;
				if(lenOrig/maxLength>4){//原图超过4倍maxLength时从50开始压缩
					percent = 50;
				}else if(lenOrig<=maxLength){
					return true;
				}
				
				File resFile;
				while (true) {
					compressBitmap(orig, tempfile, percent);
					resFile = new File(tempfile);
					long resLen = resFile.length();
					
					// Steps down by 10 until the file fits or the quality drops below 20, so
					// starting at 70 the tries are 70, 60, 50, 40, 30, 20 and finally 10.
					if(resLen<=maxLength||percent<20)
						break;
					percent -=10;
				} 
				// The last temp file replaces the original even when it still exceeds maxLength.
				fileOrig.delete();
				resFile.renameTo(fileOrig);
				return true;
			}else{
				
				return false;
				
			}
		}	
}
