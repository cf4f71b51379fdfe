package com.teldatec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.teldatec.app.MyApplication;
import com.teldatec.dataaccess.RemoteDao;
import com.teldatec.fragments.SettingFragment;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.KeyGeneration;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.MfidServer;

/**
 * What the tests share: the stand-in server (on ports 80 and 443, where the hosts file points
 * auth.example and time.vendor.example), a fresh device for each test, and waiting for the app's
 * background work.
 */
public class TestApp {

    public static final String LICENCE = "ABCD1234EFGH5678";
    public static final String USER = "demo_user_example";
    public static final String SEED = "12345678901234567890";
    private static MfidServer server;

    public static synchronized MfidServer server() {
        if (server == null) {
            try {
                server = new MfidServer(Collections.singletonMap(LICENCE, USER))
                        .start(80, 443, new File("target/standin.p12"), "changeit");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * A new install on a new device: the app's singletons forget the last test's one.
     */
    public static Context newDevice() throws Exception {
        server();
        clear(DatabaseHandler.class, "mInstance");
        clear(AuthPushUtil.class, "instance");
        SettingFragment.fingOpt_edit = false;
        SettingFragment.sel_Def_Mail = -1;
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        return context;
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Enrols the device with the server and stores its credentials, as an activation by QR code does.
     */
    public static String enrol(Context context) throws Exception {
        String[] keys = new KeyGeneration().Keygen();
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        RemoteDao.getDataFromHttp("http://auth.example:80/mfid/requestSession_activatePushToken.action?imei=" + deviceId
                + "&acti_code=" + LICENCE + "&privateKey=" + keys[1] + "&device_token=token&mobile_type=androidGCM&deviceId=" + deviceId);
        Credentials credentials = new Credentials();
        credentials.setUsrName(deviceId);
        credentials.setPublicKey(keys[0]);
        credentials.setAppIp("auth.example");
        credentials.setAppPort("80");
        credentials.setSeed(SEED);
        credentials.setCounter(30);
        DatabaseHandler.getInstance(context).insertRecord(context, credentials);
        AuthPushUtil util = AuthPushUtil.getInstance();
        util.saveUserName(context, "demo_user");
        util.saveLi(context, "2417");
        util.saveAppId(context, "3");
        util.savePi(context, "http://auth.example:80/index.jsp");
        return deviceId;
    }

    /**
     * Installs a mail app and chooses it in Settings, as the mail chooser does.
     */
    public static ComponentName chooseMailApp(Context context) throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, launcher);
        MyApplication.getInstance().saveSharedPrefString(context.getString(R.string.packagenamekey), "com.example.mail", context);
        return mail;
    }

    /**
     * Puts the device on Wi-Fi (ConnectivityManager.TYPE_WIFI), on mobile data, or with -1 offline.
     */
    public static void network(Context context, int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        NetworkInfo info = null;
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(type + 1), info);
        }
        shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    /**
     * The message of the dialog shown last.
     */
    public static String lastDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Fails if the app wrote any of these texts to its log.
     */
    public static void assertNotLogged(String... secrets) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String secret : secrets) {
                assertFalse(item.msg, item.msg.contains(secret));
            }
        }
    }

    /**
     * Runs the main thread's work until the condition holds, while background threads go on.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
