package com.Lorvaza.sansinternet;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * A track-info task. A screen keeps the running one in a field and only cancels it; a cancelled
 * task calls back nothing, since AsyncTask then skips onPostExecute.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /** Reads a file's artist, album and year for an InfoCallback; null when it cannot be read. */
    abstract static class TagTask<P> extends InfoTask<P, TrackInfo>
    {
        private final InfoCallback callback;

        TagTask(InfoCallback callback)
        {
            this.callback = callback;
        }

        /** Sets the retriever's data source to the file. */
        abstract void setSource(MediaMetadataRetriever retriever, P file) throws IOException;

        @Override
        protected TrackInfo doInBackground(P... file)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                setSource(retriever, file[0]);
                TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return info;
            }
            catch (IOException | RuntimeException e)
            {
                return null;
            }
            finally
            {
                try
                {
                    retriever.release();
                }
                catch (IOException e)
                {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info)
        {
            callback.onTrackInfo(info);
        }
    }
}
