/*
 * Shrinks a Bitmap until its JPEG copy in the app cache fits a kilobyte limit, then decodes that
 * file back into a Bitmap. compressImage drives the steps: it writes the image at full quality to
 * one temp file, then, while needCompress reports the file too large, rewrites that same file with
 * a sample size from computeSize and then with growing sample sizes. Each step reads and
 * overwrites tempFile, so that file is the shared state and each step works on the previous step's
 * output. getBase64Str and coverFile2Bitmap read whatever the last step left in the file.
 */
package com.baidu.fsg.ocr.camera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.baidu.fsg.base.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressImage {

    /**
     * Size limit in kilobytes; needCompress converts it to bytes. It stays 100 when the
     * constructor is given zero or less.
     */
    private int max_length = 100;

    /**
     * Dimensions of the last source Bitmap, set by compressImage and read by compressImageFirst to
     * pick the sample size.
     */
    private int srcWidth;

    private int srcHeight;

    private Context context;

    /**
     * The single working JPEG under cache/image_cache that every step writes over; two instances
     * given the same file name use the same path.
     */
    private File tempFile;


    public CompressImage(Context context,int max_length) {
        this.init(context,"",max_length);
    }
    public CompressImage(Context context,String tempFileName,int max_length) {
        this.init(context,tempFileName,max_length);
    }

    /**
     * Creates the image_cache folder if absent and falls back to temp-idcard.jpg for an empty
     * name, which the two-argument constructor always passes.
     */
    private void init(Context context,String tempFileName,int max_length){
        this.context = context;
        File tempPathFile;
        File cacheDir = context.getCacheDir();
        tempPathFile = new File(cacheDir.getAbsolutePath(),"image_cache");
        if(!tempPathFile.exists()){
            tempPathFile.mkdirs();
        }
        if(TextUtils.isEmpty(tempFileName)){
            tempFileName = "temp-idcard.jpg";
        }
        tempFile = new File(tempPathFile,tempFileName);
        if(max_length > 0){
            this.max_length = max_length;
        }
        Log.i("compress tag", tempFile.getAbsolutePath());
    }
    /**
     * 压缩图片
     * @param srcImage
     * @return
     */
    public Bitmap compressImage(Bitmap srcImage){
        Bitmap resultImage;
        // The size is taken before any writing because compressImageFirst needs the original
        // dimensions.
        srcWidth = srcImage.getWidth();
        srcHeight = srcImage.getHeight();
        coverImage2File(srcImage);
        Log.i("compress tag size1", tempFile.length() / 1024 + "kb");
        // The stages stop as soon as the file fits: a full-quality write, one subsampled
        // quality-60 pass, then the sampling loop.
        if(!needCompress()){
            resultImage = coverFile2Bitmap();
        }else{
            compressImageFirst();
            Log.i("compress tag size2", tempFile.length() / 1024 + "kb");
            if(!needCompress()){
                resultImage = coverFile2Bitmap();
            }else{
                reduceBySampleSize();
                resultImage = coverFile2Bitmap();
            }
        }
        return resultImage;

    }

    // 读文件转Base64字符串
    public String getBase64Str(){
        try {
            FileInputStream fis = new FileInputStream(tempFile);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count = 0;
            // Copies the file in 1 KB chunks until read returns -1 at the end.
            while ((count = fis.read(buffer)) > 0) {
                baos.write(buffer, 0, count);
            }
            fis.close();

            byte[] datas = baos.toByteArray();
            // NO_WRAP gives one line with no newlines; an unreadable file yields an empty string
            // instead.
            byte[] encodedImage = Base64.encode(datas, 0, datas.length, Base64.NO_WRAP);
            LogUtil.d("compress base64", "base64 size:\t" + (baos.toByteArray().length / 1024));
            return new String(encodedImage);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 通过设置图片的Sample 压缩
     */
    private void reduceBySampleSize(){
        // Passes use sample sizes 2, 4 and 6 in turn, each decoding the file the previous pass
        // wrote, so the shrink compounds: a 4000-pixel side drops to 2000, then 500. The loop
        // stops early once needCompress is false; after the third pass the file is kept even if
        // still too large.
        for(int i = 1,sampleSize = 2;i<4;i++){
            sampleSize = i * 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bmp = null;
            try (FileInputStream fis = new FileInputStream(tempFile)) {
                bmp = BitmapFactory.decodeStream(fis, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            bmp.recycle();
            try {
                FileOutputStream fos = new FileOutputStream(tempFile);
                fos.write( baos.toByteArray() );
                fos.flush();
                fos.close();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(!needCompress()){
                break;
            }
        }
    }

    /**
     * 通过压缩质量初步压缩
     */
    private void compressImageFirst(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The factor comes from the original dimensions, which match the full-quality file written
        // from that same bitmap.
        options.inSampleSize = computeSize(srcWidth, srcHeight);
        Bitmap bmp = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(tempFile)) {
            bmp = BitmapFactory.decodeStream(fis, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The decoded pixels are recycled once their quality-60 JPEG bytes are in memory.
        bmp.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        bmp.recycle();
        try {
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write( baos.toByteArray() );
            fos.flush();
            fos.close();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算压缩比率
     * @param srcWidth
     * @param srcHeight
     * @return
     */
    private int computeSize(int srcWidth,int srcHeight){
        int sampleSize = 1;
        // Odd sides are rounded up to even first, e.g. 1001 becomes 1002.
        srcWidth = srcWidth % 2 == 1 ? srcWidth + 1 : srcWidth;
        srcHeight= srcHeight % 2 == 1 ? srcHeight +1 : srcHeight;

        int longSide = Math.max(srcWidth, srcHeight);
        int shortSide= Math.min(srcWidth, srcHeight);
        float scale = ((float) shortSide / longSide);
        // Near-square images (short over long above 0.5625) step by long-side bands: 4000x3000 has
        // scale 0.75 and long side 4000, so the factor is 2.
        if( scale <= 1 && scale > 0.5625 ){
            if(longSide < 1664){
                sampleSize = 1;
            }else if(longSide < 4990){
                sampleSize = 2;
            }else if(longSide > 4990 && longSide< 10240){
                sampleSize = 4;
            }else{
                sampleSize = longSide / 1280 == 0 ?  1 : longSide / 1280;
            }
        }else if(scale <= 0.5625 && scale > 0.5){
            sampleSize = longSide / 1280 == 0 ? 1 : longSide / 1280;
        }else{
            // Narrow images divide the long side by 1280 over the scale: 3000x1000 gives 3000 /
            // 3840, rounded up to 1.
            sampleSize = (int) Math.ceil( longSide / (1280.0 / scale) );
        }
        return sampleSize;
    }

    boolean needCompress(){
        // Shifting by 10 turns kilobytes into bytes, so 100 becomes 102400; a missing file counts
        // as not needing compression.
        if(max_length > 0 && tempFile.exists() && tempFile.length() > (max_length << 10)){
            return true;
        }
        return false;
    }

    /**
     * 将Bitmap 转换为 File
     * @param bm
     * @return
     */
    private File coverImage2File(Bitmap bm){

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 sets the starting size that needCompress checks first.
        bm.compress(Bitmap.CompressFormat.JPEG , 100, baos);
        new ByteArrayInputStream(baos.toByteArray());
        try {
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write( baos.toByteArray() );
            fos.flush();
            fos.close();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * 将 File 转换为Bitmap
     * @return
     */
    public Bitmap coverFile2Bitmap(){
        // Sample size 1 decodes at the file's stored size; the result is null if the file cannot
        // be opened or decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap bitmap =null;
        try (FileInputStream fis = new FileInputStream(tempFile)) {
            bitmap = BitmapFactory.decodeStream(fis, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
