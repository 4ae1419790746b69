/*
 * Starts a WeChat app payment from a JSON order string and keeps the single live instance that the
 * entry activity reads back. pay() parses the order into a TradeOrder, creates an API handle for
 * its app id, and sends a PayReq only when the installed WeChat supports payment. The parsed order
 * stays on the instance so the entry activity can look up the app id and serialize the order for
 * the success callback.
 */
package com.mitetia.mobile.paysdk.weixinpay;

import android.content.Context;

import com.mitetia.mobile.paysdk.BasePay;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinPay extends BasePay {
	private static WeixinPay instance;
	
	private IWXAPI api;
	
	private TradeOrder order = new TradeOrder();
	
    private WeixinPay(Context context, PayCallBack callback) {
        super(context);
        this.callback = callback;
    }
    
    private WeixinPay(Context context) {
        this(context, null);
    }
    
    /**
     * Each call replaces the shared instance, so the entry activity only ever reports to the
     * callback of the most recent create.
     */
    public static WeixinPay create(Context context, PayCallBack callback) {
    	instance = new WeixinPay(context, callback);
    	return instance;
    }
    
    public static WeixinPay getInstance() {
    	// Code that may run before create should check isCreated first.
    	if (instance == null) throw new NullPointerException("WeixinPay.create should be called first");
    	return instance;
    }

    public static boolean isCreated() {
        return instance != null;
    }
	
    /**
     * Needs pay() to have set api and parsed the order first.
     */
    private void sendPayReq() {
    	PayReq req = new PayReq();
    	req.appId = order.appid;		// 应用id
    	req.partnerId = order.partnerid; // 商户号
    	req.prepayId = order.prepayid; // 预支付码
    	req.nonceStr = order.noncestr; // 随机字符串
    	req.timeStamp = order.timestamp; // 时间戳
    	req.packageValue = order.packageValue; // 扩展字段
    	req.sign = order.sign; // 签名
    	api.sendReq(req);
    }
    
    /**
     * A fresh TradeOrder keeps fields from an earlier order out. getString throws on a missing
     * key, so fields already read stay set, that one and all later ones stay null, and the error
     * is only logged.
     */
    public void parseOrder(String data) {
    	order = new TradeOrder();
    	try {
			JSONObject obj = new JSONObject(data);
			
		   	order.appid = obj.getString("appid");
	    	order.prepayid = obj.getString("prepayid");
	    	order.noncestr = obj.getString("noncestr");
	    	// The JSON key "package" maps to packageValue because package is a Java keyword.
	    	order.packageValue = obj.getString("package");
	    	order.timestamp = obj.getString("timestamp");
	    	order.partnerid = obj.getString("partnerid");
	    	order.sign = obj.getString("sign");
		} catch (JSONException e) {
			Logger.e(e.getMessage());
		}
    }
    
    /**
     * api must be non-null, which pay() ensures before calling this.
     */
    public boolean isPaySupported() {
        return api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }
    
    public String getAppId() {
        return isCreated() ? order.appid : null;
    }
    
    public String getOrderString() {
        return isCreated() ? order.toString() : null;
    }
    
    @Override
    public void pay(String data) {
        parseOrder(data);
        
        // A new handle is made for each payment with that order's app id; if parsing failed early,
        // the id is null.
        api = WXAPIFactory.createWXAPI(context, order.appid);

        // When payment is unsupported nothing is sent and the callback is not invoked.
        if (isPaySupported()) {
            api.registerApp(order.appid);
            sendPayReq();
        }
    }
    
    public class TradeOrder {
    	String appid;
    	String prepayid;
    	String noncestr;
    	String packageValue;
    	String timestamp;
    	String partnerid;
    	String sign;
    	
    	@Override
    	public String toString() {
    		// Keys come out in a fixed order and values are inserted unescaped, so a null field
    		// prints as "null" in quotes, for example {"appid":"a",...,"timestamp":"null"}.
    		StringBuilder sb = new StringBuilder();
    		sb.append("{\"")
    		  .append("appid").append("\":\"").append(this.appid).append("\",\"")
    		  .append("noncestr").append("\":\"").append(this.noncestr).append("\",\"")
    		  .append("package").append("\":\"").append(this.packageValue).append("\",\"")
    		  .append("partnerid").append("\":\"").append(this.partnerid).append("\",\"")
    		  .append("prepayid").append("\":\"").append(this.prepayid).append("\",\"")
    		  .append("sign").append("\":\"").append(this.sign).append("\",\"")
    		  .append("timestamp").append("\":\"").append(this.timestamp).append("\"")
    		  .append("}")
    		  .append("");
		    return sb.toString();
       	}
    }
}
