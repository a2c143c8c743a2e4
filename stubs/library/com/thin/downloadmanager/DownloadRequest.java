// A small stand-in for the Thin DownloadManager library (com.thin.downloadmanager), written for this project
// from its callers (members called only), not the library's own code.
package com.thin.downloadmanager;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One file to download: source, destination file, headers, retry policy and listener
 */
public class DownloadRequest {

    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    private final Uri mUri;
    private Uri mDestinationUri;
    private RetryPolicy mRetryPolicy = new DefaultRetryPolicy();
    private Priority mPriority = Priority.NORMAL;
    private DownloadStatusListenerV1 mStatusListener;
    private final Map<String, String> mCustomHeaders = new LinkedHashMap<>();

    public DownloadRequest(Uri uri) {
        if (uri == null)
            throw new NullPointerException("uri");
        mUri = uri;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    public DownloadRequest setPriority(Priority priority) {
        mPriority = priority;
        return this;
    }

    Priority getPriority() {
        return mPriority;
    }

    /**
     * @param destinationUri Destination file; its path is used, so a plain file path parsed as a Uri will do
     */
    public DownloadRequest setDestinationURI(Uri destinationUri) {
        mDestinationUri = destinationUri;
        return this;
    }

    public Uri getDestinationURI() {
        return mDestinationUri;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        mStatusListener = statusListener;
        return this;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return mStatusListener;
    }

    public DownloadRequest addCustomHeader(String key, String value) {
        mCustomHeaders.put(key, value);
        return this;
    }

    Map<String, String> getCustomHeaders() {
        return mCustomHeaders;
    }

    public Uri getUri() {
        return mUri;
    }
}
