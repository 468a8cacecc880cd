package com.mivorio.dev180329.app414528;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The home screen: it lists the app's screens by title and opens the one tapped. */
public class MainActivity extends ListActivity {
    private static final String[] SCREENS = {"Website317356", "Htmlarchive_1579443767_7394d68a11",
            "Htmlarchive_1579444552_ab44e34630", "Htmlarchive_1579445758_cd4ecb70c6", "Gallery51031",
            "Audio143655", "Audio143680", "Audio51974"};
    private static final int[] TITLES = {R.string.Website317356_activity_title,
            R.string.Htmlarchive_1579443767_7394d68a11_activity_title,
            R.string.Htmlarchive_1579444552_ab44e34630_activity_title,
            R.string.Htmlarchive_1579445758_cd4ecb70c6_activity_title, R.string.Gallery51031_activity_title,
            R.string.Audio143655_activity_title, R.string.Audio143680_activity_title,
            R.string.Audio51974_activity_title};

    private final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < SCREENS.length; i++) {
            try {
                screens.add(Class.forName(MainActivity.class.getPackage().getName() + "." + SCREENS[i],
                        false, getClassLoader()));
                titles.add(getString(TITLES[i]));
            } catch (ClassNotFoundException e) {
                // A screen that is not in this build is not listed.
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, screens.get(position)));
    }
}
