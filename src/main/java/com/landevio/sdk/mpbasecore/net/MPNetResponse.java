/*
 * Wraps a response stream with a read buffer of a given size and offers two ways to consume it: as
 * raw bytes or as text lines joined by newlines. Both drain the same stream, so a response is read
 * through one of them, and release closes the stream afterwards.
 */
package com.landevio.sdk.mpbasecore.net;

import com.landevio.sdk.mpbasecore.util.MPLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MPNetResponse {

    private static final String TAG = "MPNetResponse";

    private byte []mCache;

    private ByteArrayOutputStream mOutput;

    private InputStream mInputStream;

    public MPNetResponse(InputStream inputStream, int cacheSize)
    {
        mInputStream = inputStream;

        // cacheSize must be at least 1: reading into an empty array returns 0, so getByteResponse
        // would never reach -1.
        mCache = new byte[cacheSize];

        mOutput = new ByteArrayOutputStream();

    }

    public byte []getByteResponse()
    {
        int readLen = 0;
        try {
            // An IOException partway through is printed, and the bytes gathered so far are
            // returned as the result.
            while ((readLen = mInputStream.read(
                    mCache)) != -1)
            {
                mOutput.write(mCache,0, readLen);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return mOutput.toByteArray();
    }

    public String getMultiLinesResponse(String encode)
    {
        StringBuilder strBuf = new StringBuilder();

        try {
            // readLine drops each line ending, and a newline is added after every line, including
            // the last; "a\r\nb" becomes "a\nb\n".
            BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream, encode));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                strBuf.append(line).append("\n");
            }
        } catch (IOException e) {
            MPLog.e(TAG, "getMultiLinesResponse->IOException:" + e);
        }

        return strBuf.toString();
    }

    public void release() {
        try {
            mInputStream.close();
        } catch (IOException e) {
            MPLog.e(TAG, "release->IOException:"+e);
        }
    }
}
