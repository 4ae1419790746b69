/*
 * Calls the JavaScript bridge of a live WebViewActivity the way the page does and checks what
 * comes back: the alipay handler's answer through a javascript: URL, and the certify handler's
 * form post to a mock server with its dialog, log and toasts. It also checks the pay SDK side,
 * where WeixinPay parses an order and WXPayEntryActivity reports each response to the callback
 * given to WeixinPay.create. setUp records privacy consent, points TestApp.server at the mock
 * server and takes the bridge from the WebView by its registered name, so each test starts from a
 * ready screen.
 */
package com.mitetia.mobile.javascript;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.mitetia.mobile.R;
import com.mitetia.mobile.TestApp;
import com.mitetia.mobile.TestSupport;
import com.mitetia.mobile.activity.WebViewActivity;
import com.mitetia.mobile.paysdk.BasePay;
import com.mitetia.mobile.paysdk.weixinpay.WeixinPay;
import com.mitetia.mobile.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's pay and certify calls, made through the bridge as the page makes them. */
@RunWith(RobolectricTestRunner.class)
public class PayBridgeTest {

    /**
     * The rule starts the server before each test and shuts it down after.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    private Application app;
    private WebViewActivity activity;
    private WebView webView;
    private JavascriptBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Stored consent keeps the privacy dialog away, so getLatestDialog below sees only dialogs
        // the handlers open.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("agreePrivacy", true).commit();
        // Set before the activity is built; the handlers' requests then reach this server, as the
        // recorded paths show.
        TestApp.server = server.url("/");
        activity = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get();
        webView = activity.findViewById(R.id.web_fswebview);
        // The object the activity registered under DEFAULT_NAME, so a call here takes the same
        // path as a call from the page.
        bridge = (JavascriptBridge) shadowOf(webView).getJavascriptInterface(JavascriptBridge.DEFAULT_NAME);
    }

    /** The answer that the page's callback got, from the last javascript: URL. */
    private JSONObject pageAnswer(String callback) throws Exception {
        // Waits until the last load is a javascript: call of this callback; the portal load and
        // other callbacks do not match.
        TestSupport.until("the page callback", () -> {
            String url = shadowOf(webView).getLastLoadedUrl();
            return url != null && url.startsWith("javascript:" + callback + "(");
        });
        String url = shadowOf(webView).getLastLoadedUrl();
        // Keeps what lies between "callback(" and the final two characters; that argument is a
        // quoted JSON string, so reading it as the one element of a JSON array unescapes it, and
        // its text is then parsed as the answer object.
        String quoted = url.substring(("javascript:" + callback + "(").length(), url.length() - 2);
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
    }

