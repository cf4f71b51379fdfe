/*
 * Plain holder for an app entry, made of a package name, a display name and an icon drawable, with
 * getters and setters. The strings start as "" and the drawable as null until they are set.
 */
package com.teldatec.util;

import android.graphics.drawable.Drawable;

public class MailsModel{
    String packageName = "";
    Drawable imgDrawable = null;
    String   appName = "";

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getImgDrawable() {
        return imgDrawable;
    }

    public void setImgDrawable(Drawable imgDrawable) {
        this.imgDrawable = imgDrawable;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
