/*
 * Runs an Alipay identity-certification flow for a page request. handle parses a name and number
 * from the parameters, shows a loading dialog, and then posts them to the certify endpoint through
 * FsClient on a background thread. The reply is handled back on the main thread, where the dialog
 * is dismissed. Depending on the reply's flag, either the verify SDK is started with the returned
 * url and certifyId, or the reply's errMsg is shown as a toast. A failed request also dismisses
 * the dialog and shows a toast.
 */
package com.mitetia.mobile.javascript;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alipay.mobile.android.verify.sdk.ServiceFactory;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;
import com.mitetia.mobile.network.FsClient;
import com.mitetia.mobile.network.Response;
import com.mitetia.mobile.util.BackgroundExecutor;
import com.mitetia.mobile.util.MainThreadExecutor;
import com.mitetia.mobile.view.LoadingDialog;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayUserCertifyHandler extends PayHandler {

    public AlipayUserCertifyHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(String params, AbstractCallback callback) throws JSONException {
        this.callback = callback;
        JSONObject paramsObject = new JSONObject(params);
        String certName = paramsObject.getString("");
        String certNo = paramsObject.getString("");

        LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.setText("");
        loadingDialog.show();

        // The request runs off the main thread. Every UI step after it is posted back through
        // MainThreadExecutor, because dialogs and toasts must be touched on the main thread.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = "/zfb/alipayUserCertify.do";
                Map<String, String> data = new HashMap<>();
                data.put("", "");
                data.put("certName", certName);
                data.put("certNo", certNo);
                // makeCall(Map.class) asks for the reply to be decoded into a Map, and execute
                // returns the Response on this background thread.
                Response response = FsClient.getInstance().url(url).post(data).makeCall(Map.class).execute();
                if (response.isSuccess()) {
                    // This is an unchecked cast, and the values below are read as Strings.
                    Map<String, String> result = (Map) response.getResult();
                    MainThreadExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            if ("".equals(result.get("flag"))) {
                                String url = result.get("url");
                                String certifyId = result.get("certifyId");
                                com.alibaba.fastjson.JSONObject bizParams = new com.alibaba.fastjson.JSONObject();
                                bizParams.put("url", url);
                                bizParams.put("certifyId", certifyId);
                                // The cast means the handler must be built with an Activity; any
                                // other Context throws ClassCastException here.
                                ServiceFactory.build().startService((Activity) context, bizParams, new ICallback() {
                                    @Override
                                    public void onResponse(Map<String, String> response) {
                                        // The SDK's response map is only logged, and nothing from
                                        // it is passed back to the page.
                                        Logger.d(response);
                                    }
                                });
                            } else {
                                Toast.makeText(context, result.get("errMsg"), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    // The failure path must dismiss the dialog too, or the dialog would stay on
                    // screen.
                    MainThreadExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            Toast.makeText(context, "", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

}
