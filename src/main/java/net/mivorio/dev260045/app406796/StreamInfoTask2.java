/*
 * doInBackground builds the status page url from the stream uri, reads the page, strips its tags
 * and parses the rest as a StreamMetadata. Any failure goes through failed, which reports to a
 * LoadListener and returns the empty instance. onPostExecute then hands the result to the listener
 * on the main thread, so a LoadListener hears onHtml before taskComplete.
 */
package net.mivorio.dev260045.app406796;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of a live stream's server and reads its status line. Input:
 * one String, the stream uri; the page is scheme://host:port/7.html of it. The listener always
 * completes, with StreamMetadata.empty() when the page could not be read.
 */
final class StreamInfoTask2 extends TrackInfoTask<String, StreamMetadata>
{
    /**
     * A listener that is also told, on the task's thread, the stream uri whose page could not be
     * read and the result: -1 when the page could not be fetched, -3 when it holds no status
     * line.
     */
    interface LoadListener extends OnCompleteListener
    {
        void onHtml(String html, int result);
    }

    private static final int RESULT_NOT_FETCHED = -1;
    private static final int RESULT_NO_STATUS_LINE = -3;
    private static final int TIMEOUT = 15000;
    // A SHOUTcast v1 server sends the stream itself, not the page, to a client that is not a browser
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";

    private final OnCompleteListener listener;

    StreamInfoTask2(final OnCompleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(final String... uris)
    {
        final String uri = uris[0];
        final String page;
        try
        {
            final URL stream = new URL(uri);
            final URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            final HttpURLConnection connection = HttpUtils.openConnection(statusPage.toString(), null, USER_AGENT, TIMEOUT, TIMEOUT);
            try
            {
                page = read(connection.getInputStream());
            }
            finally
            {
                // disconnect runs even when reading the page fails.
                connection.disconnect();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // MalformedURLException is an IOException, so a uri that does not parse also ends here
            // with -1.
            return failed(uri, RESULT_NOT_FETCHED);
        }
        // Stripping tags turns <html><body>3,1,10,50,7,128,Song</body></html> into
        // 3,1,10,50,7,128,Song. NumberFormatException extends IllegalArgumentException, so a field
        // that is not a number also gives -3.
        try
        {
            // The status line is the page's only text: <html><body>LINE</body></html>
            return new StreamMetadata(page.replaceAll("<[^>]*>", ""));
        }
        catch (IllegalArgumentException ex)
        {
            return failed(uri, RESULT_NO_STATUS_LINE);
        }
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata)
    {
        listener.taskComplete(metadata);
    }

    private StreamMetadata failed(final String uri, final int result)
    {
        // A plain OnCompleteListener gets no failure report, only the empty metadata later.
        if (listener instanceof LoadListener)
        {
            ((LoadListener) listener).onHtml(uri, result);
        }
        return StreamMetadata.empty();
    }

    private static String read(final InputStream in) throws IOException
    {
        try
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8 whatever charset the server states.
            return out.toString("UTF-8");
        }
        finally
        {
            // Only the input stream is closed here; the caller disconnects the connection.
            in.close();
        }
    }
}
