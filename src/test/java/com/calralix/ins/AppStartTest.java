/*
 * Starts the launcher and About screens under Robolectric and checks what they show and open. The
 * launcher test counts the list rows against the dashboard_titles array, then clicks the About row
 * and expects the About activity to be the next one started. The About tests read its text views,
 * its action-bar title and its Up handling, and check that the analytics notice follows the
 * consent applied before each screen is built.
 */
package com.calralix.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherListsEntriesAndOpensAbout() {
        DashboardActivity launcher = Robolectric.buildActivity(DashboardActivity.class).setup().visible().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        List<String> titles = Arrays.asList(launcher.getResources().getStringArray(R.array.dashboard_titles));
        // One row per entry of the array, so a title missing from the adapter, or an extra row,
        // fails here.
        assertEquals(titles.size(), list.getAdapter().getCount());
        int about = titles.indexOf(launcher.getString(R.string.about));
        // getChildAt counts only the rows that are laid out, so this works while the About row
        // sits within the first screenful of the list.
        list.performItemClick(list.getChildAt(about), about, about);
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsItsTextsAndUpFinishes() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().visible().get();
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Acme Apps", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        assertEquals("About Calralix Audio", about.getSupportActionBar().getTitle().toString());
        MenuItem up = new RoboMenuItem(android.R.id.home);
        // The home id is what the action bar's Up arrow sends, and the screen is expected to
        // finish itself on it.
        about.onOptionsItemSelected(up);
        assertTrue(about.isFinishing());
    }

    @Test
    public void analyticsNoticeFollowsConsent() {
        AndromoApplication.applyAnalyticsConsent(false);
        // A fresh activity is built after each change of consent, so each one sees the consent set
        // just before it.
        assertEquals(View.GONE, Robolectric.buildActivity(AndromoAboutActivity.class).setup().get()
                .findViewById(R.id.analytics_notice).getVisibility());
        AndromoApplication.applyAnalyticsConsent(true);
        assertEquals(View.VISIBLE, Robolectric.buildActivity(AndromoAboutActivity.class).setup().get()
                .findViewById(R.id.analytics_notice).getVisibility());
    }

    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
