package org.galvivik.podcastarmchairexpert;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP, one at a time on a worker thread, in the order requested. A request
 * without an action downloads FROM_URI to TO_PATH. A CANCEL request is handled at once on the main
 * thread and stops the queued or running downloads of its FROM_URI only.
 *
 * Replies are local broadcasts carrying every extra of the request: DOWNLOADING when a download
 * starts, PROGRESS while it runs, then exactly one of DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE).
 */
public class FileDownloader extends Service {

    public static final String ACTION_CANCEL = "org.galvivik.podcastarmchairexpert.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.galvivik.podcastarmchairexpert.FileDownloader.broadcast.ERROR";

    public static final String FROM_URI = "org.galvivik.podcastarmchairexpert.extra.FROM_URI";
    public static final String TO_PATH = "org.galvivik.podcastarmchairexpert.extra.TO_PATH";
    public static final String ACCEPT_HEADER = "org.galvivik.podcastarmchairexpert.extra.ACCEPT_HEADER";
    public static final String OVERWRITE = "org.galvivik.podcastarmchairexpert.extra.OVERWRITE";
    public static final String UNACCEPTABLE_MIME_TYPES = "org.galvivik.podcastarmchairexpert.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String TIMESTAMP = "org.galvivik.podcastarmchairexpert.extra.TIMESTAMP";
    public static final String PROGRESS_BYTES = "org.galvivik.podcastarmchairexpert.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES = "org.galvivik.podcastarmchairexpert.extra.TOTAL_BYTES";
    public static final String ERROR_MESSAGE = "org.galvivik.podcastarmchairexpert.extra.ERROR_MESSAGE";

    private static final String TAG = "FileDownloader";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    private static final int BUFFER_SIZE = 16 * 1024;

    private LocalBroadcastManager localBroadcastManager;
    private ExecutorService mExecutor;
    private Handler mHandler;
    // Queued and running downloads. Only used on the main thread.
    private final List<Download> mDownloads = new ArrayList<>();
    private int mLastStartId;

    /**
     * One download request. Its started flag is guarded by the object's lock, so a cancel on the
     * main thread and the start on the worker thread agree on who sends the reply.
     */
    private class Download implements Runnable {
        final Intent mRequest;
        final String mFromUri;
        final long mTimestamp;
        final Cancellable mCanceller = new SimpleCanceller();
        private boolean mStarted;

        Download(Intent request) {
            mRequest = request;
            mFromUri = request.getStringExtra(FROM_URI);
            mTimestamp = request.getLongExtra(TIMESTAMP, 0);
        }

        /**
         * Cancels the download. Returns true if it had not started yet, in which case the caller
         * replies CANCELLED; a running download replies itself.
         */
        synchronized boolean cancelBeforeStart() {
            mCanceller.cancel();
            return !mStarted;
        }

        private synchronized boolean start() {
            if (mCanceller.isCancelled()) {
                return false;
            }
            mStarted = true;
            return true;
        }

        @Override
        public void run() {
            if (!start()) {
                return;
            }
            download(this);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloads.remove(Download.this);
                    stopIfIdle();
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        mHandler = new Handler(Looper.getMainLooper());
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(intent);
            } else {
                Download download = new Download(intent);
                mDownloads.add(download);
                mExecutor.execute(download);
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every request still here gets its reply: queued ones now, the running one from the
        // worker once it sees the cancel.
        for (Download download : mDownloads) {
            if (download.cancelBeforeStart()) {
                broadcast(BROADCAST_CANCELLED, download.mRequest);
            }
        }
        mDownloads.clear();
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancels the downloads of the request's FROM_URI that were asked for no later than its
     * TIMESTAMP. A URI with no download here is answered CANCELLED as well, so its cache entry
     * does not stay queued or downloading.
     */
    private void cancel(Intent intent) {
        String fromUri = intent.getStringExtra(FROM_URI);
        long timestamp = intent.getLongExtra(TIMESTAMP, Long.MAX_VALUE);
        boolean found = false;
        for (Download download : new ArrayList<>(mDownloads)) {
            if (download.mFromUri != null && download.mFromUri.equals(fromUri)
                    && download.mTimestamp <= timestamp) {
                found = true;
                if (download.cancelBeforeStart()) {
                    broadcast(BROADCAST_CANCELLED, download.mRequest);
                    mDownloads.remove(download);
                }
            }
        }
        if (!found) {
            broadcast(BROADCAST_CANCELLED, intent);
        }
    }

    private void stopIfIdle() {
        if (mDownloads.isEmpty()) {
            // Stops only if no start request arrived after the last one seen here.
            stopSelf(mLastStartId);
        }
    }

    /**
     * Runs on the worker thread and sends the download's replies.
     */
    private void download(Download download) {
        final Intent request = download.mRequest;
        final Cancellable canceller = download.mCanceller;
        final String toPath = request.getStringExtra(TO_PATH);

        broadcast(BROADCAST_DOWNLOADING, request);

        File toFile = new File(toPath);
        if (toFile.exists() && !request.getBooleanExtra(OVERWRITE, false)) {
            broadcastError(request, getString(R.string.download_error_file_exists, toPath));
            return;
        }

        // The data goes to a side file first, so a file at TO_PATH is always complete.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(download.mFromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            String accept = request.getStringExtra(ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                String responseMessage = connection.getResponseMessage();
                broadcastError(request, getString(R.string.download_error_http, responseCode,
                        (responseMessage != null) ? responseMessage : ""));
                return;
            }

            String mimeType = getMimeType(connection.getContentType());
            ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(request, getString(R.string.download_error_mime_type, mimeType));
                return;
            }

            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (canceller.isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastProgress(request, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (canceller.isCancelled()) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            broadcastProgress(request, progressBytes, totalBytes);

            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            partFile.delete();
            if (canceller.isCancelled()) {
                broadcast(BROADCAST_CANCELLED, request);
            } else {
                broadcastError(request, getString(R.string.download_error_failed, exc.toString()));
            }
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        broadcast(BROADCAST_DOWNLOADED, request);
    }

    /**
     * The media type of a Content-Type header in lower case, without parameters: "text/html;
     * charset=UTF-8" gives "text/html". A missing header gives null.
     */
    private static String getMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    private Intent newReply(String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so a receiver can tell which URI, file
        // and map it answers.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String action, Intent request) {
        localBroadcastManager.sendBroadcast(newReply(action, request));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = newReply(BROADCAST_PROGRESS, request);
        intent.putExtra(PROGRESS_BYTES, progressBytes);
        intent.putExtra(TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = newReply(BROADCAST_ERROR, request);
        intent.putExtra(ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }
}
