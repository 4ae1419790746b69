/*
 * A WebView subclass that sets JavaScript, caching, cookies and mixed-content rules once at
 * construction, then routes page lifecycle, errors, link clicks, titles, progress and file-chooser
 * requests to one WebViewStatusListener. Requests to the app's own https host are served from
 * bundled assets when a matching file exists, optionally renamed through UrlMap, and fall back to
 * the network otherwise. Callers set the listener first and then load pages with get or post,
 * which encode a parameter map into the query string or form body and keep it for getParams.
 */
package com.mitetia.mobile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.mobile.constant.UrlMap;
import com.mitetia.mobile.util.AppUtils;
import com.orhanobut.logger.Logger;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class FsWebView extends WebView {

    /**
     * Kept so the anonymous clients created in init can open assets and start download activities.
     */
    public Context context;
    /**
     * Parameters of the most recent get or post call, possibly null; getParams returns this same
     * map.
     */
    private Map<String, String> params;
    /**
     * Every client callback uses this without a null check, so it must be set before the first
     * load.
     */
    public WebViewStatusListener statusListener;

    public FsWebView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    public FsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    /**
     * Runs from both constructors; higher-API calls are guarded by SDK_INT checks so the view
     * still builds on older releases.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void init(final Context context) {
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A setting read through AppUtils picks between normal HTTP caching and bypassing the
        // cache entirely.
        webSettings.setCacheMode(AppUtils.isWebCacheEnable(context) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSavePassword(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
        // Appends a fixed token to the platform's default user-agent string, keeping the rest of
        // it intact.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " FORESEE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http subresources on https pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Strictly greater than HONEYCOMB, so this applies from API 12; pinch zoom stays on while
        // the on-screen zoom buttons are hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setDomStorageEnabled(true);
            // 1024 * 1024 * 8 = 8,388,608 bytes of application cache, stored in the app cache
            // directory, like the database path above.
            webSettings.setAppCacheMaxSize(1024 * 1024 * 8);//8M
            webSettings.setAppCachePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(true);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 WebView rejects third-party cookies by default, so they must be allowed
            // per view.
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                statusListener.onPageFinished();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                statusListener.onPageStarted();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This legacy callback fires for any failing load, not only the main frame; its
                // code is one of WebViewClient's negative ERROR_ constants.
                Logger.d(errorCode + "-" + description + "-" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                statusListener.onReceivedError(errorCode);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures such as a missing image are ignored, so only a failed page
                // load reaches the listener.
                if (request.isForMainFrame()) {
                    Logger.d(error.getErrorCode() + "-" + error.getDescription() + "-" + request.getUrl().toString());
                    super.onReceivedError(view, request, error);
                    statusListener.onReceivedError(error.getErrorCode());
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    Logger.d(errorResponse.getStatusCode() + "-" + request.getUrl().toString());
                    super.onReceivedHttpError(view, request, errorResponse);
                    // HTTP status codes such as 404 go through the same listener method as network
                    // error codes, which are negative, so the sign tells them apart.
                    statusListener.onReceivedError(errorResponse.getStatusCode());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate problem aborts the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String aUrl) {
                // Returning true keeps WebView from navigating on its own; when the listener
                // returns false this view loads the URL itself, so the new page stays in this
                // view.
                if (!statusListener.onShouldOverrideUrlLoading(aUrl)) {
                    view.loadUrl(aUrl);
                }
                return true;
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse resourceResponse;

                // Only the app host is served locally; every other URL gets the default handling.
                if (!url.startsWith("https://app.tax.example/")) {
                    return super.shouldInterceptRequest(view, url);
                }

                // Strip the host, query and fragment to get the asset lookup path
                String aUrl = url.substring("https://app.tax.example".length());
                if (aUrl.indexOf("?") > 0) {
                    aUrl = aUrl.substring(0, aUrl.indexOf("?"));
                }
                if (aUrl.indexOf("#") > 0) {
                    aUrl = aUrl.substring(0, aUrl.indexOf("#"));
                }

                resourceResponse = getLocalResourceResponse(aUrl);
                if (resourceResponse == null)
                    resourceResponse = super.shouldInterceptRequest(view, url);

                return resourceResponse;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse resourceResponse;

                Uri uri = request.getUrl();
                // The API 21+ variant compares scheme and host case-insensitively and takes the
                // decoded path from Uri, so the query and fragment are already excluded.
                if (!"https".equalsIgnoreCase(uri.getScheme()) || !"app.tax.example".equalsIgnoreCase(uri.getHost())) {
                    return super.shouldInterceptRequest(view, request);
                }

                String aUrl = uri.getPath();
                resourceResponse = getLocalResourceResponse(aUrl);
                if (resourceResponse == null)
                    resourceResponse = super.shouldInterceptRequest(view, request);

                return resourceResponse;
            }

            // Returns null whenever no asset answers, letting both intercept methods fall back to
            // the network.
            private WebResourceResponse getLocalResourceResponse(String aUrl) {
                WebResourceResponse resourceResponse = null;
                if (aUrl == null) {
                    return null;
                }
                // Splitting on both slash kinds rejects any path with a '..' segment before it
                // reaches the asset manager; for example, /a/../b returns null.
                for (String segment : aUrl.split("[/\\\\]")) {
                    if ("..".equals(segment)) {
                        return null;
                    }
                }
                try {
                    InputStream is;

                    // UrlMap can point a request path at a different asset name; the lookup uses
                    // the exact path, leading slash included.
                    if (UrlMap.urlMap.containsKey(aUrl))
                        aUrl = UrlMap.urlMap.get(aUrl);
                    // Asset names are relative to the assets root, so /js/main.js is opened as
                    // js/main.js.
                    if (aUrl.startsWith("/"))
                        aUrl = aUrl.replaceFirst("/", "");

                    is = context.getAssets().open(aUrl);
                    // The MIME type comes from the file extension; a missing asset throws from
                    // open, lands in the catch and leaves the result null.
                    resourceResponse = new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(aUrl)), "UTF-8", is);
                } catch (Exception ignore) {
                }

                return resourceResponse;
            }
        });

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to whatever activity handles the URL through ACTION_VIEW; the user
                // agent, disposition, MIME type and length are not used.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                statusListener.onProgressChanged(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                statusListener.onReceivedTitle(title);
            }

            // None of these three overloads carries @Override; each forwards only the callback,
            // dropping acceptType and capture.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                statusListener.openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                statusListener.openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                statusListener.openFileChooser(uploadMsg);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells WebView the app owns this request, so the listener must
                // later call filePathCallback.onReceiveValue, with null on cancel, or later
                // chooser requests will not open.
                statusListener.openFileChooser5(filePathCallback);
                return true;
            }
        });

    }

    public void get(String url, Map<String, String> params) {
        this.params = params;
        if (params != null) {
            try {
                StringBuilder newUrl = new StringBuilder(url);
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (newUrl.toString().contains("?"))
                        newUrl.append("&");
                    else
                        newUrl.append("?");
                    newUrl.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                url = newUrl.toString();
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        // If encoding failed, url still holds the original address with no parameters appended.
        loadUrl(url);
    }

    /**
     * Each entry is added with a leading '&', in map iteration order, and the first character is
     * dropped afterwards, so {a=1, b=x y} posts a=1&b=x+y. An entry that fails to encode is
     * skipped alone, and null params post an empty body.
     */
    public void post(String url, Map<String, String> params) {
        this.params = params;
        StringBuilder paramsSB = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try {
                    paramsSB.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException ignore) {
                }
            }
            if (paramsSB.length() > 0)
                paramsSB = new StringBuilder(paramsSB.substring(1));
        }
        postUrl(url, paramsSB.toString().getBytes());
    }

    public void setStatusListener(WebViewStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Implemented by the hosting screen; the clients installed in init call each of these methods.
     */
    public interface WebViewStatusListener {
        void onPageStarted();

        void onPageFinished();

        void onProgressChanged(int newProgress);

        void onReceivedTitle(String title);

        /**
         * Receives the callback from all three legacy chooser overloads; openFileChooser5 gets the
         * multi-file API 21+ callback instead.
         */
        void openFileChooser(ValueCallback<Uri> uploadMsg);

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        void openFileChooser5(ValueCallback<Uri[]> filePathCallback);

        /**
         * Return true when the URL was handled elsewhere; false makes the view load it itself.
         */
        boolean onShouldOverrideUrlLoading(String url);

        /**
         * Receives negative WebView error codes or positive HTTP status codes; the legacy error
         * overload also reports non-main-frame failures.
         */
        void onReceivedError(int errorCode);
    }
}
