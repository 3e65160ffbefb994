// Stand-in for AndPermission's runtime.Permission (the library is not served): permission names.
package com.yanzhenjie.permission.runtime;

public final class Permission {
    private Permission() {}

    public static final String READ_CONTACTS = android.Manifest.permission.READ_CONTACTS;
}
