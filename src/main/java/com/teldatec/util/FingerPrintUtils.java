/*
 * Starts one authentication on the system FingerprintManager and acts in its callbacks. The static
 * SettingFragment.fingOpt_edit flag, shared with Settings, picks which branch a success takes; a
 * success in settings mode and any error both clear it.
 */
package com.teldatec.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.teldatec.R;
import com.teldatec.activity.ExtraLayerSecurity;
import com.teldatec.fragments.SettingFragment;

/**
 * Asks for the user's fingerprint. A recognised finger turns Finger Protect on or off when
 * Settings asked for it, or confirms the pending choice of an ExtraLayerSecurity screen.
 */
public class FingerPrintUtils extends FingerprintManager.AuthenticationCallback {

    private Context context;

    public FingerPrintUtils(Context context) {
        this.context = context;
    }

    public void openFingerScanner() {
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        Toast.makeText(context, "Touch the fingerprint sensor", Toast.LENGTH_SHORT).show();
        // No crypto object and no handler are passed, and the new CancellationSignal is not kept,
        // so nothing here can cancel the scan once it starts.
        fingerprintManager.authenticate(null, new CancellationSignal(), 0, this, null);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (SettingFragment.fingOpt_edit) {
            SharedPreferences sp = context.getSharedPreferences("sp", Context.MODE_PRIVATE);
            String key = context.getString(R.string.show_scanner_popup);
            // Flips the boolean stored under the show_scanner_popup string in the "sp"
            // preferences, reading false when it is absent, so the first success turns it on;
            // commit writes before the broadcast goes out.
            sp.edit().putBoolean(key, !sp.getBoolean(key, false)).commit();
            // Cleared before notifying, so a later success confirms instead of toggling again;
            // local listeners for "custom-event-name" learn that the setting changed.
            SettingFragment.fingOpt_edit = false;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("custom-event-name"));
        } else if (context instanceof ExtraLayerSecurity) {
            ((ExtraLayerSecurity) context).showConfirmation(null);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(context, "Fingerprint not recognised", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // An error ends the session, so a pending toggle request is dropped; a failed attempt only
        // shows a toast and the scan carries on.
        SettingFragment.fingOpt_edit = false;
        Toast.makeText(context, errString, Toast.LENGTH_SHORT).show();
    }
}
