/*
 * Handles device licensing. isDeviceRegisted looks for license.lic first among the app's bundled
 * assets and then in a per-package folder under the SDK root directory. devicesRegister posts
 * device details to the auth server, and getLicenseFile asks the server for a license and
 * downloads it into that same folder. Both network calls build an MPBaseRequestParm with a numeric
 * request type and an MPBaseDevice, post it through MPBaseOperateTools and copy the code and
 * message into an MPAuthorityResponse. getLicPath keeps the lookup location and the download
 * target the same.
 */
package com.landevio.sdk.mpbasecore.auth;

import android.content.Context;
import android.os.Build;

import com.landevio.sdk.mpbasecore.util.MPLog;
import com.landevio.sdk.mpbasecore.util.MPNetUtil;
import com.landevio.sdk.mpbasecore.util.MPUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 设备授权
 */

public class MPAuthorityOnline {


    private static String DEFAULT_AUTH_IP = "203.0.113.10";
    private static String DEFAULT_AUTH_PORT = "10006";

    /**
     * 判断设备是否注册,licence文件是否存在
     *
     * @return true 设备已注册
     * false 设备未注册
     */
    public static boolean isDeviceRegisted(Context ctx) {

        /* 优先判断assets目录下是否只存在文件 */
        try {
            // AssetManager.open either returns a stream or throws IOException, so a missing
            // bundled file falls through to the file check below.
            InputStream ins = ctx.getAssets().open("mp_license/license.lic");
            if (ins != null) {
                ins.close();
                return true;
            }

        } catch (IOException exc) {
            MPLog.i("auth", "license.lic not exist");
        }

        /* assets目录下没有授权文件，检查license.lic文件是否存在 */
        String localFileDir = getLicPath(ctx.getPackageName());
        File licenseLicFile = new File(localFileDir, "license.lic");
        return licenseLicFile.exists();

    }

    /**
     * 设备注册
     */
    public static MPAuthorityResponse devicesRegister(MPAuthorityRequest paramRequest) {
        MPBaseRequestParm mRequestParam = new MPBaseRequestParm();
        MPBaseDevice mDevice = new MPBaseDevice();
        mRequestParam.type = 9;
        mRequestParam.ip = paramRequest.ip;
        mRequestParam.port = paramRequest.port;
        mDevice.businessCode = paramRequest.businessCode;
        mDevice.deviceCode = paramRequest.deviceCode;
        mDevice.location = paramRequest.location;
        mDevice.macNo = MPNetUtil.getLocalMacAddressFromIp();
        mDevice.deviceIp = MPNetUtil.getLocalIpAddress();
        mRequestParam.device = mDevice;
        MPBaseResponse mBaseResp = MPBaseOperateTools.doPostRequest(mRequestParam);
        MPAuthorityResponse mAuthorityResponse = new MPAuthorityResponse();
        mAuthorityResponse.code = mBaseResp.code;
        mAuthorityResponse.msg = mBaseResp.msg;
        return mAuthorityResponse;
    }

    /**
     * 根据设备唯一码返回授权文件
     */
    public static MPAuthorityResponse getLicenseFile(MPAuthorityRequest paramRequest) {
        MPBaseRequestParm mRequestParm = new MPBaseRequestParm();
        MPBaseDevice mDevice = new MPBaseDevice();
        mRequestParm.type = 16;
        mRequestParm.ip = paramRequest.ip;
        mRequestParm.port = paramRequest.port;
        mDevice.invalidDate = paramRequest.invalidDate;
        mDevice.appPackageName = paramRequest.appPackageName;
        mDevice.macNo = MPNetUtil.getLocalMacAddressFromIp();
        // The identifier sent is the plain concatenation of serial, model and brand, with no
        // separator between them.
        mDevice.macList = Build.SERIAL + Build.MODEL + Build.BRAND;
        mDevice.projectId = paramRequest.projectId;
        mDevice.deviceType = "02";
        mRequestParm.device = mDevice;
        MPAuthorityResponse mAuthorityResponse = new MPAuthorityResponse();
        MPBaseResponse mBaseResp = MPBaseOperateTools.doPostRequest(mRequestParm);
        mAuthorityResponse.code = mBaseResp.code;
        mAuthorityResponse.msg = mBaseResp.msg;
        // Only code "000" leads to a download. Any other code, or a failed download, returns null,
        // so the server's code and message do not reach the caller.
        if ("000".equals(mBaseResp.code)) {
            MPLog.d("Auth", mBaseResp.msg + ", code:" + mBaseResp.code);
            boolean isSuccess = MPBaseOperateTools.downLoadData("http://" + paramRequest.ip + ":" + paramRequest.port + "/"
                            + mBaseResp.licFilePath,
                    getLicPath(paramRequest.appPackageName) + "/license.lic");
            if (isSuccess) {
                return mAuthorityResponse;
            }
        }
        return null;
    }

    private static String getLicPath(String appPackage) {
        String path = MPUtils.getSDKRootDir();
        // The package name is appended only when the root path does not already contain it. For
        // example, root /r with package a.b gives /r/a.b, while a root that already contains a.b
        // is used as is.
        if (!path.contains(appPackage)) {
            path += File.separator + appPackage;
        }
        return path;
    }

}
