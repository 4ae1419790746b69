/*
 * Sends the SDK's HTTP requests to a server addressed by the ip and port in a request parameter,
 * and turns the replies into MPBaseResponse objects. The parameter's type flag picks the URL path
 * in generateServerAPI and, for POST, the JSON body in generateJSONRequestParam. doPostRequest
 * sends through MPHttpClient, doGetRequest reads a plain HttpURLConnection, and uploadFormData
 * builds a multipart body. All three pass their raw result to parseResult, which reports a missing
 * result as code "-00001" and unparseable JSON as "-00002". Two downLoadData overloads stream a
 * URL into a file, one reporting progress through Handler messages and the other returning a
 * boolean.
 */
package com.landevio.sdk.mpbasecore.auth;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.landevio.sdk.mpbasecore.data.MPDataRequestParm;
import com.landevio.sdk.mpbasecore.net.MPHttpClient;
import com.landevio.sdk.mpbasecore.net.MPHttpConfig;
import com.landevio.sdk.mpbasecore.net.MPJsonParseResult;
import com.landevio.sdk.mpbasecore.net.MPNetParseResult;
import com.landevio.sdk.mpbasecore.util.MPLog;
import com.landevio.sdk.mpbasecore.util.MPNetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: MPBaseOperateTools.java
 */
public class MPBaseOperateTools {
	private static final String TAG = "MPOperateTools";
	private static final boolean DEBUG_SWICH = false;
	public static final String DEFAULE_SERVER_IP = "10.2.33.22";
	public static final String DEFAULE_SERVER_PORT = "7071";
	public static final String DEFAULE_LIB_NAME = "classes5";
	/**
	 * Request type flags, read from parm.type; each one picks a path in generateServerAPI and, for
	 * some, a body in generateJSONRequestParam. A type with no case there gives an empty path
	 * suffix and an empty JSON object "{}".
	 */
	public static final int FLAG_API_CREAT_PERSON_LIB = 1;
	public static final int FLAG_API_PERSON_FACE_SIGN_IN = 2;
	public static final int FLAG_API_DELETE_PERSON = 3;
	public static final int FLAG_API_UPDATE_PERSON = 4;
	public static final int FLAG_API_QUERY_LIB_NAME = 5;
	public static final int FLAG_API_QUERY_ID_CARD_MSG = 6;
	public static final int FLAG_API_GET_AVAILABLE_TIME = 7;
	public static final int FLAG_API_GET_CONNECT_STATUS = 8;
	public static final int FLAG_API_DEVICE_REGISTER = 9;
	public static final int FLAG_API_GET_LICENSE_FILE = 16;
	public static final int FLAG_API_CHECK_APP_VERSION = 17;
	public static final int FLAG_API_UP_LOAD_RECORDS = 18;
	public static final int FLAG_API_BACK_LOAD_DATA = 19;

	/**
	 * Excute Post Request
	 * 
	 * @param param
	 * @return MPBaseResponse
	 */
	public static MPBaseResponse doPostRequest(MPBaseRequestParm param) {
		MPNetParseResult mMPNetParseResult;
		// Both the URL and the body come from param.type, so the type and the person or device
		// fields it reads must be set together.
		String SERVER_API = generateServerAPI(param);
		String requestParam = generateJSONRequestParam(param);
		MPHttpClient mHttpClient = new MPHttpClient(setPostHttpConfig());
		mHttpClient.setupConnection(SERVER_API.toString(), null);
		HashMap<String, Object> requestContent = new HashMap<String, Object>();
		// The JSON string is handed to the client as a one-entry map under the key "content_data".
		requestContent.put("content_data", requestParam);
		mMPNetParseResult = mHttpClient.sendRequest(requestContent);
		// The connection is closed before parsing; parseResult only uses the result already
		// returned by sendRequest.
		mHttpClient.closeConnection();
		// parse excute result and return
		return parseResult(mMPNetParseResult);
	}

