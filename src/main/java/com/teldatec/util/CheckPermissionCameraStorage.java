package com.teldatec.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Like CheckPermissionCamera, for the camera and the external storage the picture is saved to.
 */
public class CheckPermissionCameraStorage extends CheckPermissionCamera {

    public CheckPermissionCameraStorage(Context context, Activity activity, int code, Fragment fragment) {
        super(context, activity, code, fragment);
    }

    @Override
    public boolean checkPermission() {
        return checkPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