    @Test
    public void alipayPayAnswersThePageWithTheSdksFailure() throws Exception {
        // The SDK is expected to reject this order; the test pins only that the failure reaches
        // the page as success false, one of two codes and a non-empty message.
        bridge.callHandler("alipay", "{\"orderInfo\":\"app_id=2021&biz_content=%7B%7D&sign=x\"}", "onAlipay");

        JSONObject answer = pageAnswer("onAlipay");
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.toString(), answer.getString("code").equals("4000") || answer.getString("code").equals("5000"));
        assertFalse(answer.getString("msg").isEmpty());
    }

    @Test
    public void certifyPostsTheNameAndStartsTheCertification() throws Exception {
        // flag is empty and the body carries a url and a certifyId, the shape the handler is
        // expected to go on with.
        server.enqueue(new MockResponse().setBody("{\"flag\":\"\",\"url\":\"https://certify.example/c\",\"certifyId\":\"cid-7\"}"));

        // The argument's one key is the empty string; its value is sent as both certName and
        // certNo, as the form check below shows.
        bridge.callHandler("alipayUserCertify", "{\"\":\"张三\"}", "onCertify");
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog shows at once, before the reply arrives.
        assertTrue(loading.isShowing());

        TestSupport.until("the loading dialog to close", () -> !loading.isShowing());
        RecordedRequest request = server.takeRequest();
        assertEquals("/app/zfb/alipayUserCertify.do", request.getPath());
        String form = request.getBody().readUtf8();
        // Both fields hold the percent-encoded UTF-8 form of the value passed in.
        assertTrue(form, form.contains("certName=%E5%BC%A0%E4%B8%89") && form.contains("certNo=%E5%BC%A0%E4%B8%89"));
        boolean answered = false;
        // The outcome is read from the log, which must carry the returned certifyId together with
        // certified=false.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            answered |= item.msg != null && item.msg.contains("certifyId=cid-7") && item.msg.contains("certified=false");
        }
        assertTrue("the certification stand-in answered", answered);
    }

    @Test
    public void certifyToastsTheServersErrorOrAFailure() throws Exception {
        // flag "1" marks a refusal, and its errMsg is shown as the toast text unchanged.
        server.enqueue(new MockResponse().setBody("{\"flag\":\"1\",\"errMsg\":\"姓名与证件号不符\"}"));
        bridge.callHandler("alipayUserCertify", "{\"\":\"李四\"}", "onCertify");
        TestSupport.until("the error toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("姓名与证件号不符", ShadowToast.getTextOfLatestToast());

        // A 500 reply brings a second toast and closes the loading dialog; the toast count is
        // cumulative across both calls, hence 2.
        server.enqueue(new MockResponse().setResponseCode(500));
        bridge.callHandler("alipayUserCertify", "{\"\":\"李四\"}", "onCertify");
        TestSupport.until("the failure toast", () -> ShadowToast.shownToastCount() == 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Turns each callback into one string, "ok " plus the data on success and "code msg" on
     * failure, so order and content are checked together.
     */
    private static class Recorder implements BasePay.PayCallBack {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPaySuccess(String data) {
            calls.add("ok " + data);
        }

        @Override
        public void onPayFailed(String code, String msg) {
            calls.add(code + " " + msg);
        }
    }

    /**
     * A full order; appid becomes the pay's app id and the other fields must survive unchanged in
     * the order string.
     */
    private static final String ORDER = "{\"appid\":\"wx1\",\"prepayid\":\"p1\",\"noncestr\":\"n1\",\"package\":\"Sign=WXPay\","
            + "\"timestamp\":\"1700000000\",\"partnerid\":\"m1\",\"sign\":\"s1\"}";

    @Test
    public void weixinPayParsesTheOrderAndSendsNothingWithoutWeChat() throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The loop above drains activities started during setup, so a null read at the end means
        // pay started nothing.
        WeixinPay pay = WeixinPay.create(activity, new Recorder());

        pay.pay(ORDER);

        assertEquals("wx1", pay.getAppId());
        JSONObject order = new JSONObject(pay.getOrderString());
        assertEquals("p1", order.getString("prepayid"));
        assertEquals("Sign=WXPay", order.getString("package"));
        assertEquals("s1", order.getString("sign"));
        // In this environment pay starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theWeChatEntryReportsEachAnswer() {
        Recorder recorder = new Recorder();
        // The entry activity is given no callback here; the recorder gets its reports only because
        // create ran first with it, and the order parsed here is what the success answer carries.
        WeixinPay.create(app, recorder).parseOrder(ORDER);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();

        // Each of these codes comes without errStr and gets a fixed default message, checked
        // below.
        int[] codes = {-1, -2, -5};
        for (int code : codes) {
            PayResp failed = new PayResp();
            failed.errCode = code;
            entry.onResp(failed);
        }
        // An errStr, when present, replaces the default message for the same code.
        PayResp own = new PayResp();
        own.errCode = -1;
        own.errStr = "签名错误";
        entry.onResp(own);
        // A response of another type is ignored: nothing is recorded and the entry stays open even
        // after four failures.
        SendAuth.Resp other = new SendAuth.Resp();
        other.errCode = 0;
        entry.onResp(other);
        assertFalse(entry.isFinishing());
        PayResp paid = new PayResp();
        paid.errCode = 0;
        entry.onResp(paid);

        // Five calls: three defaults, the errStr failure and the success; the SendAuth response
        // adds none.
        assertEquals(5, recorder.calls.size());
        assertEquals("-1 支付失败，请检查配置", recorder.calls.get(0));
        assertEquals("-2 用户取消", recorder.calls.get(1));
        assertEquals("-5 未知错误", recorder.calls.get(2));
        assertEquals("-1 签名错误", recorder.calls.get(3));
        // The success data is the parsed order string, starting with its appid, and only success
        // finishes the entry.
        assertTrue(recorder.calls.get(4).startsWith("ok {\"appid\":\"wx1\""));
        assertTrue(entry.isFinishing());
    }
}
