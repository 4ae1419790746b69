package com.landevio.sdk.mpbasecore.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * SDK工具类
 */
public class MPUtils {
    private static final String TAG = "MPUtils";
    /** The SDK's saved settings (server ip, port, ...). */
    public static final String PREF_NAME = "mp_sdk_settings";

    /** The SDK's folder on external storage, ending in a separator. */
    public static String getSDKRootDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "landevio" + File.separator;
    }

    /** The id of resource {@code name} of {@code type} in the R class of package {@code pkg}; 0 if absent. */
    public static int getIdByName(String pkg, String type, String name) {
        try {
            Class<?> clazz = Class.forName(pkg + ".R$" + type);
            return clazz.getField(name).getInt(null);
        } catch (Exception e) {
            MPLog.e(TAG, "getIdByName->" + pkg + ":" + type + "/" + name + " " + e);
            return 0;
        }
    }

    /** A saved setting; empty when it was never saved. */
    public static String readKey(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
