/*
 * A DialogFragment subclass whose onCreateDialog builds nothing and returns null.
 */
package com.teldatec.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SelectDateFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return null;
    }
}
