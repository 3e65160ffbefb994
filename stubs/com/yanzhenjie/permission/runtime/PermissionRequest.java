// Stand-in for AndPermission's runtime request (the library is not served): asks for the permissions
// through a headless child Fragment of the given fragment and reports onGranted or onDenied.
package com.yanzhenjie.permission.runtime;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionRequest {
    private final Fragment fragment;
    private String[] permissions = new String[0];
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    public PermissionRequest(Fragment fragment) { this.fragment = fragment; }

    public PermissionRequest permission(String... permissions) { this.permissions = permissions; return this; }

    public PermissionRequest onGranted(Action<List<String>> granted) { this.granted = granted; return this; }

    public PermissionRequest onDenied(Action<List<String>> denied) { this.denied = denied; return this; }

    public void start() {
        if (AndPermission.hasPermissions(fragment.requireContext(), permissions)) {
            if (granted != null) granted.onAction(Arrays.asList(permissions));
            return;
        }
        // AndPermission itself asks through a transparent activity of its own; this stub adds a
        // headless child fragment instead, committed at once so requestPermissions can be called
        // on it right after.
        RequestFragment request = new RequestFragment();
        request.request = this;
        fragment.getChildFragmentManager().beginTransaction().add(request, null).commitNow();
        request.requestPermissions(permissions, 1);
    }

    /** Headless fragment that receives the permission result and removes itself. */
    public static class RequestFragment extends Fragment {
        PermissionRequest request;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] results) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (request == null) return;
            List<String> refused = new ArrayList<>();
            for (int i = 0; i < perms.length; i++) {
                if (results[i] != android.content.pm.PackageManager.PERMISSION_GRANTED) refused.add(perms[i]);
            }
            if (perms.length > 0 && refused.isEmpty()) {
                if (request.granted != null) request.granted.onAction(Arrays.asList(perms));
            } else if (request.denied != null) {
                request.denied.onAction(refused.isEmpty() ? Arrays.asList(request.permissions) : refused);
            }
        }
    }
}
