package com.Lorvaza.sansinternet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a live stream's status from its server's Shoutcast-v1 page /7.html. */
final class ItemLookupTask extends InfoTask<String, StreamMetadata>
{
    /** Hears how a lookup ended, on the main thread. */
    interface DownloadListener
    {
        /** Called last, with StreamMetadata.empty() after a failure. */
        void onDownloadComplete(StreamMetadata metadata);

        /**
         * Called before onDownloadComplete when the lookup failed. The status is -1 when the host
         * answered without a status line, -3 when it answered with an HTTP error (both with the
         * body received as data), and -2 when it did not answer (data null).
         */
        void onDownloadError(String data, int status);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MILLIS = 15000;

    private final DownloadListener listener;
    private String data;
    private int status;

    ItemLookupTask(DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUri)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(new URL(streamUri[0]), "/7.html").openConnection();
            // v1 servers give the page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            data = read(ok ? connection.getInputStream() : connection.getErrorStream());
            status = ok ? -1 : -3;
            Matcher body = BODY.matcher(data);
            return ok && body.find() ? new StreamMetadata(body.group(1)) : null;
        }
        catch (IOException e)
        {
            status = -2;
        }
        catch (RuntimeException e)
        {
            // Not a status line: status stays -1.
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    private static String read(InputStream in)
    {
        if (in == null)
            return "";
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        if (metadata == null)
        {
            listener.onDownloadError(data, status);
            metadata = StreamMetadata.empty();
        }
        listener.onDownloadComplete(metadata);
    }
}
