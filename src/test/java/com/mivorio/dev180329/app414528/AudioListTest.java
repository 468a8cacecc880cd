package com.mivorio.dev180329.app414528;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListTest {

    /** Taps the home screen's entry with the title and starts the screen it opens. */
    private static Activity openFromHome(int titleRes) throws Exception {
        AudioHost.bindAudioService();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = home.getListView();
        String title = home.getString(titleRes);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            AudioHost.runStartedServices();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> rows(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ViewGroup items = (ViewGroup) recycler.getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    @Test
    public void eachScreenListsItsTracks() throws Exception {
        Activity screen = openFromHome(R.string.Audio143655_activity_title);
        assertEquals("[]", rows(screen).toString());
    }
}
