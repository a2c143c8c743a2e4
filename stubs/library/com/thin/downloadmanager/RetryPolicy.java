// A small stand-in for the Thin DownloadManager library (com.thin.downloadmanager), written for this project
// from its callers (members called only), not the library's own code.
package com.thin.downloadmanager;

/**
 * How long one attempt may wait and how many times a failed download is tried again
 */
public interface RetryPolicy {

    /**
     * @return Connect and read timeout of one attempt, in milliseconds
     */
    int getCurrentTimeout();

    /**
     * @return Number of retries already made
     */
    int getCurrentRetryCount();

    /**
     * Counts one more retry
     *
     * @return True if the retry is allowed
     */
    boolean retry();
}
