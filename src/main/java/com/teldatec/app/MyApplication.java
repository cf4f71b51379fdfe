/*
 * Keeps the single Application object reachable through getInstance, which returns null until
 * onCreate has run, and gathers helpers used across screens: fonts, the device id, log export, a
 * help dialog, preference writes and the step that follows an IP report. Preferences go to the
 * private My_Pref file that the activities and adapters also read.
 */
package com.teldatec.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.teldatec.R;
import com.teldatec.util.ErrorLogger;

import java.io.File;
import java.io.IOException;

public class MyApplication extends Application {

    private static MyApplication instance;
    private static String TAG = MyApplication.class.getSimpleName();
    /**
     * Loaded on the first overrideFonts call and reused afterwards, so the asset is read once per
     * process.
     */
    private Typeface typeface;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Gives every TextView under the view the app's font, keeping its style. The font comes from
     * the app's own assets, so a caller's context may still be null.
     */
    public void overrideFonts(Context context, View view) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The recursion reaches every descendant, so one call on a layout root covers the
            // whole screen.
            for (int i = 0; i < group.getChildCount(); i++) {
                overrideFonts(context, group.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // The current style, such as bold, is carried over; a view with no typeface gets
            // NORMAL.
            textView.setTypeface(typeface, textView.getTypeface() != null ? textView.getTypeface().getStyle() : Typeface.NORMAL);
        }
    }

    public void setTypeFace(Context context, String font, TextView textView, int style) {
        // Unlike overrideFonts, this reads the asset on every call, from the caller's context,
        // with the style the caller chooses.
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), font), style);
    }

    public String getDeviceId(Context context) {
        // ANDROID_ID; NotifyScreen sends this as the deviceId with Pull and with each decision.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Writes the app's log to app.log in the app's own files.
     */
    public void extractLogToFileAndWeb() throws IOException {
        File log = new File(getFilesDir(), "app.log");
        // logcat's -d dumps the current log and exits, and -f writes it to the file; exec returns
        // without waiting, so the file may still be filling when this method returns.
        Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", log.getAbsolutePath()});
    }

    public void openHelpDialog(Context context, String title, String text) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }

    public void saveSharedPrefString(String key, String value, Context context) {
        // commit writes synchronously on the calling thread, so a read right after this call sees
        // the new value.
        context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Runs after an IP report; with openMail it opens the mail app chosen in Settings.
     */
    public void updateipCallBackLogic(Context context, String message, boolean openMail) {
        ErrorLogger.logInfo(TAG, "updateipCallBackLogic", message);
        if (openMail) {
            // An empty saved name skips the lookup, and a saved package with no launch intent
            // returns null; both end in the no-mail-app toast.
            String packageName = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE)
                    .getString(getString(R.string.packagenamekey), "");
            Intent mail = packageName.isEmpty() ? null : getPackageManager().getLaunchIntentForPackage(packageName);
            if (mail != null) {
                // NEW_TASK lets the start succeed when context isn't an activity.
                mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mail);
            } else {
                Toast.makeText(context, R.string.no_mail_app, Toast.LENGTH_LONG).show();
            }
        }
    }
}
