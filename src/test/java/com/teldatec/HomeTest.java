/*
 * Robolectric tests that drive the home activity, NotifyScreen, through its buttons and side menu,
 * then check which screen, started intent, toast, server record or alarm results. Each test starts
 * from a fresh device that TestApp enrols against the in-process MfidServer, with a fully set-up
 * activity. The helpers open a menu item, press back or collect IPlogic answers, and flush the
 * main looper so that posted UI work has run before anything is asserted. Background work such as
 * IP reports is awaited by polling with TestApp.waitFor rather than by fixed sleeps.
 */
package com.teldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.activity.TakeTour;
import com.teldatec.dialog.CustomDialog;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.receivers.SampleAlarmReceiver;
import com.teldatec.util.IPlogic;
import com.teldatec.util.MyConstant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MfidServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Context context;
    private String deviceId;
    private MfidServer server;
    private ActivityController<NotifyScreen> controller;
    private NotifyScreen home;

    @Before
    public void setUp() throws Exception {
        // The activity is built only after enrolment, so its setup runs with the enrolled
        // credentials already stored.
        context = TestApp.newDevice();
        deviceId = TestApp.enrol(context);
        server = TestApp.server();
        controller = Robolectric.buildActivity(NotifyScreen.class).setup();
        home = controller.get();
    }

    /**
     * Opens the left menu, finds the item whose label equals the title exactly, clicks it and runs
     * the queued main-thread work. It then asserts that the menu ended hidden. Titles with leading
     * spaces or a trailing newline must be passed exactly as the menu shows them, as the help
     * items further down are.
     */
    private void tapMenuItem(String title) {
        ResideMenu menu = home.getMyResideMenu().getResideMenu();
        menu.openMenu(ResideMenu.DIRECTION_LEFT);
        item(menu, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, menu.getVisibility());
    }

    /**
     * Depth-first search of the view tree in child order. A ResideMenuItem matches when its child
     * at index 1, cast to TextView, holds exactly the title. The first match is returned, and null
     * means no item in the subtree matched.
     */
    private static View item(View view, String title) {
        if (view instanceof ResideMenuItem && ((TextView) ((ViewGroup) view).getChildAt(1)).getText().toString().equals(title)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = item(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idling after onBackPressed lets the screen swap finish before the caller checks visibility
     * or looks up views.
     */
    private void back() {
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The callback collects every answer IPlogic delivers, and the method returns once at least
     * one has arrived. Callers therefore read get(0), the first answer.
     */
    private List<String> ipAnswers(IPlogic ipLogic) throws InterruptedException {
        final List<String> answers = new ArrayList<String>();
        ipLogic.ipMethod(answers::add);
        TestApp.waitFor(() -> !answers.isEmpty());
        return answers;
    }

    @Test
    public void homeControlsOpenTheirScreensAndBackReturns() {
        home.otpImg.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.frameLayout.getVisibility());
        assertNotNull(home.findViewById(R.id.otp_screen));
        back();
        assertEquals(View.GONE, home.frameLayout.getVisibility());
        assertNull(home.findViewById(R.id.otp_screen));

        home.logs.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.findViewById(R.id.logscreen));
        back();
        home.reconnect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.findViewById(R.id.setting_layout));
        back();
        assertEquals(View.GONE, home.frameLayout.getVisibility());
    }

    @Test
    public void sideMenuOpensFromEveryScreenAndItsItemsWork() {
        // Covers both ways of opening the menu: imgOptions on the home view and the nav control on
        // a sub-screen such as OTP.
        ResideMenu menu = home.getMyResideMenu().getResideMenu();
        home.imgOptions.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        tapMenuItem("OTP");
        assertNotNull(home.findViewById(R.id.otp_screen));
        home.findViewById(R.id.nav).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        tapMenuItem("Logs");
        assertNotNull(home.findViewById(R.id.logscreen));
        tapMenuItem("Settings");
        assertNotNull(home.findViewById(R.id.setting_layout));
        tapMenuItem("About");
        TextView deviceLine = (TextView) home.findViewById(R.id.textview2);
        // The About screen shows a fixed label, a newline and the id that enrolment returned.
        assertEquals("Registered Device ID:\n" + deviceId, deviceLine.getText().toString());

        tapMenuItem("Home");
        // Home does not swap screens in place: it starts NotifyScreen again. Feeding that intent
        // back through newIntent on the same activity must return it to the plain home view with
        // the frame hidden.
        Intent homeIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(NotifyScreen.class.getName(), homeIntent.getComponent().getClassName());
        controller.newIntent(homeIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.frameLayout.getVisibility());

        tapMenuItem("   Webmail Login\n");
        // Both help items start TakeTour, and the intent decides which help text it shows.
        // Building TakeTour from each captured intent checks the right text arrives.
        Intent tour = shadowOf(home).getNextStartedActivity();
        TakeTour webmail = Robolectric.buildActivity(TakeTour.class, tour).setup().get();
        assertEquals(MyConstant.otpHelpContent, ((TextView) webmail.findViewById(R.id.tv_tour)).getText().toString());
        tapMenuItem("   Download Mail");
        TakeTour mailOnly = Robolectric.buildActivity(TakeTour.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(MyConstant.updateMailHelpContent, ((TextView) mailOnly.findViewById(R.id.tv_tour)).getText().toString());
    }

    @Test
    public void downloadMailReportsTheIpThenOpensTheMailApp() throws Exception {
        // chooseMailApp sets the app that Download Mail is expected to launch later in this test.
        ComponentName mail = TestApp.chooseMailApp(context);

        tapMenuItem("Authenticate");
        // Authenticate reports the device's address to the server and toasts ip_updated without
        // starting any activity. Download Mail then also reports and starts the chosen mail app,
        // which may happen after a background step, hence the wait.
        TestApp.waitFor(() -> context.getString(R.string.ip_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("127.0.0.1", server.device(deviceId).lastIp);
        assertNull(shadowOf(home).getNextStartedActivity());

        tapMenuItem("Download Mail");
        TestApp.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(mail, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void ipReportAnswersEachNetworkAndServerCase() throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarmShadow = shadowOf(alarms);

        assertEquals(IPlogic.SUCCESS_1, ipAnswers(new IPlogic(context)).get(0));
        assertEquals("1", server.device(deviceId).ipType);
        assertEquals("2", server.device(deviceId).bssidFlag);

        TestApp.network(context, ConnectivityManager.TYPE_WIFI);
        assertEquals(IPlogic.SUCCESS_0, ipAnswers(new IPlogic(context)).get(0));
        assertEquals("1", server.device(deviceId).bssidFlag);
        assertNull(alarmShadow.peekNextScheduledAlarm());
        TestApp.assertNotLogged("demo_user");

        // A changed ANDROID_ID gives an id the server has no record of. The server's refusal text
        // is passed through as the answer, and a retry alarm is left scheduled.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "unknown-device");
        assertEquals("Device not registered", ipAnswers(new IPlogic(context)).get(0));
        assertNotNull(alarmShadow.peekNextScheduledAlarm());

        // Network type -1 stands for no connection and yields NO_INTERNET. Emptying the
        // credentials table on mobile yields NO_CREDENTIALS.
        TestApp.network(context, -1);
        assertEquals(IPlogic.NO_INTERNET, ipAnswers(new IPlogic(context)).get(0));
        TestApp.network(context, ConnectivityManager.TYPE_MOBILE);
        DatabaseHandler.getInstance(context).getWritableDatabase().delete("credentials", null, null);
        assertEquals(IPlogic.NO_CREDENTIALS, ipAnswers(new IPlogic(context)).get(0));
    }

    @Test
    public void retryAlarmReportsTheIpInTheBackgroundUntilItSucceeds() throws Exception {
        // The alarm repeats every fifteen minutes, and its PendingIntent targets
        // SampleAlarmReceiver.
        SampleAlarmReceiver.getInstance().setAlarm(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SampleAlarmReceiver.class.getName(), fired.getComponent().getClassName());

        SampleAlarmReceiver.getInstance().setAlarm(context);
        new SampleAlarmReceiver().onReceive(context, fired);
        TestApp.waitFor(() -> server.device(deviceId).lastIp != null);
        TestApp.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() == null);
        TestApp.assertNotLogged("demo_user");
    }

    @Test
    public void requestDialogShowsTheTitleAndMessageItIsGiven() {
        // Only checks that the dialog's title and message views show the strings passed to the
        // constructor.
        CustomDialog dialog = new CustomDialog(home, "Webmail sign-in request", "User: demo_user", MyConstant.DialogType.mDialogtypeOne);
        dialog.show();
        assertEquals("Webmail sign-in request", dialog.getmTvTitle().getText().toString());
        assertEquals("User: demo_user", dialog.getmTvMsg().getText().toString());
    }

    @Test
    public void pullShowsTheOpenRequestOrSaysThereIsNone() throws Exception {
        // With nothing pending, Pull toasts no_pending_request. After the server records a login
        // attempt, Pull shows the request dialog with its source address.
        tapMenuItem("Pull");
        TestApp.waitFor(() -> context.getString(R.string.no_pending_request).equals(ShadowToast.getTextOfLatestToast()));

        final String key = new JSONObject(server.loginAttempt(deviceId, "198.51.100.4", "Webmail", "ExampleOrg", "3", "Paris", "FR", null)).getString("Key");
        tapMenuItem("Pull");
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.iv_accept) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_sub_head)).getText().toString().contains("198.51.100.4"));
        // Accepting sends "accept" for the attempt's key and writes a log row with result 1,
        // meaning accepted.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_accept).performClick();
        TestApp.waitFor(() -> "accept".equals(server.request(key).decision));
        TestApp.waitFor(() -> !DatabaseHandler.getInstance(context).getLogsList("", "", "all").isEmpty());
        assertEquals(1, DatabaseHandler.getInstance(context).getLogsList("", "", "all").get(0).getUsrResult());
    }
}
