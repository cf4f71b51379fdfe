/*
 * Registers as a broadcast receiver but ignores every broadcast it gets, since onReceive is empty.
 */
package com.teldatec.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InternetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
