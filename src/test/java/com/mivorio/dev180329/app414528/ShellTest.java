/*
 * Checks the shell around the screens. The manifest's launcher resolves to MainActivity, and
 * tapping the Website row on its list starts Website317356. That screen shows the up arrow, and
 * choosing up starts MainActivity with CLEAR_TOP and finishes the screen.
 */
package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void theLauncherListsTheScreensOpensTheOneTappedAndUpLeadsBack() throws Exception {
        // Asks the package manager which activity carries MAIN/LAUNCHER in this package; get(0)
        // throws if the manifest declares none.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = home.getListView();
        // Stays -1 if no row carries the Website title, which makes the click below fail.
        int website = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (home.getString(R.string.Website317356_activity_title).equals(list.getItemAtPosition(i))) {
                website = i;
            }
        }
        shadowOf(list).performItemClick(website);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Website317356.class.getName(), opened.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(Website317356.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to the existing home activity instead of stacking a new one on top,
        // and the screen also finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
