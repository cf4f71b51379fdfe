/*
 * Picks the first screen from stored state, then moves between screens as the fragments report
 * what the user did. onCreate reads the "agree" flag in My_Pref and the stored enrolment record,
 * and chooses the terms screen, the enrolment screen or NotifyScreen. onAttachFragment connects
 * each fragment back to onFragmentInteraction, which maps the reported type string to the next
 * screen. showFragment replaces whatever is in R.id.container, and only the manual form goes on
 * the back stack, so "cancel" pops back to the screen under it.
 */
package com.teldatec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.teldatec.R;
import com.teldatec.fragments.EulaFragment;
import com.teldatec.fragments.LicenseFragment;
import com.teldatec.fragments.MannualFragment;
import com.teldatec.interfaces.OnFragmentInteractionListener;
import com.teldatec.localDao.DatabaseHandler;

/**
 * The launcher: the licence terms until they are accepted, then the enrolment by QR code or by
 * form, then NotifyScreen once the device is enrolled.
 */
public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a restore the fragment manager has already re-created the shown fragment, so
        // adding one here would put a second copy on top of it.
        if (savedInstanceState != null) {
            return;
        }
        // The order of the checks matters: a licence that hasn't been accepted wins even when an
        // enrolment record already exists.
        if (!getSharedPreferences("My_Pref", MODE_PRIVATE).getBoolean("agree", false)) {
            showFragment(new EulaFragment(), false);
        } else if (DatabaseHandler.getInstance(this).getRecord() != null) {
            openNotifyScreen();
        } else {
            showFragment(new LicenseFragment(), false);
        }
    }

    /**
     * Each screen tells this activity what the user did, also after it is restored.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof EulaFragment) {
            ((EulaFragment) fragment).addListener(this);
        } else if (fragment instanceof LicenseFragment) {
            ((LicenseFragment) fragment).addListener(this);
        } else if (fragment instanceof MannualFragment) {
            ((MannualFragment) fragment).addListener(this);
        }
    }

    @Override
    public void onFragmentInteraction(Object o, String type) {
        // Type strings that aren't listed here are ignored, and the current screen stays.
        if (type.equals("Agree")) {
            showFragment(new LicenseFragment(), false);
        } else if (type.equals("noQRCode")) {
            showFragment(new MannualFragment(), true);
        } else if (type.equals("cancel")) {
            getSupportFragmentManager().popBackStack();
        } else if (type.equals("notifyScreen")) {
            openNotifyScreen();
        }
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * finish takes the launcher out of the task, so Back from NotifyScreen leaves the app instead
     * of returning to the enrolment screens.
     */
    private void openNotifyScreen() {
        startActivity(new Intent(this, NotifyScreen.class));
        finish();
    }
}
