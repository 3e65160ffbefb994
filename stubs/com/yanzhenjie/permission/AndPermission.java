// Stand-in for the AndPermission library (not served by any registry): a small replacement on the
// platform runtime-permission API.
package com.yanzhenjie.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.yanzhenjie.permission.runtime.PermissionRequest;

public final class AndPermission {
    private AndPermission() {}

    public static Options with(Fragment fragment) { return new Options(fragment); }

    /**
     * Only the runtime grant is checked; AndPermission's own check also requires the matching
     * app-op be allowed.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static final class Options {
        private final Fragment fragment;

        Options(Fragment fragment) { this.fragment = fragment; }

        public PermissionRequest runtime() { return new PermissionRequest(fragment); }
    }
}
