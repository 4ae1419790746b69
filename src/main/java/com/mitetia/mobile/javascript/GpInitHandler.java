/*
 * Prepares the printer bridge and reports the connection state to the page. Each handle call
 * checks location and Bluetooth permissions and requests any that are missing. On first use it
 * registers a receiver for connection-state broadcasts. It then sends the current state of the
 * manager at index id to the page by running setConnectState in the WebView. The receiver maps
 * later state broadcasts to the same localized strings and sends them through the same callbackJs
 * path.
 */
package com.mitetia.mobile.javascript;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mitetia.mobile.R;
import com.mitetia.mobile.view.FsWebView;
import com.ralvatix.App;
import com.ralvatix.DeviceConnFactoryManager;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

public class GpInitHandler extends AbstractJavascriptHandler {

    /**
     * Static, so the connect, print and image-print handlers all read the same manager index.
     */
    public static int id = 0;
    /**
     * This request code tags the permission request made in requestPermission.
     */
    private static final int REQUEST_CODE = 0x04;
    /**
     * Guards registration so repeated handle calls on this instance register the receiver only
     * once.
     */
    private boolean isInit = false;
    private FsWebView webView;

    public GpInitHandler(Context context, FsWebView webView) {
        super(context);
        this.webView = webView;
    }

    /**
     * checkPermission clears and rebuilds this list on each call, so it holds only the permissions
     * not yet granted.
     */
    ArrayList<String> pendingPermissions = new ArrayList<>();
    private String[] permissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BLUETOOTH",
    };

    @Override
    public void handle(String params, AbstractCallback callback) {
        // requestPermissions does not wait for the user's answer, so the state below is reported
        // whatever the user chooses.
        checkPermission();
        requestPermission();

        if(!isInit){
            App.setContext(context);
            IntentFilter intentFilter = new IntentFilter(DeviceConnFactoryManager.ACTION_CONN_STATE);
            context.registerReceiver(receiver, intentFilter);
            isInit = true;
        }

        // The state defaults to disconnected and switches to connected only when the manager
        // exists and reports a connection.
        String stateString = context.getString(R.string.str_conn_state_disconnect);
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null
                && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            stateString = context.getString(R.string.str_conn_state_connected);
        }
        callbackJs(stateString);
    }

    private void checkPermission() {
        pendingPermissions.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission((Activity) context, permission) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(permission);
            }
        }
    }

    private void requestPermission() {
        if (pendingPermissions.size() > 0) {
            // The array is sized to the list so that toArray fills this array rather than
            // allocating a new one.
            String[] permissions = new String[pendingPermissions.size()];
            ActivityCompat.requestPermissions((Activity) context,
                    pendingPermissions.toArray(permissions), REQUEST_CODE);
        }
    }

    private void callbackJs(String stateString) {
        // Builds a javascript: URL that calls the page's setConnectState function with the state
        // text as a quoted argument.
        final String js = String.format("javascript:setConnectState('%s');", stateString);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebView methods must be called on the UI thread, so the load is posted through
                // runOnUiThread.
                webView.loadUrl(js);
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateString = "";
            switch (action) {
                case DeviceConnFactoryManager.ACTION_CONN_STATE:
                    final int type = intent.getIntExtra(DeviceConnFactoryManager.STATE, -1);
                    final int deviceId = intent.getIntExtra("", -1);
                    switch (type) {
                        case DeviceConnFactoryManager.CONN_STATE_CONNECTED:
                            stateString = context.getString(R.string.str_conn_state_connected);
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_CONNECTING:
                            stateString = context.getString(R.string.str_conn_state_connecting);
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_DISCONNECT:
                            // A disconnect is reported only when it is for the tracked index. For
                            // any other device, stateString stays empty and nothing is sent.
                            if (id == deviceId) {
                                stateString = context.getString(R.string.str_conn_state_disconnect);
                            }
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_FAILED:
                            // A failed connection shows a toast and also reports disconnected to
                            // the page.
                            toast(context.getString(R.string.str_conn_fail));
                            stateString = context.getString(R.string.str_conn_state_disconnect);
                            break;
                        default:
                            break;
                    }
                    break;
                case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                    break;
                default:
                    break;
            }
            Logger.d(stateString);
            // A broadcast that names no state (another device, USB detach) leaves the page's state.
            if (!stateString.isEmpty()) callbackJs(stateString);
        }
    };
}
