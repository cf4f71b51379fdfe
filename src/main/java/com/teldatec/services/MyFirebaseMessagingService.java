/*
 * Turns incoming push messages into local log rows, notifications or a toast. onMessageReceived
 * first requires a stored registration with a non-empty app IP, then parses the data field
 * "message" as JSON and routes on its extraSecurity key. Messages without that key are saved by
 * saveLogs and shown by createNotification with Accept and Deny actions; extraSecurity values lead
 * to openUpdateLauchMailScreen or openScreenExtraSecurityLogic. Each notification builder reads
 * the same "vibrate" preference to choose between a bundled sound and a one-second vibration, and
 * posts under id 1, so a newer notification replaces the one shown.
 */
package com.teldatec.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teldatec.R;
import com.teldatec.activity.ExtraLayerSecurity;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.activity.UpdateMail;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.model.Logs;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.ErrorLogger;

import java.text.ParseException;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFMService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // These three lines run for every message, before the registration check, so messages
        // reaching an unregistered device are still logged.
        Log.e(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.e(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        Log.e(TAG, "FCM Data Message: " + remoteMessage.getData());

        // Any exception, including malformed JSON, ends handling with no notification and no retry;
        // one in reading the message is logged.
        try {
            DatabaseHandler dbHandler = DatabaseHandler.getInstance(this);
            Credentials cred = dbHandler.getRecord();
            // Messages are only handled once the app has been registered
            if (cred != null) {
                // A record without an app IP counts as unregistered, just like having no record at
                // all.
                if (cred.getAppIp() == null || cred.getAppIp().isEmpty()) {
                    return;
                }
            } else {
                return;
            }

            // Only the data key "message" is read; a message without it, such as a
            // notification-only one, ends here after logging.
            String message = remoteMessage.getData().get("message");
            if (message != null) {
                try {
                    Log.e("push_notification", message);
                    ErrorLogger.logInfo(TAG, "onHandleIntent", message);
                    JSONObject jObj = new JSONObject(message);
                    // Routing on extraSecurity: the string "deny" in any case opens the
                    // mail-update path, and the string "true" or Boolean true opens the network
                    // check. Boolean false, other strings and other types do nothing and save no
                    // log.
                    if (jObj.has("extraSecurity")) {
                        if (jObj.get("extraSecurity") instanceof String) {
                            if (jObj.getString("extraSecurity").equalsIgnoreCase("deny")) {
                                openUpdateLauchMailScreen(jObj);
                            } else if (jObj.getString("extraSecurity").equalsIgnoreCase("true")) {
                                openScreenExtraSecurityLogic(jObj);
                            }
                        } else if (jObj.get("extraSecurity") instanceof Boolean) {
                            if (jObj.getBoolean("extraSecurity")) {
                                openScreenExtraSecurityLogic(jObj);
                            }
                        }
                    } else {
                        // saveLogs catches its own exceptions, so createNotification still runs
                        // even when a field is missing and no row was written.
                        saveLogs(jObj);
                        createNotification(jObj);
                    }
                } catch (Exception e) {
                    ErrorLogger.logInfo(TAG, "onMessageReceived", e.toString());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts a notification whose tap opens UpdateMail with the whole JSON under
     * Notification_Details and the notificationservice string under from. The new-task and
     * clear-task flags start UpdateMail as the root of a fresh task.
     */
    private void openUpdateLauchMailScreen(JSONObject jObj) {

        NotificationManager mNotificationManager;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // API 21 and later get the ic_about small icon tinted with the accent colour; older
        // releases get the launcher icon. The other two builders below repeat this choice.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP){
            mBuilder.setSmallIcon(R.drawable.ic_about);
            mBuilder.setColor(Color.parseColor("#1376B5"));

        } else{
            mBuilder.setSmallIcon(R.drawable.ic_launcherr);
        }
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcherr));
        mBuilder.setContentTitle("Carrefour Notification");
        mBuilder.setTicker("Your notification from the service");
        mBuilder.setContentText("Please check for further detail.");
        mBuilder.setWhen(System.currentTimeMillis());


        Intent notificationIntent = new Intent(this, UpdateMail.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("Notification_Details", jObj.toString());
        notificationIntent.putExtra("from", getString(R.string.notificationservice));

        // The low 32 bits of the current time serve as the request code, and FLAG_UPDATE_CURRENT
        // replaces the extras of any matching pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);

        SharedPreferences prefs = getSharedPreferences("My_Pref", MODE_PRIVATE);
        // A missing preference reads as false, so the bundled mysound plays by default. When it is
        // true, the device vibrates for 1000 ms at once, apart from the notification, and no sound
        // is set.
        boolean result = prefs.getBoolean("vibrate", false);
        if (result == false)
            mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mysound));
        else {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1000);
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // All three builders in this class post under id 1, so each post replaces whatever
        // notification this service showed last.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * Acts only on a connected active network. Wi-Fi posts the ExtraLayerSecurity notification and
     * any other connected type shows a short toast; no network, or one not yet connected, does
     * nothing.
     */
    private void openScreenExtraSecurityLogic(JSONObject jObj) {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.isConnected()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    createNotificationInsecureLocation(jObj);
                } else {
                    // Messages arrive on a worker thread, so the toast is shown from the main one.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyFirebaseMessagingService.this, "You are moved to asecure location", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Copies the message's fields into a Logs row and inserts it through DatabaseHandler. Any
     * exception, including one from the insert, is printed and swallowed, leaving no row.
     */
    private void saveLogs(JSONObject jObjIP) {

        try {
            String usr = "";
            String ip = "";
            String queryDate = "";
            String appn = "";
            String org = "";
            String ranKey = "";
            String appId = "";
            String city = "";
            String country = "";
            String userLocation = "";
            // authStatus is not changed below, so every row saved here has result -1.
            int authStatus = -1;

            // Each of the nine keys read through getString in this block must be present:
            // JSONObject.getString throws on a missing key, and the outer catch then ends the
            // method with nothing stored.
            if (jObjIP.getString("User") != null) {
                usr = jObjIP.getString("User").trim();
            }
            if (jObjIP.getString("IP") != null) {
                ip = jObjIP.getString("IP").trim();
            }


            if (jObjIP.getString("Date") != null) {
                queryDate = jObjIP.getString("Date").trim();
            }

            if (jObjIP.getString("AppName") != null) {
                appn = jObjIP.getString("AppName").trim();
            }


            if (jObjIP.getString("Organization") != null) {
                org = jObjIP.getString("Organization").trim();
            }


            if (jObjIP.getString("Key") != null) {
                ranKey = jObjIP.getString("Key").trim();
            }
            if (jObjIP.getString("appId") != null) {
                appId = jObjIP.getString("appId").trim();
            }
            if (jObjIP.getString("city") != null && !jObjIP.getString("city").isEmpty()) {
                city = jObjIP.getString("city").trim();
            }
            if (jObjIP.getString("country") != null && !jObjIP.getString("country").isEmpty()) {
                country = jObjIP.getString("country").trim();
            }
            // Joins the non-empty parts with a comma. City Lyon and country France give
            // "Lyon,France", an empty city gives "France", and both empty leave the location
            // empty.
            if (!city.isEmpty())
            {
                if (!country.isEmpty())
                    userLocation = city + "," + country;
                else
                    userLocation = city;
            }
            else
            {
                if (!country.isEmpty())
                    userLocation = country;
            }

            String query = "";
            // PushQuery alone is optional: a missing key is caught here and leaves the query
            // empty, and a present one is stored untrimmed.
            try{
                if (jObjIP.getString("PushQuery") != null) {
                    query = jObjIP.getString("PushQuery");
                }
            }catch (Exception e){
                query="";
            }


            Logs objLogs = new Logs();
            objLogs.setUsrName(usr);
            objLogs.setAppName(appn);
            objLogs.setOrgName(org);
            // OrgnlTime keeps the raw trimmed date; queryDate is reformatted below and stored
            // separately as FormatedDT.
            objLogs.setOrgnlTime(queryDate);
            objLogs.setRankey(ranKey);
            objLogs.setAppId(appId);
            objLogs.setUsrLoc(userLocation);
            objLogs.setUsrResult(authStatus);
            objLogs.setIpAdd(ip);
            objLogs.setUsrQuery(query);

            // With a Lastlogin key the date goes through spilitDate, otherwise through getDate; on
            // ParseException the raw date is kept as the formatted value.
            try{
                if(jObjIP.has("Lastlogin")){
                    queryDate = AuthPushUtil.getInstance().spilitDate(queryDate);
                }else{
                    queryDate = AuthPushUtil.getInstance().getDate(queryDate);
                }
            }catch(ParseException e){
                e.printStackTrace();
            }

            objLogs.setFormatedDT(queryDate);

            DatabaseHandler databaseHandler = DatabaseHandler.getInstance(this);
            databaseHandler.insertLogs(objLogs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the same builder setup as openUpdateLauchMailScreen, but with a different title and no
     * from extra. The tap opens ExtraLayerSecurity with the JSON under Notification_Details.
     */
    private void createNotificationInsecureLocation(JSONObject jObj) {
        NotificationManager mNotificationManager;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP){
            mBuilder.setSmallIcon(R.drawable.ic_about);
            mBuilder.setColor(Color.parseColor("#1376B5"));

        } else{
            mBuilder.setSmallIcon(R.drawable.ic_launcherr);
        }
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcherr));
        mBuilder.setContentTitle("MAF Retail Remote Access  Notification");
        mBuilder.setTicker("Your notification from the service");
        mBuilder.setContentText("Please check for further detail.");
        mBuilder.setWhen(System.currentTimeMillis());


        Intent notificationIntent = new Intent(this, ExtraLayerSecurity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("Notification_Details", jObj.toString());

        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);

        SharedPreferences prefs = getSharedPreferences("My_Pref", MODE_PRIVATE);
        boolean result = prefs.getBoolean("vibrate", false);
        if (result == false)
            mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mysound));
        else {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1000);
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());
    }



    /**
     * Saves the message through AuthPushUtil.saveNotificationData before building. It then posts a
     * notification whose tap, Accept action and Deny action all open NotifyScreen with the same
     * JSON and from extras.
     */
    public void createNotification(JSONObject jObj) {
        AuthPushUtil.saveNotificationData(this, jObj);
        NotificationManager mNotificationManager;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP){
            mBuilder.setSmallIcon(R.drawable.ic_about);
            mBuilder.setColor(Color.parseColor("#1376B5"));

        } else{
            mBuilder.setSmallIcon(R.drawable.ic_launcherr);
        }
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcherr));
        mBuilder.setContentTitle("Carrefour Notification");
        mBuilder.setTicker("Your notification from the service");
        mBuilder.setContentText("Please check for further detail.");
        mBuilder.setWhen(System.currentTimeMillis());


        final Intent notificationIntent = new Intent(this, NotifyScreen.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("Notification_Details", jObj.toString());
        notificationIntent.putExtra("from", getString(R.string.notificationservice));

        // The Accept and Deny intents differ only by action. Actions take part in intent matching,
        // so their pending intents stay distinct even when the time-based request codes coincide,
        // and the tap intent without an action stays distinct too.
        final Intent acceptBroadIntent = new Intent(this, NotifyScreen.class);
        acceptBroadIntent.setAction("accept");
        acceptBroadIntent.putExtra("Notification_Details", jObj.toString());
        acceptBroadIntent.putExtra("from", getString(R.string.notificationservice));
        PendingIntent acceptBroadPIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(),
                acceptBroadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.accept, "Accept", acceptBroadPIntent);

        final Intent denyBroadIntent = new Intent(this, NotifyScreen.class);
        denyBroadIntent.setAction("deny");
        denyBroadIntent.putExtra("Notification_Details", jObj.toString());
        denyBroadIntent.putExtra("from", getString(R.string.notificationservice));
        PendingIntent denyBroadPIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(),
                denyBroadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.deny, "Deny", denyBroadPIntent);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);

        SharedPreferences prefs = getSharedPreferences("My_Pref", MODE_PRIVATE);
        boolean result = prefs.getBoolean("vibrate", false);
        if (result == false)
            mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mysound));
        else {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1000);
        }

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());
    }
}
