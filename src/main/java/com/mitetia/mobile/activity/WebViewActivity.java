/*
 * Hosts the app's web portal inside an FsWebView and connects the page to Android for cookies,
 * file uploads, payment-app links and the back key. onCreate builds the view and its status
 * listener, then loads either the intent's data URI or the portal start URL with extras, copies
 * WebView cookies into the shared OkHttp cookie jar, asks for storage permissions before checking
 * for updates, and shows the privacy dialog until it has been answered. A page file-chooser
 * request is parked in uploadMsg or uploadMsgArray and answered once by the camera, the gallery or
 * a reset, which then clears the field. onResume loads any new deep link that has arrived.
 */
package com.mitetia.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitetia.mobile.R;
import com.mitetia.mobile.constant.Constants;
import com.mitetia.mobile.javascript.JavascriptBridge;
import com.mitetia.mobile.network.builtin.DefaultCookieJar;
import com.mitetia.mobile.update.UpdateCenter;
import com.mitetia.mobile.util.FileCopyUtils;
import com.mitetia.mobile.util.FileUtils;
import com.mitetia.mobile.util.UIUtils;
import com.mitetia.mobile.view.FsWebView;
import com.mitetia.mobile.view.PrivacyDialog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import rx_activity_result2.RxActivityResult;

public class WebViewActivity extends BaseActivity {

    private ProgressBar progressBar;
    private FsWebView webView;
    private String url;

    private Date pauseDate;

    /**
     * Time in milliseconds of the last back press that showed the exit toast. Zero means none yet,
     * so the first qualifying press always falls outside the 2000 ms window.
     */
    private long exitTime = 0;

    /**
     * Comes from the "type" intent extra. Only "post" selects a POST; any other value, including
     * null, loads with GET.
     */
    private String type;

