/*
 * Drives WebViewActivity under Robolectric and checks, through the WebView shadow, what the screen
 * loads or posts, how it reacts when its installed clients are called, and what it does on back
 * presses, dialogs, downloads and file choosing. It also checks what it hands to other apps or to
 * the native cookie jar. Six of the eleven tests record privacy consent first through
 * agreedBefore, and the consent test starts from empty preferences. start builds a fresh activity,
 * runs its lifecycle and drains the main looper before the assertions read the shadow.
 */
package com.mitetia.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.mobile.R;
import com.mitetia.mobile.network.builtin.DefaultCookieJar;
import com.mitetia.mobile.util.FileCopyUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Config installs PostRecordingWebView for every WebView in this class, which is why
 * shadowOf(webView) can be cast to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.PostRecordingWebView.class)
public class WebViewActivityTest {
    /**
     * The URL the activity is expected to open when no deep link is given; tests append to it or
     * compare against it.
     */
    static final String PORTAL = "https://mobile.portal.example/app/assets/portal/index.html?FxAppId=YOUR_FX_APP_ID";

    /** Robolectric's WebView shadow does not record postUrl; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both stay null until postUrl is called, so a test can tell a post from a plain load.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces the platform postUrl entirely and only records its arguments, so
         * getLastLoadedUrl is not touched by a post.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * The Robolectric application, used to build intents and to reach the shared preferences the
     * activity reads.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Stores consent under "agreePrivacy" in the preferences file named after the package; commit
     * writes at once, so the value is in place before the next activity is created.
     */
    private void agreedBefore() {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("agreePrivacy", true).commit();
    }

    private WebViewActivity start(Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // Runs the tasks still queued on the paused main looper, so their effects are visible
        // before the caller reads the shadow.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private WebViewActivity start() {
        return start(new Intent(app, WebViewActivity.class));
    }

