/*
 * Shows a pushed access request (user, organisation, app, IP, location, date) taken from the
 * launching intent's JSON extra, and lets the user accept it, deny it or mark the current Wi-Fi
 * network as trusted. bundleLogic parses the extra into fields and a NotificationModel, and
 * settingValuesinViews cleans and displays them. Accept and deny pass through
 * checkValuesAvailable, a confirmation dialog and, when the scanner preference is on, a
 * fingerprint scan, then reach runAsync, which posts an encrypted decision to the server.
 * Trust-network goes through openDialogTrustNet and dialogTrustNetworkLogic to trustNetworkLogic.
 * Fingerprint paths store the pending action in myDec, and showConfirmation later dispatches on it
 * to resume.
 */
package com.teldatec.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import com.loopj.android.http.RequestParams;
import com.teldatec.R;
import com.teldatec.app.MyApplication;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.model.NotificationModel;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.ErrorLogger;
import com.teldatec.util.FingerPrintUtils;
import com.teldatec.util.IPlogic;
import com.teldatec.util.KeyGeneration;
import com.teldatec.util.LckRandom;
import com.teldatec.util.MyConstant;
import com.teldatec.util.Progress;
import com.teldatec.util.iPcallBack;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Registered as the click listener for the screen's rows and help icons, so onClick routes every
 * tap by view id.
 */
