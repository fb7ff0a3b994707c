/*
 * Streams one HTTP response into a .part file beside TO_PATH and renames it when it is complete,
 * working through requests one at a time on the IntentService worker. Cancels skip that queue:
 * onStartCommand records a cancel time per uri, which isCancelled compares with each request's
 * TIMESTAMP before connecting and after every buffer. Every answer is a local broadcast carrying
 * the request's extras; failures delete the part file and report ERROR, and the connection is
 * always disconnected.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a remote file (FROM_URI) into the cache folder (TO_PATH), one request at a time.
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or
 * ERROR (ERROR_MESSAGE), each carrying the request's extras. A file whose mime type is among
 * UNACCEPTABLE_MIME_TYPES is refused. A CANCEL for a uri stops its downloads requested up to the
 * cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.garvavan.dev.dangdut.koplo.karaoke.";
    private static final String CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * A concurrent map because onStartCommand writes it on the main thread while onHandleIntent
     * reads it on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted at once, not behind the download it stops in the queue.
        if (intent != null && CANCEL.equals(intent.getAction()))
        {
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                    intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The queued cancel itself has nothing left to do.
        if (CANCEL.equals(intent.getAction()))
        {
            return;
        }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // Writing to a .part file means TO_PATH exists only once the download is complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            // A request cancelled while it waited in the queue isn't fetched at all.
            if (isCancelled(intent))
            {
                broadcast(answer(intent, "CANCELLED"));
                return;
            }
            broadcast(answer(intent, "DOWNLOADING"));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A timeout throws an IOException and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                // Any status other than 200, such as 206 or 404, ends in ERROR.
                throw new IOException(connection.getResponseMessage());
            }
            // Parameters after ';' are cut, so "audio/mpeg; charset=x" gives "audio/mpeg"; a
            // missing type becomes the string "null".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            List<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType))
            {
                broadcast(answer(intent, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                        getString(R.string.download_refused, fromUri, mimeType)));
                return;
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            long read = 0;
            long reported = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                for (int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer))
                {
                    out.write(buffer, 0, count);
                    read += count;
                    // About one PROGRESS per percent, and one when the last byte is in.
                    if (read - reported >= Math.max(total / 100, 16384) || read == total)
                    {
                        broadcast(answer(intent, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", read)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                        reported = read;
                    }
                    // The loop ends at end of stream or after the buffer in which a cancel is
                    // seen.
                    cancelled = isCancelled(intent);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if (cancelled)
            {
                // The partial data is removed, so a cancelled download leaves no file.
                part.delete();
                broadcast(answer(intent, "CANCELLED"));
            }
            else if (part.renameTo(new File(toPath)))
            {
                broadcast(answer(intent, "DOWNLOADED"));
            }
            else
            {
                // A failed rename goes through the catch below as an ERROR.
                throw new IOException(toPath);
            }
        }
        catch (IOException e)
        {
            part.delete();
            broadcast(answer(intent, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                    getString(R.string.download_failed, fromUri)));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent)
    {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        // A cancel covers requests stamped at or before its own TIMESTAMP: a cancel at 500 stops
        // requests at 400 and 500 but not one at 600.
        return cancelTime != null && cancelTime >= intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
    }

    private static Intent answer(Intent request, String result)
    {
        // The action names the result, e.g. "...FileDownloader.broadcast.DOWNLOADED".
        Intent answer = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request so receivers can tell which download an answer is for.
        return answer.putExtras(request);
    }

    private void broadcast(Intent answer)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
