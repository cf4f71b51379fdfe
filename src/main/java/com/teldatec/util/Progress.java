package com.teldatec.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The plain "please wait" dialog shown while a request is on its way.
 */
public class Progress extends ProgressDialog {

    public Progress(Context context) {
        super(context);
        setMessage("Please wait...");
        setCancelable(false);
    }
}
