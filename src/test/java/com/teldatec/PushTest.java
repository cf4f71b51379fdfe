/*
 * Tests how the app handles a login-request push. MyFirebaseMessagingService logs the request,
 * posts notification 1 with accept and deny actions, and routes it to NotifyScreen, UpdateMail or
 * ExtraLayerSecurity according to the extra-security value and the network type. The push helper
 * has MfidServer create a login attempt and delivers its JSON as the push host would, on a
 * separate thread that is joined before the main looper is idled. Anything the service posts to
 * the main thread has therefore run before notifications, toasts or log rows are read. Decisions
 * made through actions, dialogs or the extra-security screen are checked against the server's
 * record for the request key or device.
 */
package com.teldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.teldatec.activity.ExtraLayerSecurity;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.activity.UpdateMail;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Logs;
import com.teldatec.services.MyFirebaseMessagingService;
import com.teldatec.util.MyConstant;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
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

import standin.MfidServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Context context;
    private String deviceId;
    private MfidServer server;

    @Before
    public void setUp() throws Exception {
        context = TestApp.newDevice();
        deviceId = TestApp.enrol(context);
        server = TestApp.server();
    }

    /**
     * The push host's part: a login attempt on the server, delivered as a push to the app's service.
     */
    private String push(Object extraSecurity) throws InterruptedException {
        // extraSecurity is passed as given, so tests cover null, strings and Booleans. The raw
        // JSON is returned so callers can read its Key or resend it.
        String push = server.loginAttempt(deviceId, "203.0.113.7", "Webmail", "ExampleOrg", "3", "Dubai", "UAE", extraSecurity);
        deliver(push);
        return push;
    }

    /**
     * The push host hands each message to the service on a worker thread of its own.
     */
    private void deliver(final String push) throws InterruptedException {
        // A new service is created for each message. Joining the thread guarantees
        // onMessageReceived has returned, and the idle afterwards runs whatever it posted to the
        // main thread.
        final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Thread host = new Thread(() -> service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", push))));
        host.start();
        host.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every request notification is read under id 1, so a later push replaces an earlier one. The
     * result is null once it has been cancelled or if none was posted.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    /**
     * Only valid after a notification exists; otherwise notification() is null and this throws.
     */
    private Intent contentIntent() {
        return shadowOf(notification().contentIntent).getSavedIntent();
    }

    private List<Logs> logs() {
        // The empty date bounds and "all" are the arguments these tests use to fetch every row.
        return DatabaseHandler.getInstance(context).getLogsList("", "", "all");
    }

    /**
     * Linear search by request key; returns null when no row has that key.
     */
    private Logs log(String key) {
        for (Logs log : logs()) {
            if (log.getRankey().equals(key)) {
                return log;
            }
        }
        return null;
    }

    private static String key(String push) throws Exception {
        return new JSONObject(push).getString("Key");
    }

    @Test
    public void requestPushIsLoggedAndNotifiedWithAcceptAndDeny() throws Exception {
        String push = push(null);
        Logs log = logs().get(0);
        assertEquals(key(push), log.getRankey());
        assertEquals(-1, log.getUsrResult());
        assertEquals("Dubai,UAE", log.getUsrLoc());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), log.getFormatedDT());
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(log.getTimeStamp())) < 60000);

        Notification notification = notification();
        // Accept must be the first action and deny the second. The content intent carries the
        // whole push JSON in the Notification_Details extra.
        assertEquals(2, notification.actions.length);
        assertEquals(MyConstant.ACCEPT_ACTION, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(MyConstant.DENY_ACTION, shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
        assertEquals(NotifyScreen.class.getName(), contentIntent().getComponent().getClassName());
        assertEquals(push, contentIntent().getStringExtra("Notification_Details"));
    }

    @Test
    public void pushDatesBecomeTheDayTheLogsCompare() throws Exception {
        // The same JSONObject is mutated and resent, so put overwrites Date and Key each time.
        // Lastlogin is removed before k3, so only k2 carries it.
        JSONObject push = new JSONObject(server.loginAttempt(deviceId, "203.0.113.7", "Webmail", "ExampleOrg", "3", "", "", null));
        deliver(push.put("Date", "2026-12-01 09:30:00").put("Key", "k1").toString());
        deliver(push.put("Date", "05-12-2026 09:30:00").put("Lastlogin", "yes").put("Key", "k2").toString());
        push.remove("Lastlogin");
        deliver(push.put("Date", "yesterday").put("Key", "k3").toString());
        // "yyyy-MM-dd HH:mm:ss" keeps its day part, "dd-MM-yyyy" with Lastlogin is reordered to
        // 2026-12-05, and unparseable text is stored unchanged. Empty city and country give an
        // empty location rather than a lone comma.
        assertEquals("2026-12-01", log("k1").getFormatedDT());
        assertEquals("2026-12-05", log("k2").getFormatedDT());
        assertEquals("yesterday", log("k3").getFormatedDT());
        assertEquals("", log("k3").getUsrLoc());
    }

    @Test
    public void pushesAreRoutedByExtraSecurityAndNetwork() throws Exception {
        // "deny" routes to UpdateMail, and "true" on Wi-Fi routes to ExtraLayerSecurity.
        push("deny");
        assertEquals(UpdateMail.class.getName(), contentIntent().getComponent().getClassName());

        TestApp.network(context, ConnectivityManager.TYPE_WIFI);
        push("true");
        assertEquals(ExtraLayerSecurity.class.getName(), contentIntent().getComponent().getClassName());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means a null notification below reflects only the pushes that follow.
        // On mobile, Boolean.TRUE shows a toast only, while Boolean.FALSE and "false" post
        // nothing. The empty log shows that no push in this test wrote a row.
        manager.cancelAll();
        TestApp.network(context, ConnectivityManager.TYPE_MOBILE);
        push(Boolean.TRUE);
        assertEquals("You are moved to asecure location", ShadowToast.getTextOfLatestToast());
        push(Boolean.FALSE);
        push("false");
        assertNull(notification());
        assertTrue(logs().isEmpty());

        // Without credentials, even a plain request posts no notification.
        DatabaseHandler.getInstance(context).getWritableDatabase().delete("credentials", null, null);
        push(null);
        assertNull(notification());
    }

    @Test
    public void acceptActionSendsTheDecisionAndRecordsIt() throws Exception {
        // Starting NotifyScreen with the accept action's intent sends the decision in the
        // background. The log row turning to 1 marks completion, after which the success toast has
        // shown and the notification is gone.
        final String key = key(push(null));
        Intent accept = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(NotifyScreen.class, accept).setup();
        TestApp.waitFor(() -> logs().get(0).getUsrResult() == 1);
        assertEquals("accept", server.request(key).decision);
        assertEquals(context.getString(R.string.updatedec_success), ShadowToast.getTextOfLatestToast());
        assertNull(notification());
    }

    @Test
    public void tappingTheNotificationShowsTheRequestAndDenySendsIt() throws Exception {
        // The content intent makes NotifyScreen show the request dialog. Its deny button sends
        // "deny" and sets the log result to 0.
        final String key = key(push(null));
        Robolectric.buildActivity(NotifyScreen.class, contentIntent()).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_deny).performClick();
        TestApp.waitFor(() -> logs().get(0).getUsrResult() == 0);
        assertEquals("deny", server.request(key).decision);
    }

    @Test
    public void decidingAClosedRequestTimesOut() throws Exception {
        // The request is accepted first. A deny intent built by hand with the same push then gets
        // req_timeout, and both the server and the log keep "accept".
        String push = push(null);
        Intent accept = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(NotifyScreen.class, accept).setup();
        TestApp.waitFor(() -> logs().get(0).getUsrResult() == 1);

        Intent deny = new Intent(context, NotifyScreen.class).setAction(MyConstant.DENY_ACTION).putExtra("Notification_Details", push);
        Robolectric.buildActivity(NotifyScreen.class, deny).setup();
        TestApp.waitFor(() -> context.getString(R.string.req_timeout).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("accept", server.request(key(push)).decision);
        assertEquals(1, logs().get(0).getUsrResult());
    }

    /**
     * Wi-Fi plus "true" produces the extra-security notification, and the screen is built from its
     * content intent.
     */
    private ExtraLayerSecurity insecureNetworkScreen() throws InterruptedException {
        TestApp.network(context, ConnectivityManager.TYPE_WIFI);
        push("true");
        return Robolectric.buildActivity(ExtraLayerSecurity.class, contentIntent()).setup().get();
    }

    @Test
    public void insecureNetworkRequestSendsTheMailAccessDecision() throws Exception {
        ExtraLayerSecurity screen = insecureNetworkScreen();
        assertEquals(TestApp.USER, ((TextView) screen.findViewById(R.id.tv_extralayer_name)).getText().toString());
        screen.findViewById(R.id.img_help_denymail).performClick();
        assertEquals(MyConstant.denyMailHelpContent, TestApp.lastDialogMessage());

        screen.findViewById(R.id.ll_action_taken_no).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_tick).performClick();
        TestApp.waitFor(() -> "deny".equals(server.device(deviceId).ipDecision));
        assertEquals("203.0.113.7", server.device(deviceId).ipDecisionIp);

        // On a second screen, "Yes" followed by the tick sends "accept" and finishes the screen.
        // With no mail app chosen, the no_mail_app toast shows.
        ExtraLayerSecurity again = insecureNetworkScreen();
        again.findViewById(R.id.ll_action_taken_yes).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_tick).performClick();
        TestApp.waitFor(() -> "accept".equals(server.device(deviceId).ipDecision));
        TestApp.waitFor(again::isFinishing);
        assertEquals(context.getString(R.string.no_mail_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trustingTheWifiNetworkReportsItsIp() throws Exception {
        ExtraLayerSecurity screen = insecureNetworkScreen();
        screen.findViewById(R.id.ll_action_trustnet).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> "203.0.113.7".equals(server.device(deviceId).lastIp));
        assertEquals("0", server.device(deviceId).bssidFlag);
        TestApp.waitFor(screen::isFinishing);
    }

    @Test
    public void fingerProtectAsksForTheFingerprintBeforeAccepting() throws Exception {
        // Finger Protect needs the show_scanner_popup preference, the permission and detected
        // hardware before the accept is held for a fingerprint.
        context.getSharedPreferences("sp", 0).edit().putBoolean(context.getString(R.string.show_scanner_popup), true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fingerprints = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager fingerprintSensor = Shadow.extract(fingerprints);
        fingerprintSensor.setIsHardwareDetected(true);
        ExtraLayerSecurity screen = insecureNetworkScreen();
        screen.findViewById(R.id.ll_action_taken_yes).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.img_tick).performClick();
        // The half-second pause gives any background send time to complete, so the null decision
        // shows nothing was sent before the finger was accepted.
        Thread.sleep(500);
        assertNull(server.device(deviceId).ipDecision);

        fingerprintSensor.authenticationSucceeds();
        TestApp.waitFor(() -> "accept".equals(server.device(deviceId).ipDecision));
    }

    @Test
    public void deniedRequestReportsTheIpThenOpensTheChosenMailApp() throws Exception {
        // A denied request's screen shows the source address and the mail help text. Update
        // reports the device's address, then starts the mail app chooseMailApp set.
        ComponentName mail = TestApp.chooseMailApp(context);

        push("deny");
        final UpdateMail screen = Robolectric.buildActivity(UpdateMail.class, contentIntent()).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tv_request)).getText().toString().contains("203.0.113.7"));
        assertEquals(MyConstant.updateMailHelpContent, ((TextView) screen.findViewById(R.id.tv_help)).getText().toString());
        screen.findViewById(R.id.but_update).performClick();
        TestApp.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(mail, shadowOf(screen).getNextStartedActivity().getComponent());
        assertEquals("127.0.0.1", server.device(deviceId).lastIp);
    }
}
