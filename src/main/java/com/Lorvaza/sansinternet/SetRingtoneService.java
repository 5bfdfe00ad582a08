/*
 * Sets one track per intent, with each intent handled on IntentService's worker thread, one after
 * another. The intent's extras name the track, its assets folder and the RingtoneManager type. The
 * outcome goes out as a local broadcast whose action is PREFIX followed by RINGTONE_SET or ERROR.
 */
package com.Lorvaza.sansinternet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: it copies the bundled,
 * cached or remote file into the shared Ringtones, Notifications or Alarms folder, adds it to
 * MediaStore with the matching flag, and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Shared by the extra keys and the result actions. A success, for example, is broadcast as
     * "com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_SET".
     */
    private static final String PREFIX = "com.Lorvaza.sansinternet.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless MediaStore returns a uri, so a thrown exception and a failed insert
        // both report ERROR.
        String result = "ERROR";
        try (InputStream in = open(item, folder))
        {
            // Any type other than ringtone or notification is copied into the Alarms folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            dir.mkdirs();
            // Named after the last segment of the uri, so "Audio1/bell.mp3" becomes "bell.mp3". A
            // file of that name already in the folder is overwritten.
            File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
            try (OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file's extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Each of the three standard types sets exactly one of these flags.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        // Sent after success and after any caught failure alike, so a receiver hears one result
        // for each handled intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** A bundled track from the playlist's folder in assets, else a remote track's cached copy or its uri. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // A bundled track's uri is relative to the playlist's folder in assets. With no folder,
        // the uri is the asset path itself.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A missing cache map is treated like a track that is not cached, so the track is read
        // from its remote uri.
        if (cache == null || !cache.isCached(item.uri))
            return new URL(item.uri).openStream();
        return new FileInputStream(cache.getPath(item.uri));
    }
}
