/*
 * Sends outbound gateway calls. execute optionally AES-encrypts bizContent, then wraps it in a
 * GatewayRequest with appID, charset, encryption flag, sign type and a millisecond timestamp. It
 * signs the rendered request with signPrivateKey and posts its fields to serverUrl. The reply JSON
 * is read as a CommonApiResponse, and its respBody is verified against serverPublicKey,
 * AES-decrypted and parsed as a GatewayBasicResponse. The generic overload converts that content
 * to the caller's class and copies the status fields. Instances hold only the configuration set by
 * their constructors.
 */
package com.baidu.openfintech.client;

import com.baidu.openfintech.client.enums.SignTypeEnum;
import com.baidu.openfintech.client.request.GatewayRequest;
import com.baidu.openfintech.client.response.CommonApiResponse;
import com.baidu.openfintech.client.response.GatewayBasicResponse;
import com.baidu.openfintech.client.response.GatewayResponse;
import com.baidu.openfintech.client.util.AESUtil;
import com.baidu.openfintech.client.util.MD5Util;
import com.baidu.openfintech.client.util.MapUtil;
import com.baidu.openfintech.client.util.RSAUtil;
import com.baidu.openfintech.client.util.WebUtil;
import com.baidu.openfintech.client.util.json.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 默认接口处理类
 * 
 */
public class DefaultClient {

	private static final int CONNET_TIMEOUT = 3000;
	private static final int READ_TIMEOUT = 15000;
	private String serverUrl;
	private String appID;
	private String charset = "UTF-8";
	private String encryptKey;
	private String signPrivateKey;
	private String serverPublicKey;
	/**
	 * These defaults (encryption on, RSA signing, UTF-8) apply when the five-argument constructor
	 * is used.
	 */
	private Boolean isNeedEncrypt = true;
	private SignTypeEnum signType = SignTypeEnum.RSA;

	/**
	 * 构造函数
	 * 
	 * @param serverUrl
	 * @param appID
	 * @param encryptKey AES密钥
	 * @param signPrivateKey 签名私钥
	 * @param serverPublicKey 服务端公钥
	 */
	public DefaultClient(String serverUrl, String appID, String encryptKey, String signPrivateKey,
			String serverPublicKey) {
		this.serverUrl = serverUrl;
		this.appID = appID;
		this.encryptKey = encryptKey;
		this.signPrivateKey = signPrivateKey;
		this.serverPublicKey = serverPublicKey;
	}

	/**
	 * 构造函数
	 * 
	 * @param serverUrl 服务请求地址
	 * @param appID 内部业务号
	 * @param encryptKey AES密钥
	 * @param signPrivateKey 签名私钥
	 * @param serverPublicKey 服务端公钥
	 * @param charset 编码
	 * @param isNeedEncrypt 是否需要加密
	 * @param signType 签名类型
	 */
	public DefaultClient(String serverUrl, String appID, String encryptKey, String signPrivateKey,
			String serverPublicKey, String charset, Boolean isNeedEncrypt, SignTypeEnum signType) {
		this.serverUrl = serverUrl;
		this.appID = appID;
		this.encryptKey = encryptKey;
		this.signPrivateKey = signPrivateKey;
		this.serverPublicKey = serverPublicKey;
		this.charset = charset;
		// A null isNeedEncrypt makes the unboxing at the start of execute throw a
		// NullPointerException.
		this.isNeedEncrypt = isNeedEncrypt;
		this.signType = signType;
	}

