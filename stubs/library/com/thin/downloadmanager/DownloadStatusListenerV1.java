// A small stand-in for the Thin DownloadManager library (com.thin.downloadmanager), written for this project
// from its callers (members called only), not the library's own code.
package com.thin.downloadmanager;

/**
 * Download outcome and progress, called on the main thread
 */
public interface DownloadStatusListenerV1 {

    void onDownloadComplete(DownloadRequest downloadRequest);

    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
