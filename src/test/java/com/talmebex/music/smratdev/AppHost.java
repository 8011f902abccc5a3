package com.talmebex.music.smratdev;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of Android's system for the app under Robolectric, which records service starts
 * and binds but does not run them: it delivers each started intent to its service (one instance
 * per class, as Android keeps it), hands the bound services' binders to their connections, runs
 * the background tasks, IntentService loopers and the main looper until the app is idle, and gives
 * MediaPlayer its media info. As on a phone, the shared storage is mounted, a media store keeps
 * the sounds inserted into it, and activities manage their dialogs with Android's own code.
 */
final class AppHost {
    /** Duration the host reports for every media source, in milliseconds. */
    static final int MEDIA_DURATION = 3000;

    /** Android's own managed dialogs: Robolectric's removeDialog doesn't dismiss, nor are they kept over recreation. */
    @Implements(AppCompatActivity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Override protected void showDialog(int id) { direct().showDialog(id, null); }
        @Override protected boolean showDialog(int id, Bundle args) { return direct().showDialog(id, args); }
        @Override protected void dismissDialog(int id) { direct().dismissDialog(id); }
        @Override protected void removeDialog(int id) { direct().removeDialog(id); }
        private Real direct() { return reflector(Real.class, realActivity); }
    }

    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void dismissDialog(int id);
        @Direct void removeDialog(int id);
    }

    final Application app = RuntimeEnvironment.getApplication();
    /** Runs AsyncTask work when the host idles, so a test can act while a task is pending. */
    final PausedExecutorService background = new PausedExecutorService();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    /** Robolectric records each bind as a start too; these intents are only ever bound. */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private Intent lastStarted;
    /** The media store's rows, in the order inserted: row n has id n + 1. */
    final List<ContentValues> media = new ArrayList<>();

    AppHost() {
        // A new process: no receivers or caches left from an earlier run in this class loader.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return media.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
            public Uri insert(Uri uri, ContentValues values) { media.add(values); return ContentUris.withAppendedId(uri, media.size()); }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // The player is bound with its START and PLAY intents (the default), the cache with a plain one.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
        Intent player = new Intent("com.talmebex.music.smratdev.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(), service(AudioService.class).onBind(player));
        bindOnly.add(new Intent.FilterComparison(cache));
        bindOnly.add(new Intent.FilterComparison(player));
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Starts the app from its launcher intent and runs it until it is idle. */
    ActivityController<Audio585463> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio585463> controller = Robolectric.buildActivity(Audio585463.class, launcher).setup();
        idle();
        return controller;
    }

    /** Runs the system's part until nothing is left to do now (delayed messages stay queued). */
    void idle() {
        boolean busy = true;
        for (int round = 0; busy && round < 500; round++) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // A started intent that is bound right after is recorded twice.
                if (intent == lastStarted || bindOnly.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                lastStarted = intent;
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            busy |= background.runAll() > 0;
            // The workers first, so that the main looper sees each worker's results whole.
            List<Looper> loopers = new ArrayList<>(ShadowLooper.getAllLoopers());
            loopers.remove(Looper.getMainLooper());
            loopers.add(Looper.getMainLooper());
            for (Looper looper : loopers) {
                ShadowLooper shadow = shadowOf(looper);
                if (!shadow.isIdle()) {
                    busy = true;
                    shadow.idle();
                }
            }
            // A background looper may have posted to the main looper after it was idled.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }
}
