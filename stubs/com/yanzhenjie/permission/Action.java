// Stand-in for AndPermission's Action (the library is not served): a callback with the permissions.
package com.yanzhenjie.permission;

public interface Action<T> {
    void onAction(T data);
}