	/**
	 * Excute Get Request
	 * 
	 * @param param
	 * @return MPBaseResponse
	 */
	public static MPBaseResponse doGetRequest(MPBaseRequestParm param) {
		// Starts as null so that every failure path (a non-200 status, a bad URL or an
		// IOException) reaches parseResult as null and comes back with code "-00001".
		MPNetParseResult mMPNetParseResult = null;
		// Generate Server API
		String SERVER_API = generateServerAPI(param);
		MPLog.d(TAG, "SERVER_API = " + SERVER_API);
		try {
			URL url = new URL(SERVER_API);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			// Only a connect timeout of 3 s is set here; reading the body uses the connection's
			// default read timeout.
			connection.setConnectTimeout(3000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			int responseCode = connection.getResponseCode();
			MPLog.d(TAG, "doGetRequest responseCode = " + responseCode);
			// Only status 200 is read; any other status leaves the parse result null.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream is = connection.getInputStream();
				BufferedReader buf = new BufferedReader(
						new InputStreamReader(is));
				// Only the first line of the body is kept, so the reply JSON must fit on one line
				// for parseResult to read it.
				String result = buf.readLine();
				buf.close();
				mMPNetParseResult = new MPJsonParseResult(result);
			}
			connection.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// parse excute result and return
		return parseResult(mMPNetParseResult);
	}

	/**
	 * Excute Upload Data Request
	 * 
	 * @param param
	 * @return MPBaseResponse
	 */
	public synchronized static MPBaseResponse uploadFormData(
			MPDataRequestParm param) {
		MPNetParseResult mMPNetParseResult = null;
		String urlStr = generateServerAPI(param);
		String result = "";
		HttpURLConnection conn = null;
		// Every part is opened by "--" plus this boundary, and the body ends with "--" plus the
		// boundary plus "--"; it must match the boundary in the Content-Type header below.
		String BOUNDARY = "-----------------------------8d47295fec4ee0a";
		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.6)");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = new DataOutputStream(conn.getOutputStream());

			// Builds the "record" part from the parameter and its dataInfo. Null detect and recog
			// results are sent as "" because JSONObject.put with a null value removes the key
			// instead of storing it.
			JSONObject root = new JSONObject();
			root.put("customName", param.customName);
			root.put("packageName", param.packageName);
			root.put("systemType", param.systemType);
			root.put("algType", param.dataInfo.algType);
			root.put("captureTimeStr", param.dataInfo.captureTime);
			root.put("resultCode", param.dataInfo.resultCode);
			root.put("detectResult", param.dataInfo.detectResult == null ? ""
					: param.dataInfo.detectResult);
			root.put("recogResult", param.dataInfo.recogResult == null ? ""
					: param.dataInfo.recogResult);

			// root was just created and is never null, so the record part is always written first.
			if (root != null) {
				StringBuffer strBuf = new StringBuffer();
				// Each part starts with CRLF, "--", the boundary and CRLF, followed by its headers
				// and a blank line before the content.
				strBuf.append("\r\n").append("--").append(BOUNDARY)
						.append("\r\n");
				strBuf.append("Content-Disposition: form-data; name=\"record\"\r\n\r\n");
				strBuf.append(root.toString());
				strBuf.append("\r\n");
				out.write(strBuf.toString().getBytes());
			}

			// Up to eight image arrays are collected in a fixed order. Null entries are skipped,
			// so the body has one "image" part, with filename "img" and type text/xml, for each
			// non-null array.
			List<byte[]> httpParam = new ArrayList<byte[]>();
			httpParam.add(param.dataInfo.imgData1);
			httpParam.add(param.dataInfo.imgData2);
			httpParam.add(param.dataInfo.imgData3);
			httpParam.add(param.dataInfo.imgData4);
			httpParam.add(param.dataInfo.imgData5);
			httpParam.add(param.dataInfo.imgData6);
			httpParam.add(param.dataInfo.imgData7);
			httpParam.add(param.dataInfo.imgData8);

			if (httpParam != null) {
				for (byte[] p : httpParam) {
					if (p != null) {
						String contentType = "text/xml";
						StringBuffer strBuf = new StringBuffer();
						strBuf.append("\r\n").append("--").append(BOUNDARY)
								.append("\r\n");
						strBuf.append("Content-Disposition: form-data; name=\"image\"; filename=\"img\"\r\n");
						strBuf.append("Content-Type:" + contentType + "\r\n\r\n");
						out.write(strBuf.toString().getBytes());
						out.write(p);
					}
				}
			}

			// The closing boundary ends the multipart body. The stream is flushed and closed
			// before the response is read, so the server has the whole request.
			byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
			out.write(endData);
			out.flush();
			out.close();

			// 读取返回数据
			StringBuffer strBuf = new StringBuffer();
			// Reads the whole response line by line and adds "\n" after each line, unlike
			// doGetRequest, which keeps only the first line.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuf.append(line).append("\n");
			}
			result = strBuf.toString();
			reader.close();
			reader = null;
			mMPNetParseResult = new MPJsonParseResult(result);
		} catch (Exception e) {
			// a failed upload is reported through a null parse result
		} finally {
			// Runs on success and on failure, so the connection is always released before parsing.
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
		// parse excute result and return
		return parseResult(mMPNetParseResult);
	}

	/**
	 * Download a file, reporting progress to the handler
	 * (900: length in KB, 901: progress in KB, 902: complete, 903: error)
	 * 
	 * @param parm
	 * @param handler
	 * @return void
	 */
	public static void downLoadData(MPBaseRequestParm parm, Handler handler) {
		HttpURLConnection conn;
		try {
			URL url = new URL(parm.downLoadUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// Reports the length in KB before reading. getContentLength returns -1 when the length
			// is unknown, and -1 / 1024 gives 0 in integer division, so the handler then receives
			// 0.
			Message.obtain(handler, 900,
					conn.getContentLength() / 1024).sendToTarget();
			InputStream is = conn.getInputStream();
			// The try-with-resources block closes both streams even when a read or write throws.
			// The exception still reaches the outer catch, which sends 903.
			try (FileOutputStream fos = new FileOutputStream(new File(
					parm.fileSavePath));
				 BufferedInputStream bis = new BufferedInputStream(is)) {
				// Each chunk read sends 901 with the running total in KB; for example, three full
				// 10240-byte chunks give 30720 bytes, which is reported as 30.
				byte[] buffer = new byte[10240];
				int len = 0;
				int total_len = 0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total_len += len;
					Message.obtain(handler, 901,
							total_len / 1024).sendToTarget();
					// Pauses 50 ms after every chunk. Each read returns at most 10240 bytes, so a
					// 1 MB file needs at least 103 reads and takes at least about 5 s.
					SystemClock.sleep(50);
				}
			}
			// 902 is sent only after the loop ends and both streams are closed. A failure sends
			// 903 instead, possibly after 900 and some 901 messages.
			Message.obtain(handler, 902)
					.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			Message.obtain(handler, 903)
					.sendToTarget();
		}
	}

	/**
	 * Generate Server API
	 * 
	 * @param parm
	 * @return SERVER_API
	 */
	private static String generateServerAPI(MPBaseRequestParm parm) {
		StringBuilder SERVER_API = new StringBuilder();
		String suffix = "";
		switch (parm.type) {
		case FLAG_API_CREAT_PERSON_LIB:
			suffix = "/api/stu/add";
			break;
		case FLAG_API_PERSON_FACE_SIGN_IN:
			suffix = "/api/search";
			break;
		case FLAG_API_DELETE_PERSON:
			suffix = "/api/stu/del";
			break;
		case FLAG_API_UPDATE_PERSON:
			suffix = "/api/stu/update";
			break;
		case FLAG_API_QUERY_LIB_NAME:
			suffix = "/api/classes/list";
			break;
		case FLAG_API_QUERY_ID_CARD_MSG:
			// Query values are appended as they are, with no URL encoding. These cases need
			// parm.person or parm.device to be non-null.
			suffix = "/wmsApi/getUserInfo?inputNumber=" + parm.person.personNo;
			break;
		case FLAG_API_GET_AVAILABLE_TIME:
			suffix = "/wmsApi/getAvailableTime?macNo=" + parm.device.macNo;
			break;
		case FLAG_API_GET_CONNECT_STATUS:
			suffix = "/wmsApi/connect?macNo=" + parm.device.macNo
					+ "&businessCode=" + parm.device.businessCode
					+ "&deviceIp=" + parm.device.deviceIp;
			break;
		case FLAG_API_DEVICE_REGISTER:
			suffix = "/wmsApi/device/deviceRegister";
			break;
		case FLAG_API_GET_LICENSE_FILE:
			suffix = "/wmsApi/getlicenseFile";
			break;
		case FLAG_API_CHECK_APP_VERSION:
			suffix = "/wmsApi/getVersion";
			break;
		case FLAG_API_UP_LOAD_RECORDS:
			suffix = "/wmsApi/reacord/upload";
			break;
		case FLAG_API_BACK_LOAD_DATA:
			suffix = "/api/upload";
			break;
		}
		SERVER_API.append("http://").append(parm.ip).append(":")
				.append(parm.port).append(suffix);
		return SERVER_API.toString();
	}

	/**
	 * Generate JSON request body
	 * 
	 * @param parm
	 * @return String
	 */
	@SuppressLint("NewApi")
	private static String generateJSONRequestParam(MPBaseRequestParm parm) {
		JSONObject root = new JSONObject();
		try {
			// Types 5, 6, 7, 8 and 18 have no case here and produce "{}".
			switch (parm.type) {
			case FLAG_API_CREAT_PERSON_LIB:
				root.put("classesName", parm.person.libName);
				root.put("stuName", parm.person.personName);
				root.put("stuNO", parm.person.personNo);
				root.put("stuImage", parm.person.imgBase64);
				break;
			case FLAG_API_PERSON_FACE_SIGN_IN:
				root.put("image", parm.person.imgBase64);
				root.put("classesName", parm.person.libName);
				break;
			case FLAG_API_DELETE_PERSON:
				root.put("stuNO", parm.person.personNo);
				break;
			case FLAG_API_UPDATE_PERSON:
				root.put("stuName", parm.person.personName);
				root.put("stuNO", parm.person.personNo);
				root.put("stuImage", parm.person.imgBase64);
				break;
			case FLAG_API_DEVICE_REGISTER:
				root.put("macNo", parm.device.macNo);
				// Optional fields are left out when they are empty or null, so the server receives
				// no key for them.
				if (!TextUtils.isEmpty(parm.device.deviceCode)) {
					root.put("deviceCode", parm.device.deviceCode);
				}
				// The machine id is the device serial, model and brand joined with no separator.
				root.put("machineId", Build.SERIAL + Build.MODEL + Build.BRAND);
				if (!TextUtils.isEmpty(parm.device.location)) {
					root.put("deviceAddress", parm.device.location);
				}
				root.put("deviceIp", MPNetUtil.getLocalIpAddress());
				root.put("businessCode", parm.device.businessCode);
				break;
			case FLAG_API_GET_LICENSE_FILE:
				root.put("invalidDate", parm.device.invalidDate);
				root.put("packageName", parm.device.appPackageName);
				root.put("macList", parm.device.macList);
				root.put("projectId", parm.device.projectId);
				root.put("deviceType", parm.device.deviceType);
				root.put("macNo", MPNetUtil.getLocalMacAddressFromIp());
				break;
			case FLAG_API_CHECK_APP_VERSION:
				root.put("macNo", parm.device.macNo);
				root.put("businessCode", parm.device.businessCode);
				root.put("deviceType", parm.device.deviceType);
				root.put("fileType", parm.device.softType);
				root.put("versionNum", parm.device.appVersion);
				break;
			case FLAG_API_BACK_LOAD_DATA:
				// Type 19 requires the parameter to be an MPDataRequestParm. Otherwise the
				// ClassCastException is caught below and "{}" is returned.
				MPDataRequestParm dParm = (MPDataRequestParm) parm;
				root.put("customName", dParm.customName);
				root.put("packageName", dParm.packageName);
				root.put("systemType", dParm.systemType);
				root.put("algType", dParm.dataInfo.algType);
				root.put("captureTimeStr", dParm.dataInfo.captureTime);
				root.put("resultCode", dParm.dataInfo.resultCode);
				root.put("detectResult",
						dParm.dataInfo.detectResult == null ? ""
								: dParm.dataInfo.detectResult);
				root.put("recogResult",
						dParm.dataInfo.recogResult == null ? ""
								: dParm.dataInfo.recogResult);
				break;
			}
		} catch (Exception e) {
			// On any exception the error is only logged, and the fields put before the failure are
			// still returned.
			MPLog.e(
					TAG,
					"MPOperateTools-->generateJSONRequestParam exception:"
							+ e.getMessage());
		}
		return root.toString();
	}

	/**
	 * parse excute result and return
	 * 
	 * @param mMPNetParseResult
	 * @return MPBaseResponse
	 */
	private static MPBaseResponse parseResult(MPNetParseResult mMPNetParseResult) {
		MPBaseResponse mResult = new MPBaseResponse();
		if (mMPNetParseResult != null) {
			try {
				String contentText = mMPNetParseResult.getContentText();
				JSONObject root = new JSONObject(contentText);
				// optString gives "" for a missing key, so code, msg and data are never null after
				// a successful parse.
				mResult.code = root.optString("code");
				mResult.msg = root.optString("message");
				mResult.data = root.optString("data");
				// The optional fields are set only when their key name appears anywhere in the raw
				// text. Otherwise they keep their MPBaseResponse defaults. If the name appears
				// only inside a value, optString sets the field to "".
				if (contentText.contains("licFilePath")) {
					mResult.licFilePath = root.optString("licFilePath");
				}
				if (contentText.contains("versionUrl")) {
					mResult.upVersionUrl = root.optString("versionUrl");
				}
				if (contentText.contains("versionNum")) {
					mResult.upVersionNum = root.optString("versionNum");
				}
				if (contentText.contains("upContent")) {
					mResult.upContent = root.optString("upContent");
				}
				if (contentText.contains("validDay")) {
					mResult.deviceValidDay = root.optString("validDay");
				}
				if (contentText.contains("availableTime")) {
					mResult.deviceAvailableTime = root
							.optString("availableTime");
				}
			} catch (JSONException e) {
				// The content is not a JSON object, so the code is "-00002" and the message is
				// looked up in resultsMap.
				mResult.code = "-00002";
				mResult.msg = MPBaseResponse.resultsMap.get(mResult.code);
			}
		} else {
			// A null result means that no reply was read, so the code is "-00001".
			mResult.code = "-00001";
			mResult.msg = MPBaseResponse.resultsMap.get(mResult.code);
		}
		return mResult;
	}

	/**
	 * Http Config
	 * 
	 * @return MPHttpConfig
	 */
	private static MPHttpConfig setPostHttpConfig() {
		MPHttpConfig mHttpConfig = new MPHttpConfig();
		mHttpConfig.timeOut = 5 * 1000; // 设置超时时间.
		mHttpConfig.cacheSize = 1024; // 1024表示1K缓存.
		mHttpConfig.keepAlive = true; // 是否保持长连接
		mHttpConfig.parseType = 0;
		mHttpConfig.contentType = "application/json";
		mHttpConfig.retryTimes = 1;
		// Uses the same boundary string as uploadFormData.
		mHttpConfig.boundary = "-----------------------------8d47295fec4ee0a";
		return mHttpConfig;
	}

	/**
	 * Download a file to the given path
	 * 
	 * @param downLoadUrl
	 * @param fileSavePath
	 * @return boolean
	 */
	public static boolean downLoadData(String downLoadUrl, String fileSavePath) {
		boolean ifSuccess = false;
		HttpURLConnection conn;
		try {
			if (downLoadUrl != null) {
				// Only spaces are percent-encoded; no other characters in the URL are changed.
				downLoadUrl = downLoadUrl.replaceAll(" ", "%20");
			}
			File dir = new File(fileSavePath);
			// Creates any missing parent folders. A path with no parent makes getParentFile return
			// null, and the exception that follows is caught, so the method returns false.
			File file = dir.getParentFile();
			if (!file.exists()) {
				file.mkdirs();
			}
			URL url = new URL(downLoadUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// Unlike the Handler overload, this one sends no progress and reports only success or
			// failure.
			InputStream is = conn.getInputStream();
			try (FileOutputStream fos = new FileOutputStream(new File(fileSavePath));
				 BufferedInputStream bis = new BufferedInputStream(is)) {
				byte[] buffer = new byte[10240];
				int len = 0;
				int total_len = 0;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total_len += len;
					// Sleeps 50 ms per chunk, the same as the Handler version.
					SystemClock.sleep(50);
				}
			}
			// Reached only after the whole stream is copied and both streams are closed. Any
			// exception leaves the result false.
			ifSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ifSuccess;
	}
}
