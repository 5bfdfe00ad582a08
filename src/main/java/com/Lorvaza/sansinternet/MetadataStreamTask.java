package com.Lorvaza.sansinternet;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a remote audio file, given as its uri. */
final class MetadataStreamTask extends InfoTask.TagTask<String>
{
    MetadataStreamTask(InfoCallback callback)
    {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri)
    {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
