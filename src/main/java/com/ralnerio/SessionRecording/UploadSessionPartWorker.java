/*
 * Background work that uploads one file to one URL, both read from its input data, through
 * UploadHandler, and ends as success or failure.
 */
package com.ralnerio.SessionRecording;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.MalformedURLException;
import java.net.URL;

public class UploadSessionPartWorker extends Worker {
    public static final String TAG = "UploadSessionPartWorker";

    public static final String KEY_URL_ARG = "url";
    public static final String KEY_FILE_PATH_ARG = "filePath";
    public static final String KEY_RECORDING_ID_ARG = "recordingID";
    public static final String KEY_CHUNK_ID_ARG = "chunkID";

    public UploadSessionPartWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // getString returns null for a key missing from the input data.
        final String url = getInputData().getString(KEY_URL_ARG);
        final String filePath = getInputData().getString(KEY_FILE_PATH_ARG);
        Log.d(TAG, "Uploading url:" + url + " file:" + filePath );
        boolean success = false;
        try {
            final URL targetURL = new URL(url);
            final UploadHandler uploadHandler = new UploadHandler(targetURL,filePath);
            success = uploadHandler.performUpload();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Uploading url:" + url + " file:" + filePath + " success:"+success);
        // Returning failure rather than retry means WorkManager does not run this work again after
        // a failed upload.
        return success ? ListenableWorker.Result.success(): ListenableWorker.Result.failure();
    }
}
