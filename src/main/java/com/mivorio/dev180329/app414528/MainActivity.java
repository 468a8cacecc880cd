/*
 * Lists the app's screens by title and opens the one tapped. SCREENS and TITLES are parallel
 * arrays, so onCreate builds the list rows in TITLES order and onListItemClick uses the tapped
 * row's position as an index into SCREENS.
 */
package com.mivorio.dev180329.app414528;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: it lists the app's screens by title and opens the one tapped. */
public class MainActivity extends ListActivity {
    /**
     * Must keep the same length and order as TITLES, since row n of the list opens SCREENS[n].
     */
    private static final Class<?>[] SCREENS = {Website317356.class, Htmlarchive_1579443767_7394d68a11.class,
            Htmlarchive_1579444552_ab44e34630.class, Htmlarchive_1579445758_cd4ecb70c6.class, Gallery51031.class,
            Audio143655.class, Audio143680.class, Audio51974.class};
    private static final int[] TITLES = {R.string.Website317356_activity_title,
            R.string.Htmlarchive_1579443767_7394d68a11_activity_title,
            R.string.Htmlarchive_1579444552_ab44e34630_activity_title,
            R.string.Htmlarchive_1579445758_cd4ecb70c6_activity_title, R.string.Gallery51031_activity_title,
            R.string.Audio143655_activity_title, R.string.Audio143680_activity_title,
            R.string.Audio51974_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ids are turned into strings first because ArrayAdapter shows each element's
        // toString.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The position comes straight from the adapter, so tapping the fifth row (position 4)
        // opens Gallery51031.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
