package com.ixlevan.usanews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the SHOUTcast v1 server of a live stream for its status line: /7.html on the stream's
 * scheme, host and port. On failure the listener gets onError with the stream url and a code,
 * then onResult(TrackInfo2.empty()), so the screen still shows the dialog.
 */
final class StreamInfoTask extends TrackInfoTask {
    // I/O or HTTP error.
    private static final int ERROR_IO = -1;
    // The page is not a status line.
    private static final int ERROR_NOT_STATUS_LINE = -3;

    interface Listener {
        void onResult(TrackInfo2 info);
        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the TrackInfo2, or the error code as an Integer.
     */
    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        String page;
        try {
            page = fetchStatusPage(url);
        } catch (IOException e) {
            return ERROR_IO;
        }
        TrackInfo2 info = parse(page);
        if (info == null) {
            return ERROR_NOT_STATUS_LINE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackInfo2) {
            listener.onResult((TrackInfo2) result);
        } else {
            listener.onError(url, (Integer) result);
            listener.onResult(TrackInfo2.empty());
        }
    }

    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        // Without a browser User-Agent the server answers with the audio stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Throws for HTTP error codes too.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song title" from the page body; null when the
     * page holds no such line. The song title may itself contain commas.
     */
    private static TrackInfo2 parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackInfo2(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
