/*
 * Activates this device from a scanned QR code. Scanning is enabled only once a Firebase push
 * token is stored; the register button fetches that token, waiting through a delayed "fcm"
 * broadcast if needed. A scan result is parsed off the main thread by HandleXMLData into instance
 * fields (license key, host, port, secure flag, seed, counter), and profile values are saved
 * through AuthPushUtil. Then ClockSyncTask stores a clock offset and calls callServer, which
 * requests activation over HTTP or HTTPS. finalWork reads the first element of ipDetail, which
 * holds an error marker or the server reply, and on a successful JSON reply stores Credentials and
 * notifies the listener. The progress dialog is shown when a task starts and dismissed on each
 * ending path.
 */
package com.teldatec.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.teldatec.R;
import com.teldatec.activity.SimpleScannerActivity;
import com.teldatec.app.MyApplication;
import com.teldatec.dataaccess.RemoteDao;
import com.teldatec.interfaces.OnFragmentInteractionListener;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.CheckPermissionCamera;
import com.teldatec.util.ErrorLogger;
import com.teldatec.util.IPlogic;
import com.teldatec.util.KeyGeneration;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance; addListener sets it and onDetach clears it, and
     * onClick and finalWork call it without a null check.
     */
    static OnFragmentInteractionListener mListener;
    private static final int ZBAR_SCANNER_REQUEST = 0;
    /**
     * Static; stays -1 until a scan sets it. 0 selects http and 1 selects https in callServer, and
     * any other value leaves the request URL empty.
     */
    static int secureType = -1;
    AuthPushUtil authPushUtil;
    Context context;
    /**
     * Raw counter text from the scan, turned into an int in finalWork; an empty string becomes 0.
     */
    String counter;
    Object currentObject;
    TextView gcmTxt;
    String ipAdd;
    /**
     * Recreated for each scan. Element 0 is read by finalWork: it is either a marker such as
     * "inCorrectAuthIP" or "exception", or the unescaped server reply, which is inserted at
     * position 0.
     */
    ArrayList<String> ipDetail;
    KeyGeneration kg;
    String licenseKey;
    TextView noQrCde;
    String portText1;
    ProgressDialog progressDialog;
    ImageView qrImg;
    TextView qrStr;
    RelativeLayout regstrlayout;
    TextView ttle;
    Typeface typeface;
    String secureFlg = null;
    String TAG = LicenseFragment.class.getSimpleName();
    Button registr;
    /**
     * Filled by KeyGeneration.Keygen: element 0 is stored as the public key and element 1 is sent
     * as the privateKey parameter. "ERROR GENERATING" in element 0 marks a failed generation.
     */
    String[] keys = null;
    /**
     * Written by the register button and by GetRegisterID; initActivity declares a local of the
     * same name, so its lookup does not touch this field.
     */
    String regId = "";
    String seed,li;
    String appId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.license_screen, container, false);
        // Applies the app-wide font override to the inflated layout before the views are bound.
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.license_screen));
        initActivity(view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on attach so that the delayed "fcm" broadcast sent after a register-button
        // wait reaches this fragment's receiver. A failure is only printed.
        try {
            /*
             * Callback Receiver to listen FCM Call Back
             */
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("fcm"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Because mListener is static, clearing it also affects any other instance of this
        // fragment.
        mListener = null;
        try {
            // Paired with the registration in onAttach; an exception, such as one for a receiver
            // that was never registered, is printed and ignored.
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views, generates a key pair for this view, and enables the QR image and the no-QR
     * link only when AuthPushUtil already holds a non-empty registration ID. Otherwise the gray
     * image is shown and both controls stay disabled until registration succeeds.
     */
    void initActivity(View view) {
        context = getActivity();
        currentObject = this;
        ttle = (TextView) view.findViewById(R.id.title);
        qrStr = (TextView) view.findViewById(R.id.qrString1);
        noQrCde = (TextView) view.findViewById(R.id.noqrCode);
        qrImg = (ImageView) view.findViewById(R.id.qrImg);
        registr = (Button) view.findViewById(R.id.but_regd);
        regstrlayout = (RelativeLayout) view.findViewById(R.id.regLayout);
        gcmTxt = (TextView) view.findViewById(R.id.gcmText);
        authPushUtil = AuthPushUtil.getInstance();
        progressDialog = new ProgressDialog(context);
        // if on the device FCM(Push) is activated, Color of the QR code reader
        // enables otherwise disable.
        kg = new KeyGeneration();
        // Keys are generated once per view here; HandleXMLData regenerates them only when element
        // 0 reports a failure.
        keys = kg.Keygen();
        // set listener to all clickable views
        noQrCde.setOnClickListener(this);
        qrImg.setOnClickListener(this);
        registr.setOnClickListener(this);
        String regId = authPushUtil.getRegisterID(context);
        // A stored ID also hides the register layout, so the register button is reachable only
        // before registration.
        if (regId != null && regId.length() > 0) {
            regstrlayout.setVisibility(View.GONE);
            qrImg.setImageResource(R.drawable.qr3);
            qrImg.setEnabled(true);
            noQrCde.setEnabled(true);
        } else {
            qrImg.setImageResource(R.drawable.qr3gray);
            qrImg.setEnabled(false);
            noQrCde.setEnabled(false);
        }

    }

    /**
     * Assigns the static field through an instance reference, so the most recently added listener
     * serves every instance.
     */
    public void addListener(OnFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
        case R.id.noqrCode:
            mListener.onFragmentInteraction(currentObject, "noQRCode");
            break;
        case R.id.qrImg:
            // Request code 101 must match the case in onRequestPermissionsResult. If the
            // permission is already held the scanner opens at once; otherwise it opens from that
            // callback after every requested permission is granted.
            CheckPermissionCamera checkPermissionCamera = new CheckPermissionCamera(context,getActivity(),
                    101,
                    this);
            if(checkPermissionCamera.checkPermission()){
                openScannerLogic();
            }
            break;
        case R.id.but_regd:

            // Without a network only a toast is shown and no token is requested.
            if (IPlogic.isNetworkAvailable(context)) {
                regId = FirebaseInstanceId.getInstance().getToken();
                // The token is not ready yet: a non-cancelable dialog blocks the screen, and after
                // 20000 ms (20 s) an "fcm" broadcast carries fcmkey "yes" or "no", depending on
                // whether a token exists by then. broadcastReceiver then dismisses the dialog and
                // saves the token.
                if (regId == null) {
                    if (progressDialog != null) {
                        progressDialog.setTitle("Please wait...");
                        progressDialog.setMessage("loading...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("fcm");
                            if (FirebaseInstanceId.getInstance().getToken() == null) {
                                intent.putExtra("fcmkey", "no");
                            } else {
                                intent.putExtra("fcmkey", "yes");
                            }

                            // The fragment may have been detached during the 20 s wait; in that
                            // case no broadcast is sent.
                            if (getActivity() != null) {
                                getActivity().sendBroadcast(intent);
                            }
                        }
                    }, 20000);

                } else {
                    // The token is already available, so it is saved and scanning is enabled at
                    // once, the same steps the receiver takes after a wait.
                    Toast.makeText(context, "Thank you for Registration with us.", Toast.LENGTH_SHORT).show();
                    authPushUtil.saveRegisterID(context, regId);
                    regstrlayout.setVisibility(View.GONE);
                    qrImg.setImageResource(R.drawable.qr3);
                    qrImg.setEnabled(true);
                    noQrCde.setEnabled(true);
                }
            } else {
                Toast.makeText(context, R.string.nointernet, Toast.LENGTH_SHORT).show();
            }

            break;

        default:
            break;
        }
    }

    private void openScannerLogic() {
        // Launches the scanner with ZBAR_SCANNER_REQUEST so onActivityResult can recognise its
        // result; without a camera only a toast is shown.
        if (authPushUtil.isCameraAvailable(context)) {
            Intent intent = new Intent(context, SimpleScannerActivity.class);
            startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
        } else {
            Toast.makeText(context, "Camera not available", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED is ignored silently; any other non-OK result shows the retry alert.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case ZBAR_SCANNER_REQUEST:
                // handle scan result
                try {
                    // A null intent or a missing SCAN_RESULT extra throws inside this try, and the
                    // outer catch shows the retry alert.
                    String response = data.getStringExtra("SCAN_RESULT");
                    Log.e("QR response", "received, " + response.length() + " characters");
                    if (!response.isEmpty() && response != null) {
                        try {
                            // Non-empty scan text goes to HandleXMLData, which shows the dialog
                            // and starts the parse → clock sync → activation chain.
                            new HandleXMLData().execute(response);
                        } catch (Exception e) {
                            authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
                        }

                    } else {
                        authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
                }
                break;
            }

        } else {
            try {
                if (resultCode != Activity.RESULT_CANCELED) {
                    authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
                }
            } catch (Exception e) {
                e.printStackTrace();
                authPushUtil.showAlert(context, context.getResources().getString(R.string.tryLater));
            }
        }

    }

    /**
     * Runs from ClockSyncTask after the clock offset is saved. It checks the license key, then the
     * host as either an IP or a domain, then the port. A host or port failure appends a marker to
     * ipDetail, which is empty after a successful parse, so the marker lands at element 0 for
     * finalWork. A key failure stops here with a toast and does not call finalWork.
     */
    private void callServer() {
        try {
            if (authPushUtil.validateLicenKey(licenseKey)) {

                boolean vFlagIP = authPushUtil.validateIP(ipAdd);
                boolean vFlagD = authPushUtil.validateDomain(ipAdd);
                boolean vFlagFin = false;
                // The host passes if it validates as either an IP address or a domain name.
                if (vFlagD || vFlagIP) {
                    vFlagFin = true;
                }
                boolean vFlagPort = authPushUtil.validatePort(portText1);
                if (!vFlagFin) {
                    ipDetail.add("inCorrectAuthIP");
                    finalWork();
                } else if (!vFlagPort) {
                    ipDetail.add("inCorrectAuthPort");
                    finalWork();
                } else {
                    RemoteDao.getInstance();
                    // A one-element array, so the anonymous AsyncTask can write the reply back.
                    final String[] response = { "" };
                    String domainName = "";
                    if (secureType == 0) {
                        domainName = "http://" + ipAdd + ":" + portText1
                                + "/mfid/requestSession_activatePushToken.action?imei="
                                + authPushUtil.getDeviceId(context)
                                + "&acti_code="
                                + licenseKey
                                + "&privateKey="
                                + keys[1]
                                + "&device_token="
                                + authPushUtil.getRegisterID(context)
                                + "&mobile_type=androidGCM&deviceId="
                                + MyApplication.getInstance().getDeviceId(getActivity());

                    } else if (secureType == 1) {
                        domainName = "https://" + ipAdd + ":" + portText1
                                + "/mfid/requestSession_activatePushToken.action?imei="
                                + authPushUtil.getDeviceId(context)
                                + "&acti_code="
                                + licenseKey
                                + "&privateKey="
                                + keys[1]
                                + "&device_token="
                                + authPushUtil.getRegisterID(context)
                                + "&mobile_type=androidGCM&deviceId="
                                + MyApplication.getInstance().getDeviceId(getActivity());

                    }

                    // An effectively final copy, so the anonymous class can capture the URL.
                    final String finalDomainName = domainName;
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (secureType == 1) {
                                response[0] = RemoteDao.getDataFromHttps
                                        (finalDomainName);
                            } else {
                                response[0] = RemoteDao
                                        .getDataFromHttp(finalDomainName);
                            }
                            // Only replies longer than one character are kept. HTML entities are
                            // unescaped so the text can be parsed as JSON. If nothing is kept,
                            // ipDetail stays empty and finalWork's get(0) throws, which its outer
                            // catch turns into the retry toast.
                            if (response[0] != null && response[0].length() > 1) {
                                response[0] = StringEscapeUtils.unescapeHtml(response[0]);
                                ipDetail.add(0, response[0]);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            finalWork();
                        }
                    }.execute();
                }
            } else {
                ipDetail.add("inCorrectLicKey");
                progressDialog.dismiss();
                Toast.makeText(context, "Please try again.There is some problem while connecting to server",
                        Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(context, "Please try again.There is some problem while connecting to server",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Branches on ipDetail element 0. A known marker shows the matching alert; "exception" falls
     * to the last branch and shows the invalid-QR message. Any other text is treated as the server
     * reply: it is screened by validationCheck, then parsed as JSON.
     */
    private void finalWork() {
        try {
            if (ipDetail.get(0).equalsIgnoreCase("inCorrectAuthIP")
                    || ipDetail.get(0).equalsIgnoreCase("inCorrectAuthPort")
                    || ipDetail.get(0).equalsIgnoreCase("inCorrectLicKey")
                    || ipDetail.get(0).equalsIgnoreCase("exception")) {
                if (ipDetail.get(0).equalsIgnoreCase("inCorrectAuthIP")
                        || ipDetail.get(0).equalsIgnoreCase("inCorrectXmppIP")) {
                    authPushUtil.showAlert(context, context.getResources().getString(R.string.errorDomain));
                    progressDialog.dismiss();
                } else if (ipDetail.get(0).equalsIgnoreCase("inCorrectAuthPort")
                        || ipDetail.get(0).equalsIgnoreCase("inCorrectXmppPort")) {
                    authPushUtil.showAlert(context, context.getResources().getString(R.string.errorPort));
                    progressDialog.dismiss();
                } else if (ipDetail.get(0).equalsIgnoreCase("inCorrectLicKey")) {
                    authPushUtil.showAlert(context, context.getResources().getString(R.string.error));
                    progressDialog.dismiss();
                } else {
                    authPushUtil.showAlert(context, context.getResources().getString(R.string.inValideQR));
                    progressDialog.dismiss();
                }

            } else {
                try {
                    JSONObject jObj;
                    String res = ipDetail.get(0);
                    // A reply that matches a known failure message has already shown its own
                    // toast, so only the dialog is closed here.
                    if (!validationCheck(res)) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        return;
                    }

                    jObj = new JSONObject(ipDetail.get(0));
                    // org.json getString throws JSONException when a key is missing, so a reply
                    // that lacks User, Password, Status or Device ends in the retry toast. The
                    // User value is read but not kept.
                    jObj.getString("User").trim();
                    String pass = jObj.getString("Password").trim();
                    String status = jObj.getString("Status").trim();
                    String deviceT = jObj.getString("Device").trim();

                    // A substring match, so any status containing "Success" counts. Any other
                    // status text is shown to the user as it is.
                    if (status.contains("Success")) {
                        try {
                            Credentials cred = new Credentials();
                            // The Device value from the reply is stored as the user name, and the
                            // Password value as the password.
                            cred.setUsrName(deviceT);
                            cred.setPassWd(pass);
                            cred.setPublicKey(keys[0]);
                            cred.setAppIp(ipAdd);
                            cred.setAppPort(portText1);
                            cred.setPushIp("");
                            cred.setPushPort("");
                            cred.setSecureFlag(secureType);
                            cred.setSeed(seed);
                            // A non-numeric counter makes Integer.valueOf throw, and the inner
                            // catch shows the retry toast without notifying the listener.
                            if(!counter.isEmpty())
                                cred.setCounter(Integer.valueOf(counter));
                            else
                                cred.setCounter(0);
                            DatabaseHandler db = DatabaseHandler.getInstance(context);
                            // The record is stored before the listener moves on to "notifyScreen",
                            // so the next screen can read it.
                            db.insertRecord(context, cred);
                            IPlogic ip = new IPlogic(getActivity().getApplicationContext());
                            ip.ipMethod(null);
                            Toast.makeText(context, getString(R.string.token_activated_successfully),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            if(progressDialog != null){
                                progressDialog.dismiss();
                            }
                            mListener.onFragmentInteraction(currentObject, "notifyScreen");
                        } catch (Exception e) {
                            ErrorLogger.logInfo(TAG, "inside encryption test Exception", e.toString());
                            Toast.makeText(context, R.string.tryLater, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    } else {
                        try {
                            Toast.makeText(context, status, Toast.LENGTH_LONG).show();

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.tryLater, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.tryLater, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }

    }

    /**
     * Matches the reply against known server failure texts and shows a specific toast for each
     * group. Most checks are substring matches; "Server is busy…" and "Default" must equal the
     * whole reply, ignoring case. Returns true only when nothing matched. For example, a reply
     * containing "Token is locked" shows locked_token and returns false.
     */
    private boolean validationCheck(String res) {

        boolean isValid = false;

        if (res.contains("Activation key field is empty.Please provide data to Activation key field")
                || res.contains("Activation key field is invalid.")
                || res.contains("Mobile type field is empty.Please provide data to Activation key field")
                || res.contains("device id is empty") || res.contains("User is not associated to license key")) {
            Toast.makeText(context, getString(R.string.failed_activation), Toast.LENGTH_SHORT)
                    .show();
        } else if (res.contains(("User is locked"))) {
            Toast.makeText(context, getString(R.string.locked_user), Toast.LENGTH_SHORT)
                    .show();
        } else if (res.contains(("Token is locked"))) {
            Toast.makeText(context, getString(R.string.locked_token), Toast.LENGTH_SHORT)
                    .show();
        } else if (res.contains("Activation not completed.Try again later!") || res.equalsIgnoreCase("Server is busy.Try again later!") || res.equalsIgnoreCase("Default")) {
            Toast.makeText(context, getString(R.string.activation_not_completed), Toast.LENGTH_SHORT)
                    .show();
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only on API level GINGERBREAD or lower is a placeholder entry added and super called; on
        // later versions this fragment writes nothing to outState.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Receives the "fcm" broadcast posted 20 s after a register tap that found no token yet.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // It acts only while the progress dialog is showing, so an "fcm" broadcast that
            // arrives without a pending wait is ignored.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (intent.hasExtra("fcmkey")) {
                    if (intent.getStringExtra("fcmkey").equalsIgnoreCase("yes")) {
                        Toast.makeText(context, "Thank you for Registration with us.", Toast.LENGTH_SHORT).show();
                        // The token is read again here rather than taken from the intent, which
                        // carries only "yes" or "no".
                        authPushUtil.saveRegisterID(context, FirebaseInstanceId.getInstance().getToken());
                        regstrlayout.setVisibility(View.GONE);
                        qrImg.setImageResource(R.drawable.qr3);
                        qrImg.setEnabled(true);
                        noQrCde.setEnabled(true);
                    } else {
                        Toast.makeText(context, "Push server is busy right now." +
                                "Make sure you enabled Internet and try registering again after some time.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 matches the camera permission check in onClick.
        switch (requestCode) {
            case 101: {
                // The scanner opens only if every requested permission is granted; an empty result
                // array, which Android can deliver when the request is interrupted, does nothing.
                if (grantResults.length > 0) {
                    boolean proceed = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            proceed = false;
                        }
                    }
                    if (proceed) {
                        openScannerLogic();
                    }
                }
                break;
            }
        }
    }

    /**
     * Fetches server time before activation, and only calls callServer once the offset is saved.
     */
    private class ClockSyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... urls) {
            // The "Exception" default makes any network failure take the same path in
            // onPostExecute as an error reply.
            String resp = "Exception";
            try {
                resp = RemoteDao.getDataFromHttp("http://time.vendor.example/ntp/ServerTime");
            } catch (Exception e) {
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Error replies are found by substring. A reply that is neither an error nor a
                // plain number makes parseLong throw, and the catch shows the same sync-failure
                // toast.
                if (result.contains("Exception") || result.contains("Bad Request")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context,
                            "Could not sync with servers. Please check your network connectivity and try again",
                            Toast.LENGTH_LONG).show();
                } else {
                    // Device seconds minus server seconds. For example, a device time of 1000 s
                    // and a reply of 990000 ms (990 s) store an offset of 10, meaning the device
                    // runs 10 s ahead.
                    long sysTime = System.currentTimeMillis() / 1000;
                    long offset = Long.parseLong(result) / 1000;
                    long offsetVal = sysTime - offset;
                    AuthPushUtil.setNTPOffset(context, offsetVal);
                    callServer();
                }
            } catch (Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                Toast.makeText(context,
                        "Could not sync with servers. Please check your network connectivity and try again",
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Fetches the push token in the background and, when it is non-empty, saves it and enables
     * scanning the same way the register button does. A thrown exception becomes an empty ID,
     * which shows the connection toast.
     */
    private class GetRegisterID extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.setTitle("Please wait...");
                progressDialog.setMessage("loading...");
                progressDialog.setCancelable(false);
            }

            progressDialog.show();

        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                regId = FirebaseInstanceId.getInstance().getToken();
            } catch (Exception e) {
                regId = "";
            }

            return regId;
        }

        @Override
        protected void onPostExecute(String regId) {

            // Dismisses before the result is checked, so both outcomes close the dialog.
            progressDialog.dismiss();
            if (regId != null && regId.length() > 0) {
                authPushUtil.saveRegisterID(context, regId);
                regstrlayout.setVisibility(View.GONE);
                qrImg.setImageResource(R.drawable.qr3);
                qrImg.setEnabled(true);
                noQrCde.setEnabled(true);
                Toast.makeText(context, "Thank you for registering with us.",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(
                        context,
                        "Could not connect to the server. Please check your network connectivity and try again.",
                        Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Parses the scanned XML and saves its values, then decides on the main thread whether to
     * start the clock sync.
     */
    private class HandleXMLData extends AsyncTask<String, Void, ArrayList<String>> {
        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.setTitle("Please wait...");
                progressDialog.setMessage("loading...");
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            // A fresh list per scan, so markers or replies from an earlier attempt cannot reach
            // finalWork.
            ipDetail = new ArrayList<String>();
            try {
                Element e;
                NodeList nl = authPushUtil.getDomElement(params[0]).getElementsByTagName("data");
                String[] xmlData = getResources().getStringArray(R.array.xmlData);
                // Each <data> element overwrites the same fields, so the last one wins. With no
                // elements, the fields keep whatever values they already held.
                for (int i = 0; i < nl.getLength(); i++) {
                    e = (Element) nl.item(i);
                    // The tag names come from the xmlData array resource in order: entries 0–2
                    // give the key, host and port, entry 5 the secure flag, and entries 6–13 the
                    // profile and token values.
                    licenseKey = authPushUtil.getValue(e, xmlData[0]);
                    ipAdd = authPushUtil.getValue(e, xmlData[1]);
                    portText1 = authPushUtil.getValue(e, xmlData[2]);
                    secureFlg = authPushUtil.getValue(e, xmlData[5]);
                    // A flag that is not an integer throws here, and the catch records
                    // "exception".
                    secureType = Integer.valueOf(secureFlg);
                    String name = authPushUtil.getValue(e, xmlData[6]);
                    if (!name.isEmpty()) {
                        // Keeps the text before the last underscore; for example "abc_12" becomes
                        // "abc". A non-empty name without an underscore gives index -1, substring
                        // throws, and "exception" is recorded.
                        int index = name.lastIndexOf("_");
                        name = name.substring(0, index);
                    }

                    authPushUtil.saveUserName(context, name);
                    authPushUtil.saveAppName(context, authPushUtil.getValue(e, xmlData[7]));
                    authPushUtil.saveOrgName(context, authPushUtil.getValue(e, xmlData[8]));
                    seed = authPushUtil.getValue(e, xmlData[9]);
                    counter = authPushUtil.getValue(e, xmlData[10]);
                    li = authPushUtil.getValue(e, xmlData[11]);
                    Log.e("LI", li);
                    authPushUtil.saveLi(context, li);

                    appId = authPushUtil.getValue(e, xmlData[12]);
                    Log.e("APPID", appId);
                    String pi = authPushUtil.getValue(e, xmlData[13]);
                    Log.e("PI", pi);
                    authPushUtil.saveAppId(context, appId);
                    authPushUtil.savePi(context, pi);
                }
            } catch (Exception e) {
                ErrorLogger.logInfo(TAG, "background", e.getMessage());
                // Element 0 becomes "exception", which onPostExecute turns into the invalid-QR
                // toast.
                ipDetail.add("exception");
            }

            return ipDetail;
        }

        @Override
        protected void onPostExecute(final ArrayList<String> ipDetailLocal) {
            // Checks are made in order: network, then key generation, then the stored registration
            // ID, then the parse marker. Only when all pass does ClockSyncTask start, so the
            // dialog stays open through the sync and activation calls.
            if (IPlogic.isNetworkAvailable(context)) {
                if (keys[0].equalsIgnoreCase("ERROR GENERATING")) {

                    // New keys are made for the next attempt, but this scan stops here and the
                    // user must scan again.
                    keys = kg.Keygen();
                    Toast.makeText(context, R.string.tryLater, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else if (AuthPushUtil.getInstance().getRegisterID(context).isEmpty()) {
                    // Stores the current Firebase token for the next attempt; this scan still ends
                    // with the retry toast.
                    AuthPushUtil.getInstance().saveRegisterID(context, FirebaseInstanceId.getInstance().getToken());
                    Toast.makeText(context, R.string.tryLater, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else if (ipDetail != null && ipDetail.size() > 0 && ipDetail.get(0).equalsIgnoreCase("exception")) {
                    progressDialog.dismiss();
                    Toast.makeText(context, R.string.inValideQR, Toast.LENGTH_SHORT).show();
                } else {
                    new ClockSyncTask().execute();
                }

            } else {
                progressDialog.dismiss();
                Toast.makeText(context, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }

        }
    }
}