    /**
     * Single-file chooser callback from openFileChooser. It is set to null after it receives a
     * value, so each request is answered at most once.
     */
    private ValueCallback<Uri> uploadMsg;
    /**
     * Multi-file chooser callback from openFileChooser5. It is cleared the same way as uploadMsg.
     */
    private ValueCallback<Uri[]> uploadMsgArray;
    private File photoDirectory;
    /**
     * Target file of the latest capture. doCapture sets it before the camera starts, and the
     * capture result checks that it exists.
     */
    private File mCurrentPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        hideActionBar();
        // initWebView must run first, because it creates webView and sets url and type, which
        // startLoadURL and syncCookie depend on.
        initWebView();
        startLoadURL();
        syncCookie();
        checkUpdate();
        showPrivacy();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Intent data is cleared once loaded, so this does nothing on the resume right after
        // onCreate and only loads a link that arrives later.
        loadFromURI();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first event of a held back key is handled; auto-repeat events are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) back();

        return false;
    }

    @Override
    protected void onPause() {

        pauseDate = new Date();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        webView.destroy();
    }

    private void back() {
        // History navigation is used unless the current URL contains the portal index (with any
        // query) or there is no history. In those cases the double-press exit below applies.
        if (webView.getUrl() != null && !(webView.getUrl().indexOf("https://mobile.portal.example/app/assets/portal/index.html") >= 0)
                && webView.canGoBack()) {
            webView.goBack();
        } else {
            // Example: a press at t shows the toast and sets exitTime to t. A second press at
            // t+1500 exits, while one at t+2500 shows the toast again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // Before finishing, the page is told to switch to its first tab through its FXUI
                // script object.
                webView.loadUrl("javascript:FXUI.setIndexTab(0);");
                exit = true;
                finish();
            }
        }
    }

    private void initWebView() {
        photoDirectory = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
        if (!photoDirectory.exists()) photoDirectory.mkdirs();


        progressBar = (ProgressBar) findViewById(R.id.web_progressbar);
        webView = (FsWebView) findViewById(R.id.web_fswebview);
        JavascriptBridge javascriptBridge = new JavascriptBridge(this, webView, null);

        webView.setStatusListener(new FsWebView.WebViewStatusListener() {
            @Override
            public void onPageFinished() {

                // Each finished page copies its cookies into the OkHttp jar, so native requests
                // carry the page's session.
                syncCookie();
                setStyle();

                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted() {

                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(int newProgress) {

                // Example mapping: progress up to 40 is shown as is, and 41 to 79 is shown 20
                // higher, so 60 appears as 80. From 80 on, the bar is hidden.
                if(newProgress >= 80) {
                    progressBar.setVisibility(View.GONE);
                } else if(newProgress > 40) {
                    progressBar.setProgress(newProgress + 20);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(String title) {

            }

            @Override
            public void onReceivedError(int errorCode) {

                try {
                    // Loads the error.html asset and replaces {error_code} with the code; for
                    // example, -2 becomes the text "-2". Any exception here leaves the view
                    // showing what it had.
                    File file = FileUtils.fileFromAsset(WebViewActivity.this, "error.html");
                    String html = FileCopyUtils.copyToString(new FileReader(file));
                    html = html.replace("{error_code}", String.valueOf(errorCode));
                    webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                } catch (Exception e) {}
            }

            @Override
            public boolean onShouldOverrideUrlLoading(String url) {

                boolean override = false;

                try {
                    // These schemes are handed to an external app. override becomes true only
                    // after startActivity returns, so if no app can open the link, the exception
                    // leaves it false and the WebView handles the URL itself.
                    if(url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("upwrp://")) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        override = true;
                    }
                } catch (Exception e) {}

                return override;
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                // Both chooser variants store their callback and open the same photo dialog; the
                // callback is answered later by the chosen result.
                WebViewActivity.this.uploadMsg = uploadMsg;
                showGetPhotoDialog();
            }

            @Override
            public void openFileChooser5(ValueCallback<Uri[]> uploadMsg) {

                WebViewActivity.this.uploadMsgArray = uploadMsg;
                showGetPhotoDialog();
            }
        });

        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // Example: on a 1920-pixel-tall screen with a 72-pixel status bar, the view gets a height
        // of 1848.
        params.height = UIUtils.getScreenWH(this)[1] - UIUtils.getStatusBarHeight(this);
        webView.setLayoutParams(params);
        
        url = "https://mobile.portal.example/app/assets/portal/index.html?FxAppId=YOUR_FX_APP_ID";
        type = getIntent().getStringExtra("type");

        ImageView refreshImageView = (ImageView) findViewById(R.id.web_refresh);
        refreshImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                webView.reload();
            }
        });
    }

    private void startLoadURL() {

        // A deep link takes priority. Otherwise each entry of the "params" bundle becomes a
        // request parameter; Bundle.getString yields null for a value that is not a String.
        if(!loadFromURI()) {
            Map<String, String> params = new HashMap<>();
            Bundle bundle = getIntent().getBundleExtra("params");

            if(bundle != null) {
                for(String key : bundle.keySet()) {
                    params.put(key, bundle.getString(key));
                }
            }

            if("post".equals(type)) {
                webView.post(url, params);
            } else {
                webView.get(url, params);
            }
        }
    }

    private void showGetPhotoDialog() {

        // The dialog cannot be dismissed by the back key or an outside tap. The user must choose
        // close, capture or gallery, and each choice leads to the pending callback being answered.
        final Dialog photoDialog = new Dialog(this, R.style.photo_dialog_theme);
        LinearLayout photoDialogContainer = (LinearLayout)this.getLayoutInflater().inflate(R.layout.photo_dialog, null);
        photoDialogContainer.findViewById(R.id.photo_dialog_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing answers with no file: null for the single callback and an empty array
                // for the multi callback.
                resetUploadMsg(null);
                photoDialog.cancel();
            }
        });

        photoDialogContainer.findViewById(R.id.photo_dialog_capture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is dismissed before the other activity starts, so it is not left
                // showing behind the camera.
                photoDialog.cancel();
                doCapture();
            }
        });
        photoDialogContainer.findViewById(R.id.photo_dialog_gallery_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                photoDialog.cancel();
                doPickPhotoFromGallery();
            }
        });

        photoDialog.setContentView(photoDialogContainer);
        photoDialog.setCancelable(false);
        photoDialog.setCanceledOnTouchOutside(false);

        // A full-width, content-height window, anchored to the bottom with its own animation.
        WindowManager.LayoutParams params = photoDialog.getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        Window window = photoDialog.getWindow();

        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(params);
        window.setWindowAnimations(R.style.photo_dialog_animation);

        photoDialog.show();
    }

    final void doCapture() {

        Date date = new Date(System.currentTimeMillis());
        // IMG_ is quoted so its letters are not parsed as pattern symbols; the rest of the name is
        // the current time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG_'yyyyMMddHHmmsss");
        String imageName = dateFormat.format(date) + ".jpg";

        mCurrentPhotoFile = new File(photoDirectory, imageName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT, the camera writes the full image to mCurrentPhotoFile instead of
        // returning a thumbnail in the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));

        RxActivityResult.on(this).startIntent(intent).subscribe(
                result -> onCaptureActivityResult(result.resultCode(), result.data())
        );
    }

    public void onCaptureActivityResult(int resultCode, Intent data) {

        // On a cancel or failure, any URI the result carries is passed on. Otherwise the callbacks
        // receive the empty answer.
        if (resultCode != Activity.RESULT_OK) {
            resetUploadMsg(data == null ? null : data.getData());
            return;
        }

        // The single callback is served before the array one. The existence check covers a camera
        // that reported success without writing the file.
        if (uploadMsg != null && mCurrentPhotoFile.exists()) {
            uploadMsg.onReceiveValue(Uri.fromFile(mCurrentPhotoFile));
            uploadMsg = null;
        } else if (uploadMsgArray != null && mCurrentPhotoFile.exists()) {
            uploadMsgArray.onReceiveValue(new Uri[] { Uri.fromFile(mCurrentPhotoFile) });
            uploadMsgArray = null;
        } else {
            resetUploadMsg(null);
        }
    }

    final void doPickPhotoFromGallery() {

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");

        RxActivityResult.on(this).startIntent(intent).subscribe(
                result -> onPickPhotoFromGalleryActivityResult(result.resultCode(), result.data())
        );
    }

    public void onPickPhotoFromGalleryActivityResult(int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            resetUploadMsg(data == null ? null : data.getData());
            return;
        }

        // Gallery results arrive as a content URI in the returned intent, not as a file path.
        Uri uri = data == null ? null : data.getData();
        if (uploadMsg != null && uri != null) {
            uploadMsg.onReceiveValue(uri);
            uploadMsg = null;
        } else if (uploadMsgArray != null && uri != null) {
            // Read permission on the picked URI is granted to this app's own package before the
            // URI is handed to the multi-file callback.
            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uploadMsgArray.onReceiveValue(new Uri[] { uri });
            uploadMsgArray = null;
        } else {
            resetUploadMsg(null);
        }
    }

    /**
     * Answers whichever callbacks are pending and clears them, so the next chooser request starts
     * fresh. The array form receives an empty array rather than null when there is no URI.
     */
    private void resetUploadMsg(Uri uri) {

        if(uploadMsg != null) {
            uploadMsg.onReceiveValue(uri);
            uploadMsg = null;
        }

        if (uploadMsgArray != null) {
            uploadMsgArray.onReceiveValue(uri == null ? new Uri[0] : new Uri[] { uri });
            uploadMsgArray = null;
        }
    }

    private void syncCookie() {

        String cookie = CookieManager.getInstance().getCookie("https://mobile.portal.example/app");

        if(cookie != null) {
            List<Cookie> cookies = new ArrayList<>();

            // Example: "a=1; b=2" becomes "a=1;b=2", then splits into "a=1" and "b=2". Each part
            // is parsed against the app URL and saved as one cookie.
            String[] arr = cookie.replaceAll(" ", "").split(";");

            for(String str : arr) {
                cookies.add(Cookie.parse(HttpUrl.parse("https://mobile.portal.example/app"), str));
            }

            DefaultCookieJar.getInstance().saveFromResponse(HttpUrl.parse("https://mobile.portal.example/app"), cookies);
        }
    }

    /**
     * 申请权限并检查更新
     */
    private void checkUpdate() {

        // RxPermissions emits a single result that is true only when both permissions are granted.
        // The update check then runs off the main thread through runOnWorkThread.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe(granted -> {
            if (granted) {

                runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {

                        UpdateCenter updateCenter = UpdateCenter.getInstance(WebViewActivity.this);
                        updateCenter.checkUpdate();
                    }
                });
            } else {

                // When the permissions are refused, a toast is shown and the update check is
                // skipped.
                Toast.makeText(this, "很遗憾您把权限禁用了", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setStyle() {

    }

    private boolean loadFromURI() {

        boolean result = false;
        Uri uri = getIntent().getData();

        if(uri != null) {
            String path = uri.getPath();
            if (path == null || !path.startsWith("/")) {
                path = "/" + (path == null ? "" : path);
            }
            String query = uri.getQuery();
            StringBuilder builder = new StringBuilder("https://mobile.portal.example");
            builder.append(path);
            if (query != null) {
                builder.append("?").append(query);
            }

            webView.get(builder.toString(), new HashMap<String, String>());
            // The link is loaded once: a later resume finds no data and keeps the page.
            getIntent().setData(null);

            result = true;
        }

        return result;
    }

    private void showPrivacy() {

        // The dialog appears only until the agree flag is stored. Only onCancel stores it, which
        // stops the dialog from appearing on later launches.
        if(!preference.getBoolean(Constants.KEY_AGREE_PRIVACY)) {

            PrivacyDialog dialog = new PrivacyDialog(this);

            dialog.setListener(new PrivacyDialog.PrivacyDialogListener() {
                @Override
                public void onShow() {

                }

                @Override
                public void onCancel() {

                    preference.putBoolean(Constants.KEY_AGREE_PRIVACY, true);
                }
            });

            dialog.show();
        }
    }
}
