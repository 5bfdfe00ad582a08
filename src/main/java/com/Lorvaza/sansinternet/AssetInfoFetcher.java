package com.Lorvaza.sansinternet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a bundled file, given as its opened descriptor, which it closes. */
final class AssetInfoFetcher extends InfoTask.TagTask<AssetFileDescriptor>
{
    AssetInfoFetcher(InfoCallback callback)
    {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException
    {
        try
        {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
        finally
        {
            file.close();
        }
    }
}
