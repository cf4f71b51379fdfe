/*
 * Picks one of two help texts by the intent's "type" extra and shows it in a single text view.
 */
package com.teldatec.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.teldatec.R;
import com.teldatec.util.MyConstant;

/**
 * Shows the help that the menu's "type" extra asks for: "webmail" or "mailonly".
 */
public class TakeTour extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_tour);
        TextView tour = (TextView) findViewById(R.id.tv_tour);
        // Any value other than "mailonly", a missing extra included, falls back to the OTP help
        // text.
        if ("mailonly".equals(getIntent().getStringExtra("type"))) {
            tour.setText(MyConstant.updateMailHelpContent);
        } else {
            tour.setText(MyConstant.otpHelpContent);
        }
    }
}