public class ExtraLayerSecurity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bound in findViewBYID and written in settingValuesinViews; tv_datetime is also what
     * checkValuesAvailable tests for an empty date.
     */
    private TextView tv_name, tv_organisation, tv_appname, tv_ipaddress, tv_locaddress, tv_datetime, tv_actiontakeninfo;

    private LinearLayout ll_actiontakenno, ll_actiontakenyes,ll_actiontaketrustnet;
    private Context context;
    private String TAG = getClass().getSimpleName();

    /**
     * These strings go out as the "decision" value in runAsync's payload, except TRUST_NETWORK,
     * which is only stored in myDec to mark a pending trust-network action.
     */
    public final String DENY = "deny";
    public final String ACCEPT = "accept";
    public final String PROMPT = "prompt";
    public final String TRUST_NETWORK = "trust_network";

    /**
     * Each starts as "" so the isEmpty checks in checkValuesAvailable work even if parsing stops
     * early; bundleLogic overwrites them on each intent.
     */
    String name = "", organisation = "", ipaddress = "", locaddress = "", date = "", time = "", appname = "", appID = "";
    /**
     * Stays null until bundleLogic parses a full notification; trustNetworkLogic refuses to send
     * without it.
     */
    NotificationModel model = null;
    /**
     * Set by the yes/no rows in onClick before the confirmation dialog opens, and read later by
     * that dialog, by runAsync's onFinish and by showConfirmation.
     */
    public boolean acceptance = false;
    ImageView img_help_acceptmail, img_help_denymail, img_help_trustnetwork;
    /**
     * Marker kept in myDec meaning an accept decision is waiting for a fingerprint scan.
     */
    private static final String SHOW_EXTRA_SEC_DIALOG = "extrasecuritydialog";

    /**
     * Pending action for showConfirmation: TRUST_NETWORK, SHOW_EXTRA_SEC_DIALOG, or any other
     * value, which is sent as the decision itself.
     */
    String myDec = "";
    FingerPrintUtils fingerPrintUtils;
    CheckBox checkBox;
    /**
     * Mirrors the checkbox state; written only by its change listener.
     */
    boolean ischecked=false;


    /**
     * Views must be bound and listeners attached before bundleLogic, because settingValuesinViews
     * writes into the text views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extrasecuritylayer_frag);
        findViewBYID();
        setClickListener();
        MyApplication.getInstance().overrideFonts(this, findViewById(R.id.extrasecurity));
        bundleLogic();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent in bundleLogic read the new notification
        // rather than the one that first started the activity.
        setIntent(intent);
        bundleLogic();

    }

    /**
     * Parses the "Notification_Details" extra into the fields and model, then refreshes the views;
     * every exception is caught and printed.
     */
    private void bundleLogic() {
        try {
            // context is first assigned here, so every later use of it relies on bundleLogic
            // having run from onCreate.
            context = this;
            String jsonString = getIntent().getStringExtra("Notification_Details");
            // A malformed extra throws JSONException here; the catch below then leaves all fields
            // and views as they were.
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws when a key is missing and never returns null, so a missing key
            // stops parsing at that point: fields already read keep their new values, later ones
            // keep their old values, and the views are not refreshed.
            name = (jsonObject.getString("User") != null) ? jsonObject.getString("User") : "";
            organisation = (jsonObject.getString("Organization") != null) ? jsonObject.getString("Organization") : "";
            ipaddress = (jsonObject.getString("IP") != null) ? jsonObject.getString("IP") : "";
            appID = (jsonObject.getString("appId") != null) ? jsonObject.getString("appId") : "";

            // Builds "city,country": city X and country Y give "X,Y", city only gives "X," and
            // neither gives "", which checkValuesAvailable rejects as "No Location".
            StringBuilder stringBuilder = new StringBuilder();
            if ((jsonObject.getString("city") != null) && (!jsonObject.getString("city").isEmpty())) {
                stringBuilder.append(jsonObject.getString("city") + ",");
            }
            if ((jsonObject.getString("country") != null) && (!jsonObject.getString("country").isEmpty()))
                stringBuilder.append(jsonObject.getString("country"));

            if (stringBuilder.toString() != null)
                locaddress = "" + stringBuilder.toString();

            if (jsonObject.getString("Date") != null)
                this.date = jsonObject.getString("Date");

            if (jsonObject.getString("AppName") != null)
                appname = jsonObject.getString("AppName");

            // The model carries the same values to IPlogic.updateIp in trustNetworkLogic; the IP
            // goes into both of its IP setters.
            model = new NotificationModel();
            model.setAppId(appID);
            model.setAppName(appname);
            model.setDate(date);
            model.setUser(name);
            model.setOrganization(organisation);
            model.setMyloc(locaddress);
            model.setiP(ipaddress);
            model.setIP(ipaddress);

            // Runs only after every key has been read, so the screen never shows a half-parsed
            // notification.
            settingValuesinViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void settingValuesinViews() {
        name = name.trim();
        organisation = organisation.trim();

        ipaddress = ipaddress.trim();

        // A lone "," becomes "" and is then caught as "No IP" by checkValuesAvailable.
        if (ipaddress.startsWith(",")) {
            if (ipaddress.length() > 1)
                ipaddress = ipaddress.substring(1);
            else
                ipaddress = "";
        }

        if (ipaddress.endsWith(",")) {
            if (ipaddress.length() > 1)
                ipaddress = ipaddress.substring(0, ipaddress.length() - 1);
            else
                ipaddress = "";
        }
        date = date.trim();

        tv_name.setText(name);
        tv_appname.setText(appname);
        tv_organisation.setText(organisation);
        tv_ipaddress.setText(ipaddress);
        tv_locaddress.setText(locaddress);
        tv_datetime.setText(date);
    }

    /**
     * Yes and no both validate first and then check connectivity through AuthPushUtil; acceptance
     * is set before the dialog so that the dialog text and its tick action match the row tapped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_action_taken_no:
                if (checkValuesAvailable()) {
                    acceptance = false;
                    if (AuthPushUtil.getInstance().isConnectingToInternet(context)) {

                        acceptDenyInfo(acceptance);
                    } else {
                        Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.ll_action_taken_yes:
                if (checkValuesAvailable()) {
                    acceptance = true;
                    if (AuthPushUtil.getInstance().isConnectingToInternet(context)) {
                        acceptDenyInfo(acceptance);
                    } else {
                        Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.img_help_denymail:
                MyApplication.getInstance().openHelpDialog(context, getString(R.string.extrasecurity_denymail_title), MyConstant.denyMailHelpContent);
                break;
            case R.id.img_help_acceptmail:
                MyApplication.getInstance().openHelpDialog(context, getString(R.string.extrasecurity_acceptmail_title), MyConstant.acceptMailHelpContent);
                break;
            // Only a connected Wi-Fi network can be trusted. A connected non-Wi-Fi network gets a
            // toast, and having no active or connected network does nothing at all.
            case R.id.ll_action_trustnet:
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) { // connected to the internet
                    if (activeNetwork.isConnected()) {

                        if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                            Toast.makeText(context,"You are already in secure location",Toast.LENGTH_SHORT).show();
                        }
                        else {

                            openDialogTrustNet();
                        }
                    }
                }
                break;
            case R.id.img_help_trustnet:
                MyApplication.getInstance().openHelpDialog(context, getString(R.string.extrasecurity_trustnetwork_title), MyConstant.trustNetworkHelpCotent);
                break;
            default:
                break;
        }
    }

    /**
     * Either branch opens the same dialog, which reads the acceptance field; onClick has just set
     * that field to the value passed here.
     */
    private void acceptDenyInfo(boolean acceptance) {
        if(acceptance)
        {
            showDialogforAcceptance();
        }
        else {
            showDialogforAcceptance();
        }
    }

    /**
     * Shows a progress dialog and asks IPlogic to update the IP with the model. The callback
     * always dismisses the progress dialog. A reply containing "success" shows a toast, finishes
     * the activity and notifies MyApplication. A reply containing "RequestTimeOut" shows a toast
     * and finishes. Any other reply, or null, leaves the screen open.
     */
    private void trustNetworkLogic() {
        final Progress progressDialogTrans = new Progress(context);
        progressDialogTrans.show();
        iPcallBack iPcallBack = new iPcallBack() {
            @Override
            public void myIpCallBack(String s) {
                if (progressDialogTrans != null)
                    progressDialogTrans.dismiss();
                // The reply is matched by substring, so any reply text containing "success" counts
                // as success.
                if (s != null) {
                    if (s.contains("success")) {
                        Toast.makeText(context, context.getString(R.string.updatedec_success), Toast.LENGTH_SHORT).show();
                        // finish only schedules the activity's end, so context is still usable in
                        // the call that follows.
                        ExtraLayerSecurity.this.finish();
                        MyApplication.getInstance().updateipCallBackLogic(context, "response", true);
                    } else if (s.contains("RequestTimeOut")) {
                        Toast.makeText(context, context.getString(R.string.req_timeout), Toast.LENGTH_SHORT).show();
                        ExtraLayerSecurity.this.finish();
                    }
                }
            }
        };
        if (model != null) {
            IPlogic iPlogic = new IPlogic(getApplicationContext());
            // The callback above handles whatever updateIp reports back.
            iPlogic.updateIp("" + ipaddress, 1, 0, iPcallBack, model);
        } else
            Toast.makeText(context, "Invalid Data", Toast.LENGTH_SHORT).show();

    }

    /**
     * Builds the confirm dialog. The cross only dismisses it. With acceptance false, the tick
     * sends DENY at once. With acceptance true, it sends ACCEPT directly unless the scanner
     * preference is set, in which case it needs fingerprint permission, API 23 or later and
     * detected hardware, then records SHOW_EXTRA_SEC_DIALOG in myDec and opens the scanner.
     */
    private void showDialogforAcceptance() {
        final Dialog dialog = new Dialog(context, R.style.Dialog_MyTheme);
        getWindow();
        // A window feature has to be requested before setContentView, which is why this comes
        // before the dialog's content is set at the end.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View view = getLayoutInflater().inflate(R.layout.dialog_acceptance_mails, null, false);
        MyApplication.getInstance().overrideFonts(context,view.findViewById(R.id.dialog_acceptancemail_screen));
        ImageView img_tick = (ImageView) view.findViewById(R.id.img_tick);
        ImageView img_cross = (ImageView) view.findViewById(R.id.img_cross);
        TextView tv_middlesec = (TextView) view.findViewById(R.id.tv_middlesection);

        if (acceptance) {
            tv_middlesec.setText("Are you sure you want to access "+ " your email?");
        } else {
            tv_middlesec.setText("Are you sure you dont want to access "+ " your email?");
        }
        img_tick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (acceptance) {
                    SharedPreferences sharedPreferences = getSharedPreferences("sp", Context.MODE_PRIVATE);
                    // Returns false when the key was never stored, so the scan is skipped and the
                    // decision is sent directly.
                    boolean scannerPopUp = sharedPreferences.getBoolean(getString(R.string.show_scanner_popup), false);
                    if(scannerPopUp)
                    {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(context,"permission not granted!",Toast.LENGTH_SHORT).show();
                        } else {
                            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                            // Below API 23 the tap ends here, after the dialog has already been
                            // dismissed, and nothing is sent.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                if (!fingerprintManager.isHardwareDetected()) {
                                    Toast.makeText(context,"Finger Scanner hardware not supported!",Toast.LENGTH_SHORT).show();
                                } else {
                                    myDec = SHOW_EXTRA_SEC_DIALOG;
                                    fingerPrintUtils = new FingerPrintUtils(context);
                                    fingerPrintUtils.openFingerScanner();
                                }
                            }
                        }
                    }
                    else {
                        runAsync(acceptance, ACCEPT);
                    }
                }
                else {
                    runAsync(acceptance, DENY);
                }
            }
        });

        img_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * The yes row sends PROMPT and the no row sends ACCEPT, both with the current acceptance
     * value.
     */
    private void showDialogextraSecurity() {
        final Dialog dialog = new Dialog(context, R.style.Dialog_MyTheme);
        getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View view = getLayoutInflater().inflate(R.layout.dialog_security_feature, null, false);
        MyApplication.getInstance().overrideFonts(context,view.findViewById(R.id.dialog_extrasecurity_screen));
        LinearLayout ll_actiontakennodialog = (LinearLayout) view.findViewById(R.id.ll_action_taken_no);
        LinearLayout ll_actiontakenyesdialog = (LinearLayout) view.findViewById(R.id.ll_action_taken_yes);
        TextView view1 = (TextView) view.findViewById(R.id.tv_middlesection);

        ll_actiontakenyesdialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                runAsync(acceptance, PROMPT);
            }
        });

        ll_actiontakennodialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                runAsync(acceptance, ACCEPT);
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Loads the stored credentials; if there are none, it logs and sends nothing. The payload is
     * {"decision", "ip"} encrypted with a key derived from a random value, and that random value
     * is RSA-encrypted with the stored public key, then both go out as form fields with username,
     * deviceId and appId. Any exception is caught, and then no request is made.
     */
    private void runAsync(final boolean acceptance, String decision) {

        try {
            final Credentials credentials = DatabaseHandler.getInstance(context).getRecord();
            if (credentials == null) {
                Log.e(TAG, "credentials is null");
            } else {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("decision", decision);
                jsonObject1.put("ip", ipaddress);
                String payload = jsonObject1.toString();
                Log.e(TAG,payload);
                AsyncHttpClient mAsyncHttp = new AsyncHttpClient();

                RequestParams params = new RequestParams();

                params.put("username", name);
                params.put("deviceId", MyApplication.getInstance().getDeviceId(context));
                params.put("appId", appID);
                KeyGeneration keyGeneration = new KeyGeneration();
                // random AES key, sent RSA-encrypted with the server's public key
                String aesKey = LckRandom.createLckPass(16, null);
                CryptLib cryptLib = new CryptLib();
                // The cipher key is a hash of aesKey, while the raw aesKey is what goes out
                // RSA-encrypted below, so the receiver must repeat this derivation.
                String key = CryptLib.SHA256(aesKey, 32);
                String encryptedPayload = cryptLib.encrypt(payload, key);
                params.put("payload", encryptedPayload);
                Log.e("payload", encryptedPayload);
                byte[] bytescr = keyGeneration.RSAEncrypt(aesKey, credentials.getPublicKey());
                // NO_WRAP keeps the Base64 text on a single line inside the form field.
                String encAesKeybse64 = Base64.encodeToString(bytescr, Base64.NO_WRAP);
                params.put("challengeResponse", encAesKeybse64);

                String url = "";
                // A secure flag of 0 selects http and 1 selects https; any other value leaves url
                // empty.
                if (credentials.getSecureFlag() == 0) {
                    url = "http://" + credentials.getAppIp() + ":" + credentials.getAppPort() + "/mfid/requestSession_updateDeviceDecisionIp.action";
                }
                if (credentials.getSecureFlag() == 1) {
                    url = "https://" + credentials.getAppIp() + ":" + credentials.getAppPort() + "/mfid/requestSession_updateDeviceDecisionIp.action";
                }
                ErrorLogger.logInfo(TAG, "doInBackground", url);


                // With an empty url nothing is posted and the user sees no message.
                if (!url.isEmpty()) {

                    mAsyncHttp.post(context, url, params, new AsyncHttpResponseHandler() {

                        // Each request gets its own progress dialog, created in onStart and
                        // dismissed in onFinish.
                        Progress progress;

                        @Override
                        public void onStart() {
                            super.onStart();
                            if (progress == null)
                                progress = new Progress(ExtraLayerSecurity.this);
                            if (progress != null)
                                progress.show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String finalResponse = "";
                            try {
                                finalResponse = new String(responseBody);

                                // These exact server replies, compared without regard to case, all
                                // mean the request was rejected and share one toast. Replies that
                                // match none of the checks leave the screen open without any
                                // message.
                                if (finalResponse.equalsIgnoreCase("Please enter username") || finalResponse.equalsIgnoreCase("Please enter Application Name") ||
                                        finalResponse.equalsIgnoreCase("device id is empty") || finalResponse.equalsIgnoreCase("Please enter challenge") ||
                                        finalResponse.equalsIgnoreCase("Decryption failed") || finalResponse.equalsIgnoreCase("Get Request Not Allowed") ||
                                        finalResponse.equalsIgnoreCase("error") || finalResponse.equalsIgnoreCase("default/exception")) {

                                    Toast.makeText(context, context.getString(R.string.activation_not_completed), Toast.LENGTH_SHORT).show();

                                } else if (finalResponse.equalsIgnoreCase("User is not associated to PushToken")) {

                                    Toast.makeText(context, context.getString(R.string.not_associated_user), Toast.LENGTH_SHORT).show();

                                } else if (finalResponse.equalsIgnoreCase("Device not registered")) {

                                    Toast.makeText(context, context.getString(R.string.device_not_registered), Toast.LENGTH_SHORT).show();

                                } else {

                                    // Substring checks, as in trustNetworkLogic: the screen closes
                                    // only on "success" or "RequestTimeOut".
                                    if (finalResponse.contains("success")) {
                                        Toast.makeText(context, context.getString(R.string.updatedec_success), Toast.LENGTH_SHORT).show();
                                        ExtraLayerSecurity.this.finish();
                                    } else if (finalResponse.contains("RequestTimeOut")) {
                                        Toast.makeText(context, context.getString(R.string.req_timeout), Toast.LENGTH_SHORT).show();
                                        ExtraLayerSecurity.this.finish();

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // Only a toast here; onFinish still runs afterwards and dismisses the
                            // progress dialog.
                            Toast.makeText(context, "process failed", Toast.LENGTH_SHORT).show();
                        }

                        // Runs after both success and failure, so an accept decision notifies
                        // MyApplication whatever the server answered.
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            if (progress != null)
                                progress.dismiss();

                            if (acceptance)
                                MyApplication.getInstance().updateipCallBackLogic(context, "response", true);

                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Returns true only when the first failing check finds nothing. A connected non-Wi-Fi network
     * is rejected first, with the "secure location" toast; after that, empty name, organisation,
     * IP, location or shown date each give their own toast. Having no active network passes this
     * check and is left to onClick's internet check.
     */
    private boolean checkValuesAvailable() {
        boolean status = false;

        ConnectivityManager cm =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
            Toast.makeText(context,"You are already in secure location",Toast.LENGTH_SHORT).show();
        }
        else if (name.isEmpty()) {
            Toast.makeText(context, "No Name", Toast.LENGTH_SHORT).show();

        } else if (organisation.isEmpty()) {
            Toast.makeText(context, "No Info", Toast.LENGTH_SHORT).show();

        } else if (ipaddress.isEmpty()) {
            Toast.makeText(context, "No IP", Toast.LENGTH_SHORT).show();

        } else if (locaddress.isEmpty()) {
            Toast.makeText(context, "No Location", Toast.LENGTH_SHORT).show();

        } else if (tv_datetime.getText().toString().isEmpty()) {
            Toast.makeText(context, "No Date Time", Toast.LENGTH_SHORT).show();
        }
        else
            status = true;

        return status;

    }

    /**
     * Needs findViewBYID to have run, or these views are null. Checking the box runs the same
     * Wi-Fi test as the trust-network row; unchecking it only updates ischecked.
     */
    private void setClickListener() {
        ll_actiontakenno.setOnClickListener(this);
        ll_actiontakenyes.setOnClickListener(this);
        ll_actiontaketrustnet.setOnClickListener(this);
        img_help_acceptmail.setOnClickListener(this);
        img_help_denymail.setOnClickListener(this);
        img_help_trustnetwork.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ischecked = isChecked;
                if(isChecked)
                {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null) { // connected to the internet
                        if (activeNetwork.isConnected()) {

                            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
                                Toast.makeText(context,"You are already in secure location",Toast.LENGTH_SHORT).show();
                            }
                            else {
                                openDialogTrustNet();
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * Reads the SSID from WifiManager and asks whether to trust it; an SSID of two characters or
     * fewer is shown as read.
     */
    private void openDialogTrustNet() {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String address = wifiInfo.getMacAddress();
        String address2 = "";
        if ( wifiInfo.getBSSID() != null)
            address2 = wifiInfo.getBSSID();
        // This local name shadows the field, so the notification's user name is left untouched.
        String name = "";
        if ( wifiInfo.getSSID() != null){
            name = wifiInfo.getSSID();
        }

        // strip the quotes around the SSID
        if(!name.isEmpty() && name.length() > 2)
            name = name.substring(1, name.length() - 1);

        // Not cancelable, so the user has to pick OK, which continues to dialogTrustNetworkLogic,
        // or CANCEL.
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Dialog_MyTheme)
                .setCancelable(false)
                .setTitle("Alert!")
                .setMessage("Do you want to trust " + name + " as your trusted network?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogTrustNetworkLogic();
                    }
                });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Unchecking fires the checkbox listener with false, which only clears ischecked;
                // if the dialog was opened from the row and the box is already unchecked, nothing
                // changes.
                checkBox.setChecked(false);

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Applies the same fingerprint gate as the accept path, records TRUST_NETWORK in myDec before
     * scanning, and calls trustNetworkLogic directly when the scanner preference is off.
     */
    private void dialogTrustNetworkLogic() {

        SharedPreferences sharedPreferences = getSharedPreferences("sp", Context.MODE_PRIVATE);
        boolean scannerPopUp = sharedPreferences.getBoolean(getString(R.string.show_scanner_popup), false);
        if(scannerPopUp)
        {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context,"permission not granted!",Toast.LENGTH_SHORT).show();
            } else {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (!fingerprintManager.isHardwareDetected()) {
                        Toast.makeText(context,"Finger Scanner hardware not supported!",Toast.LENGTH_SHORT).show();
                    } else {
                        myDec = TRUST_NETWORK;
                        fingerPrintUtils = new FingerPrintUtils(context);
                        fingerPrintUtils.openFingerScanner();
                    }
                }
            }
        }
        else {
            trustNetworkLogic();
        }
    }

    /**
     * Binds every view that setClickListener and settingValuesinViews use, so it must run before
     * either of them.
     */
    private void findViewBYID() {

        tv_name = (TextView) findViewById(R.id.tv_extralayer_name);
        tv_organisation = (TextView) findViewById(R.id.tv_extralayer_organisation);
        tv_appname = (TextView) findViewById(R.id.tv_extralayer_appname);
        tv_ipaddress = (TextView) findViewById(R.id.tv_extralayer_ipAddrss);
        tv_locaddress = (TextView) findViewById(R.id.tv_extralayer_locAdd);
        tv_datetime = (TextView) findViewById(R.id.tv_extralayer_latestDate);
        tv_actiontakeninfo = (TextView) findViewById(R.id.tv_extralayer_actiontakeninfo);
        ll_actiontakenno = (LinearLayout) findViewById(R.id.ll_action_taken_no);
        ll_actiontakenyes = (LinearLayout) findViewById(R.id.ll_action_taken_yes);
        ll_actiontaketrustnet = (LinearLayout)findViewById(R.id.ll_action_trustnet);
        checkBox = (CheckBox)findViewById(R.id.chk_trustnetwork);
        img_help_acceptmail = (ImageView) findViewById(R.id.img_help_acceptmail);
        img_help_denymail = (ImageView) findViewById(R.id.img_help_denymail);
        img_help_trustnetwork = (ImageView) findViewById(R.id.img_help_trustnet);

    }

    /**
     * Resumes the action stored in myDec, matching without regard to case. myDec is not reset
     * here, so a repeated call repeats the same action.
     */
    public void showConfirmation(byte[] decValue) {
        if (myDec.equalsIgnoreCase(TRUST_NETWORK))
            trustNetworkLogic();
        else if (myDec.equalsIgnoreCase(SHOW_EXTRA_SEC_DIALOG))
            runAsync(acceptance, ACCEPT);
        else {
            runAsync(acceptance, myDec);
        }
    }

    /**
     * When no scan has created one yet, a fresh instance is returned on each call without being
     * stored.
     */
    public FingerPrintUtils getFingerPrintUtils() {
        return fingerPrintUtils != null ? fingerPrintUtils : new FingerPrintUtils(this);
    }
}
