package com.mitetia.mobile.javascript;

import android.content.Context;
import android.widget.Toast;

import com.mitetia.mobile.util.MainThreadExecutor;

import org.json.JSONException;

/**
 * One job that the page can ask for by name through JavascriptBridge.
 */
public abstract class AbstractJavascriptHandler {
    protected Context context;

    public AbstractJavascriptHandler(Context context) {
        this.context = context;
    }

    public abstract void handle(String params, AbstractCallback callback) throws JSONException;

    /** Shows a toast on the main thread, whichever thread asks. */
    protected void toast(final String message) {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
