package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio359376Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private StubServer server;
    private ActivityController<Audio359376> screen;

    @Before
    public void setUp() throws Exception
    {
        server = new StubServer(8765).start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values())
        {
            service.destroy();
        }
        server.stop();
    }

    /** The host's part: a bound service handed to whoever binds it. */
    private void bindable(Class<? extends Service> type)
    {
        final ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        final ComponentName name = new ComponentName(app, type);
        if (type == AudioService.class)
        {
            shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent(app, type)));
        }
        else
        {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.garvavan.dev.dangdut.koplo.karaoke.AudioCache.action.START", null, app, type), name,
                    controller.get().onBind(new Intent(app, type)));
        }
    }

    /** The host's part: runs each service started, until none is left. */
    private void runServices() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (services.containsKey(type))
            {
                services.get(type).get().onStartCommand(intent, 0, 1);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                final Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen from the launcher, as a user taps its row. */
    private Audio359376 open(Intent extras) throws Exception
    {
        final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = launcher.findViewById(R.id.list);
        final int row = java.util.Arrays.asList(app.getResources().getStringArray(R.array.main_classes))
                .indexOf(Audio359376.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        screen = Robolectric.buildActivity(Audio359376.class, intent).setup();
        runServices();
        return screen.get();
    }

    private static RecyclerView rows(Audio359376 activity)
    {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        return recycler;
    }

    private static String text(Audio359376 activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromLauncherWithItsExpandedPlaylist() throws Exception
    {
        final Audio359376 activity = open(null);
        assertEquals(activity.getString(R.string.Audio359376_activity_title), activity.getTitle().toString());
        final RecyclerView recycler = rows(activity);
        // Two assets, a file, a stream, and the podcast's three episodes.
        assertEquals(7, recycler.getAdapter().getItemCount());
        assertEquals("Intro", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 1", ((TextView) recycler.getChildAt(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception
    {
        final Audio359376 activity = open(null);
        rows(activity).getChildAt(1).performClick();
        runServices();
        assertTrue(((AudioService) services.get(AudioService.class).get()).isPlaying());
        assertEquals("Chorus", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(activity, R.id.time_total));
    }
}
