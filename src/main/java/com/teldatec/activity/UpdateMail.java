/*
 * Shows the denied request from the intent's Notification_Details together with a help text, and
 * the update button runs IPlogic with this activity as its callback. IPlogic's answer goes to
 * NotifyScreen.ipReported with openMail set, so the mail app chosen in Settings opens whatever
 * IPlogic answered.
 */
package com.teldatec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.teldatec.R;
import com.teldatec.app.MyApplication;
import com.teldatec.util.ErrorLogger;
import com.teldatec.util.IPlogic;
import com.teldatec.util.MyConstant;
import com.teldatec.util.Progress;
import com.teldatec.util.iPcallBack;

import org.json.JSONObject;

/**
 * A request the server denied because it came from an IP address that none of the user's devices
 * has: the user can report this device's IP and then open the mail app.
 */
public class UpdateMail extends AppCompatActivity implements iPcallBack {

    private String TAG = UpdateMail.class.getSimpleName();
    private Progress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_mail);
        MyApplication.getInstance().overrideFonts(this, findViewById(R.id.updatemail));
        ((TextView) findViewById(R.id.tv_help)).setText(MyConstant.updateMailHelpContent);
        findViewById(R.id.but_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new progress dialog is made for each tap and kept in the field so that
                // myIpCallBack can dismiss it; the field stays null until the first tap.
                progress = new Progress(UpdateMail.this);
                progress.show();
                new IPlogic(getApplicationContext()).ipMethod(UpdateMail.this);
            }
        });
        showRequest();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets showRequest read the newest request when this activity is already open.
        setIntent(intent);
        showRequest();
    }

    private void showRequest() {
        try {
            JSONObject request = new JSONObject(getIntent().getStringExtra("Notification_Details"));
            ((TextView) findViewById(R.id.tv_request)).setText(NotifyScreen.describe(request));
        } catch (Exception e) {
            ErrorLogger.logInfo(TAG, "showRequest", e.toString());
        }
    }

    @Override
    public void myIpCallBack(String message) {
        NotifyScreen.ipReported(this, progress, message, true);
    }
}
