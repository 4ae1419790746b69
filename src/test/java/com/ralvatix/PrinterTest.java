package com.ralvatix;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ListView;

import com.mitetia.mobile.R;
import com.mitetia.mobile.TestSupport;
import com.mitetia.mobile.activity.WebViewActivity;
import com.mitetia.mobile.javascript.JavascriptBridge;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page drives the printer through the bridge; Robolectric's Bluetooth shadows are the printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final byte[] ESC_QUERY = {0x10, 0x04, 0x02};
    private static final byte[] TSC_QUERY = {0x1B, '!', '?'};

    @Rule
    public MockWebServer server = new MockWebServer();

    private WebViewActivity activity;
    private WebView webView;
    private JavascriptBridge bridge;
    private BluetoothSocket socket;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("agreePrivacy", true).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setName("GP-58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0] = null;

        activity = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get();
        webView = activity.findViewById(R.id.web_fswebview);
        bridge = (JavascriptBridge) shadowOf(webView).getJavascriptInterface(JavascriptBridge.DEFAULT_NAME);
    }

    private void awaitPage(String state) throws Exception {
        String js = "javascript:setConnectState('" + state + "');";
        TestSupport.until("the page to show " + state, () -> js.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    /** Reads what reached the printer until it holds at least {@code count} bytes. */
    private byte[] awaitPrinted(int count) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        TestSupport.until(count + " printed bytes", () -> {
            byte[] buffer = new byte[4096];
            while (sink.available() > 0) {
                printed.write(buffer, 0, sink.read(buffer));
            }
            return printed.size() >= count;
        });
        return printed.toByteArray();
    }

    private void pickThePrinter() throws Exception {
        bridge.callHandler("gpInit", "{}", null);
        awaitPage("未连接");
        bridge.callHandler("gpBluetoothConnect", "{}", null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        BluetoothDeviceList list = Robolectric.buildActivity(BluetoothDeviceList.class, pick).setup().get();
        shadowOf((ListView) list.findViewById(R.id.bluetooth_paired_devices)).performItemClick(0);
        ShadowActivity chosen = shadowOf(list);
        assertEquals(Activity.RESULT_OK, chosen.getResultCode());
        assertEquals(MAC, chosen.getResultIntent().getStringExtra("address"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, chosen.getResultIntent());
    }

    private void connectEscPrinter() throws Exception {
        pickThePrinter();
        awaitPage("连接中");
        assertArrayEquals(ESC_QUERY, awaitPrinted(3));
        shadowOf(socket).getInputStreamFeeder().write(0x12);
        awaitPage("已连接");
        assertEquals(PrinterCommand.ESC, DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getCurrentPrinterCommand());
    }

    /** A picture whose left half is black and right half white. */
    private String servePicture(int width, int height) throws IOException {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) picture.setPixel(x, y, Color.BLACK);
        }
        Buffer png = new Buffer();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        server.enqueue(new MockResponse().setBody(png));
        return server.url("/stamp.png").toString();
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + pattern.length), pattern)) return i;
        }
        return -1;
    }

    @Test
    public void connectsAnEscPrinterAndPrintsAReceipt() throws Exception {
        connectEscPrinter();
        String stamp = servePicture(160, 20);

        bridge.callHandler("gpPrint", "{\"\":\"" + stamp + "\"}", null);

        // header GS v 0, mode 0, 23 bytes (180 dots, rounded up to 184) wide, 23 lines high
        byte[] header = {0x1D, 'v', '0', 0, 23, 0, 23, 0};
        TestSupport.until("the raster image", () -> indexOf(awaitPrinted(3), header) > 0);
        byte[] receipt = Arrays.copyOfRange(awaitPrinted(3 + 2 + 23 * 23), 3, printed.size());
        assertEquals(0x1B, receipt[0]);
        assertEquals('@', receipt[1]);
        assertTrue(indexOf(receipt, "社会保险费缴费电子回单".getBytes("GBK")) > 0);
        assertTrue(indexOf(receipt, (stamp + "\n").getBytes("GBK")) > 0);
        int image = indexOf(receipt, header) + header.length;
        assertEquals((byte) 0xFF, receipt[image]);      // left half black
        assertEquals(0, receipt[image + 22]);            // right half white
    }

    @Test
    public void printsAnImage() throws Exception {
        connectEscPrinter();
        String picture = servePicture(160, 4);

        bridge.callHandler("gpPrintImage", "{\"url\":\"" + picture + "\"}", null);

        // 560 dots (70 bytes) wide, 14 lines high, then the drawer pulse
        byte[] header = {0x1D, 'v', '0', 0, 70, 0, 14, 0};
        byte[] all = awaitPrinted(3 + 8 + 70 * 14 + 5);
        int image = indexOf(all, header) + header.length;
        assertTrue(image > header.length);
        assertEquals((byte) 0xFF, all[image + 34]);
        assertEquals(0, all[image + 35]);
    }

    @Test
    public void printingNeedsAConnectedEscPrinter() throws Exception {
        bridge.callHandler("gpPrint", "{}", null);
        TestSupport.until("the toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("请连接打印机", ShadowToast.getTextOfLatestToast());

        pickThePrinter();
        byte[] queries = awaitPrinted(6);
        assertArrayEquals(TSC_QUERY, Arrays.copyOfRange(queries, 3, 6));
        shadowOf(socket).getInputStreamFeeder().write(0x00);
        awaitPage("已连接");
        assertEquals(PrinterCommand.TSC, DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getCurrentPrinterCommand());

        bridge.callHandler("gpPrint", "{}", null);
        TestSupport.until("the second toast", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("请连接打印机", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPortThatCannotOpenReportsFailure() throws Exception {
        shadowOf(socket).setConnectException(new IOException("no route"));

        pickThePrinter();

        TestSupport.until("the failure toast", () -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
        awaitPage("未连接");
    }
}
