package org.galvivik.podcastarmchairexpert;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Requests a stream with ICY metadata and reads the icy-name header and the title from the first
 * metadata block. A plain socket is used because Shoutcast servers answer "ICY 200 OK", which
 * HttpURLConnection rejects on some releases. The whole request is bounded by the header search
 * time given to the constructor. The listener gets onCompleted(streamTitle, icyName) on the main
 * thread, with nulls for what could not be read. A cancelled task, or one whose listener was set to
 * null, calls nothing.
 */
public class IcyMetadataTask extends CancellableTask<String, Void, String[]> {

    private static final String STREAM_TITLE = "StreamTitle='";
    // Longest header line read; a stream without headers fails here instead of being read on.
    private static final int MAX_LINE_BYTES = 8192;

    private OnCompletedListener mListener;
    private final long mMaxHeaderSearchMillis;
    private String mSpec;

    public interface OnCompletedListener {
        void onCompleted(String streamTitle, String headerIcyName);
    }

    public IcyMetadataTask(OnCompletedListener listener, long maxHeaderSearchMillis) {
        mListener = listener;
        mMaxHeaderSearchMillis = maxHeaderSearchMillis;
    }

    /**
     * The spec is recorded at once, so getSpec() is valid as soon as this returns. The task runs
     * on the thread pool, since it may read the stream for minutes.
     */
    public void execute(String spec) {
        mSpec = spec;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, spec);
    }

    public String getSpec() {
        return mSpec;
    }

    /**
     * Read when the result is delivered, so a listener set to null before then gets nothing.
     */
    public void setOnCompletedListener(OnCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String streamTitle = null;
        String icyName = null;
        long deadline = System.nanoTime() / 1000000L + mMaxHeaderSearchMillis;
        Socket socket = null;
        try {
            URL url = new URL(params[0]);
            String protocol = url.getProtocol();
            boolean secure = "https".equalsIgnoreCase(protocol);
            if (!secure && !"http".equalsIgnoreCase(protocol)) {
                throw new IOException("Not an http URL: " + params[0]);
            }
            String host = url.getHost();
            int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();

            socket = new Socket();
            // A timeout of 0 would mean none, so at least 1 ms is passed.
            socket.connect(new InetSocketAddress(host, port), Math.max(1, remainingMillis(deadline)));
            if (secure) {
                SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, host, port, true);
                socket = sslSocket;
                sslSocket.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                    throw new IOException("Certificate does not match " + host);
                }
            }
            // A stalled server is given at most the whole budget.
            socket.setSoTimeout(Math.max(1, remainingMillis(deadline)));

            String path = (url.getFile().length() > 0) ? url.getFile() : "/";
            String hostHeader = (url.getPort() != -1) ? host + ":" + url.getPort() : host;
            // HTTP/1.0 keeps the answer free of chunked encoding.
            String request = "GET " + path + " HTTP/1.0\r\n" +
                    "Host: " + hostHeader + "\r\n" +
                    "User-Agent: Mozilla/5.0\r\n" +
                    "Icy-MetaData: 1\r\n" +
                    "Connection: close\r\n" +
                    "\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes("ISO-8859-1"));
            out.flush();

            InputStream in = new BufferedInputStream(socket.getInputStream());
            String statusLine = readLine(in);
            if (!isOkStatusLine(statusLine)) {
                throw new IOException("Unexpected status line: " + statusLine);
            }

            int metaInt = 0;
            String line;
            while ((line = readLine(in)).length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
                    String value = line.substring(colon + 1).trim();
                    if ("icy-metaint".equals(name)) {
                        metaInt = Integer.parseInt(value);
                    }
                    else if ("icy-name".equals(name)) {
                        icyName = value;
                    }
                }
            }

            if (metaInt > 0) {
                // Blocks of length 0 mean "no change", so the search goes on to the first block
                // that has content.
                byte[] buffer = new byte[8192];
                while (!isCancelled()) {
                    if (remainingMillis(deadline) <= 0) {
                        throw new SocketTimeoutException("No metadata within " + mMaxHeaderSearchMillis + " ms");
                    }
                    skipFully(in, metaInt, buffer);
                    int length = in.read();
                    if (length == -1) {
                        throw new EOFException();
                    }
                    if (length > 0) {
                        byte[] block = new byte[length * 16];
                        readFully(in, block);
                        streamTitle = parseStreamTitle(new String(block, "UTF-8"));
                        break;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new String[] { streamTitle, icyName };
    }

    @Override
    protected void onPostExecute(String[] result) {
        OnCompletedListener listener = mListener;
        if (listener != null) {
            listener.onCompleted(result[0], result[1]);
        }
    }

    /**
     * Shoutcast answers "ICY 200 OK", Icecast and others "HTTP/1.x 200 OK".
     */
    private static boolean isOkStatusLine(String statusLine) {
        return statusLine.startsWith("ICY 200") || statusLine.matches("HTTP/1\\.[01] 200( .*)?");
    }

    /**
     * Takes the title from a metadata block such as "StreamTitle='Artist - Song';StreamUrl='';"
     * followed by zero padding. The title may itself hold quotes.
     *
     * @return The title, or null if the block has none
     */
    private static String parseStreamTitle(String metadata) {
        int start = metadata.indexOf(STREAM_TITLE);
        if (start < 0) {
            return null;
        }
        start += STREAM_TITLE.length();
        int end = metadata.indexOf("';", start);
        if (end < 0) {
            end = metadata.lastIndexOf('\'');
            if (end < start) {
                return null;
            }
        }
        return metadata.substring(start, end).trim();
    }

    private static int remainingMillis(long deadline) {
        long remaining = deadline - System.nanoTime() / 1000000L;
        if (remaining <= 0) {
            return 0;
        }
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    // Reads one header line without its line end.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new EOFException();
            }
            if (line.size() >= MAX_LINE_BYTES) {
                throw new IOException("Header line too long");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    private static void skipFully(InputStream in, int count, byte[] buffer) throws IOException {
        while (count > 0) {
            int read = in.read(buffer, 0, Math.min(count, buffer.length));
            if (read == -1) {
                throw new EOFException();
            }
            count -= read;
        }
    }

    private static void readFully(InputStream in, byte[] block) throws IOException {
        int offset = 0;
        while (offset < block.length) {
            int read = in.read(block, offset, block.length - offset);
            if (read == -1) {
                throw new EOFException();
            }
            offset += read;
        }
    }
}
