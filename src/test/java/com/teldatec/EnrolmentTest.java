package com.teldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.teldatec.activity.MainActivity;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.activity.SimpleScannerActivity;
import com.teldatec.app.MyApplication;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.MyConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {

    private Context context;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        context = TestApp.newDevice();
        deviceId = MyApplication.getInstance().getDeviceId(context);
    }

    private MainActivity registeredLicenseScreen() {
        context.getSharedPreferences("My_Pref", 0).edit().putBoolean("agree", true).commit();
        AuthPushUtil.getInstance().saveRegisterID(context, "token");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void scan(MainActivity activity, String qr) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        activity.findViewById(R.id.qrImg).performClick();
        Intent scanIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleScannerActivity.class.getName(), scanIntent.getComponent().getClassName());
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class, scanIntent).setup().get();
        scanner.handleResult(new Result(qr, null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    }

    @Test
    public void qrCodeEnrolsTheDeviceAndOpensNotifyScreen() throws Exception {
        final MainActivity activity = registeredLicenseScreen();
        scan(activity, MyConstant.FAKE_QR.replace("LICENSE_KEY_PLACEHOLDER", TestApp.LICENCE));
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(NotifyScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Credentials credentials = DatabaseHandler.getInstance(context).getRecord();
        assertEquals("auth.example", credentials.getAppIp());
        assertEquals(30, credentials.getCounter());
        assertEquals("demo_user", AuthPushUtil.getInstance().getUserName(context));
        assertNotNull(TestApp.server().device(deviceId));
        TestApp.waitFor(() -> TestApp.server().device(deviceId).lastIp != null);
        assertEquals("127.0.0.1", TestApp.server().device(deviceId).lastIp);
    }
}
