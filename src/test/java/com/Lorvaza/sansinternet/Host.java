package com.Lorvaza.sansinternet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The platform's part in tests: it runs the services the app starts (IntentServices on their own
 * threads), binds the playback and cache services, starts screens as the launcher does, and
 * leaves no service, receiver or registered cache behind.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** Every service start the app made, in order, once delivered. */
    final List<Intent> started = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** Intents that are only ever bound, never started. */
    private final List<Intent> bindOnly = new ArrayList<>();
    private final String tmpdir;
    private int startId;

    Host() {
        // Android points java.io.tmpdir at the app's cache directory.
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Robolectric's player plays nothing: every source "lasts" ten seconds and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        bindable(AudioService.class, null);
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /** The running service of that class, created on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Destroys the running service of that class, as the system may; the next use creates it anew. */
    void stop(Class<? extends Service> type) {
        services.remove(type).destroy();
    }

    /**
     * Robolectric binds an intent it was given, else its one default: the player, which screens
     * bind with several actions; the cache is bound with a plain intent.
     */
    private void bindable(Class<? extends Service> type, Intent intent) {
        ComponentName name = new ComponentName(app, type);
        if (intent == null)
            shadowOf(app).setComponentNameAndServiceForBindService(name, service(type).onBind(new Intent()));
        else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
            bindOnly.add(intent);
        }
    }

    /** Starts a screen from its launcher entry. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, Intent.makeMainActivity(new ComponentName(app, screen))).setup();
        screens.add(controller);
        idle();
        return controller;
    }

    /** Hands every started service its intent, as the platform would. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    void deliverStarts() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records a bound intent as started too.
            if (bindOnly.stream().anyMatch(intent::filterEquals))
                continue;
            Class type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            started.add(intent);
            service(type);
            ((ServiceController) services.get(type)).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs started services and the main looper until nothing is left to do right now. */
    void idle() {
        deliverStarts();
        ShadowLooper.idleMainLooper();
        deliverStarts();
    }

    /** Runs services and the main looper until the condition holds, for at most ten seconds. */
    void await(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            deliverStarts();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Collects the local broadcasts with these actions. */
    List<Intent> receive(String... actions) {
        List<Intent> received = new ArrayList<>();
        receive(received::add, actions);
        return received;
    }

    /** Hands each local broadcast with these actions to the consumer, after the app's receivers. */
    void receive(Consumer<Intent> consumer, String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    void close() {
        // A screen left running would still hear the next test's broadcasts.
        for (ActivityController<?> screen : screens)
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        for (ServiceController<?> service : services.values())
            service.destroy();
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A new process starts with no registered cache maps.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        for (String screen : new String[] {"555287", "555291", "555306", "555628", "555641", "555657"})
            AudioCacheService.registerCacheMap("Audio" + screen + "_cache.dat", null);
        System.setProperty("java.io.tmpdir", tmpdir);
    }
}
