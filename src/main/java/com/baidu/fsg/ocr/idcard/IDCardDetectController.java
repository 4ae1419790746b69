/*
 * Starts the ID-card capture screen from a parameter map and routes its result back to the
 * caller's listener. recongnizeIdCard parses the map into static fields, stores the listener in
 * the singleton and launches OCRIDCardDetectionActivity; callBackResult later reads those fields
 * to report a failure, wrap the result, or open IDDetectEditActivity, and callBackFinalResult
 * hands final data to the listener. Because the settings are static and the listener is one field,
 * a new recognition overwrites the settings and listener of any earlier one still in flight.
 */
package com.baidu.fsg.ocr.idcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.fsg.base.NoProguard;
import com.baidu.fsg.base.statistics.RimStatisticsUtil;
import com.baidu.fsg.base.utils.LogUtil;
import com.baidu.fsg.ocr.IDetectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardDetectController implements NoProguard {

	private static final String TAG = IDCardDetectController.class.getSimpleName();
	/**
	 * These static settings are written by recongnizeIdCard and read in callBackResult; the public
	 * ones can also be read by other classes.
	 */
	private static int needServerValidate = 0;
	private static int sideWanted = 0;
	/**
	 * recongnizeIdCard never resets these two lengths, so a value set by one call stays for later
	 * calls that omit the key.
	 */
	public static int scan_max_length = 100;
	public static int photo_max_length = 100;
	public static int mNoUpload = 0;
	public static int isSave = 0;
	private static int noEdit = 0;
	private static String spParams;
	private IDetectionListener listener;

	public static IDCardDetectController getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The holder class creates the single instance lazily and thread-safely when getInstance first
	 * loads it.
	 */
	private static class SingletonHolder {

		private static IDCardDetectController INSTANCE = new IDCardDetectController();
	}

	// 私有化构造函数
	private IDCardDetectController() {
	}

	public void recongnizeIdCard(Context context, Map<String, Object> params, IDetectionListener listener) {
		// Any null argument returns silently, without launching or notifying.
		if (listener == null || context == null || params == null) {
			return;
		}

		this.listener = listener;

		// Each option accepts an Integer or a numeric String; an unparsable string is logged and
		// the option keeps its reset value, e.g. side "abc" gives 0.
		sideWanted = 0;
		if (params != null && params.containsKey("side")) {
			Object side = params.get("side");
			if (side instanceof Integer) {
				sideWanted = ((Integer) side);
			} else if (side instanceof String) {
				try {
					sideWanted = Integer.parseInt((String) side);
				} catch (Exception e) {
					LogUtil.e(TAG, "mSideWanted parse error", e);
				}
			}
		}

		// check is local and only forwarded to the activity through the intent.
		int check = 0;
		if (params != null && params.containsKey("check")) {
			Object checkO = params.get("check");
			if (checkO instanceof Integer) {
				check = ((Integer) checkO);
			} else if (checkO instanceof String) {
				try {
					check = Integer.parseInt((String) checkO);
				} catch (Exception e) {
					LogUtil.e(TAG, "check parse error", e);
				}
			}
		}

		needServerValidate = 0;
		if (params != null && params.containsKey("needServerValidate")) {
			Object needServerValidateO = params.get("needServerValidate");
			if (needServerValidateO instanceof Integer) {
				needServerValidate = ((Integer) needServerValidateO);
			} else if (needServerValidateO instanceof String) {
				try {
					needServerValidate = Integer.parseInt((String) needServerValidateO);
				} catch (Exception e) {
					LogUtil.e(TAG, "mNeedServerValidate parse error", e);
				}
			}
		}
		// A bad string here keeps the previous call's length rather than a reset value.
		if (params != null && params.containsKey("scanImageLength")) {
			Object needServerValidateO = params.get("scanImageLength");
			if (needServerValidateO instanceof Integer) {
				scan_max_length = ((Integer) needServerValidateO);
			} else if (needServerValidateO instanceof String) {
				try {
					scan_max_length = Integer.parseInt((String) needServerValidateO);
				} catch (Exception e) {
					LogUtil.e(TAG, "mNeedServerValidate parse error", e);
				}
			}
		}
		if (params != null && params.containsKey("photographyImageLength")) {
			Object needServerValidateO = params.get("photographyImageLength");
			if (needServerValidateO instanceof Integer) {
				photo_max_length = ((Integer) needServerValidateO);
			} else if (needServerValidateO instanceof String) {
				try {
					photo_max_length = Integer.parseInt((String) needServerValidateO);
				} catch (Exception e) {
					LogUtil.e(TAG, "mNeedServerValidate parse error", e);
				}
			}
		}
		mNoUpload = 0;
		if (params != null && params.containsKey("noUpload")) {
			Object no_upload = params.get("noUpload");
			if (no_upload instanceof Integer) {
				mNoUpload = ((Integer) no_upload);
			} else if (no_upload instanceof String) {
				try {
					mNoUpload = Integer.parseInt((String) no_upload);
				} catch (Exception e) {
					LogUtil.e(TAG, "mNoUpload parse error", e);
				}
			}
		}
		noEdit = 0;
		if (params != null && params.containsKey("noEdit")) {
			Object no_edit = params.get("noEdit");
			if (no_edit instanceof Integer) {
				noEdit = ((Integer) no_edit);
			} else if (no_edit instanceof String) {
				try {
					noEdit = Integer.parseInt((String) no_edit);
				} catch (Exception e) {
					LogUtil.e(TAG, "mNoEdit parse error", e);
				}
			}
		}

		isSave = 0;
		if (params != null && params.containsKey("isSave")) {
			Object is_save = params.get("isSave");
			if (is_save instanceof Integer) {
				isSave = ((Integer) is_save);
			} else if (is_save instanceof String) {
				try {
					isSave = Integer.parseInt((String) is_save);
				} catch (Exception e) {
					LogUtil.e(TAG, "mNoEdit parse error", e);
				}
			}
		}
		// A non-String spParams value is ignored, leaving an empty string.
		spParams = "";
		if (params != null && params.containsKey("spParams")) {
			Object spParamsO = params.get("spParams");
			if (spParamsO instanceof String) {
				spParams = (String) spParamsO;
			}
		}
		RimStatisticsUtil.onEventWithValue("#startOCRIdcard", "" + sideWanted);
		Intent intent = new Intent(context, OCRIDCardDetectionActivity.class);
		intent.putExtra("side", sideWanted);
		intent.putExtra("check", check);
		intent.putExtra("spParams", spParams);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void callBackResult(Context context, int retCode, HashMap data) {
		String resultStr = "";
		if (data != null) {
			resultStr = (String) data.get("result");
		}
		// Statistics are sent first with the code and raw result string, for failures as well as
		// successes.
		List<String> value = new ArrayList<String>();
		value.add(retCode + "");
		value.add(resultStr);
		RimStatisticsUtil.onEventWithValues("#callbackOCRIdcard", value);
		RimStatisticsUtil.getInstance().triggerSending();

		if (data != null) {
			// retCode is added to the map so the listener can read it from the data too.
			data.put("retCode", retCode);
		}
		// A zero code with null data, or with a null result under noEdit, delivers nothing and
		// leaves the listener set.
		if (retCode == 0) {
			if (data != null) {
				// With noEdit 1 the result skips the edit screen and goes out wrapped as {"scan":
				// result}; if the string is not valid JSON the result becomes "{}".
				if (noEdit == 1) {
					JSONObject json = new JSONObject();
					Log.i(TAG, "callBackResult: " + resultStr);
					if (resultStr != null) {
						try {
							json.put("scan", new JSONObject(resultStr));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						data.put("result", json.toString());
						callBackFinalResult(retCode, data);
					}

				} else {
					// The edit screen gets the saved settings, and the listener stays stored for a
					// later final result.
					IDDetectEditActivity.startIDCardEDIT(context, resultStr, needServerValidate, sideWanted, spParams);
				}
			}
		}else {
			// Nonzero codes go straight to the listener, which is then cleared so it is called at
			// most once.
			if (listener != null) {
				listener.onResult(retCode, data);
			}
			listener = null;
		}
	}

	public void callBackFinalResult(int retCode, HashMap data) {
		if (data != null) {
			data.put("retCode", retCode);
		}
		// Clearing the listener after delivery means a repeated call reaches no one.
		if (listener != null) {
			listener.onResult(retCode, data);
		}
		listener = null;
	}
}
