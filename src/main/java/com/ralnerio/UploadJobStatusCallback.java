package com.ralnerio;

/**
 * Package-private. OnUpdate passes a recording chunk's recording ID, chunk ID, chunk count and
 * job status.
 */
interface UploadJobStatusCallback {
    void OnUpdate(String recordingID, int chunkID, int totalChunks, int status);
}
