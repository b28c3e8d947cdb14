package com.calralix.ins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calralix.ins.localserver.LocalAudioServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part that the phone does for the app: binding services, launching, drawing. Tests and Start share it. */
public final class Host {
    private Host() {
    }

    /**
     * Kept in a static field and never released here, so the lock lasts until this JVM ends, and
     * later calls skip taking it again.
     */
    private static FileLock serverLock;

    /**
     * Starts the local server on its port. Test runs on one machine take turns with it, since they
     * share the port: the first to take it keeps it until its JVM ends.
     */
    public static LocalAudioServer server() throws IOException {
        if (serverLock == null) {
            try {
                // lock() blocks while another JVM holds the file, which is how runs take turns.
                // The channel is left open because closing it would drop the lock.
                serverLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "calralix-localserver.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
            } catch (OverlappingFileLockException e) {
                // this JVM holds it already, from another sandbox
            }
        }
        // Started only after the lock is held, so only one JVM at a time binds the shared port.
        return LocalAudioServer.startDefault();
    }

    private static Application servicesApp;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Only ever incremented and never reset, so every startCommand gets a start id not used before
     * in this JVM.
     */
    private static int startId;

    /** The one running instance of a service class, created on first use, as Android keeps it. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // A different Application means a fresh test environment. Controllers built for the old
        // one are dropped without being destroyed.
        if (app != servicesApp) {
            servicesApp = app;
            services.clear();
        }
        // Keyed by class name, so repeated calls for one class return the same instance until the
        // cache is cleared.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Has every service in the manifest answer bindService with its running instance's binder, as
     * Android would. Robolectric matches bind intents as filters; the screens bind AudioService with
     * actions, so it answers any bind intent that names no other service alone.
     */
    public static void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] infos = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // A manifest with no services can leave the array null, which counts as empty.
        for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
            ComponentName name = new ComponentName(app, type);
            Intent intent = new Intent().setComponent(name);
            // Answers a bind intent that names only this component with the binder of the instance
            // service() keeps.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
        }
        // The catch-all answer for any other bind intent, so AudioService binds that carry actions
        // still reach its instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /** Tells the host's MediaMetadataRetriever a tag of an asset, whichever descriptor opens it. */
    public static void tagAsset(String asset, int key, String value) throws IOException {
        // Keys on the start offset alone and ignores which descriptor was opened, so every
        // descriptor on one asset maps to one data source. For example, offset 1024 gives
        // "asset@1024"; two assets at the same offset would share tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        }
    }

    /** Destroys the running services, as Android does when the app goes away. */
    public static void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Cleared after destroying, so the next service() call builds a fresh instance.
        services.clear();
    }

    /**
     * Hands each intent the app started with startService to its service's running instance.
     * Robolectric also lists bindService intents there; the app starts no service with a bare
     * intent (no action, no extras), so those are binds and Android would not start them.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each call removes the intent it returns, so the loop drains the queue and a repeat call
        // sees only newer starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Makes sure a controller exists for the current Application before the map lookup on
            // the next line.
            service(type);
            ((ServiceController<Service>) services.get(type.getName())).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs started services and the main looper, letting worker threads go on, until done or 10 s. */
    public static boolean settle(BooleanSupplier done) throws Exception {
        // 1000 rounds with a 10 ms sleep give at least 10 s before false comes back. The time the
        // rounds themselves take is added to that.
        for (int i = 0; i < 1000; i++) {
            runStartedServices();
            // Delivers what worker threads posted to the main thread since the last round.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Tells the host's MediaPlayer about a track: an asset path (no scheme, as AudioService opens
     * it with setDataSource(AssetFileDescriptor)), or a URL or file path (setDataSource(String)).
     */
    public static void registerMedia(String source, int durationMs, int preparationDelayMs) throws IOException {
        DataSource dataSource;
        if (source.contains("://") || source.startsWith("/")) {
            dataSource = DataSource.toDataSource(source);
        } else {
            try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(source)) {
                dataSource = DataSource.toDataSource(afd);
            }
        }
        ShadowMediaPlayer.addMediaInfo(dataSource, new ShadowMediaPlayer.MediaInfo(durationMs, preparationDelayMs));
    }

    /** The texts of the visible text views, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // GONE and INVISIBLE both cut off the whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add nothing to the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Lays the activity's window out at phone size, as the screen would. */
    public static View layout(Activity activity) {
        View v = activity.getWindow().getDecorView();
        // Must match the 480×800 bitmap in screenshot, or the drawing is cropped or leaves blank
        // space.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        return v;
    }

    /** Draws the activity's window at phone size into a PNG. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View v = layout(activity);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
