/*
 * Template for image matching done on a server. doImageMatch opens a connection to the configured
 * API and asks the subclass for the text part and the image files. It sends them in one request,
 * closes the connection and lets the subclass turn the parsed network result into R. The HTTP
 * client is built once from the config in the constructor and reused by every call. The config's
 * boundary is also used by generateContentByTextMap to build the multipart form text.
 */
package com.landevio.sdk.mpbasecore.algorithm;

import android.text.TextUtils;

import com.landevio.sdk.mpbasecore.net.IMPHttpClient;
import com.landevio.sdk.mpbasecore.net.MPFile;
import com.landevio.sdk.mpbasecore.net.MPHttpClient;
import com.landevio.sdk.mpbasecore.net.MPHttpConfig;
import com.landevio.sdk.mpbasecore.net.MPNetParseResult;
import com.landevio.sdk.mpbasecore.util.MPLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 远程图像比对抽象类
 */

public abstract class MPAbsImgMatchRemote<P, R> implements IImageMatch<P, R>{

	private static final String TAG = "MPAbsImgMatchRemote";
	protected IMPHttpClient mHttpClient;
	protected MPHttpConfig mConfig;
	protected HashMap<String, String> mCustomProperties;
	private String mServerAPI;

	public MPAbsImgMatchRemote(String serverAPI, MPHttpConfig config, HashMap<String, String> customProperties) {
		mServerAPI = serverAPI;
		mConfig = config;
		mCustomProperties = customProperties;
		mHttpClient = new MPHttpClient(mConfig);
	}

	@Override
	public R doImageMatch(P param) {
		R matchResult;
		do {
			// A null parameter returns null with no network traffic.
			if (param == null) {
				MPLog.w(TAG, "doFaceSearch->param is null");
				matchResult = null;
				break;
			}

			//发起http连接
			MPLog.i(TAG, "doFaceSearch-------->mServerAPI:" + mServerAPI);
			mHttpClient.setupConnection(mServerAPI, mCustomProperties);

			//设置内容
			HashMap<String, Object> requestContent = new HashMap<String, Object>();
			// The subclass hooks are called after setupConnection, and their output goes into this
			// single request under these two keys.
			requestContent.put("content_data", generateTextContent(param));
			requestContent.put("file_list", generateAttachedFileList(param));

			//发起请求
			MPNetParseResult result = mHttpClient.sendRequest(requestContent);
			//关闭连接
			mHttpClient.closeConnection();

			//获取匹配结果
			matchResult = generateMatchResult(result);
		} while (false);
		return matchResult;
	}

	/**
	 * 获取需要POST的文本内容
	 */
	protected abstract String generateTextContent(P param);

	/**
	 * 获取需要上传的图片文件
	 */
	protected abstract ArrayList<MPFile> generateAttachedFileList(P param);

	/**
	 * 生成匹配结果值
	 */
	protected abstract R generateMatchResult(MPNetParseResult result);

	/**
	 * 根据文本内容Map生成相应的POST文本串
	 */
	protected String generateContentByTextMap(Map<String, String> textMap) {
		String str = null;
		do {
			// A null or empty map gives null, while a map whose values are all empty gives an
			// empty string.
			if (textMap == null || textMap.size() == 0) {
				MPLog.i(TAG, "generateTextContent->text map is empty");
				str = null;
				break;
			}

			final StringBuilder strBuilder = new StringBuilder();
			final Set<Map.Entry<String, String>> entrySet = textMap.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				final String inputName = entry.getKey();
				final String inputValue = entry.getValue();
				if (!TextUtils.isEmpty(inputValue)) {
					// Entries with empty values are skipped. For example, with boundary B and the
					// entry name=abc, the output is CRLF, --B, CRLF, then Content-Disposition:
					// form-data; name="name", two CRLFs, then abc. Parts follow the map's
					// iteration order.
					strBuilder.append("\r\n").append("--").append(mConfig.boundary).append("\r\n");
					strBuilder.append("Content-Disposition: form-data; name=\"" + inputName + "\"\r\n\r\n");
					strBuilder.append(inputValue);
				}
			}
			str = strBuilder.toString();
		} while (false);
		return str;
	}
}
