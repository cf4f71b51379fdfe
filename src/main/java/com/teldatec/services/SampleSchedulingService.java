/*
 * An IntentService whose worker thread is named SchedulingService; onHandleIntent is empty, so
 * queued intents are taken and dropped.
 */
package com.teldatec.services;

import android.app.IntentService;
import android.content.Intent;

public class SampleSchedulingService extends IntentService {

    public SampleSchedulingService() {
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
