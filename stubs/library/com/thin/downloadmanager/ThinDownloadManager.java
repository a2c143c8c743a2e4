// A small stand-in for the Thin DownloadManager library (com.thin.downloadmanager), written for this project
// from its callers (members called only), not the library's own code.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads requests one at a time on a worker thread (higher priority first, then in order of adding)
 * with an HTTP GET into the destination file. The listener is called on the main thread.
 */
public class ThinDownloadManager {

    private static final int ERROR_HTTP = 1002;
    private static final int ERROR_IO = 1001;
    private static final int BUFFER_SIZE = 8192;

    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs every download here, so two requests never overlap; the library's
     * default constructor starts several dispatcher threads, so downloads there can run at the
     * same time.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ThinDownloadManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    public ThinDownloadManager() {
    }

    /**
     * Queues a download
     *
     * @return Download id
     */
    public int add(DownloadRequest request) {
        if (request == null)
            throw new IllegalArgumentException("DownloadRequest cannot be null");
        int id = mNextId.getAndIncrement();
        mExecutor.execute(new DownloadTask(request, id));
        return id;
    }

    private class DownloadTask implements Runnable, Comparable<DownloadTask> {
        private final DownloadRequest mRequest;
        private final int mId;
        private int mLastProgress = -1;

        DownloadTask(DownloadRequest request, int id) {
            mRequest = request;
            mId = id;
        }

        @Override
        public int compareTo(DownloadTask other) {
            int byPriority = other.mRequest.getPriority().ordinal() - mRequest.getPriority().ordinal();
            return byPriority != 0 ? byPriority : mId - other.mId;
        }

        @Override
        public void run() {
            RetryPolicy retryPolicy = mRequest.getRetryPolicy() != null ? mRequest.getRetryPolicy() : new DefaultRetryPolicy();
            while (true) {
                try {
                    int status = download(retryPolicy.getCurrentTimeout());
                    if (status >= 400) {
                        deleteDestination();
                        postFailed(ERROR_HTTP, "HTTP error " + status);
                    } else {
                        postComplete();
                    }
                    return;
                } catch (IOException e) {
                    deleteDestination();
                    if (!retryPolicy.retry()) {
                        postFailed(ERROR_IO, e.toString());
                        return;
                    }
                }
            }
        }

        /**
         * Runs one GET and writes the body to the destination file
         *
         * @return HTTP status; the body is written only below 400
         */
        private int download(int timeout) throws IOException {
            File file = destinationFile();
            HttpURLConnection connection = (HttpURLConnection) new URL(mRequest.getUri().toString()).openConnection();
            try {
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                for (Map.Entry<String, String> header : mRequest.getCustomHeaders().entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
                int status = connection.getResponseCode();
                if (status >= 400)
                    return status;

                long totalBytes = connection.getContentLength();
                File parent = file.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists())
                    throw new IOException("Can't create " + parent);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long downloadedBytes = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        downloadedBytes += count;
                        postProgress(totalBytes, downloadedBytes);
                    }
                    if (totalBytes >= 0 && downloadedBytes < totalBytes)
                        throw new IOException("Connection closed after " + downloadedBytes + " of " + totalBytes + " bytes");
                    postProgress(downloadedBytes, downloadedBytes);
                } finally {
                    out.close();
                    in.close();
                }
                return status;
            } finally {
                connection.disconnect();
            }
        }

        private File destinationFile() throws IOException {
            if (mRequest.getDestinationURI() == null || mRequest.getDestinationURI().getPath() == null)
                throw new IOException("No destination file");
            return new File(mRequest.getDestinationURI().getPath());
        }

        private void deleteDestination() {
            // A partial file must not pass for a downloaded one
            try {
                File file = destinationFile();
                if (file.exists())
                    file.delete();
            } catch (IOException ignored) {
            }
        }

        private void postProgress(final long totalBytes, final long downloadedBytes) {
            final int progress = totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : 0;
            if (progress == mLastProgress)
                return;
            mLastProgress = progress;
            final DownloadStatusListenerV1 listener = mRequest.getStatusListener();
            if (listener == null)
                return;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(mRequest, totalBytes, downloadedBytes, progress);
                }
            });
        }

        private void postComplete() {
            final DownloadStatusListenerV1 listener = mRequest.getStatusListener();
            if (listener == null)
                return;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete(mRequest);
                }
            });
        }

        private void postFailed(final int errorCode, final String errorMessage) {
            final DownloadStatusListenerV1 listener = mRequest.getStatusListener();
            if (listener == null)
                return;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFailed(mRequest, errorCode, errorMessage);
                }
            });
        }
    }
}
