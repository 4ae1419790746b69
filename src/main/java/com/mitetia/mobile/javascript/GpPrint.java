/*
 * Prints a payment receipt on the connected ESC printer. handle requires a connected manager at
 * GpInitHandler.id, parses the page parameters, and queues a ThreadPool task. That task checks
 * that the printer uses ESC commands and otherwise toasts that it cannot print.
 * sendReceiptWithResponse reads the receipt fields and builds an EscCommand sequence: a centered
 * double-size title, left-aligned field values at one fixed position, a stamp image downloaded
 * from a URL in the data, and a footer line. It then sends the bytes immediately, and any failure
 * while reading, downloading or sending ends in a toast.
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

public class GpPrint extends AbstractJavascriptHandler {
    private ThreadPool threadPool;
    public GpPrint(Context context) {
        super(context);
    }

    @Override
    public void handle(String params, AbstractCallback callback) throws JSONException {

        // Only the connection is checked on the caller's thread. The command-type check, the stamp
        // download and the send all happen on the pool thread.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id] != null
                && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id].getConnState()) {
            // The parameters are parsed before the task is queued, so malformed JSON throws out of
            // handle instead of failing inside the task.
            final JSONObject data = new JSONObject(params);
            threadPool = ThreadPool.getInstantiation();
            threadPool.addTask(new Runnable() {
                @Override
                public void run() {
                    // The command type is checked again on the pool thread: only ESC printers get
                    // the receipt, and the others get the cannot-print toast.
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
            String pzh = data.getString("");
            String jfr = data.getString("");
            String zjhm = data.getString("");
            String jfxz = data.getString("");
            String fkssq = data.getString("");
            String jfsj = data.getString("");
            String jfje = data.getString("");
            String zsjg = data.getString("");
            String yz = data.getString("");

            final short PRINT_UNIT = 7; //进纸单元

            final short position = 5; //打印偏移量（不包括左边栏）

            String temp = "";

            EscCommand esc = new EscCommand();
            esc.addInitializePrinter();//初始化打印机
            esc.addPrintAndFeedLines((byte) 3);//换3行
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);// 设置打印居中
            esc.addSelectPrintModes(EscCommand.FONT.FONTA,
                    EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.ON,
                    EscCommand.ENABLE.ON,
                    EscCommand.ENABLE.OFF);// 设置为倍高倍宽
            esc.addText("社会保险费缴费电子回单\n"); // 打印文字
            esc.addPrintAndLineFeed();
            esc.addSelectPrintModes(EscCommand.FONT.FONTA,
                    EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF);//取消倍高倍宽
            esc.addText(temp);
            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);// 设置打印左对齐
            esc.addSetHorAndVerMotionUnits((byte) PRINT_UNIT, (byte) 0);//设置横向和纵向移动单位
            esc.addText("");
            esc.addSetAbsolutePrintPosition(position);//设置绝对打印位置
            // Each field uses the same steps: a text run, a jump to the fixed absolute position,
            // then the value and a newline, so all values start in one column. The pattern repeats
            // for every field below.
            esc.addText(pzh + "\n");

            esc.addText("");
            esc.addSetAbsolutePrintPosition(position);
            esc.addText(jfr + "\n");

            esc.addText("");
            esc.addSetAbsolutePrintPosition(position);
            esc.addText(zjhm + "\n");

            esc.addText("");
            esc.addSetAbsolutePrintPosition(position);
            esc.addText(jfxz + "\n");

            esc.addText("");
            esc.addSetAbsolutePrintPosition(position);
            esc.addText(fkssq + "\n");

            esc.addText("");
            esc.addSetAbsolutePrintPosition(position);
            esc.addText(jfsj + "\n");

            esc.addText("");
            esc.addSetAbsolutePrintPosition(position);
            esc.addText(jfje + "\n");

            esc.addText("");
            esc.addSetAbsolutePrintPosition(position);
            esc.addText(zsjg + "\n");

            esc.addPrintAndLineFeed();

            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            // getStamp downloads the image synchronously here. A network failure throws before
            // anything is sent, and the catch shows a toast.
            esc.addRastBitImage(
                    getStamp(yz),
                    180, 0);// 位图打印

            esc.addPrintAndLineFeed();
            esc.addText(temp);

            esc.addPrintAndLineFeed();
            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText("此凭证作为缴费依据，不作为记账凭证\n");

            esc.addGeneratePlus(LabelCommand.FOOT.F5, (byte) 255, (byte) 255);//钱箱或者外置音响指令
            esc.addPrintAndFeedLines((byte) 8);//打印并走纸

            esc.addUserCommand(new byte[]{});

            // getCommand returns the accumulated bytes in the order the commands were added.
            Vector<Byte> datas = esc.getCommand(); // 发送数据
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[GpInitHandler.id].sendDataImmediately(datas);
        } catch (Exception e) {
            toast("");
        }
    }

    /**
     * Builds a new OkHttp client for each download. Try-with-resources closes the response once
     * decoding finishes. BitmapFactory.decodeStream returns null when the bytes are not a
     * decodable image.
     */
    private Bitmap getStamp(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        OkHttpClient okHttpClient = OkClient.newBuilder().build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            return BitmapFactory.decodeStream(response.body().byteStream());
        }
    }
}
