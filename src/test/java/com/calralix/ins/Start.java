/*
 * Runs the app's launcher screen from a main method rather than as a unit test. main passes the
 * screen title through a system property, because JUnitCore creates the test instance itself. It
 * then runs the single test and exits with 0 on success and 1 otherwise. The test prepares Host,
 * fixes every media duration, launches the package's launcher activity, and prints and draws it.
 * When a title was given, it taps the matching dashboard entry and shows the activity that the tap
 * started.
 */
package com.calralix.ins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric (the phone's stand-in): the Application from the manifest and the
 * LAUNCHER activity; prints its texts and draws it to target/start.png. Given a launcher entry's title,
 * taps it and shows the screen that opens (target/screen.png). Not a test: run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // The arguments are joined with spaces, so a title given as several words, such as Live
        // and Radio, becomes "Live Radio". No arguments gives an empty title.
        System.setProperty("start.screen", args.length > 0 ? String.join(" ", args).trim() : "");
        Result result = JUnitCore.runClasses(Start.class);
        // JUnitCore.runClasses reports nothing by itself, so each failure's trace is printed here.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.server();
        // The phone's media player: every track plays for 30 s here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        Host.bindServices();
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs the activity through create, start and resume; visible attaches its window so
        // views are laid out before they are drawn.
        Activity launcher = Robolectric.buildActivity(activityClass(main), main).setup().visible().get();
        show(launcher, "target/start.png");
        String screen = System.getProperty("start.screen", "");
        if (screen.isEmpty()) {
            return;
        }
        String[] titles = launcher.getResources().getStringArray(R.array.dashboard_titles);
        // indexOf needs an exact match with a dashboard title; otherwise position is -1 and the
        // run fails with the list of valid titles.
        int position = Arrays.asList(titles).indexOf(screen);
        if (position < 0) {
            throw new IllegalArgumentException("No launcher entry " + screen + "; entries: " + Arrays.toString(titles));
        }
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // getChildAt counts from the first visible row, so the entry must be one of the rows laid
        // out from the top.
        list.performItemClick(list.getChildAt(position), position, position);
        // Under Robolectric the click only records the started intent; the activity it names is
        // built by hand next.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(activityClass(next), next).setup().visible().get();
        // A one-element array lets the lambda count. The predicate first returns true on its 301st
        // call.
        int[] rounds = {0};
        Host.settle(() -> ++rounds[0] > 300);
        show(opened, "target/screen.png");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Needs an explicit intent: the class to load is taken from the intent's component name.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void show(Activity activity, String png) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        Host.visibleTexts(activity.getWindow().getDecorView()).forEach(System.out::println);
        Host.screenshot(activity, png);
        System.out.println("(drawn to " + png + ")");
    }
}
