/*
 * Base for tasks that read a track's tags in the background. doInBackground makes a
 * MediaMetadataRetriever and lets the subclass point it at the source. It then builds a TrackInfo
 * from the retriever, which is released in every case. onPostExecute passes the result, or null on
 * failure, to the listener on the main thread.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever from the source its subclass sets, and hands
 * them to its listener.
 */
abstract class TagTask<Source> extends TrackInfoTask<Source, TrackInfo>
{
    private final TrackInfoListener listener;

    TagTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    /**
     * Subclasses call the setDataSource overload for their source type; only the first source
     * passed to execute is used.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException;

    @Override
    protected TrackInfo doInBackground(Source... sources)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever);
        }
        catch (IOException | RuntimeException e)
        {
            // MediaMetadataRetriever throws a RuntimeException for a file it can't read.
            return null;
        }
        finally
        {
            try
            {
                // Released in finally, so a failed read still frees the retriever; an error while
                // releasing is dropped and cannot replace the result.
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
