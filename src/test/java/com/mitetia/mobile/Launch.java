/*
 * Prints rather than asserts: the launcher activity's class name, the URL its web view last
 * loaded, the open dialog's class with the start of its text, and the latest toast. The first
 * activity that resolves for the launcher intent is the one started.
 */
package com.mitetia.mobile;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: resolves the launcher activity from the manifest's MAIN/LAUNCHER
 * intent, starts it in Robolectric, lets the main looper settle and prints what the screen shows.
 * Run with {@code mvn -q test -Dtest=Launch} (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Takes the first match; a manifest declaring no launcher activity makes get(0) throw.
        String name = found.get(0).activityInfo.name;
        System.out.println("launcher activity: " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setClassName makes the intent explicit, so the activity receives the same intent that
        // resolved it.
        Activity activity = Robolectric.buildActivity(type, launcher.setClassName(app, name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        android.webkit.WebView webView = activity.findViewById(R.id.web_fswebview);
        System.out.println("web view loaded: " + shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView text = dialog.findViewById(R.id.privacy_dialog_text);
            // Only the first 40 characters of the dialog text are printed; substring(0, 40) throws
            // on shorter text.
            System.out.println("open dialog: " + dialog.getClass().getSimpleName()
                    + (text == null ? "" : " \"" + text.getText().toString().substring(0, 40) + "…\""));
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
