/*
 * Stand-in for the Android system that runs the app here, under Robolectric: it starts the
 * stand-in servers, grants the permissions the app asks for as a user would, scans media files, starts the
 * activities and services the app starts, lets the app's main looper run, and can take the network away.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Host {

    /** A static method of the stand-in servers, which run outside Robolectric's sandbox. */
    private static Method server(String name, Class<?>... parameters) throws Exception {
        return Class.forName("standin.StandInServer", true, ClassLoader.getSystemClassLoader()).getMethod(name, parameters);
    }

    /** Starts the stand-in servers once for the JVM. */
    public static void startServers() throws Exception {
        server("start").invoke(null);
    }

    /** What the stand-in servers have kept, oldest first: the "users" or the "forms". */
    @SuppressWarnings("unchecked")
    public static List<Map<String, ?>> kept(String what) throws Exception {
        return (List<Map<String, ?>>) server("kept", String.class).invoke(null, what);
    }

    /** Takes the network away, so that no server answers, or (up) gives it back. */
    public static void network(boolean up) throws Exception {
        // Only the servers stop; the ConnectivityManager still reports the network as before,
        // unlike Android, where losing the network changes what it reports.
        server(up ? "start" : "stop").invoke(null);
    }

    public static void grantPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /**
     * The media store's file scan, which Android runs on a file Uri that an app of an older target
     * hands the camera. Here the file keeps its own Uri.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Lets the main looper run, its clock going 100 ms a round, and runs each service the app
     * starts, until done holds or the time (real milliseconds) is up. Says whether done holds.
     */
    public static boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            // Each started IntentService is created, handled and destroyed here in one go on the
            // calling thread, unlike Android, which handles IntentService intents on a worker
            // thread.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends IntentService> type = Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(type, service).create().handleIntent().destroy();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the app asked for last, or returns null when it asked for none. */
    public static Activity startNextActivity() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