	/**
	 * 执行请求，并解密、解析响应内容
	 * @params <T> 请求内容转换的clazz
	 * 
	 * @param apiID
	 * @param apiVersion
	 * @param bizContent
	 * @param clazz
	 * @return
	 */
	public <T> GatewayResponse<T> execute(String apiID, String apiVersion, String bizContent, Class<T> clazz) {
		GatewayBasicResponse gatewayBasicResponse = execute(apiID, apiVersion, bizContent);

		T content;
		// Map content is converted field by field through JsonUtil.mapToObj. Anything else is cast
		// directly: null stays null, and a mismatch such as String content requested as Integer
		// throws ClassCastException.
		if (gatewayBasicResponse.getContent() instanceof Map) {
			@SuppressWarnings({"unchecked", "rawtypes"})
			Map map = (Map) gatewayBasicResponse.getContent();
			content = JsonUtil.mapToObj(map, clazz);
		} else {
			content = clazz.cast(gatewayBasicResponse.getContent());
		}

		GatewayResponse<T> gatewayResponse = new GatewayResponse<T>();
		// Status codes and messages are copied unchanged; only the content is converted to T.
		gatewayResponse.setCode(gatewayBasicResponse.getCode());
		gatewayResponse.setMsg(gatewayBasicResponse.getMsg());
		gatewayResponse.setSubCode(gatewayBasicResponse.getSubCode());
		gatewayResponse.setSubMsg(gatewayBasicResponse.getSubMsg());
		gatewayResponse.setContent(content);

		return gatewayResponse;
	}

	/**
	 * 执行请求，并解密响应内容
	 * 
	 * @param apiID
	 * @param apiVersion
	 * @param bizContent
	 * @return
	 */
	public GatewayBasicResponse execute(String apiID, String apiVersion, String bizContent) {
		// Encryption comes before signing, so the signature covers the ciphertext the server
		// receives.
		if (isNeedEncrypt) {
			bizContent = AESUtil.encrypt(bizContent, encryptKey, charset);
		}		

		// A new formatter is made per call; the pattern yields 17 digits down to milliseconds.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String timpstamp = simpleDateFormat.format(new Date());

		GatewayRequest gatewayRequest = new GatewayRequest();
		gatewayRequest.setApiID(apiID);
		gatewayRequest.setApiVersion(apiVersion);
		gatewayRequest.setAppID(appID);
		gatewayRequest.setBizContent(bizContent);
		gatewayRequest.setCharset(charset);
		gatewayRequest.setIsNeedEncrypt(isNeedEncrypt);
		gatewayRequest.setSignType(signType.getCode());
		gatewayRequest.setTimestamp(timpstamp);

		// sign is set only after this rendering, so the signed text is built while sign is still
		// unset.
		String signSource = MapUtil.objToStr(gatewayRequest);
		String sign = "";
		// If signType matches neither branch, sign stays "" and the request goes out with that
		// value.
		if (signType == SignTypeEnum.RSA) {
			sign = RSAUtil.sign(signSource, signPrivateKey, charset);
		} else if (signType == SignTypeEnum.MD5) {
			sign = MD5Util.sign(signSource, signPrivateKey, charset);
		}
		gatewayRequest.setSign(sign);

		try {
			String result = WebUtil.doPost(serverUrl, MapUtil.objToMap(gatewayRequest), CONNET_TIMEOUT,
					READ_TIMEOUT);
			CommonApiResponse commonApiResponse = JsonUtil.strToObj(result, CommonApiResponse.class);

			boolean isVerify = false;
			if (signType == SignTypeEnum.RSA) {
				isVerify = RSAUtil.verify(commonApiResponse.getRespBody(), commonApiResponse.getSign(),
						serverPublicKey, charset);
			} else if (signType == SignTypeEnum.MD5) {
				isVerify = MD5Util.verify(commonApiResponse.getRespBody(), commonApiResponse.getSign(),
						serverPublicKey, charset);
			}

			if (!isVerify) {
				throw new RuntimeException("Check Sign Fail! respBody=" + commonApiResponse.getRespBody()
						+ ", sign=" + commonApiResponse.getSign());
			}

			// The response body is decrypted whatever isNeedEncrypt is set to.
			String content = AESUtil.decrypt(commonApiResponse.getRespBody(), encryptKey, charset);
			GatewayBasicResponse gatewayBasicResponse = JsonUtil.strToObj(content, GatewayBasicResponse.class);

			return gatewayBasicResponse;
		} catch (Exception e) {
			// Every failure, whether network, parsing, verification or decryption, reaches the
			// caller as a RuntimeException; a sign failure is wrapped a second time, so it appears
			// as the cause.
			throw new RuntimeException(e);
		}
	}
}
