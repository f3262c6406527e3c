package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a screen in a test as the app joins it: opens it from Home's list, gives bindService and
 * startService the app's real services, gives ShadowMediaPlayer its media, and runs the main
 * looper, the services' worker threads and AsyncTasks until nothing is left to do.
 */
final class ScreenTestSupport {
    private static final Map<String, Service> services = new HashMap<>();
    /** Every intent handed to a service by idle(), in order. */
    static final List<Intent> delivered = new ArrayList<>();
    private static PausedExecutorService tasks;
    private static Application owner;

    private ScreenTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the screen's row in Home's list and starts the activity Home asked for; then idle(). */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = start(screen);
        idle();
        return controller;
    }

    /** As open(), but returns before anything the screen asked for (services, broadcasts) has run. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        setUp();
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(screen.getName());
        assertTrue(screen.getName() + " is not in Home's list", row >= 0);
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(row);
        return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** The real service, created once per test, as startService and bind(...) reach it. */
    static <S extends Service> S service(Class<S> type) {
        setUp();
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** The real service, to which the screens' bindService connects with the service's own binder. */
    static <S extends Service> S bind(Class<S> type) {
        S service = service(type);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type),
                service.onBind(new Intent(app(), type)));
        return service;
    }

    /** Media of the given duration for an asset path (as openFd takes it) or a URL. */
    static void media(String assetOrUrl, int durationMillis) throws IOException {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
        if (assetOrUrl.contains("://")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(assetOrUrl), info);
            return;
        }
        ShadowMediaPlayer.addMediaInfo(asset(assetOrUrl), info);
        try (AssetFileDescriptor afd = app().getAssets().openFd(assetOrUrl)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), info);
        }
    }

    /**
     * The data source MediaPlayer and MediaMetadataRetriever see for an asset opened with openFd
     * and set as (descriptor, offset, length), e.g. for ShadowMediaMetadataRetriever.addMetadata.
     */
    static DataSource asset(String path) throws IOException {
        // Each openFd gives a new descriptor: know an asset by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app().getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Answers the activity's pending permission request as the system's dialog would, then idle(). */
    static void answerPermissionRequest(Activity activity, boolean granted) {
        Intent request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction()));
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted)
            shadowOf(app()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /** Delivers started services and runs every looper and AsyncTask until all are idle. */
    static void idle() {
        setUp();
        for (int round = 0; round < 50; round++) {
            boolean busy = deliverStartedServices() || tasks.runAll() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle(); // also waits for a message in progress
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            busy |= shadowOf(app()).peekNextStartedService() != null;
            if (!busy)
                return;
        }
    }

    private static void setUp() {
        if (owner != app()) { // a new test: new application, new services
            owner = app();
            services.clear();
            delivered.clear();
            tasks = new PausedExecutorService();
        }
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /**
     * Hands each started service intent to its service, created on first use as Android does.
     * Robolectric lists bindService intents as started too, so they reach onStartCommand as well.
     */
    private static boolean deliverStartedServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                delivered.add(intent);
                service(type).onStartCommand(intent, 0, delivered.size());
                any = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }
}
