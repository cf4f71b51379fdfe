/*
 * Shows the enrolled user's home screen and handles sign-in requests from three sources: a tap on
 * a notification, a notification's accept or deny action, and the menu's Pull through
 * callPostService. Each request is a JSON object. It either goes to showRequest, whose dialog
 * buttons call sendDecision, or straight to sendDecision. sendDecision encrypts the decision and
 * posts it through post, which builds the server URL from the stored Credentials and hands the
 * reply text to a callback. The OTP, logs and settings screens are pushed onto the back stack
 * inside frameLayout, and frameLayout is hidden again whenever that stack empties.
 */
package com.teldatec.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.teldatec.R;
import com.teldatec.app.MyApplication;
import com.teldatec.dialog.CustomDialog;
import com.teldatec.fragments.LogsFragment;
import com.teldatec.fragments.OTPFragment;
import com.teldatec.fragments.SettingFragment;
import com.teldatec.interfaces.OnMessageRecieveCallBack;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.model.Logs;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.ErrorLogger;
import com.teldatec.util.FingerPrintUtils;
import com.teldatec.util.KeyGeneration;
import com.teldatec.util.LckRandom;
import com.teldatec.util.MyConstant;
import com.teldatec.util.MyResideMenu;
import com.teldatec.util.Progress;
import com.teldatec.util.iPcallBack;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * The enrolled user's home: the OTP, logs and settings screens, the side menu, and the
 * authentication requests that notifications and the menu's Pull bring in.
 */
public class NotifyScreen extends AppCompatActivity implements View.OnClickListener, iPcallBack {

