/*
 * Prints an image fetched from a URL on the connected ESC printer. handle uses the same checks as
 * GpPrint: first a connected manager at GpInitHandler.id, then, on a ThreadPool task, the ESC
 * command type, with a toast if either check fails. sendReceiptWithResponse downloads the image
 * named by the url parameter and centers it. It adds the pulse command and a paper feed, then
 * sends the commands immediately, and any failure ends in a toast.
 */
package com.mitetia.mobile.javascript;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mitetia.mobile.R;
import com.mitetia.mobile.network.OkClient;
import com.ralvatix.DeviceConnFactoryManager;
import com.ralvatix.PrinterCommand;
import com.ralvatix.ThreadPool;
import com.tools.command.EscCommand;
import com.tools.command.LabelCommand;

import java.io.IOException;
import java.util.Vector;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GpPrintImage extends AbstractJavascriptHandler {
    private ThreadPool threadPool;
    public GpPrintImage(Context context) {
        super(context);
    }

    @Override
    public void handle(String params, AbstractCallback callback) throws JSONException {

        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id] != null
                && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id].getConnState()) {
            // The parameters are parsed before queuing, so malformed JSON throws from handle
            // rather than inside the pool task.
            final JSONObject data = new JSONObject(params);
            threadPool = ThreadPool.getInstantiation();
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    // The ESC check is repeated on the pool thread, and non-ESC printers get the
                    // cannot-print toast instead of output.
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                        sendReceiptWithResponse(data);
                    }
                    else {
                        toast(context.getString(R.string.str_cann_printer));
                    }
                }
            });
        }
        else {
            toast(context.getString(R.string.str_cann_printer));
        }
    }

    /**
     * 打印小票
     */
    void sendReceiptWithResponse(JSONObject data)
    {
        try {
            String url = data.getString("url");
            EscCommand esc = new EscCommand();
            esc.addInitializePrinter();
            esc.addPrintAndFeedLines((byte) 3);
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);

            // The image download happens inside this call. If it throws, sendDataImmediately is
            // never reached and the catch shows a toast.
            esc.addRastBitImage(getImage(url), 560, 0);// 位图打印
            esc.addGeneratePlus(LabelCommand.FOOT.F5, (byte) 255, (byte) 255);//钱箱或者外置音响指令
            esc.addPrintAndFeedLines((byte) 8);//打印并走纸

            esc.addUserCommand(new byte[]{});

            Vector<Byte> datas = esc.getCommand(); // 发送数据
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id].sendDataImmediately(datas);
        } catch (Exception e) {
            toast("");
        }
    }

    /**
     * Same download as GpPrint.getStamp: a new client for each call, and the response is closed
     * after the stream is decoded.
     */
    private Bitmap getImage(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        OkHttpClient okHttpClient = OkClient.newBuilder().build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            return BitmapFactory.decodeStream(response.body().byteStream());
        }
    }
}
