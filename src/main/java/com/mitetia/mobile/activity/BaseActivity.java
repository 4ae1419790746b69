/*
 * Shared activity base: the first onCreate in the process adds the Android log adapter to Logger,
 * each activity gets its own Preference, work can be sent to the background executor, and an
 * activity destroyed with exit set cancels all background work.
 */
package com.mitetia.mobile.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import com.mitetia.mobile.util.BackgroundExecutor;
import com.mitetia.mobile.util.Preference;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

public class BaseActivity extends Activity {

    private static boolean loggerReady;

    protected Preference preference;
    /** Set when the user leaves the app, so that its destruction also ends the app's pending work. */
    protected boolean exit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static flag keeps later activities from adding a second adapter, which would print
        // each log line twice.
        if (!loggerReady) {
            Logger.addLogAdapter(new AndroidLogAdapter());
            loggerReady = true;
        }
        preference = new Preference(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exit) {
            BackgroundExecutor.cancelAll();
        }
    }

    protected void runOnWorkThread(Runnable runnable) {
        BackgroundExecutor.execute(runnable);
    }

    protected void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