    public static int i;
    public ImageView imgOptions, otpImg, logs, reconnect;
    public FrameLayout frameLayout;
    /**
     * ipReported dismisses this when IPlogic answers; it may still be null at that point, and
     * ipReported checks for that.
     */
    public Progress progressDialogTrans;
    /**
     * Passed to ipReported as openMail, so the mail app opens after IPlogic answers only while
     * this is true; it starts false.
     */
    public boolean updateLaunchClicked = false;
    private MyResideMenu myResideMenu;
    private FingerPrintUtils fingerPrintUtils;
    private String TAG = NotifyScreen.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify_screen);
        MyApplication.getInstance().overrideFonts(this, findViewById(R.id.notifyscreen));
        imgOptions = (ImageView) findViewById(R.id.imgOptions);
        otpImg = (ImageView) findViewById(R.id.otpImg);
        logs = (ImageView) findViewById(R.id.logs);
        reconnect = (ImageView) findViewById(R.id.reconnect);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        // All three image views share this activity as their click listener; onClick tells them
        // apart by identity.
        otpImg.setOnClickListener(this);
        logs.setOnClickListener(this);
        reconnect.setOnClickListener(this);
        myResideMenu = new MyResideMenu(this);
        fingerPrintUtils = new FingerPrintUtils(this);
        // Pairs with onClick, which makes the frame visible before each push: once the last pushed
        // screen is popped, the frame hides and the home screen underneath shows again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    frameLayout.setVisibility(View.GONE);
                }
            }
        });
        // Runs only on a fresh start, so re-creating the activity after a rotation neither sends
        // the decision again nor reopens the dialog for the same notification.
        if (savedInstanceState == null) {
            handleRequest(getIntent());
        }
    }

    /**
     * The menu's Home and each new notification come back here: the home screen shows again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest notification instead of the one that first
        // launched the activity.
        setIntent(intent);
        // Popping with a null name and the inclusive flag clears every entry, which also fires the
        // back-stack listener and hides the frame.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        handleRequest(intent);
    }

    @Override
    public void onClick(View v) {
        Fragment fragment;
        // Any view that is neither otpImg nor logs, reconnect included, opens the settings screen.
        if (v == otpImg) {
            fragment = new OTPFragment();
        } else if (v == logs) {
            fragment = new LogsFragment();
        } else {
            fragment = new SettingFragment();
        }
        frameLayout.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, fragment)
                .addToBackStack(null).commit();
    }

    public MyResideMenu getMyResideMenu() {
        return myResideMenu;
    }

    public FingerPrintUtils getFingerPrintUtils() {
        return fingerPrintUtils;
    }

    /**
     * IPlogic's answer to Authenticate and Download Mail; after Download Mail the mail app opens.
     */
    @Override
    public void myIpCallBack(String message) {
        ipReported(this, progressDialogTrans, message, updateLaunchClicked);
    }

    /**
     * Tells the user what IPlogic answered, then opens the mail app when openMail is set.
     */
    static void ipReported(Context context, Progress progress, String message, boolean openMail) {
        if (progress != null) {
            progress.dismiss();
        }
        // A reply that starts with "success" counts as updated; any other reply text is inserted
        // into the failure message so the user sees it.
        Toast.makeText(context, message.startsWith("success") ? context.getString(R.string.ip_updated)
                : context.getString(R.string.ip_not_updated, message), Toast.LENGTH_LONG).show();
        MyApplication.getInstance().updateipCallBackLogic(context, message, openMail);
    }

    /**
     * The menu's Pull: asks the server for this device's open request and shows it.
     */
    public void callPostService() {
        RequestParams params = new RequestParams();
        // The device id is the ANDROID_ID from MyApplication.getDeviceId, the same value that
        // sendDecision sends.
        params.put("deviceId", MyApplication.getInstance().getDeviceId(this));
        params.put("li", AuthPushUtil.getInstance().getLi(this));
        post(DatabaseHandler.getInstance(this).getRecord(), "requestSession_pullNotification.action", params, new OnMessageRecieveCallBack() {
            @Override
            public void onMessageRecieve(String messageData) {
                try {
                    // A reply that parses as a JSON object is treated as a request; any other
                    // reply, such as the plain text "No pending request", lands in the catch and
                    // is shown as a toast.
                    showRequest(new JSONObject(messageData));
                } catch (Exception e) {
                    Toast.makeText(NotifyScreen.this, messageData.contains("No pending request")
                            ? getString(R.string.no_pending_request) : messageData, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A notification's action (accept or deny) sends the decision; a tap on it shows the request.
     */
    private void handleRequest(Intent intent) {
        String details = intent.getStringExtra("Notification_Details");
        if (details == null) {
            return;
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        try {
            JSONObject request = new JSONObject(details);
            // The intent's action separates the notification's accept and deny buttons from a tap
            // on its body; any other action, or none, shows the dialog.
            if (MyConstant.ACCEPT_ACTION.equals(intent.getAction())) {
                sendDecision(request, true);
            } else if (MyConstant.DENY_ACTION.equals(intent.getAction())) {
                sendDecision(request, false);
            } else {
                showRequest(request);
            }
        } catch (Exception e) {
            ErrorLogger.logInfo(TAG, "handleRequest", e.getMessage());
        }
    }

    private void showRequest(final JSONObject request) {
        final CustomDialog dialog = new CustomDialog(this, MyConstant.DialogType.mDialogtypeOne);
        dialog.show();
        dialog.getmTvTitle().setText(request.optString("AppName") + " sign-in request");
        dialog.getmTvMsg().setText(describe(request));
        // Ok accepts and Cancel denies; each button dismisses the dialog before it sends the
        // decision.
        dialog.getmIvOk().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendDecision(request, true);
            }
        });
        dialog.getmIvCancel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                sendDecision(request, false);
            }
        });
    }

    /**
     * The lines that show a request: user, organisation, IP, location and date.
     */
    public static String describe(JSONObject request) {
        return "User: " + request.optString("User")
                + "\nOrganisation: " + request.optString("Organization")
                + "\nIP: " + request.optString("IP")
                + "\nLocation: " + request.optString("city") + " " + request.optString("country")
                + "\nDate: " + request.optString("Date");
    }

    private void sendDecision(final JSONObject request, final boolean accept) {
        try {
            // getString, unlike optString, throws when Key is missing, so a request without a key
            // ends in the catch with the try-later toast and nothing is posted.
            final String key = request.getString("Key");
            // A null record here fails at getPublicKey below and also ends in the catch.
            Credentials credentials = DatabaseHandler.getInstance(this).getRecord();
            JSONObject payload = new JSONObject();
            // The decision carries the same action strings that the notification's buttons use.
            payload.put("decision", accept ? MyConstant.ACCEPT_ACTION : MyConstant.DENY_ACTION);
            payload.put("key", key);
            // random AES key, sent RSA-encrypted with the server's public key
            String aesKey = LckRandom.createLckPass(16, null);
            RequestParams params = new RequestParams();
            params.put("username", request.optString("User"));
            params.put("deviceId", MyApplication.getInstance().getDeviceId(this));
            params.put("appId", request.optString("appId"));
            // The AES key is derived from aesKey: SHA256(aesKey, 32) keeps the first 32 lowercase
            // hex characters of its digest, and their 32 UTF-8 bytes give CryptLib a 256-bit AES
            // key.
            params.put("payload", new CryptLib().encrypt(payload.toString(), CryptLib.SHA256(aesKey, 32)));
            // The challenge holds aesKey itself rather than the derived key; the derivation in the
            // line above is what links the challenge to the payload's key.
            byte[] challenge = new KeyGeneration().RSAEncrypt(aesKey, credentials.getPublicKey());
            params.put("challengeResponse", Base64.encodeToString(challenge, Base64.NO_WRAP));
            post(credentials, "requestSession_updateDeviceDecision.action", params, new OnMessageRecieveCallBack() {
                @Override
                public void onMessageRecieve(String messageData) {
                    // Replies are matched by substring: "success" first, then "RequestTimeOut",
                    // and anything else counts as not completed. Only a success writes the log
                    // row, stored under the request's Key with 1 for accept and 0 for deny, which
                    // LogsAdapter shows as Accepted and Denied.
                    if (messageData.contains("success")) {
                        Toast.makeText(NotifyScreen.this, R.string.updatedec_success, Toast.LENGTH_SHORT).show();
                        DatabaseHandler.getInstance(NotifyScreen.this).update(logOf(request), key, accept ? 1 : 0);
                    } else if (messageData.contains("RequestTimeOut")) {
                        Toast.makeText(NotifyScreen.this, R.string.req_timeout, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NotifyScreen.this, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            // The catch covers a missing Key, a missing enrolment record, and failures in the
            // JSON, random, hash or encryption steps.
            ErrorLogger.logInfo(TAG, "sendDecision", e.toString());
            Toast.makeText(this, R.string.tryLater, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The log row of a request, for a request that has none yet (one brought in by Pull).
     */
    private Logs logOf(JSONObject request) {
        // The row is built from the same JSON fields that describe shows.
        Logs logs = new Logs();
        logs.setUsrName(request.optString("User"));
        logs.setAppName(request.optString("AppName"));
        logs.setOrgName(request.optString("Organization"));
        logs.setOrgnlTime(request.optString("Date"));
        logs.setIpAdd(request.optString("IP"));
        logs.setRankey(request.optString("Key"));
        logs.setAppId(request.optString("appId"));
        // The location is stored as city and country joined by a comma, while describe joins them
        // with a space.
        logs.setUsrLoc(request.optString("city") + "," + request.optString("country"));
        // When getDate throws, the raw Date string is stored as the formatted date instead, so the
        // row is still saved.
        try {
            logs.setFormatedDT(AuthPushUtil.getInstance().getDate(request.optString("Date")));
        } catch (Exception e) {
            logs.setFormatedDT(request.optString("Date"));
        }
        return logs;
    }

    /**
     * Posts to the authentication server that the enrolment names, and hands its answer on.
     */
    private void post(Credentials credentials, String action, RequestParams params, final OnMessageRecieveCallBack answer) {
        String url = (credentials.getSecureFlag() == 1 ? "https://" : "http://") + credentials.getAppIp() + ":"
                + credentials.getAppPort() + "/mfid/" + action;
        // Each post shows its own progress dialog, and both the success handler and the failure
        // handler dismiss it.
        final Progress progress = new Progress(this);
        progress.show();
        new AsyncHttpClient().post(this, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progress.dismiss();
                // The body is decoded with the platform's default charset and passed on whole, so
                // callers match on its text.
                answer.onMessageRecieve(new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the callback isn't called, so callers see only replies that came back
                // with a success status.
                progress.dismiss();
                Toast.makeText(NotifyScreen.this, "process failed", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
