/*
 * Tests for the screens reached from the home activity: the OTP display and its generation, the
 * logs list with date-range filtering, notification alert settings, clock sync, the mail app
 * chooser, the fingerprint toggle and the camera-based user icon. Each test starts from a freshly
 * enrolled device and a set-up NotifyScreen. open clicks a control by id and idles the main
 * looper, so the screen it shows is attached before text reads its views. Tests read and write the
 * "My_Pref" and "sp" preferences and the DatabaseHandler singleton, and they drive dialogs,
 * permission results and activity results through Robolectric shadows.
 */
package com.teldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.adapter.LogsAdapter;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.model.Logs;
import com.teldatec.services.MyFirebaseMessagingService;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.MyConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Context context;
    private String deviceId;
    private NotifyScreen home;

    @Before
    public void setUp() throws Exception {
        context = TestApp.newDevice();
        deviceId = TestApp.enrol(context);
        home = Robolectric.buildActivity(NotifyScreen.class).setup().get();
    }

    private void open(int control) {
        home.findViewById(control).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the view is present on the current screen and is a TextView.
     */
    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Stores an offset of local seconds minus serverSeconds, so a clock that subtracts it reads
     * serverSeconds. If the wall-clock second changed while the OTP was computed, the code could
     * belong to serverSeconds + 1, so it retries. Element 1 matches 30 minus (time mod 30): 59 mod
     * 30 = 29 gives "1", and 2000000000 mod 30 = 20 gives "10".
     */
    private static String[] otpWithServerAt(Context context, long serverSeconds) throws Exception {
        while (true) {
            long now = System.currentTimeMillis() / 1000;
            AuthPushUtil.setNTPOffset(context, now - serverSeconds);
            String[] otp = AuthPushUtil.createOTP(context, TestApp.SEED, "30");
            if (System.currentTimeMillis() / 1000 == now) {
                return otp;
            }
        }
    }

    @Test
    public void otpScreenShowsTheCodeAndItsSecondsAndCopiesIt() throws Exception {
        // The displayed code is read between two computations, so either one matches if a
        // 30-second step boundary passes while the screen opens. The countdown must lie between 1
        // and 30.
        String before = AuthPushUtil.createOTP(context, TestApp.SEED, "30")[0];
        open(R.id.otpImg);
        String after = AuthPushUtil.createOTP(context, TestApp.SEED, "30")[0];
        String code = text(R.id.otpText);
        assertTrue(code.equals(before) || code.equals(after));
        int seconds = Integer.parseInt(text(R.id.otpTimer));
        assertTrue(seconds >= 1 && seconds <= 30);

        home.findViewById(R.id.clipBoard).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        home.findViewById(R.id.ll_help).performClick();
        assertEquals(MyConstant.otpHelpContent, TestApp.lastDialogMessage());
    }

    @Test
    public void otpScreenAfterAFormEnrolmentWithoutSeedShowsNoCode() {
        // A form enrolment stores a user name, host and port but no seed, and the OTP text must
        // then stay empty.
        Credentials form = new Credentials();
        form.setUsrName(deviceId);
        form.setAppIp("auth.example");
        form.setAppPort("80");
        DatabaseHandler.getInstance(context).insertRecord(context, form);
        open(R.id.otpImg);
        assertEquals("", text(R.id.otpText));
    }

    @Test
    public void otpScreenStopsRefreshingOnceLeft() {
        open(R.id.otpImg);
        TextView code = (TextView) home.findViewById(R.id.otpText);
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // After the screen is left, the text is overwritten and two seconds of looper time pass. A
        // refresh that was still scheduled would replace "left".
        code.setText("left");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("left", code.getText().toString());
    }

    @Test
    public void otpFollowsRfc6238OnTheServersClock() throws Exception {
        // Expected codes at fixed server times with a 30-second step, using TestApp.SEED.
        assertEquals("287082", otpWithServerAt(context, 59)[0]);
        assertEquals("1", otpWithServerAt(context, 59)[1]);
        assertEquals("081804", otpWithServerAt(context, 1111111109)[0]);
        assertEquals("050471", otpWithServerAt(context, 1111111111)[0]);
        assertEquals("005924", otpWithServerAt(context, 1234567890)[0]);
        assertEquals("279037", otpWithServerAt(context, 2000000000)[0]);
        assertEquals("10", otpWithServerAt(context, 2000000000)[1]);
    }

    /**
     * Rows get a fixed 10:00 time on the given day. The 5 ms pause keeps consecutive inserts from
     * sharing a millisecond.
     */
    private void log(String day, int result) throws InterruptedException {
        Logs log = new Logs();
        log.setAppName("Webmail " + day);
        log.setOrgnlTime(day + " 10:00:00");
        log.setFormatedDT(day);
        log.setUsrResult(result);
        DatabaseHandler.getInstance(context).insertLogs(log);
        Thread.sleep(5);
    }

    private void pickDate(int button, int day) {
        home.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 11 is December and every picked date falls in
        // 2026-12.
        picker.updateDate(2026, 11, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LogsAdapter logsShown() {
        return (LogsAdapter) ((ListView) home.findViewById(R.id.listView)).getAdapter();
    }

    @Test
    public void logsListNewestFirstAndNarrowToADateRange() throws Exception {
        log("2026-12-01", 1);
        log("2026-12-10", 0);
        log("2026-12-17", -1);
        open(R.id.logs);
        LogsAdapter adapter = logsShown();
        assertEquals(3, adapter.getCount());
        assertEquals("Webmail 2026-12-17", ((Logs) adapter.getItem(0)).getAppName());
        ListView list = (ListView) home.findViewById(R.id.listView);
        assertEquals("Pending", ((TextView) adapter.getView(0, null, list).findViewById(R.id.logResult)).getText().toString());
        assertEquals("Denied", ((TextView) adapter.getView(1, null, list).findViewById(R.id.logResult)).getText().toString());
        assertEquals("Accepted", ((TextView) adapter.getView(2, null, list).findViewById(R.id.logResult)).getText().toString());

        // A range of the 10th to the 17th keeps both endpoint days, so two rows remain. Index 1 is
        // the 10th because the order stays newest first.
        pickDate(R.id.but_startdt, 10);
        pickDate(R.id.but_enddt, 17);
        assertEquals(2, adapter.getCount());
        assertEquals("2026-12-10", adapter.getData().get(1).getFormatedDT());
    }

    @Test
    public void logRangeWithStartAfterEndOrNoRowsIsRefused() throws Exception {
        log("2026-12-10", 1);
        open(R.id.logs);
        // A start after the end is refused with a message. A valid range that matches nothing
        // shows "no result" and leaves the previous single row listed.
        pickDate(R.id.but_startdt, 17);
        pickDate(R.id.but_enddt, 10);
        assertEquals("Start date should be less than End date.", TestApp.lastDialogMessage());
        pickDate(R.id.but_startdt, 11);
        pickDate(R.id.but_enddt, 16);
        assertEquals("Sorry,no result found.", TestApp.lastDialogMessage());
        assertEquals(1, logsShown().getCount());
    }

    @Test
    public void logRangeFindsRowsAddedAfterAnEmptyList() throws Exception {
        open(R.id.logs);
        log("2026-12-10", 1);
        pickDate(R.id.but_startdt, 9);
        pickDate(R.id.but_enddt, 11);
        assertEquals(1, logsShown().getCount());
    }

    private Notification pushNotification() {
        // Unlike PushTest, the message is delivered on the test thread, so the notification exists
        // as soon as onMessageReceived returns.
        String push = TestApp.server().loginAttempt(deviceId, "203.0.113.7", "Webmail", "ExampleOrg", "3", "", "", null);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("message", push)));
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void vibrateSettingDecidesHowNotificationsAlert() {
        open(R.id.reconnect);
        assertNotNull(pushNotification().sound);
        open(R.id.muteLayout);
        assertTrue(context.getSharedPreferences("My_Pref", 0).getBoolean("vibrate", false));
        assertNull(pushNotification().sound);
        open(R.id.muteLayout);
        assertEquals(Uri.parse("android.resource://com.teldatec/" + R.raw.mysound), pushNotification().sound);
    }

    @Test
    public void clockSyncOverHttpsStoresTheOffsetTheOtpUses() throws Exception {
        // The preset 5000 is also the default passed to getLong, so a sync that stored nothing
        // fails the check. After the success toast, the stored offset must be within 2 seconds of
        // zero.
        AuthPushUtil.setNTPOffset(context, 5000);
        open(R.id.reconnect);
        open(R.id.otpLayout);
        TestApp.waitFor(() -> "Clock Synced Successfully".equals(ShadowToast.getTextOfLatestToast()));
        long offset = context.getSharedPreferences("My_Pref", 0).getLong("ntpOffset", 5000);
        assertTrue(Math.abs(offset) <= 2);
    }

    /**
     * A fake resolved activity for a mail app whose package, label and activity name (the package
     * plus ".Compose") are derived from one string.
     */
    private static ResolveInfo mailApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Compose";
        info.nonLocalizedLabel = packageName;
        return info;
    }

    /**
     * The dialog's RecyclerView is measured and laid out at 480 by 800, because
     * findViewHolderForAdapterPosition returns null until view holders are bound.
     */
    private RecyclerView openMailChooser() {
        open(R.id.ll_select_defaultmail);
        RecyclerView mails = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview);
        mails.measure(0, 0);
        mails.layout(0, 0, 480, 800);
        return mails;
    }

    @Test
    public void mailChooserSavesThePickedAppAndMarksIt() {
        // Two apps resolve the mailto SENDTO intent. Picking the second and confirming with the
        // checkbox closes the dialog and saves its package under packagenamekey. Reopening the
        // chooser shows the checked drawable on that row.
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(mailto, mailApp("com.example.mail1"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(mailto, mailApp("com.example.mail2"));
        open(R.id.reconnect);
        RecyclerView mails = openMailChooser();
        assertEquals(2, mails.getAdapter().getItemCount());
        mails.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.checkbox).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("com.example.mail2", context.getSharedPreferences("My_Pref", 0).getString(context.getString(R.string.packagenamekey), ""));

        mails = openMailChooser();
        ImageView chosen = (ImageView) mails.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mailChosen);
        assertEquals(R.drawable.checked, shadowOf(chosen.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fingerProtectTurnsOnAndOffWithARecognisedFinger() {
        // With hardware detected, a failed scan leaves the setting off and a recognised one turns
        // it on. Toggling again needs another recognised finger and also writes show_scanner_popup
        // false in "sp".
        FingerprintManager fingerprints = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        open(R.id.reconnect);
        assertEquals("Finger Protect off", text(R.id.fingerProtect));
        open(R.id.fingerProtectLayout);
        sensor.authenticationFails();
        assertEquals("Finger Protect off", text(R.id.fingerProtect));
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Finger Protect on", text(R.id.fingerProtect));
        open(R.id.fingerProtectLayout);
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Finger Protect off", text(R.id.fingerProtect));
        assertFalse(context.getSharedPreferences("sp", 0).getBoolean(context.getString(R.string.show_scanner_popup), true));
    }

    /**
     * The device's media scanner, which turns the camera's file into a content URI for apps that
     * target an SDK below 29.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric treat the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void takingAPictureSetsTheRoundedUserIcon() throws Exception {
        // The stub provider is registered under the media store authority.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        open(R.id.reconnect);
        open(R.id.takePicLayout);
        // The activity start recorded before permissions are granted is discarded, so the next one
        // read is the camera intent launched from the permission result.
        int requestCode = shadowOf(home).getLastRequestedPermission().requestCode;
        shadowOf(home).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // A 1200 by 900 opaque PNG in a single fill colour is written to the file the result
        // handler reads, standing in for the camera's output.
        File output = new File(Environment.getExternalStorageDirectory(), "flashCropped.jpg");
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF2E9E4F);
        try (FileOutputStream out = new FileOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The resulting icon is 240 wide. Its corner is fully transparent (alpha, the top byte, is
        // 0) from the rounding, while the centre at 120,120 keeps the fill colour.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(AuthPushUtil.isFileExist(context));
        Bitmap icon = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.usrIconImg)).getDrawable()).getBitmap();
        assertEquals(240, icon.getWidth());
        assertEquals(0, icon.getPixel(0, 0) >>> 24);
        assertEquals(0xFF2E9E4F, icon.getPixel(120, 120));
    }
}
