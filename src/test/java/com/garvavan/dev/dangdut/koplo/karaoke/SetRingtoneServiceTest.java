/*
 * Drives SetRingtoneService the way a screen would and checks that it stores a track in the media
 * store, makes it the default sound for the chosen type and broadcasts the outcome locally. setUp
 * registers a provider under the media store authority, plus a local receiver that records each
 * answer's action into answers. setAs then starts the service, runs its intent on the test thread
 * and idles the main looper, so queued broadcasts reach the receiver before any assertion runs.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * This prefix is shared by the service's extras and actions; the receiver strips it, so
     * answers hold short names such as RINGTONE_SET.
     */
    private static final String SERVICE = "com.garvavan.dev.dangdut.koplo.karaoke.SetRingtoneService.";

    /** Android's media store, in the host's place. */
    public static class MediaStoreStandIn extends ContentProvider
    {
        /**
         * Counts inserts, so the nth insert returns n appended to the uri; the first test relies
         * on ids 1, 2 and 3 for ringtone, notification and alarm.
         */
        private int count;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return ContentUris.withAppendedId(uri, ++count);
        }

        @Override
        public String getType(Uri uri)
        {
            return "audio/x-wav";
        }

        @Override
        public int delete(Uri uri, String where, String[] args)
        {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args)
        {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Registering under MediaStore.AUTHORITY sends the service's content resolver calls for
        // media URIs to this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answers.add(intent.getAction().replace(SERVICE, ""));
            }
        }, filter);
    }

    /** Starts the service as a screen does; runs its queue as the host. */
    private void setAs(int type, AudioItem item, String folder)
    {
        // The extra keys carry the same prefix; the type is one of RingtoneManager's TYPE_
        // constants.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", folder).putExtra(SERVICE + "RINGTONE_TYPE", type));
        // getNextStartedService returns the intent that startService recorded, and handleIntent
        // runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        // LocalBroadcastManager posts its deliveries to the main looper, so without this idle,
        // answers would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception
    {
        File track = File.createTempFile("sayang", ".wav");
        // The file holds only four bytes; the test checks that the bytes are copied, not that they
        // play.
        Files.write(track.toPath(), "RIFF".getBytes());
        AudioItem item = new AudioItem("Sayang", "", track.toURI().toString(), AudioItem.Source.FILE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++)
        {
            setAs(types[i], item, "");
            // Each pass inserts once more, so the expected id is i + 1: ringtone 1, notification
            // 2, alarm 3.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), answers);
        // Only the last pass, the alarm, is checked for its copy, which keeps the temp file's name
        // in the public alarms folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), track.getName());
        assertArrayEquals(Files.readAllBytes(track.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void answersErrorForAnUnreadableTrack()
    {
        // An asset that can't be opened must bring an ERROR answer and leave the default ringtone
        // unset, so null.
        setAs(RingtoneManager.TYPE_RINGTONE, new AudioItem("Gone", "", "gone.wav", AudioItem.Source.ASSET), "playlist");
        assertEquals(Arrays.asList("ERROR"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
