/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent picks
 * the storage folder and media store column from the sound type, then copies the track, adds the
 * copy to the media store and sets the resulting uri as the default. Each intent ends in exactly
 * one broadcast, whether the steps succeed or fail.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist's track as the ringtone, notification or alarm sound: copies it (an asset in
 * the playlist's folder, or the file at its URL) to the external storage folder for that kind of
 * sound, adds the copy to the media store and makes it the default sound of its kind. The
 * screens start it with the track, the playlist folder and the RingtoneManager type; it answers
 * with a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing extra means ringtone, and any type other than notification or alarm is also
        // treated as ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String directory;
        final String kind;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
        // Starts as the error answer and changes only after all three steps succeed, so any caught
        // exception sends ERROR.
        String answer = BROADCAST_ERROR;
        try
        {
            final File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), directory);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item.title, kind));
            answer = BROADCAST_RINGTONE_SET;
        }
        catch (IOException | SecurityException e)
        {
            Log.w(TAG, "Can't set " + item.uri + " as sound type " + type, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer));
    }

    private File copy(AudioItem item, String folder, String directory) throws IOException
    {
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the folder only when it doesn't exist yet, and fails if it can't be created.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Can't make " + dir);
        }
        // The copy is named after the last segment of the track's uri, so a track with the same
        // file name replaces the earlier copy.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Both streams are closed whether the copy finishes or throws.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
        {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // Asset tracks are read relative to the playlist folder when one is given: folder
            // "songs" and uri "a.mp3" open "songs/a.mp3".
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        // Any other uri is opened as a URL; the download runs on the worker thread.
        return new URL(item.uri).openStream();
    }

    /**
     * Adds the file to the media store as a sound of the given kind, in place of an earlier entry
     * for the same file.
     */
    private Uri addToMediaStore(File file, String title, String kind) throws IOException
    {
        // Guesses the MIME type from the file extension and uses audio/mpeg when no guess is
        // found.
        final String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(kind, true);
        final ContentResolver resolver = getContentResolver();
        // Removes any earlier row for the same path first, so setting a track again doesn't add a
        // second entry.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[] {file.getAbsolutePath()});
        final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri means the insert failed; the IOException ends the request with the ERROR
        // broadcast.
        if (uri == null)
        {
            throw new IOException("The media store did not take " + file);
        }
        return uri;
    }
}
