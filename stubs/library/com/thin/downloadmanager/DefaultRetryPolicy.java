// A small stand-in for the Thin DownloadManager library (com.thin.downloadmanager), written for this project
// from its callers (members called only), not the library's own code.
package com.thin.downloadmanager;

/**
 * Retry policy with fixed defaults: 5 s timeout, one retry
 */
public class DefaultRetryPolicy implements RetryPolicy {

    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_MAX_RETRIES = 1;

    private int mCurrentRetryCount;

    public DefaultRetryPolicy() {
    }

    @Override
    public int getCurrentTimeout() {
        return DEFAULT_TIMEOUT_MS;
    }

    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    @Override
    public boolean retry() {
        if (mCurrentRetryCount >= DEFAULT_MAX_RETRIES)
            return false;
        mCurrentRetryCount++;
        return true;
    }
}
