/*
 * Sends one HTTP request through HttpURLConnection and hands a 200 response to a JSON or XML
 * parser chosen once from the config. Calls must come in order: setupConnection opens the
 * connection and sets method, timeouts and headers, then sendRequest writes the body for POST and
 * parses the reply. For POST the body is built from up to three entries of the parameter map,
 * namely raw text, files on disk and in-memory buffers, written in that fixed order, with files
 * and buffers as multipart parts split by the configured boundary. A closing boundary follows
 * unless the content type is exactly JSON.
 */
package com.landevio.sdk.mpbasecore.net;

import android.text.TextUtils;

import com.landevio.sdk.mpbasecore.util.MPLog;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MPHttpClient implements IMPHttpClient {

    private static final String TAG = "MPHttpClient";

    /**
     * file read cache size
     */
    private static final int FILE_READ_CACHE_SIZE = 4096;

    /**
     * Set by setupConnection and cleared by closeConnection; if setup throws before openConnection
     * returns, it keeps its earlier value, which is null on a new client and makes sendRequest
     * return null.
     */
    private HttpURLConnection mConnection;

    private MPHttpConfig mConfig;

    /**
     * Both parser kinds receive the same charset name from getEncodeSet.
     */
    private IMPNetResponseParser mParser;

    public MPHttpClient(MPHttpConfig config)
    {
        mConfig = config;
        // parse type 0: JSON, otherwise XML
        if(mConfig.parseType == 0)
        {
            mParser = new MPJsonParser(getEncodeSet());
        }
        else
        {
            mParser = new MPXmlParser(getEncodeSet());
        }
    }


    /**
     * Only clears the field, so any sendRequest after this returns null until setupConnection runs
     * again.
     */
    @Override
    public void closeConnection()
    {
        mConnection = null;
    }


    /**
     * An IOException here, such as a malformed URL or a failure to open, is only logged; the
     * caller sees the failure only through a later sendRequest.
     */
    @Override
    public void setupConnection(String serverAddress,
                                      HashMap<String, String> paramMap)
    {
        try
        {
            URL serverUrl = new URL(serverAddress);
            mConnection = (HttpURLConnection)serverUrl.openConnection();

            // set request type.
            mConnection.setRequestMethod(getRequestMethod());

            /**
             * set connection timeout and read timeout.
             */
            mConnection.setConnectTimeout(mConfig.timeOut);
            mConnection.setReadTimeout(mConfig.timeOut);

            /**
             * set do/read and charset.
             */
            // A body is written only for POST: with doOutput, HttpURLConnection turns GET into POST.
            mConnection.setDoOutput(mConfig.requestType != 0);
            mConnection.setDoInput(true);
            mConnection.setRequestProperty("Charset",
                    getEncodeSet());

            if(mConfig.keepAlive)
            {
                mConnection.setRequestProperty("Connection", "Keep-Alive");
            }

            /**
             * if boundary is set, set content-type with boundary.
             */
            if(!TextUtils.isEmpty(mConfig.boundary)) {
                mConnection.setRequestProperty("Content-Type", mConfig.contentType
                        + "; boundary=" + mConfig.boundary);
            }

            /**
             * if userAgent is not empty ,set user-agent.
             */
            if(!TextUtils.isEmpty(mConfig.userAgent))
            {
                mConnection.setRequestProperty("User-Agent", mConfig.userAgent);
            }


            /**
             * set custom client property.
             */
            setCustomProperties(paramMap);

        }
        catch (IOException e)
        {
            MPLog.d(TAG,
                    "setupConnection->e:" + e);
        }
    }

    private void setCustomProperties(HashMap<String, String> paramMap) {

        if(paramMap == null || paramMap.size() <= 0)
        {
            return ;
        }

        Set<String> customProperties = paramMap.keySet();

        for (String property : customProperties) {
            mConnection.setRequestProperty(property, paramMap.get(property));
        }
    }


    /**
     * Returns null when there is no connection, when the map is null or empty (checked even for
     * GET, which sends none of it), or when writing the body throws; otherwise returns what
     * parseResponse gives.
     */
    @Override
    public MPNetParseResult sendRequest(HashMap<String, Object> paramMap)
    {
        if(mConnection == null) {
            MPLog.w(TAG, "mConnection == null");
            return null;
        }

        if(paramMap == null || paramMap.size() == 0)
        {
            MPLog.w(TAG, "sendRequest->param map is invalid");
            return null;
        }

        // GET sends no body.
        if(!mConnection.getDoOutput()) return parseResponse();

        OutputStream output = null;
        try {
            output = mConnection.getOutputStream();

            // if only send content text.
            if(paramMap.containsKey("content_data"))
            {
                // Values are cast unchecked: content_data must be a String, file_list an ArrayList
                // of MPFile and byte_buffer an ArrayList of MPFileBuffer; any of the three may be
                // absent.
                sendTextContent(output, (String)paramMap.get("content_data"));
            }

            // if send file list to server.
            if(paramMap.containsKey("file_list"))
            {
                sendFileList(output, (ArrayList<MPFile>)paramMap.get("file_list"));
            }

            // if send byte buffer to server.
            if(paramMap.containsKey("byte_buffer")) {
                sendByteBuffer(output, (ArrayList<MPFileBuffer>) paramMap.get("byte_buffer"));
            }

            // The match is exact, so a JSON text body goes out as written, while any other type,
            // including "application/json; charset=UTF-8", gets the closing delimiter.
            if(!"application/json".equals(mConfig.contentType)) {
                // write end data
                writeEndData(output);
            }

            output.flush();
        } catch (IOException e) {
            MPLog.e(TAG, "sendRequest->IOException:" + e);
            return null;
        }finally {

            if(output != null)
            {
                try {
                    // The body stream is closed before the response is read; parseResponse then
                    // reads the reply on the same connection.
                    output.close();
                } catch (IOException e) {
                    MPLog.e(TAG,"sendRequest->close output stream IOException:" + e);
                }
            }
        }

        // parse server response.
        return parseResponse();
    }

    /**
     * Each buffer is sent as a file part, like sendFileList, with its alias as the field name.
     */
    private void sendByteBuffer(OutputStream output, ArrayList<MPFileBuffer> arrayList)
            throws IOException
    {
        if(arrayList == null || arrayList.size() == 0)
        {
            MPLog.i(TAG, "sendByteBuffer ->arrayList is empty");
            return ;
        }

        for (MPFileBuffer buffer : arrayList)
        {
            String fileName = buffer.getName();
            // Each part opens with CRLF so it starts on a fresh line after earlier data; for
            // example alias photo, name a.png and boundary abc give a header ending
            // "filename="a.png"" then "Content-Type:image/png" and a blank line, after which the
            // bytes follow.
            String head = "\r\n--" + mConfig.boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + buffer.getAliaName() + "\"; filename=\""
                    + fileName + "\"\r\n"
                    + "Content-Type:" + getFileContentType(fileName) + "\r\n\r\n";
            output.write(head.getBytes());
            output.write(buffer.getBuffer());
        }
    }

    /**
     * For boundary abc this writes "\r\n--abc--\r\n", the closing multipart delimiter after the
     * last part's data.
     */
    private void writeEndData(OutputStream output) throws IOException {
        String endData = "\r\n--"+mConfig.boundary+"--\r\n";
        output.write(endData.getBytes(getEncodeSet()));
    }


    /**
     * A missing or unreadable file throws from FileInputStream; sendRequest catches it and returns
     * null, with earlier parts already written.
     */
    private void sendFileList(OutputStream output,
                                    ArrayList<MPFile> arrayList)
            throws IOException
    {
        if(arrayList == null || arrayList.size() == 0)
        {
            MPLog.i(TAG,
                    "sendFileList ->arrayList is empty");
            return ;
        }

        for (MPFile file : arrayList)
        {
            // getName gives only the last path segment, so the directory part of the path is not
            // sent.
            String fileName = file.getName();
            StringBuffer strBuf = new StringBuffer();

            strBuf.append("\r\n").append("--").append(mConfig.boundary)
                    .append("\r\n");
            strBuf.append("Content-Disposition: form-data; name=\""+file.getAliaName()+"\"; filename=\""
                    + fileName + "\"" + "\r\n");
            strBuf.append("Content-Type:" + getFileContentType(fileName)
                    + "\r\n\r\n");
            output.write(strBuf.toString().getBytes());

            // write file buffer
            DataInputStream in = new DataInputStream(new FileInputStream(file));

            try {
                byte []bufferOut = new byte[FILE_READ_CACHE_SIZE];
                int bytes = 0;
                while ((bytes = in.read(bufferOut)) != -1) {
                    output.write(bufferOut, 0, bytes);
                }
            } finally {
                // Runs even when a write to the request fails, so each opened file is closed.
                in.close();
            }
        }
    }


    /**
     * A configured fileContentType is used for every part; otherwise the suffix match is
     * case-sensitive, so "a.PNG" or "a.jpeg" fall through to application/octet-stream.
     */
    private String getFileContentType(String fileName) {

        if(!TextUtils.isEmpty(mConfig.fileContentType))
        {
            return mConfig.fileContentType;
        }

        if(fileName.endsWith(".png"))
        {
            return "image/png";
        }
        else if(fileName.endsWith(".bmp"))
        {
            return "image/bmp";
        }
        else if(fileName.endsWith(".jpg"))
        {
            return "image/jpeg";
        }

        return "application/octet-stream";
    }


    /**
     * getResponseCode sends the request if it has not been sent yet, which for GET is the first
     * network access. An IOException gives null, and other throwables pass through after the
     * finally block has run.
     */
    private MPNetParseResult parseResponse() {

        MPNetParseResult result = null;
        MPNetResponse response = null;

        try {
            int code = mConnection.getResponseCode();
            MPLog.i("http","http code="+code);
            // Only 200 is parsed; other codes, including 201 or 204, leave the result null.
            if (code == HttpURLConnection.HTTP_OK) {
                response = new MPNetResponse(mConnection.getInputStream(), mConfig.cacheSize);
                result = mParser.parseResponse(response);
            }
        }catch (IOException e)
        {
            return result;
        }catch (Throwable e)
        {
            throw e;
        }
        finally {
            // Closes the response stream on every path once a response object exists.
            if(response != null)
            {
                response.release();
            }
        }

        return result;
    }


    /**
     * Writes the text as UTF-8 bytes with no part header; a null or empty string writes nothing,
     * and the remaining parts are still sent.
     */
    private void sendTextContent(OutputStream outputStream, String textContent)
            throws IOException
    {
        if(TextUtils.isEmpty(textContent))
        {
            MPLog.w(TAG, "sendTextContent->text content is empty");
            return ;
        }

        outputStream.write(textContent.getBytes(getEncodeSet()));
    }

    private String getRequestMethod() {
        // request type 0: GET, otherwise POST
        return mConfig.requestType == 0 ? "GET" : "POST";
    }

    /**
     * The one charset used for the Charset header, text content, the closing boundary and both
     * parsers.
     */
    private String getEncodeSet() {
        return "UTF-8";
    }
}
