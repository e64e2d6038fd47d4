package com.ralnerio;

/**
 * Package-private. OnUpdate passes the file with its buffer_size, progress and length.
 */
interface UploadJobStatusCallback {
    void OnUpdate(String file, int buffer_size, int progress, int length);
}
