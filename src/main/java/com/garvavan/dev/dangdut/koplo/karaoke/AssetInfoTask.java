/*
 * Feeds an opened asset to a MediaMetadataRetriever for TagTask and always closes the asset
 * afterwards. A descriptor passed in must not be used again, even when setDataSource throws.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, opened by the screen; closes the asset when done.
 */
public class AssetInfoTask extends TagTask<AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException
    {
        try
        {
            // An asset descriptor covers a slice of a larger file, so the offset and length mark
            // where this track starts and ends.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        finally
        {
            asset.close();
        }
    }
}
