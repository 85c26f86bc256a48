package org.galvivik.podcastarmchairexpert;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the 7.html status page of the Shoutcast server behind a stream URL and parses its status
 * line. A failure calls onError(spec, code) and then onCompleted(SevenData.emptyItem()). Both
 * callbacks run on the main thread, and a cancelled task calls neither.
 */
public class SevenTask extends CancellableTask<String, Void, SevenData> {

    // The stream URL is malformed, or its server has no 7.html page. Not worth retrying.
    static final int ERROR_BAD_URL = -1;
    // The request failed or timed out. It may work later.
    private static final int ERROR_IO = -2;
    // The server answered with something that is not a 7.html status line. Not worth retrying.
    static final int ERROR_BAD_PAGE = -3;

    private static final int TIMEOUT_MILLISECS = 15000;
    // A status page is a few hundred bytes; a server answering with audio is not read further.
    private static final int MAX_PAGE_BYTES = 16384;

    private static final Pattern BODY_PATTERN =
            Pattern.compile("<body[^>]*>(.*?)(?:</body|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener mListener;
    private String mSpec;
    private int mErrorCode;

    public interface Listener {
        void onCompleted(SevenData sevenData);

        void onError(String spec, int errorCode);
    }

    public SevenTask(Listener listener) {
        mListener = listener;
    }

    /**
     * The spec is recorded at once, so getSpec() is valid as soon as this returns. The task runs
     * on the thread pool, so a long stream request elsewhere does not hold it up.
     */
    public void execute(String spec) {
        mSpec = spec;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, spec);
    }

    public String getSpec() {
        return mSpec;
    }

    @Override
    protected SevenData doInBackground(String... params) {
        URL url;
        try {
            url = getSevenHtmlUrl(params[0]);
        } catch (MalformedURLException e) {
            mErrorCode = ERROR_BAD_URL;
            return SevenData.emptyItem();
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Many Shoutcast servers only give the status page to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                mErrorCode = ERROR_BAD_URL;
            }
            else if (responseCode == -1) {
                // Not an HTTP response at all.
                mErrorCode = ERROR_BAD_PAGE;
            }
            else if (responseCode != HttpURLConnection.HTTP_OK) {
                mErrorCode = ERROR_IO;
            }
            else {
                SevenData sevenData = parsePage(readPage(connection.getInputStream()));
                if (sevenData != null) {
                    return sevenData;
                }
                mErrorCode = ERROR_BAD_PAGE;
            }
        } catch (ProtocolException e) {
            // For example an "ICY 200 OK" status line, which HttpURLConnection rejects.
            e.printStackTrace();
            mErrorCode = ERROR_BAD_PAGE;
        } catch (IOException e) {
            e.printStackTrace();
            mErrorCode = ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return SevenData.emptyItem();
    }

    @Override
    protected void onPostExecute(SevenData sevenData) {
        if (mErrorCode != 0) {
            mListener.onError(mSpec, mErrorCode);
        }
        mListener.onCompleted(sevenData);
    }

    /**
     * The status page sits at the root of the stream's server, so "http://host:8000/;stream.mp3"
     * gives "http://host:8000/7.html".
     */
    private static URL getSevenHtmlUrl(String spec) throws MalformedURLException {
        URL streamUrl = new URL(spec);
        String protocol = streamUrl.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new MalformedURLException("Not an http URL: " + spec);
        }
        if (streamUrl.getHost() == null || streamUrl.getHost().length() == 0) {
            throw new MalformedURLException("No host in " + spec);
        }
        return new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
    }

    /**
     * Parses the line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE from the page body. The title is last and may itself hold commas.
     *
     * @return The status, or null if the page holds no such line
     */
    private static SevenData parsePage(String page) {
        String body = page;
        Matcher matcher = BODY_PATTERN.matcher(page);
        if (matcher.find()) {
            body = matcher.group(1);
        }
        // Markup left around the line, if any, is dropped.
        String line = body.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new SevenData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                decodeEntities(fields[6].trim()));
    }

    // Servers escape characters such as '&' in the title as HTML entities.
    private static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        }
        return Html.fromHtml(text).toString().trim();
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
