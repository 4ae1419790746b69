/*
 * Maps an algorithm type constant from IMPAlgorithm to a fully qualified class name and creates
 * that class by reflection. Each algorithm module therefore only has to be present at run time,
 * and this core code does not reference it directly. The factory is a lazily created singleton
 * behind a synchronized getter. An unknown type, a missing class or a failed instantiation all end
 * in a null result, so callers must check for null.
 */
package com.landevio.sdk.mpbasecore.algorithm;

import android.text.TextUtils;

import com.landevio.sdk.mpbasecore.util.MPLog;

/**
 * 算法实例工厂
 */
public class MPAlgorithmFactory {

	private static final String TAG = "MPAlgorithmFactory";
	private static MPAlgorithmFactory sInstance = null;
	
	/**
	 * 获取单例
	 * @return AlgorithmFactory
	 */
	public static synchronized MPAlgorithmFactory getInstance(){
		// Because the getter is synchronized, only one instance is created even when threads race
		// on the first call.
		if(sInstance == null){
			sInstance = new MPAlgorithmFactory();
		}
		return sInstance;
	}
	
	private MPAlgorithmFactory(){
		
	}
	
	/**
	 * 创建算法实例
	 * @param algorithmType 算法类型
	 * @return IMPAlgorithm接口实例
	 */
	public IMPAlgorithm createMPAlgorithm(int algorithmType){

		MPLog.i(TAG, "createMPAlgorithm->type:" + algorithmType);
		IMPAlgorithm imp = null;
		String className = null;
		// Types with no case here, such as 0 or 16 to 18, leave className null and return null.
		switch(algorithmType){
			case IMPAlgorithm.ALGORITHM_TYPE_LIVE_DETECT:
				className = "com.landevio.sdk.mplivedetect.MPLiveDetect";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_FACE_QUALITY_DETECT:
				className = "com.landevio.sdk.mpfacequalitydetect.MPFaceQualDetect";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_FACE_SEARCH:
				className = "com.landevio.sdk.mpfacesearch.MPFaceSearch";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_BANK_CARD_DETECT:
				className = "com.landevio.sdk.mpbankcarddetect.MPBankCardDetect";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_ID_CARD_QUALITY_DETECT:
				className = "com.landevio.sdk.mpidcardqualitydetect.MPIDCardQualityDetect";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_ID_CARD_OCR:
				className = "com.landevio.sdk.mpidcardocr.MPIDCardOCR";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_RMB_DETECT:
				className = "com.landevio.sdk.mprmbdetect.MPRMBDetect";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_VIN_DETECT:
				className = "com.landevio.sdk.mpvindetect.MPVinDetect";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_CAR_NUM_OCR:
				className = "com.landevio.sdk.mpcarnumocr.MPCarNumOcr";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_DRIVING_LICENCE_OCR:
				className = "com.landevio.sdk.mpdrivinglicenceocr.MPDrivingLicenceOcr";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_DOCUMENT_QUAL:
				className = "com.landevio.sdk.mpdocumentqualitydetect.MPDocumentQualityDetect";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_MULTI_FACE_DETECT:
				className = "com.landevio.sdk.mpfacecapture.MPMultiFaceDetect";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_BUSINESS_CARD_OCR:
				className = "com.landevio.sdk.mpbusinesscard.MPBusinessCardOcr";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_PASSPORT_OCR:
				className = "com.landevio.sdk.mppassportocr.MPPassportOcr";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_DRIVINGCAR_OCR:
				className = "com.landevio.sdk.mpdrivingcarocr.MPDrivingCarOcr";
				break;
			case IMPAlgorithm.ALGORITHM_TYPE_CARD_OCR:
				className = "com.landevio.sdk.mpcardocr.MPCardOcr";
				break;
			default:
				MPLog.e(TAG, "createMPAlgorithm->unkown algorithm type");
				break;
		}

		if (TextUtils.isEmpty(className)) {
			imp = null;
		} else {
			try {
				// Class.forName also initializes the loaded class, running any static initializers
				// at this point.
				Class<?> clazz = Class.forName(className);

				// newInstance needs an accessible no-argument constructor. A loaded class that
				// does not implement IMPAlgorithm throws ClassCastException from this cast, and
				// none of the catch blocks below handle it.
				imp = (IMPAlgorithm) clazz.newInstance();
			} catch (ClassNotFoundException e) {
				imp = null;
				MPLog.e(TAG, "createMPAlgorithm->ClassNotFoundException:" + e);
			} catch (InstantiationException e) {
				imp = null;
				MPLog.e(TAG, "createMPAlgorithm->InstantiationException:" + e);
			} catch (IllegalAccessException e) {
				imp = null;
				MPLog.e(TAG, "createMPAlgorithm->IllegalAccessException:" + e);
			}
		}

		return imp;
	}
}
