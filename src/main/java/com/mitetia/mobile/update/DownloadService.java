package com.mitetia.mobile.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mitetia.mobile.network.OkClient;
import com.mitetia.mobile.util.MainThreadExecutor;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the new APK, reports whole percents to UpdateCenter and hands the file to the
 * installer. Stopping the service stops the download.
 */
public class DownloadService extends Service {

    private volatile Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final UpdateInfo updateInfo = intent == null ? null : (UpdateInfo) intent.getSerializableExtra("updateInfo");
        if (updateInfo == null || worker != null) {
            return START_NOT_STICKY;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(updateInfo);
            }
        });
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Thread running = worker;
        worker = null;
        if (running != null) running.interrupt();
        super.onDestroy();
    }

    private void download(UpdateInfo updateInfo) {
        final File file = UpdateCenter.getLocalFile(this, updateInfo.getApkUrl());
        Request request = new Request.Builder().url(updateInfo.getApkUrl()).build();
        try (Response response = OkClient.newBuilder().build().newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            ResponseBody body = response.body();
            long total = body.contentLength();
            long done = 0;
            int reported = -1;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("download cancelled");
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != reported && percent < 100) {
                        reported = percent;
                        report(percent);
                    }
                }
            }
            report(100);
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    UpdateCenter.installAPk(DownloadService.this, file);
                    stopSelf();
                }
            });
        } catch (IOException e) {
            Logger.e(e, "download failed");
            file.delete();
        }
    }

    private void report(final int percent) {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                UpdateCenter.getInstance().updateProgress(percent);
            }
        });
    }
}
