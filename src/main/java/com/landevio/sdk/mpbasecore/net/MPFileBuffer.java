/*
 * Holds an in-memory upload: an alias used as the multipart field name, a file name for the part
 * header and content-type guess, and the raw bytes written as the part's data.
 */
package com.landevio.sdk.mpbasecore.net;

public class MPFileBuffer {

    private String mAliaName;

    private String mFileName;

    private byte[] mFileBuffer;

    public MPFileBuffer(String aliaName, String fileName, byte[] fileBuffer)
    {
        mAliaName = aliaName;

        mFileName = fileName;

        mFileBuffer = fileBuffer;
    }

    public String getAliaName()
    {
        return mAliaName;
    }

    public String getName()
    {
        return mFileName;
    }

    public byte[] getBuffer()
    {
        return mFileBuffer;
    }
}
