// Stands in for android.support.v4.app.FragmentActivity (support library): only the retained
// custom non-configuration instance the screens use, handed on to the platform Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Only the custom object is kept, unlike the library, which also retains fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
