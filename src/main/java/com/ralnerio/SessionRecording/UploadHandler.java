/*
 * Sends one file's bytes as the raw body of a single HTTP POST and reports whether the exchange
 * finished. performUpload opens the connection, streams the file into it, then opens the response
 * so the request completes. Any URL or IO error is logged and yields false instead of propagating.
 */
package com.ralnerio.SessionRecording;

import android.util.Log;

import com.google.android.gms.common.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class UploadHandler {

    private final static String TAG = "UPLOADHANDLER";

    private final URL targetURL;
    private final String filePath;

    public UploadHandler(URL targetURL, String filePath) {
        this.targetURL = targetURL;
        this.filePath = filePath;
    }

    /**
     * Returns true only when the body was copied and the response could be opened; it never throws
     * for URL or IO errors.
     */
    public boolean performUpload() {

        boolean isUploadSuccessful = false;

        try {

            final HttpURLConnection connection = (HttpURLConnection) targetURL.openConnection();
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "application/octet-stream");

            final File targetFile = new File(filePath);
            final FileInputStream fis = new FileInputStream(targetFile);

            // The length header comes from available() on the still-unread stream, before any byte
            // is copied.
            connection.setRequestProperty("Content-Length", String.valueOf(fis.available()));

            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                IOUtils.copyStream(fis, os);
                // Opening the response sends the request and throws an IOException for an HTTP
                // error status, which skips the success flag below; only one byte of the response
                // is read.
                new BufferedInputStream(connection.getInputStream()).read();

                isUploadSuccessful = true;
            } finally {
                // The file is closed in its own try, so a failure closing the connection does not
                // leak the file handle. os is null when the connection could not be opened.
                try {
                    if (os != null)
                        os.close();
                    connection.disconnect();
                } catch (IOException e) {
                    Log.wtf(TAG, e);
                }

                try {
                    fis.close();
                } catch (IOException e) {
                    Log.wtf(TAG, e);
                }
            }

        } catch (MalformedURLException e) {
            Log.wtf(TAG, e);
        } catch (IOException e) {
            Log.wtf(TAG, e);
        }

        return isUploadSuccessful;
    }
}
