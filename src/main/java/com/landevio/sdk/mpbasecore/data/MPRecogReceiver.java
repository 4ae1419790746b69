/*
 * Starts MPRecogService each time its broadcast arrives; MPRecogService schedules that broadcast
 * with AlarmManager, so the two form a repeating upload cycle.
 */
package com.landevio.sdk.mpbasecore.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landevio.sdk.mpbasecore.util.MPLog;

public class MPRecogReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MPLog.d("tag", "MPRecogReceiver ==> onReceive");
        Intent i = new Intent(context, MPRecogService.class);
        context.startService(i);
    }
}
