/*
 * Uploads stored records to a server and deletes each one the server accepts, then sets an alarm
 * that brings the service back through MPRecogReceiver ten minutes later. Each start rebuilds the
 * request parameters from the saved ip and port keys, falling back to the built-in defaults, and
 * runs the upload on an AsyncTask.
 */
package com.landevio.sdk.mpbasecore.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.landevio.sdk.mpbasecore.auth.MPBaseOperateTools;
import com.landevio.sdk.mpbasecore.util.MPNetUtil;
import com.landevio.sdk.mpbasecore.util.MPUtils;

import java.util.List;

public class MPRecogService extends Service {


    private static final String TAG = "MPRecogService";

    private static final boolean DEBUG_SWICH = false;
    private static final  String SERVER_IP =  "203.0.113.43";
    private static final  String SERVER_PORT =  "1010";
    private static final String PREF_KEY_IP = "serverIp";
    private static final String PREF_KEY_PORT = "serverPort";
    /**
     * 10 × 60 × 1000 = 600000 ms, the delay between runs.
     */
    private static final int UPLOAD_TIME = 10 * 60 * 1000;
    private MPDataRequestParm mRequestParm;
    private String mStatusUrl;
    /**
     * Static, so every task instance shares it; a task that finds it true returns without
     * uploading.
     */
    private static boolean isUpLoading = false;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mRequestParm = new MPDataRequestParm();

        String ip = MPUtils.readKey(getApplicationContext(), PREF_KEY_IP);
        if (TextUtils.isEmpty(ip)) {
            ip = SERVER_IP;
        }
        String port = MPUtils.readKey(getApplicationContext(), PREF_KEY_PORT);
        if (TextUtils.isEmpty(port)) {
            port = SERVER_PORT;
        }
        mRequestParm.ip = ip;
        mRequestParm.port = port;
        mRequestParm.packageName = getApplicationContext().getPackageName();
        mRequestParm.systemType = "android " + Build.MODEL + " " + Build.VERSION.RELEASE;
        mRequestParm.type = MPBaseOperateTools.FLAG_API_BACK_LOAD_DATA;
        mStatusUrl = "http://" + ip + ":" + port + "/home";
        // The upload runs off the main thread while the alarm below is set at once, so the next
        // run is scheduled even if this one is still going.
        new UploadRecordTask().execute();

        // schedule the next upload run through MPRecogReceiver
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        long triggerAtTime = SystemClock.elapsedRealtime() + UPLOAD_TIME;
        Intent i = new Intent(this, MPRecogReceiver.class);
        // Request code 0 and the same intent give the same PendingIntent each time, so each set
        // replaces the pending alarm rather than adding one.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device to
        // deliver the broadcast.
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pi);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag so that a run stopped while it was set does not block later runs.
        isUpLoading = false;
    }

    private class UploadRecordTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // No upload is tried when the server probe fails or another run has the flag set.
            boolean states = MPNetUtil.isConnToServer(mStatusUrl);
            if (!states || isUpLoading) {
                return null;
            }
            List<MPDataInfo> dataInfos = MPDataProvider.queryAll(getApplicationContext(), null, null);
            if (dataInfos.size() == 0) {
                return null;
            }
            for (MPDataInfo dataInfo : dataInfos) {
                isUpLoading = true;
                mRequestParm.dataInfo = dataInfo;
                // Only a response code of "000" deletes the record; any other result leaves it
                // stored for the next run. The same request object is reused, with only dataInfo
                // changed per record.
                if ("000".equals(MPBaseOperateTools.uploadFormData(mRequestParm).code)) {
                    MPDataProvider.deleteData(getApplicationContext(), dataInfo.uid);
                }
            }
            isUpLoading = false;
            return null;
        }
    }
}
