/*
 * Signs and checks text with a keyed MD5 digest. The key is appended as "&key=" plus the key, and
 * the whole string is encoded in the given charset, or the platform default when charset is null
 * or empty. The bytes are hashed and hex-encoded by HexUtil. verify recomputes the same digest and
 * compares it with the supplied sign. Any encoding or digest error becomes a RuntimeException.
 */
package com.baidu.openfintech.client.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5工具类
 * 
 */
public class MD5Util {
    /**
     * 对sourceStr生成签名
     * 
     * @param sourceStr 要签名的字符串
     * @param keyStr 私钥
     * @param charset 编码格式
     * @return 签名
     */
    public static String sign(String sourceStr, String keyStr, String charset){
        // For example, source "a=1" with key "k" hashes the string "a=1&key=k".
        String data = sourceStr + "&key=" + keyStr;
        try { 
        	byte[] dataByte;
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (charset != null && !"".equals(charset)) {
            	dataByte = data.getBytes(charset);
            } else {
            	dataByte = data.getBytes();
            }
            md.update(dataByte);
            byte dataResult[] = md.digest();
			data = HexUtil.encodeHexString(dataResult);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }   
        return data;         
    }  
    
    /**
     * 校验签名
     * 
     * @param sourceStr 要验签的字符串
     * @param keyStr 公钥
     * @param charset 编码格式
     * @return 验签成功或失败
     */
    public static boolean verify(String sourceStr, String sign, String keyStr, String charset){  
        String data = sourceStr + "&key=" + keyStr;
        try { 
        	byte[] dataByte;
            if (charset != null && !"".equals(charset)) {
            	dataByte = data.getBytes(charset);
            } else {
            	dataByte = data.getBytes();
            }
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(dataByte);
            byte dataResult[] = md.digest();
			String signResult = HexUtil.encodeHexString(dataResult);
            // If either side is null, equals decides, which is true only when both are null.
            if (signResult == null || sign == null) {
                return equals(signResult, sign);
            }
            // Exact, case-sensitive byte comparison; MessageDigest.isEqual does not stop at the
            // first differing byte.
            return MessageDigest.isEqual(signResult.getBytes(StandardCharsets.UTF_8),
                    sign.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }   
    }  
    
    
    /**
     * Null-tolerant equality: two nulls are equal, and a null never equals a non-null string.
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

}
