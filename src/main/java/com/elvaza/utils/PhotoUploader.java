/*
 * Uploads one file as a multipart/form-data POST and returns the server's response. composeMessage
 * builds the request body twice. The first pass writes into a byte-counting sink to learn the
 * length. The second writes into the connection, which is set to fixed-length streaming with that
 * length. The caller must therefore pass two fresh streams over the same content, since counting
 * consumes the first.
 */
package com.elvaza.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploader
{
    /**
     * Passed to setParameter as the part's field name and file name on both passes, so both passes
     * write the same header bytes.
     */
    private String photo_name;
    private String file_name;

    public PhotoUploader(String photo_name, String file_name)
    {
        this.photo_name=photo_name;
        this.file_name=file_name;
    }

    private void composeMessage(InputStream in, OutputStream dataLen, UploadProgressListener listener) throws IOException
    {
        com.elvaza.utils.MultipartMessage multipart=new com.elvaza.utils.MultipartMessage(dataLen);
        multipart.setParameter(photo_name, file_name, in, listener);
        multipart.finish();
    }
    private int getContentLength(InputStream in) throws IOException {
        ByteCountingOutputStream dataLen=new ByteCountingOutputStream();
        // No listener while counting, so progress is reported only while the real body is sent.
        composeMessage(in, dataLen, null);
        return (int)dataLen.size();
    }


    /**
     * @param in поток файла, по которому считается длина запроса
     * @param dataLen копия того же файла, которая отправляется
     * @param uploadUrl url для отправки файла
     * @return json result
     */
    public JSONObject upload(InputStream in, InputStream dataLen, String uploadUrl, UploadProgressListener listener) throws IOException, JSONException
    {
        InputStream is=upload1(in, dataLen, uploadUrl, listener);
        // A body that is not a JSON object makes the constructor throw JSONException to the
        // caller.
        String response=Utils.convertStreamToString(is);
        Log.i("Kate.PhotoUploader", "response="+response);
        return new JSONObject(response);
    }

    public InputStream upload1(InputStream in, InputStream dataLen, String uploadUrl, UploadProgressListener listener) throws IOException, MalformedURLException
    {
        URL url = new URL(uploadUrl);
        HttpURLConnection con;
        con = ProxyManager.getConnection(url);

        con.setDoOutput(true);
        con.setRequestMethod("POST");
        UserAgent.set(con);
        // The length must be set before getOutputStream is called. If the second pass writes a
        // different number of bytes than counted, HttpURLConnection rejects the request with an
        // IOException.
        int contentLength=getContentLength(in);
        if (listener!=null)
            listener.setTotalAmount(contentLength);
        con.setFixedLengthStreamingMode(contentLength);

        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + com.elvaza.utils.MultipartMessage.getBoundary());

        composeMessage(dataLen, con.getOutputStream(), listener);

        return con.getInputStream();
    }



}
