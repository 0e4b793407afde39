/*
 * Hides the navigation bar and makes the given activity's window fullscreen. A null activity is
 * ignored, and any exception from the window calls is printed rather than thrown.
 */
package com.cyvivel.cdsserver;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class CyvivelCdsServer {

    public void enableImmersiveMode(Activity activity) {
        if (activity != null) {
            try {
                Window window = activity.getWindow();

                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
