/*
 * Stand-in for the support-v13 class of this name, which no registry serves: only the member the
 * app calls, handing the request to the framework fragment.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.os.Build;

public class FragmentCompat {

    /**
     * From API 23 the fragment asks and gets the answer in onRequestPermissionsResult; below it
     * permissions are granted at install, and the app asks only when one is missing.
     */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Below API 23 this stub does nothing, whereas the library posts grant results to the
        // fragment's callback.
        if (Build.VERSION.SDK_INT >= 23) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }
}
