/*
 * A Builder collects an activity and a listener, and build copies both into a fixed
 * EasyPermissions whose hasPermission asks ContextCompat whether that activity already holds a
 * given permission. Nothing here requests a permission or calls the listener.
 */
package com.torlaVik.Util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.torlaVik.interfaces.OnPermissionListener;

/**
 * Permission checks for one activity, built with EasyPermissions.Builder. The listener is kept
 * for permission requests.
 */
public class EasyPermissions {
    private final Activity activity;
    private final OnPermissionListener listener;

    private EasyPermissions(Builder builder) {
        activity = builder.activity;
        listener = builder.listener;
    }

    /** True when the permission is already granted. */
    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static class Builder {
        private Activity activity;
        private OnPermissionListener listener;

        public Builder with(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder listener(OnPermissionListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * build checks neither field, so with must be called before build for hasPermission to
         * have an activity to check against.
         */
        public EasyPermissions build() {
            return new EasyPermissions(this);
        }
    }
}
