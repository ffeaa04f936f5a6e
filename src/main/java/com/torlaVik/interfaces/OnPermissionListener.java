package com.torlaVik.interfaces;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Result of a permission request made through EasyPermissions.
 */
public interface OnPermissionListener {
    void onPermissionsGranted(@NonNull List<String> permissions);

    void onAllPermissionsGranted(@NonNull List<String> permissions);

    void onPermissionsDenied(@NonNull List<String> permissions);
}
