/*
 * Drives MainActivity's enrolment under Robolectric against the server that TestApp provides: the
 * licence terms, push-token registration, QR and form enrolment, their refusal messages and the
 * input validators. Each test starts from TestApp.newDevice in setUp, and most go through
 * licenseScreen. Background work is awaited with TestApp.waitFor on a visible effect, such as a
 * started activity, a toast or a dialog message, while queued main-looper work is run with idle.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.teldatec.activity.MainActivity;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.activity.SimpleScannerActivity;
import com.teldatec.app.MyApplication;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.services.MyFirebaseInstanceIdService;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.MyConstant;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {

    /**
     * The QR payload with the test licence inserted; refused variants are made from it by
     * replacing the licence, the port element or the host element.
     */
    private static final String QR = MyConstant.FAKE_QR.replace("LICENSE_KEY_PLACEHOLDER", TestApp.LICENCE);
    private Context context;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        context = TestApp.newDevice();
        // Read once so that tests can look up this device's server record by the same id the app
        // sends.
        deviceId = MyApplication.getInstance().getDeviceId(context);
    }

    private MainActivity licenseScreen(boolean registered) {
        // Storing "agree" as true skips the terms screen; a registered device also gets the push
        // token "token", which the QR test later expects the server to hold.
        context.getSharedPreferences("My_Pref", 0).edit().putBoolean("agree", true).commit();
        if (registered) {
            AuthPushUtil.getInstance().saveRegisterID(context, "token");
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void scan(MainActivity activity, String qr) {
        // Granting the camera permission and the camera feature makes the tap go straight to
        // SimpleScannerActivity rather than to a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        activity.findViewById(R.id.qrImg).performClick();
        Intent scanIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleScannerActivity.class.getName(), scanIntent.getComponent().getClassName());
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, scanIntent).setup().get();
        // The scanner is fed a decoded QR result as if read by the camera; its result must be OK
        // and typed QR_CODE before that result intent is handed back to MainActivity as the answer
        // to the same intent.
        scanner.handleResult(new Result(qr, null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("QR_CODE", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT_TYPE"));
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    }

    private void waitForNotifyScreen(final MainActivity activity) throws InterruptedException {
        // peek leaves the started intent queued, so the assertion below can still consume it with
        // getNextStartedActivity.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(NotifyScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void waitForToast(final String text) throws InterruptedException {
        // Only the latest toast is compared, so an earlier matching toast no longer counts once
        // another toast has shown.
        TestApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void licenceTermsComeFirstAndAcceptingThemIsRemembered() throws Exception {
        TestApp.enrol(context);
        // Even on an enrolled device the terms fragment shows; accepting stores agree and swaps
        // the terms for the licence screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertNotNull(activity.findViewById(R.id.eula_frag));
        activity.findViewById(R.id.but_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getSharedPreferences("My_Pref", 0).getBoolean("agree", false));
        assertNull(activity.findViewById(R.id.eula_frag));
        assertNotNull(activity.findViewById(R.id.license_screen));

        // A fresh MainActivity with agree stored and an enrolment present must open NotifyScreen
        // and finish itself.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(NotifyScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void registeringWaitsForThePushTokenAndTakesIt() throws Exception {
        MainActivity activity = licenseScreen(false);
        // Without a stored token the QR button stays disabled, and a register click alone stores
        // nothing.
        assertFalse(activity.findViewById(R.id.qrImg).isEnabled());
        activity.findViewById(R.id.but_regd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", AuthPushUtil.getInstance().getRegisterID(context));

        // The token request shows up as a started service with Firebase's INSTANCE_ID_EVENT
        // action; running MyFirebaseInstanceIdService by hand delivers the token, which must then
        // be stored, enable the QR button and hide the register row.
        Intent tokenEvent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.firebase.INSTANCE_ID_EVENT", tokenEvent.getAction());
        Robolectric.buildService(MyFirebaseInstanceIdService.class, tokenEvent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(FirebaseInstanceId.getInstance().getToken(), AuthPushUtil.getInstance().getRegisterID(context));
        assertTrue(activity.findViewById(R.id.qrImg).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.regLayout).getVisibility());
    }

    @Test
    public void registeringTakesAnIssuedTokenAtOnceButNeedsTheNetwork() throws Exception {
        // Asking for the token first means one is already issued, so the second register click
        // stores it at once, with no idle in between.
        FirebaseInstanceId.getInstance().getToken();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = licenseScreen(false);
        // As the no-internet toast shows, type -1 leaves no usable network, so the click stores no
        // token.
        TestApp.network(context, -1);
        activity.findViewById(R.id.but_regd).performClick();
        assertEquals(context.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        assertEquals("", AuthPushUtil.getInstance().getRegisterID(context));

        TestApp.network(context, ConnectivityManager.TYPE_MOBILE);
        activity.findViewById(R.id.but_regd).performClick();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AuthPushUtil.getInstance().getRegisterID(context));
        assertTrue(activity.findViewById(R.id.noqrCode).isEnabled());
    }

    @Test
    public void qrCodeEnrolsTheDeviceAndOpensNotifyScreen() throws Exception {
        MainActivity activity = licenseScreen(true);
        scan(activity, QR);
        waitForNotifyScreen(activity);
        // The stored record must match the QR payload: host auth.example, the seed and a 30-second
        // counter, with the user name and li saved to My_Pref.
        Credentials credentials = DatabaseHandler.getInstance(context).getRecord();
        assertEquals("auth.example", credentials.getAppIp());
        assertEquals("SEED_PLACEHOLDER", credentials.getSeed());
        assertEquals(30, credentials.getCounter());
        assertEquals("demo_user", AuthPushUtil.getInstance().getUserName(context));
        assertEquals("2417", AuthPushUtil.getInstance().getLi(context));
        assertEquals("token", TestApp.server().device(deviceId).pushToken);
        // lastIp is awaited on its own after NotifyScreen opens, since the IP report may not have
        // arrived by then.
        TestApp.waitFor(() -> TestApp.server().device(deviceId).lastIp != null);
        assertEquals("127.0.0.1", TestApp.server().device(deviceId).lastIp);
        // The stored public key is Base64 X.509; it must decode as RSA with a 2048-bit modulus.
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(credentials.getPublicKey())));
        assertEquals(2048, key.getModulus().bitLength());
        // Neither the licence nor the seed may appear in the logs.
        TestApp.assertNotLogged(TestApp.LICENCE, "SEED_PLACEHOLDER");
    }

    @Test
    public void enrolmentOutlivesADatabaseUpgrade() throws Exception {
        TestApp.enrol(context);
        DatabaseHandler handler = DatabaseHandler.getInstance(context);
        // Upgrading the database from version 1 to 2 must keep the enrolled seed.
        handler.onUpgrade(handler.getWritableDatabase(), 1, 2);
        assertEquals(TestApp.SEED, handler.getRecord().getSeed());
    }

    @Test
    public void qrCodeScannerAsksForTheCameraFirst() {
        MainActivity activity = licenseScreen(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        activity.findViewById(R.id.qrImg).performClick();
        // With the camera present but the permission not granted, the tap must open the permission
        // request instead of the scanner.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The scanner opens only once onRequestPermissionsResult reports the grant under the same
        // request code.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SimpleScannerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedQrCodesEndInTheirMessages() throws Exception {
        MainActivity activity = licenseScreen(true);
        // Each refusal is recognised by its own message: text that is not one of these payloads
        // gives inValideQR, an unknown licence gives failed_activation, and port 81 gives
        // tryLater.
        scan(activity, "not a QR code of ours");
        waitForToast(context.getString(R.string.inValideQR));

        scan(activity, QR.replace(TestApp.LICENCE, "ZZZZ1234ZZZZ5678"));
        waitForToast(context.getString(R.string.failed_activation));

        scan(activity, QR.replace("<port>80</port>", "<port>81</port>"));
        waitForToast(context.getString(R.string.tryLater));

        scan(activity, QR.replace("<ipAddress>auth.example</ipAddress>", "<ipAddress>auth example</ipAddress>"));
        // A host with a space fails as a dialog rather than a toast; none of these refusals may
        // leave a stored record.
        TestApp.waitFor(() -> activity.getString(R.string.errorDomain).equals(TestApp.lastDialogMessage()));
        assertNull(DatabaseHandler.getInstance(context).getRecord());
    }

    /**
     * Slices the key into four-character parts, clamped to its length: "ABCD1234EFGH" fills three
     * fields, and for i = 3 substring(12, 12) leaves the fourth empty. httpsLayout is tapped on
     * every call; one tap is what the HTTPS test relies on for a secure flag of 1.
     */
    private void fillForm(MainActivity activity, String key, String host, String port) {
        for (int i = 0; i < 4; i++) {
            int field = new int[]{R.id.license1, R.id.license2, R.id.license3, R.id.license4}[i];
            ((EditText) activity.findViewById(field)).setText(key.substring(Math.min(i * 4, key.length()), Math.min(i * 4 + 4, key.length())));
        }
        ((EditText) activity.findViewById(R.id.ipAdd)).setText(host);
        ((EditText) activity.findViewById(R.id.port)).setText(port);
        activity.findViewById(R.id.httpsLayout).performClick();
        activity.findViewById(R.id.submit).performClick();
    }

    @Test
    public void formEnrolsTheDeviceOverHttps() throws Exception {
        MainActivity activity = licenseScreen(true);
        activity.findViewById(R.id.noqrCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fillForm(activity, TestApp.LICENCE, "auth.example", "443");
        waitForNotifyScreen(activity);
        assertEquals(1, DatabaseHandler.getInstance(context).getRecord().getSecureFlag());
        assertNotNull(TestApp.server().device(deviceId));
    }

    @Test
    public void formRefusesBadInputAndCancelGoesBack() throws Exception {
        MainActivity activity = licenseScreen(true);
        activity.findViewById(R.id.noqrCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fillForm(activity, "ABCD1234EFGH", "auth.example", "443");
        assertEquals(context.getString(R.string.error), TestApp.lastDialogMessage());
        fillForm(activity, TestApp.LICENCE, "auth_example", "443");
        assertEquals(context.getString(R.string.errorDomain), TestApp.lastDialogMessage());
        fillForm(activity, TestApp.LICENCE, "10.0.0.1", "70000");
        assertEquals(context.getString(R.string.errorPort), TestApp.lastDialogMessage());

        // Cancel must remove the manual form and bring back the licence screen.
        activity.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.manuallayout));
        assertNotNull(activity.findViewById(R.id.license_screen));
    }

    @Test
    public void validatorsFollowTheFormsRules() {
        AuthPushUtil util = AuthPushUtil.getInstance();
        // "ABCDE" and "234" still join to sixteen characters, yet fail the four-per-part rule;
        // "AB-D" fails because the joined key allows only letters and digits.
        assertTrue(util.validateKey("ABCD", "1234", "efgh", "5678"));
        assertFalse(util.validateKey("ABCDE", "234", "EFGH", "5678"));
        assertFalse(util.validateKey("AB-D", "1234", "EFGH", "5678"));
        assertTrue(util.validateLicenKey("ABCD1234EFGH5678"));
        // Underscores and a length of 23 both fail the sixteen-alphanumeric rule.
        assertFalse(util.validateLicenKey("LICENSE_KEY_PLACEHOLDER"));
        assertTrue(util.validateIP("192.168.0.255"));
        // 256 matches none of the 0–255 alternatives, and "192.168.0" has only three parts.
        assertFalse(util.validateIP("192.168.0.256"));
        assertFalse(util.validateIP("192.168.0"));
        assertTrue(util.validateDomain("auth.example"));
        assertTrue(util.validateDomain("mail-1.example.com"));
        // A domain needs at least one dot and labels that do not start with a hyphen.
        assertFalse(util.validateDomain("auth"));
        assertFalse(util.validateDomain("-auth.example"));
        assertTrue(util.validatePort("1"));
        assertTrue(util.validatePort("65535"));
        // 0 and 65536 fall outside 1–65535, and "80a" fails the digits-only match before any
        // parse.
        assertFalse(util.validatePort("0"));
        assertFalse(util.validatePort("65536"));
        assertFalse(util.validatePort("80a"));
    }
}
