/*
 * Handles inbound callbacks in two steps that must run on the same thread. getRequestContent first
 * verifies the request signature against serverPublicKey, over every request field except sign. It
 * then AES-decrypts bizContent when the request's flag is true and records that flag for the
 * thread. The typed overload parses the text as JSON or key-value form. signRespBody later
 * encrypts the reply only if the recorded flag is true, then signs it with signPrivateKey.
 * signType stays RSA because nothing in the class changes it.
 */
package com.baidu.openfintech.client;

import com.baidu.openfintech.client.enums.BizContentTypeEnum;
import com.baidu.openfintech.client.enums.SignTypeEnum;
import com.baidu.openfintech.client.request.CallbackRequest;
import com.baidu.openfintech.client.response.CallbackRespBody;
import com.baidu.openfintech.client.response.CommonApiResponse;
import com.baidu.openfintech.client.util.AESUtil;
import com.baidu.openfintech.client.util.MD5Util;
import com.baidu.openfintech.client.util.MapUtil;
import com.baidu.openfintech.client.util.RSAUtil;
import com.baidu.openfintech.client.util.json.JsonUtil;

/**
 * 回调api处理类
 * 
 */
public class CallbackClient {

	private String charset = "UTF-8";
	private SignTypeEnum signType = SignTypeEnum.RSA;
	private String encryptKey;
	private String signPrivateKey;
	private String serverPublicKey;
	// 每个线程各自的请求加密标志: 响应按同一线程所解析请求的标志加密
	private final ThreadLocal<Boolean> isNeedEncrypt = new ThreadLocal<Boolean>();

	/**
	 * 构造函数
	 * 
	 * @param encryptKey
	 * @param signPrivateKey
	 * @param serverPublicKey
	 */
	public CallbackClient(String encryptKey, String signPrivateKey, String serverPublicKey) {
		this.encryptKey = encryptKey;
		this.signPrivateKey = signPrivateKey;
		this.serverPublicKey = serverPublicKey;
	}

	/**
	 * 解析业务请求内容，转换为对应的对象
	 * @params <T> 请求内容转换的clazz
	 * 
	 * @param callbackRequest 回调请求对象
	 * @param bizContentTypeEnum 业务请求内容类型
	 * @param clazz
	 * @return
	 */
	public <T> T getRequestContent(CallbackRequest callbackRequest, BizContentTypeEnum bizContentTypeEnum,
			Class<T> clazz) {
		// The signature check and decryption run first, so a bad signature throws before any
		// parsing happens.
		String bizContent = getRequestContent(callbackRequest);
		T result;
		if (bizContentTypeEnum == BizContentTypeEnum.JSON) {
			result = JsonUtil.strToObj(bizContent, clazz);
		} else if (bizContentTypeEnum == BizContentTypeEnum.FORM) {
			result = JsonUtil.strToObjWithKV(bizContent, clazz);
		} else {
			// Any other type throws; a null bizContentTypeEnum fails earlier with a
			// NullPointerException on getCode.
			throw new RuntimeException("Unsupported BizContent Type, bizContentType="
						+ bizContentTypeEnum.getCode());
		}

		return result;
	}

	/**
	 * 解析业务请求内容
	 * 
	 * @param callbackRequest
	 * @return
	 */
	public String getRequestContent(CallbackRequest callbackRequest) {
		// 验证签名
		boolean isVerify = false;
		if (signType == SignTypeEnum.RSA) {
			// The signed text is the request rendered by MapUtil with the sign field left out, so
			// the signature never covers itself.
			isVerify = RSAUtil.verify(MapUtil.objToStr(callbackRequest, "sign"), callbackRequest.getSign(),
					serverPublicKey, charset);
		} else if (signType == SignTypeEnum.MD5) {
			isVerify = MD5Util.verify(MapUtil.objToStr(callbackRequest, "sign"), callbackRequest.getSign(),
					serverPublicKey, charset);
		}

		// When signType matches neither branch, isVerify stays false and the request is rejected.
		if (!isVerify) {
			throw new RuntimeException("Check Sign Fail! request="
					+ MapUtil.objToStr(callbackRequest, "sign") + ", sign=" + callbackRequest.getSign());
		}
		
		// 解密业务请求内容
		String bizContent = callbackRequest.getBizContent();
		// A null flag on the request makes the unboxing in the next line throw a
		// NullPointerException.
		isNeedEncrypt.set(callbackRequest.getIsNeedEncrypt());
		if (isNeedEncrypt.get()) {
			bizContent = AESUtil.decrypt(bizContent, encryptKey, charset);
		}	

		return bizContent;
	}

	/**
	 * 返回对响应做签名和加密
	 * @param callbackRespBody
	 * @return
	 */
	public CommonApiResponse signRespBody(CallbackRespBody callbackRespBody) {
		// The response text is whatever callbackRespBody.toString() produces; that exact string is
		// what gets encrypted and signed.
		String respBody = callbackRespBody.toString();
		// 加密
		if (isNeedEncrypt.get()) {
			respBody = AESUtil.encrypt(respBody, encryptKey, charset);
		}
		
		// 签名
		String sign ="";
		// The signature covers the ciphertext when encryption applies, so the receiver can verify
		// before decrypting; if no branch matches, sign stays "".
		if (signType == SignTypeEnum.RSA) {
			sign = RSAUtil.sign(respBody, signPrivateKey, charset);
		} else if (signType == SignTypeEnum.MD5) {
			sign = MD5Util.sign(respBody, signPrivateKey, charset);		
		} 

		CommonApiResponse commonApiResponse = new CommonApiResponse();
		commonApiResponse.setRespBody(respBody);
		commonApiResponse.setSign(sign);
		return commonApiResponse;
	}

}