    /**
     * The activity's WebView, looked up by its layout id.
     */
    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_fswebview);
    }

    @Test
    public void getsThePortalWithItsParams() {
        Bundle params = new Bundle();
        // The space shows the encoding used: it is expected as "+", giving "&token=a+b" after the
        // portal's own query parameter.
        params.putString("token", "a b");
        WebViewActivity activity = start(new Intent(app, WebViewActivity.class).putExtra("params", params));

        assertEquals(PORTAL + "&token=a+b", shadowOf(webView(activity)).getLastLoadedUrl());
        // a secure portal page loads no plain-HTTP scripts or resources
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(activity).getSettings().getMixedContentMode());
    }

    @Test
    public void postsThePortalWhenTypeIsPost() {
        Bundle params = new Bundle();
        // The value holds a space, "&" and "=", so the expected body "token=t+1%26x%3D2" proves
        // each is encoded and the value cannot split into a second x parameter.
        params.putString("token", "t 1&x=2");
        WebViewActivity activity = start(new Intent(app, WebViewActivity.class).putExtra("params", params).putExtra("type", "post"));

        PostRecordingWebView shadow = (PostRecordingWebView) shadowOf(webView(activity));
        // The post goes to the bare portal URL; the params travel only in the body.
        assertEquals(PORTAL, shadow.postedUrl);
        assertEquals("token=t+1%26x%3D2", new String(shadow.postedData));
        // Null because the override above records the post without going through loadUrl.
        assertNull(shadow.getLastLoadedUrl());
    }

    @Test
    public void aDeepLinkWinsOverThePortal() {
        // The deep link's host differs from the portal's; the expected load keeps its path and
        // query but moves them onto the portal host.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/app/pay/result.html?order=9"));
        // setClass keeps the VIEW action and the data while targeting this activity.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent.setClass(app, WebViewActivity.class)).setup();
        WebView webView = webView(controller.get());

        assertEquals("https://mobile.portal.example/app/pay/result.html?order=9", shadowOf(webView).getLastLoadedUrl());
        // back from the camera, the gallery or the background, the page the user reached stays
        webView.loadUrl("https://mobile.portal.example/app/pay/next.html");
        // Pausing and resuming must not reload the start URL, so the last load is still the page
        // reached by hand.
        controller.pause().resume();
        assertEquals("https://mobile.portal.example/app/pay/next.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndProgressFollowsLoading() {
        WebViewActivity activity = start();
        WebView webView = webView(activity);
        View progress = activity.findViewById(R.id.web_progressbar);

        activity.findViewById(R.id.web_refresh).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // The test calls the installed clients directly, as the WebView would; a finished page
        // hides the bar and a new page start shows it again.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, PORTAL);
        assertEquals(View.GONE, progress.getVisibility());
        client.onPageStarted(webView, "https://mobile.portal.example/app/second.html", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
        // The bar does not show the raw progress: 50 is expected to display as 70.
        assertEquals(70, ((android.widget.ProgressBar) progress).getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 80);
        // At 80 the bar is already hidden, before any finished callback.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void privacyIsAskedOnceAndDisagreeCloses() {
        WebViewActivity first = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.privacy_dialog_button_agree).performClick();
        assertFalse(dialog.isShowing());
        first.finish();

        // Clears the recorded dialogs, so a null latest dialog below means the second start showed
        // none.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());

        // Clearing the preferences removes the stored consent, so the third start asks again.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        WebViewActivity third = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_dialog_button_disagree).performClick();
        // Disagreeing finishes the activity instead of leaving it running without consent.
        assertTrue(third.isFinishing());
    }

    @Test
    public void backGoesBackThenAtTheIndexNeedsASecondPress() {
        agreedBefore();
        WebViewActivity activity = start();
        WebView webView = webView(activity);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        webView.loadUrl("https://mobile.portal.example/app/news.html");
        // The shadow reports history only when told to; true here lets the first back press call
        // goBack.
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // setCanGoBack is still true, yet at the portal no goBack follows: the index is recognised
        // by its URL, not by history, as the unchanged count of 1 at the end shows.
        webView.loadUrl(PORTAL);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first press at the index only shows this toast; the second press finishes the
        // activity.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void aLoadErrorShowsTheErrorPageWithItsCode() {
        agreedBefore();
        WebViewActivity activity = start();
        WebView webView = webView(activity);

        // The code passed here must appear in the error page, which is loaded as data with the
        // {error_code} placeholder filled in.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", PORTAL);

        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("-2"));
        assertFalse(html.contains("{error_code}"));
    }

    @Test
    public void paymentSchemesAndDownloadsGoToOutsideApps() {
        agreedBefore();
        WebViewActivity activity = start();
        WebView webView = webView(activity);
        // Setup leaves the storage permission request in this started-activity queue; the loop
        // below drains it so the next read is the payment intent.
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) ; // the storage permission request

        // A non-http scheme returns true, so the WebView does not load it, and goes out as an
        // ACTION_VIEW intent carrying the URL unchanged.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", started.getDataString());

        // An https URL on the portal host starts nothing and is loaded in this WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://mobile.portal.example/app/a.html");
        assertNull(shadow.getNextStartedActivity());
        assertEquals("https://mobile.portal.example/app/a.html", shadowOf(webView).getLastLoadedUrl());

        // A download is handed out as well: the started intent's data is the download URL.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://mobile.portal.example/f.pdf", "ua", "", "application/pdf", 10);
        assertEquals("https://mobile.portal.example/f.pdf", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void theInterceptedHostIsAnsweredFromAssets() throws Exception {
        agreedBefore();
        WebViewActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Requests to this host are answered from the app's assets; query and fragment are dropped
        // when finding the file, and the raw asset still holds the {error_code} placeholder.
        WebResourceResponse page = client.shouldInterceptRequest(webView, "https://app.tax.example/error.html?v=1#top");
        assertEquals("text/html", page.getMimeType());
        assertTrue(FileCopyUtils.copyToString(new InputStreamReader(page.getData(), "UTF-8")).contains("{error_code}"));

        // A path with ".." is not served, nor is the same path on another host; null lets the
        // WebView fetch the request itself.
        assertNull(client.shouldInterceptRequest(webView, "https://app.tax.example/x/../error.html"));
        assertNull(client.shouldInterceptRequest(webView, "https://other.example/error.html"));
    }

    @Test
    public void thePhotoDialogHandsAPickedFileOrNothingToThePage() {
        agreedBefore();
        WebViewActivity activity = start();
        WebView webView = webView(activity);
        // Keeps the array the page would receive, so the test can tell null from an empty array.
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_dialog_gallery_button).performClick();
        // The gallery button starts ACTION_PICK for a result; receiveResult feeds it back as if
        // the picker had returned the photo.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen.get());

        // Resetting to null first proves the empty array below comes from the close button;
        // closing still answers the callback, with an empty array rather than null.
        chosen.set(null);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_dialog_close_button).performClick();
        assertEquals(0, chosen.get().length);
    }

    @Test
    public void portalCookiesReachTheNativeCookieJar() {
        agreedBefore();
        // The cookie is put in the WebView's store before the activity starts; after start it must
        // be loadable from DefaultCookieJar for a portal URL, so native requests carry the page's
        // session.
        CookieManager.getInstance().setCookie("https://mobile.portal.example/app", "SESSION=s1");
        start();

        HttpUrl portal = HttpUrl.parse("https://mobile.portal.example/app/api");
        boolean found = false;
        for (Cookie cookie : DefaultCookieJar.getInstance().loadForRequest(portal)) {
            // The |= keeps found true once any cookie matches, whatever follows.
            found |= cookie.name().equals("SESSION") && cookie.value().equals("s1");
        }
        assertTrue(found);
    }
}
