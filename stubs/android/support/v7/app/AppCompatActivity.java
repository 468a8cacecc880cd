// Stands in for android.support.v7.app.AppCompatActivity (support library). The screens call
// nothing of its own; the platform action bar of the app theme serves as their toolbar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
