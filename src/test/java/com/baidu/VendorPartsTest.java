package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.baidu.fsg.ocr.camera.util.CompressImage;
import com.baidu.openfintech.client.util.MD5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VendorPartsTest {

    @Test
    public void md5SignsAndVerifies() {
        String sign = MD5Util.sign("a=1&b=2", "secret", "UTF-8");

        assertEquals("9f565ccd686cfa5dc3b06b3a89e4e3ad", sign);
        assertTrue(MD5Util.verify("a=1&b=2", sign, "secret", "UTF-8"));
        assertFalse(MD5Util.verify("a=1&b=2", sign, "other", "UTF-8"));
        assertFalse(MD5Util.verify("a=1&b=3", sign, "secret", "UTF-8"));
    }

    @Test
    public void compressBringsAnImageUnderItsLimitAndGivesBase64() {
        Bitmap noisy = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < noisy.getHeight(); y++) {
            for (int x = 0; x < noisy.getWidth(); x++) {
                noisy.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        CompressImage compress = new CompressImage(RuntimeEnvironment.getApplication(), "test.jpg", 60);

        Bitmap result = compress.compressImage(noisy);
        String base64 = compress.getBase64Str();

        assertNotNull(result);
        byte[] jpeg = Base64.decode(base64, Base64.NO_WRAP);
        assertTrue("compressed to " + jpeg.length + " bytes", jpeg.length <= 60 * 1024);
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }
}
