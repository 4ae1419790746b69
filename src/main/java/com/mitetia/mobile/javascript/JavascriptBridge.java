/*
 * Routes page calls to native handlers by name: the constructor registers a fixed set of handlers
 * and exposes this object to the page, callHandler looks the handler up and runs it on the UI
 * thread, and the handler's callback turns its result into a script call back into the page.
 */
package com.mitetia.mobile.javascript;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mitetia.mobile.view.FsWebView;
import com.orhanobut.logger.Logger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Joins the page to the native handlers through one JavaScript interface. The page calls
 * {@code window.<name>.callHandler(handlerName, paramsJson, callbackName)}; the handler's answer
 * runs {@code callbackName(answer)} in the page.
 */
public class JavascriptBridge {
    public static final String DEFAULT_NAME = "FsJsBridge";

    private final Activity activity;
    private final FsWebView webView;
    private final Map<String, AbstractJavascriptHandler> handlers = new HashMap<>();

    /**
     * @param name the interface's name in the page; null gives {@link #DEFAULT_NAME}
     */
    public JavascriptBridge(Activity activity, FsWebView webView, String name) {
        this.activity = activity;
        this.webView = webView;
        handlers.put("alipay", new AlipayHandler(activity));
        handlers.put("alipayUserCertify", new AlipayUserCertifyHandler(activity));
        handlers.put("gpInit", new GpInitHandler(activity, webView));
        handlers.put("gpBluetoothConnect", new GpBluetoothConnectHandler(activity));
        handlers.put("gpPrint", new GpPrint(activity));
        handlers.put("gpPrintImage", new GpPrintImage(activity));
        webView.addJavascriptInterface(this, name == null ? DEFAULT_NAME : name);
    }

    @JavascriptInterface
    public void callHandler(final String handlerName, final String params, final String callbackName) {
        final AbstractJavascriptHandler handler = handlers.get(handlerName);
        // An unknown name is only logged; the page's callback is never called.
        if (handler == null) {
            Logger.e("no JavaScript handler named " + handlerName);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.handle(params, new AbstractCallback() {
                        @Override
                        public void callback(String result) {
                            answerPage(callbackName, result);
                        }
                    });
                } catch (Exception e) {
                    // Any exception, JSONException included, is logged and swallowed, so the page
                    // gets no answer.
                    Logger.e(e, "JavaScript handler " + handlerName + " failed");
                }
            }
        });
    }

    private void answerPage(String callbackName, String result) {
        if (callbackName == null || callbackName.isEmpty()) return;
        // JSONObject.quote makes the result a quoted, escaped script string: result {"a":1} gives
        // cb("{\"a\":1}"), so the page receives text, not an object.
        final String js = "javascript:" + callbackName + "(" + JSONObject.quote(result) + ");";
        // loadUrl must run on the UI thread, and a handler may call back from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
    }
}
