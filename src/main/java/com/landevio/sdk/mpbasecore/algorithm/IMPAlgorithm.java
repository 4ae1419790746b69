package com.landevio.sdk.mpbasecore.algorithm;

/**
 * 算法接口，所有算法均需实现本接口
 */
public interface IMPAlgorithm {

	//算法类型值定义
	public static int ALGORITHM_TYPE_LIVE_DETECT 		= 	1; 		//活体检测
	public static int ALGORITHM_TYPE_FACE_QUALITY_DETECT	=	2; 		//人脸质量检测
	public static int ALGORITHM_TYPE_FACE_SEARCH 		= 	3; 		//人脸搜索识别
	public static int ALGORITHM_TYPE_BANK_CARD_DETECT	=	4; 		//银行卡检测
	public static int ALGORITHM_TYPE_ID_CARD_QUALITY_DETECT		=	5; 		//身份证质量检测
	public static int ALGORITHM_TYPE_ID_CARD_OCR 				=	6; 		//身份证ocr
	public static int ALGORITHM_TYPE_RMB_DETECT 				= 	7; 		//纸币检测
	public static int ALGORITHM_TYPE_VIN_DETECT 				=	8; 		//车辆VIN号检测
	public static int ALGORITHM_TYPE_CAR_NUM_OCR 				= 	9; 		//车牌号ocr
	public static int ALGORITHM_TYPE_DRIVING_LICENCE_OCR		= 	10; 	//驾驶证ocr
	public static int ALGORITHM_TYPE_DOCUMENT_QUAL				= 	11; 	//票据图像质量检测
	public static int ALGORITHM_TYPE_MULTI_FACE_DETECT			= 	12; 	//多人脸检测
	public static int ALGORITHM_TYPE_BUSINESS_CARD_OCR			= 	13; 	//名片ocr
	public static int ALGORITHM_TYPE_PASSPORT_OCR				= 	14; 	//护照OCR
	public static int ALGORITHM_TYPE_DRIVINGCAR_OCR				= 	15; 	//行驶证ocr
	public static int ALGORITHM_TYPE_CARD_OCR					= 	19; 	//卡片OCR



	//标志位定义
	public static int FLAG_ALG_LOCAL 			=   			1; 		//本地算法检测
	public static int FLAG_ALG_REMOTE			=				2; 		//远程算法检测
	public static int FLAG_ALG_MATCH_ONE		= 				1<<2; 	//N取1匹配
	public static int FLAG_ALG_MATCH_N			=				1<<3; 	//N取N匹配
	public static int FLAG_SAVE_IMG				=				1<<4; 	//保存检测的中间图片
	public static int FLAG_MANUL_DETECT_MODE = 1 << 5;                  //手动检测模式

	//算法接口函数返回值
	public static int INIT_ALGORITHM_SUCCESS = 0;  //算法引擎初始化成功
	public static int INIT_ALGORITHM_ERROR_PARAM = -1;  //算法输入参数错误
	public static int INIT_ALGORITHM_ERROR_LISENSE_PATH = -2;  //授权文件路径错误
	public static int INIT_ALGORITHM_ERROR_MODEL_PATH = -3;  //模型文件路径错误
	public static int INIT_ALGORITHM_ERROR_AUTHORITY= -4;  //授权非法
	public static int INIT_ALGORITHM_ERROR_ENGINE = -5;  //算法引擎初始化错误

	/**
	 * 初始化算法引擎
	 * @param listener 算法监听回调
	 * @return 返回值类型为Iint类型.返回值含义说明如下,
	 *          0表示初始化算法引擎成功;
	 *          -1表示输出参数错误;
	 *          -2表示授权文件路径错误;
	 *          -3表示模型文件路径错误;
	 *          -4表示授权非法;
	 *          -5表示算法引擎初始化错误;
	 */
	public int initAlgorithm(IMPAlgorithmListener listener);
	
	/**
	 * 释放算法引擎
	 * @return 0表示释放算法引擎成功;
	 *         -1表示释放算法引擎失败;
	 */
	public int releaseAlgorithm();
	
	/**
	 * 根绝类型进行算法检测;
	 * @param param 算法输出数据结构体
	 * @return MPAlgorithmResult 对应算法接口返回值;
	 */
	public MPAlgorithmResult executeAlgorithm(MPAlgorithmParam param);
}
