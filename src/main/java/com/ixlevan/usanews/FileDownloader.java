package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads files one at a time on a worker thread.  Each request names the url (FROM_URI) and
 * the file to write (TO_PATH); the file is written as TO_PATH + ".tmp" and renamed when
 * complete.  The progress and the outcome are sent as local broadcasts that carry the request's
 * extras: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 *
 * A CANCEL request stops the running download of its url and the queued ones requested before
 * it.
 */
public class FileDownloader extends IntentService
{
    private static final int MAX_REDIRECTS = 5;

    private LocalBroadcastManager broadcastManager;

    /*
     * The cancel requests received, and the download now running with its signal.  All three are
     * guarded by cancelRequests.
     */
    private final ArrayList<Intent> cancelRequests = new ArrayList<>();
    private Intent currentRequest;
    private DownloadTask downloadTask;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here because the worker thread is busy with the download being cancelled
        if ("com.ixlevan.usanews.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            synchronized (cancelRequests) {
                cancelRequests.add(intent);
                if (currentRequest != null && cancels(intent, currentRequest)) {
                    downloadTask.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * A cancel request stops the downloads of its url that were requested no later than itself.
     */
    private static boolean cancels(Intent cancel, Intent request)
    {
        String fromUri = cancel.getStringExtra("com.ixlevan.usanews.extra.FROM_URI");
        return fromUri != null && fromUri.equals(request.getStringExtra("com.ixlevan.usanews.extra.FROM_URI"))
                && request.getLongExtra("com.ixlevan.usanews.extra.TIMESTAMP", 0)
                <= cancel.getLongExtra("com.ixlevan.usanews.extra.TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent.getAction() != null) {
            // Cancel requests are handled in onStartCommand
            return;
        }

        DownloadTask task = new CancellationSignal();
        synchronized (cancelRequests) {
            for (Intent cancel : cancelRequests) {
                if (cancels(cancel, intent)) {
                    task.cancel();
                }
            }
            currentRequest = intent;
            downloadTask = task;
        }
        try {
            download(intent, task);
        } finally {
            synchronized (cancelRequests) {
                currentRequest = null;
                downloadTask = null;
            }
        }
    }

    private void download(Intent request, DownloadTask task)
    {
        String fromUri = request.getStringExtra("com.ixlevan.usanews.extra.FROM_URI");
        String toPath = request.getStringExtra("com.ixlevan.usanews.extra.TO_PATH");
        File toFile = new File(toPath);

        if (task.isCancelled()) {
            send(request, "com.ixlevan.usanews.FileDownloader.broadcast.CANCELLED");
            return;
        }

        // An existing file is kept unless OVERWRITE is set
        if (!request.getBooleanExtra("com.ixlevan.usanews.extra.OVERWRITE", false) && toFile.exists()) {
            send(request, "com.ixlevan.usanews.FileDownloader.broadcast.DOWNLOADED");
            return;
        }

        send(request, "com.ixlevan.usanews.FileDownloader.broadcast.DOWNLOADING");

        File tempFile = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = connect(fromUri, request.getStringExtra("com.ixlevan.usanews.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " for " + fromUri);
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra("com.ixlevan.usanews.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null) {
                // "text/html; charset=utf-8" is of type "text/html"
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(request, "Unacceptable type " + mimeType + " for " + fromUri);
                    return;
                }
            }

            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!task.isCancelled() && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;

                    // About two progress broadcasts a second
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent broadcast = broadcast(request, "com.ixlevan.usanews.FileDownloader.broadcast.PROGRESS");
                        broadcast.putExtra("com.ixlevan.usanews.extra.PROGRESS_BYTES", progress);
                        broadcast.putExtra("com.ixlevan.usanews.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } finally {
                in.close();
                out.close();
            }

            if (task.isCancelled()) {
                tempFile.delete();
                send(request, "com.ixlevan.usanews.FileDownloader.broadcast.CANCELLED");
                return;
            }
            if (!tempFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + tempFile + " to " + toFile);
            }
            send(request, "com.ixlevan.usanews.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException e) {
            tempFile.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /*
     * Opens the url, following redirects by hand, since HttpURLConnection does not follow those
     * between http and https.
     */
    private HttpURLConnection connect(String fromUri, String accept) throws IOException
    {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 != 3 || location == null || redirects >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }

    private Intent broadcast(Intent request, String action)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent request, String action)
    {
        broadcastManager.sendBroadcast(broadcast(request, action));
    }

    private void sendError(Intent request, String message)
    {
        Intent broadcast = broadcast(request, "com.ixlevan.usanews.FileDownloader.broadcast.ERROR");
        broadcast.putExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
