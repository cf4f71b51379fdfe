/*
 * Runs as a single Robolectric test that asserts nothing and fails only on an exception, for
 * example when there is no launch intent or the launcher class is not an Activity. The launcher is
 * found from the package manager's launch intent and built through setup, so it has passed create,
 * start and resume before its decor view is read and drawn.
 */
package com.teldatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone does: the stand-in server runs, Robolectric creates MyApplication and
 * launches the launcher activity. Prints the first screen's texts and saves it as
 * target/first-screen.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = TestApp.newDevice();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Class.forName followed by asSubclass turns the launch intent's class name into an
        // Activity class; a launcher that is not an Activity throws ClassCastException here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestApp.waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        System.out.println("First screen of " + launcher.getSimpleName() + ":");
        print(screen);
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so its target folder must
        // already exist; try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/first-screen.png");
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree. A TextView with text prints one indented line and
        // is not searched further; Buttons and EditTexts are TextViews, so their texts print too,
        // while an empty TextView prints nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
