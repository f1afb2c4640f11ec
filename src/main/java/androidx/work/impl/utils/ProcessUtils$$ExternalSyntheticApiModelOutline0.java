/*
 * Static one-line helpers: each overload of m forwards its arguments unchanged to one method on
 * the given view or service and returns that call's result where there is one, so callers choose
 * the overload by argument types.
 */
package androidx.work.impl.utils;

import android.app.Notification;
import android.view.WindowInsets;

import androidx.work.impl.foreground.SystemForegroundService;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.BaseTransientBottomBar;

public final class ProcessUtils$$ExternalSyntheticApiModelOutline0 {
    public static WindowInsets m(BaseTransientBottomBar.SnackbarBaseLayout snackbarBaseLayout) {
        return snackbarBaseLayout.getRootWindowInsets();
    }

    /**
     * i2 goes to the three-argument startForeground as its foreground service type.
     */
    public static void m(SystemForegroundService systemForegroundService, int i, Notification notification, int i2) {
        systemForegroundService.startForeground(i, notification, i2);
    }

    public static void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }
}
