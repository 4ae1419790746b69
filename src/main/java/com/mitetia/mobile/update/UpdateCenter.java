/*
 * Fetches a remote version file in the background, compares it with the installed app, and drives
 * download and installation of a newer APK. checkUpdate runs CheckUpdateTask through the shared
 * FsClient. With a caller callback the result is just handed over; otherwise a dialog offers the
 * update when it is newer. Confirming shows a progress dialog that starts DownloadService.
 * updateProgress and installAPk act on that same dialog through the shared instance, so
 * startDownload must have run first.
 */
package com.mitetia.mobile.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.mitetia.mobile.network.FsClient;
import com.mitetia.mobile.network.Response;
import com.mitetia.mobile.util.AppUtils;
import com.mitetia.mobile.util.StorageUtils;
import com.mitetia.mobile.view.CustomDialog;
import com.mitetia.mobile.view.ProgressDialog;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;

/**
 * 更新模块的管理功能：检查更新，下载更新，执行更新
 */
public class UpdateCenter{

    /**
     * Read when the task finishes, not when it starts, so a later checkUpdate call changes which
     * path a still-running task takes.
     */
    private CheckUpdateCallback callback;
    ProgressDialog progressDialog;

    private Context context;
    private static UpdateCenter instance;

    public static UpdateCenter getInstance() {
        return instance;
    }
    /**
     * Keeps one instance but rebinds it to the given context each time; dialogs and checkUpdate
     * cast that context to Activity.
     */
    public static UpdateCenter getInstance(Context context) {
        if(instance==null)instance=new UpdateCenter(context);
        instance.context=context;
        return instance;
    }
    public UpdateCenter(Context context){
        this.context=context;
    }

    public void checkUpdate() {
        // Clearing the callback selects the built-in dialog path in onPostExecute.
        callback = null;
        // 页面已在关闭时不再检查更新
        if(!((Activity)context).isFinishing()) new CheckUpdateTask(context).execute();
    }

    public void checkUpdate(CheckUpdateCallback callback) {
        this.callback = callback;
        new CheckUpdateTask(context).execute();
    }

    public class CheckUpdateTask extends AsyncTask<Void, Void, UpdateInfo> {
        private Context context;
        CheckUpdateTask(Context context){
            this.context=context;
        }

        @Override
        protected UpdateInfo doInBackground(Void... params) {
            UpdateInfo updateInfo = null;

            // The timestamp makes each URL unique, so the configured HTTP cache never serves an
            // old version file.
            String url = "https://app.example/appres/apk/version.json?v=" + System.currentTimeMillis();
            // Runs synchronously on the background thread; the address is absolute, so no base URL
            // is prepended.
            Response<UpdateInfo> response = FsClient.getInstance().url(url).get().makeCall(UpdateInfo.class).execute();

            // On failure null is returned and onPostExecute does nothing.
            if (response.isSuccess()) {
                updateInfo = response.getResult();
            } else {
                Logger.e("检查更新失败!" + response.getError().toString());
            }
            return updateInfo;
        }

        @Override
        protected void onPostExecute(final UpdateInfo updateInfo) {
            if (updateInfo != null) {
                if (callback != null) {
                    callback.onFinish(updateInfo);
                } else {
                    // 获取新版信息中的版本名和版本号
                    String newVersionName = updateInfo.getVersionName();
                    int newVersionCode = updateInfo.getVersionCode();
                    // 获取应用程序当前版本的版本名和版本号
                    String curVersionName = AppUtils.getVersionName(context);
                    int curVersionCode = AppUtils.getVersionCode(context);

                    // 比较版本号,如果有新版本
                    if (compareVersion(newVersionName, curVersionName) > 0 || ((compareVersion(newVersionName, curVersionName) == 0) && (newVersionCode > curVersionCode))) {
                        // 弹出更新对话框：非强制更新，提供取消按钮；强制更新，则取消按钮被屏蔽
                        CustomDialog.show((Activity)context, "升级提示", updateInfo.getUpdateMessage(), !updateInfo.isForce(), "取消", "更新", !updateInfo.isForce(), new CustomDialog.SimpleCustomDialogListener() {
                            @Override
                            public void onClickConfirm() {
                                startDownload(updateInfo);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * 按数字逐段比较版本名（1.10.0 高于 1.9.0）；非数字的段按字符串比较
     */
    private static int compareVersion(String a, String b) {
        String[] as = a.split("\\."), bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            // A missing segment counts as "0", so "1.2" equals "1.2.0".
            String x = i < as.length ? as[i] : "0", y = i < bs.length ? bs[i] : "0";
            // Two digit-only segments compare as numbers, so 9 < 10 for "1.9" against "1.10".
            // Otherwise String.compareTo applies, so "2a" ranks above "10" because '2' > '1'.
            int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }

    public void startDownload(final UpdateInfo updateInfo){
        progressDialog=new ProgressDialog(context);
        progressDialog.setOnProgressDialogListener(new ProgressDialog.ProgressDialogListener() {
            @Override
            public void onShow() {
                // The service starts only once the dialog is showing, so progress reports have a
                // dialog to update.
                Intent intent=new Intent(context.getApplicationContext(),DownloadService.class);
                intent.putExtra("updateInfo",updateInfo);
                context.startService(intent);
            }

            @Override
            public void onCancel() {
                // Cancelling stops the download service and closes the dialog.
                Intent intent=new Intent(context.getApplicationContext(),DownloadService.class);
                context.stopService(intent);
                progressDialog.cancel();
            }
        });
        // A forced update hides the cancel button.
        progressDialog.setShowCancel(!updateInfo.isForce());
        progressDialog.show();
        progressDialog.updateProgress(0);
    }
    public void updateProgress(int percent){
        progressDialog.updateProgress(percent);
        // Reaching 100 closes the dialog on its own.
        if(percent==100)progressDialog.cancel();
    }

    public static File getLocalFile(Context context, String url) {
        // The file name is the part after the last '/', for example ".../apk/app-2.apk" becomes
        // "app-2.apk" in the cache directory. A URL with no slash gives lastIndexOf -1, so the
        // whole string is used.
        return new File(StorageUtils.getCacheDirectory(context), url.substring(url.lastIndexOf("/") + 1, url.length()));
    }

    /**
     * 安装APK
     * @param context
     * @param file 将要安装的目标APK
     */
    public static void installAPk(Context context, File file) {
        // Needs startDownload to have run on the shared instance, since it dismisses that progress
        // dialog.
        getInstance().progressDialog.dismiss();
        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
        	new ProcessBuilder("chmod", "644", file.toString()).start();
        	
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

              // The authority must match a provider declared in the app manifest, or getUriForFile
              // throws.
              Uri contentUri = FileProvider.getUriForFile(context, "com.mitetia.mobile.ynsw.provider", file);
              intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        	} else {
              Uri contentUri = Uri.fromFile(file);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        	}

            context.startActivity(intent);
        } catch (IOException e) {
            Logger.e(e, "安装apk失败!");
        }
    }
 
    public interface CheckUpdateCallback {
        void onFinish(UpdateInfo updateInfo);
    }
}
