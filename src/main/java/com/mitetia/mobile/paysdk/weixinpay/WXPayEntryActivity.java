/*
 * Receives WeChat payment results and passes them to the callback of the current WeixinPay
 * instance. The API handle is created with the app id of the last parsed order. WeixinPay.create
 * must have run before this, or getInstance throws NullPointerException. onNewIntent reuses the
 * same handle for later deliveries.
 */
package com.mitetia.mobile.paysdk.weixinpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	api = WXAPIFactory.createWXAPI(this, WeixinPay.getInstance().getAppId());
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Results are dropped silently when no WeixinPay exists or it has no callback, and only
		// pay-type responses are handled.
		if (WeixinPay.isCreated() && WeixinPay.getInstance().callback != null) {
			if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					String order = WeixinPay.getInstance().getOrderString();
					// The success payload is the stored order re-serialized by
					// TradeOrder.toString, not data from the response.
					WeixinPay.getInstance().callback.onPaySuccess(order);
					finish();
				} else {
					String errorMessage = resp.errStr;
					// Text supplied by the SDK wins. Otherwise the code picks the message: a
					// communication error gives the configuration message, a user cancel gives the
					// cancel message, and any other code gives the unknown-error message. The
					// numeric code is passed on as a string.
					if (TextUtils.isEmpty(errorMessage)) {
						switch (resp.errCode) {
							case BaseResp.ErrCode.ERR_COMM: {
								errorMessage = "支付失败，请检查配置";
							}
							break;

							case BaseResp.ErrCode.ERR_USER_CANCEL: {
								errorMessage = "用户取消";
							}
							break;

							default:
								errorMessage = "未知错误";
								break;
						}
					}
					WeixinPay.getInstance().callback.onPayFailed(String.valueOf(resp.errCode), errorMessage);
				}
			}
		}
	}
}
