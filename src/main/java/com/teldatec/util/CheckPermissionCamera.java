package com.teldatec.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks the camera permission; when it is not held, asks for it through the fragment, whose
 * onRequestPermissionsResult gets the answer with the given request code.
 */
public class CheckPermissionCamera {

    Context context;
    int code;
    Fragment fragment;

    public CheckPermissionCamera(Context context, Activity activity, int code, Fragment fragment) {
        this.context = context;
        this.code = code;
        this.fragment = fragment;
    }

    public boolean checkPermission() {
        return checkPermission(Manifest.permission.CAMERA);
    }

    boolean checkPermission(String... permissions) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        fragment.requestPermissions(missing.toArray(new String[missing.size()]), code);
        return false;
    }
}
