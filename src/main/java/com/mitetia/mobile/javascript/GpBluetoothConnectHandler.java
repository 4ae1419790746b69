/*
 * Lets the page pick a Bluetooth printer and connect to it. handle opens the BluetoothDeviceList
 * activity through RxActivityResult and routes its result to onCompleteActivityResult. On an OK
 * result, any open port at index GpInitHandler.id is closed, a Bluetooth connection manager is
 * built with that id for the chosen address, and that manager's port is opened on a ThreadPool
 * task. The print handlers read the same index.
 */
package com.mitetia.mobile.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralvatix.BluetoothDeviceList;
import com.ralvatix.DeviceConnFactoryManager;
import com.ralvatix.ThreadPool;

import rx_activity_result2.RxActivityResult;

public class GpBluetoothConnectHandler extends AbstractJavascriptHandler {

    private ThreadPool threadPool;

    public GpBluetoothConnectHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(String params, AbstractCallback callback) {
        Intent intent = new Intent(context, BluetoothDeviceList.class);
        RxActivityResult.on((Activity) context)
                .startIntent(intent)
                .subscribe(result -> {
                    onCompleteActivityResult(result.resultCode(), result.data());
                });
    }

    public void onCompleteActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The old port is closed first so its reader and port do not stay open when the slot
            // is given a new connection.
            closeport();
            // BluetoothDeviceList puts the chosen device address in this extra on its result.
            String address = data.getStringExtra("address");
            new DeviceConnFactoryManager.Build()
                    .setId(GpInitHandler.id)
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    .setMacAddress(address)
                    .build();
            threadPool = ThreadPool.getInstantiation();
            // openPort runs on a pool thread rather than on the thread that delivered the activity
            // result.
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id].openPort();
                }
            });
        }
    }

    /**
     * Does nothing unless both the manager and its port exist. It cancels the reader before
     * closing the port, then sets mPort to null so later checks see no port.
     */
    private void closeport() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id] != null
                && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id].mPort != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id].reader.cancel();
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id].mPort.closePort();
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id].mPort = null;
        }
    }
}
