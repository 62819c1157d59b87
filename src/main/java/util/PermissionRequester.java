/*
 * Holds a set of runtime permissions, the action they guard and a request code. request either
 * runs the action at once or starts the system request. After a request, the action runs only when
 * onGranted is called.
 */
package util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class PermissionRequester {

    private final String[] permissions;
    private final Runnable action;
    private final int requestCode;

    public PermissionRequester(String[] permissions, Runnable action, int requestCode) {
        this.permissions = permissions;
        this.action = action;
        this.requestCode = requestCode;
    }

    /** Runs the action when every permission is held, otherwise asks the activity for them. */
    public void request(Activity activity) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Asks again for the whole array, not only the missing permissions, and stops at
                // the first one not granted.
                activity.requestPermissions(permissions, requestCode);
                return;
            }
        }
        action.run();
    }

    public void onGranted(Activity activity) {
        action.run();
    }

    public void onDenied(Activity activity) {
        Toast.makeText(activity, "Permission denied.", Toast.LENGTH_SHORT).show();
    }
}
