/*
 * Network helpers for the device: the first non-loopback IPv4 address found by walking the
 * interfaces, the hardware address of the interface that holds it, and a reachability check of a
 * URL. Failures are logged and become an empty string, null or false instead of exceptions.
 */
package com.landevio.sdk.mpbasecore.util;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

/**
 * 网络工具类
 */
public class MPNetUtil {
    private static final String TAG = "MPNetUtil";

    /** The first IPv4 address of this device that is not loopback; empty if none. */
    public static String getLocalIpAddress() {
        InetAddress address = localAddress();
        return address == null ? "" : address.getHostAddress();
    }

    /** The hardware address of the interface that holds the local IP, as AA:BB:CC:DD:EE:FF; empty if unknown. */
    public static String getLocalMacAddressFromIp() {
        try {
            InetAddress address = localAddress();
            // With no address, or no interface for it, the chain ends in the empty-string return.
            NetworkInterface nif = address == null ? null : NetworkInterface.getByInetAddress(address);
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                // %02X pads and upper-cases each byte, so 0x0A prints "0A"; a boxed negative byte
                // such as -1 prints "FF", not a sign.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            MPLog.e(TAG, "getLocalMacAddressFromIp->" + e);
            return "";
        }
    }

    /** True when a GET of the url answers 200 within 3 s. */
    public static boolean isConnToServer(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // Only 200 counts, so a redirect or 204 gives false; getResponseCode opens the
            // connection, so both timeouts apply.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            MPLog.i(TAG, "isConnToServer->" + url + " " + e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static InetAddress localAddress() {
        try {
            // The interface listing order decides which address wins; IPv6 addresses are skipped,
            // and a null enumeration lands in the catch.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            MPLog.e(TAG, "localAddress->" + e);
        }
        return null;
    }
}
