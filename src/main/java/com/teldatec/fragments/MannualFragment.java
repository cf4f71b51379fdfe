/*
 * Collects a four-part activation key, a server host given as an IP or a domain, a port and an
 * HTTP/HTTPS choice, then activates the device with that server on a background thread. Submit
 * checks connectivity and that a scheme was picked, validates every input through AuthPushUtil,
 * and then starts SendDetailToServer. That task reads the shared fields ipAdd, portText1,
 * licenceKey, secureType and the key pair generated when the view was built. On a success status,
 * the returned credentials, the public key and the server address are saved to the local database
 * and the listener is told to show the notify screen. Cancel also goes through the listener, so
 * addListener must be called before either path can run.
 */
package com.teldatec.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldatec.R;
import com.teldatec.app.MyApplication;
import com.teldatec.dataaccess.RemoteDao;
import com.teldatec.interfaces.OnFragmentInteractionListener;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.ErrorLogger;
import com.teldatec.util.KeyGeneration;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MannualFragment extends Fragment implements View.OnClickListener {

    /**
     * Tag passed to ErrorLogger by the background task.
     */
    String TAG = MannualFragment.class.getSimpleName();
    Button submt, cancl;
    Object currentObject;
    Context context;
    TextView enterDtl, http, https, licenseKey, authSerDetl, notifSerDetl, secure;
    EditText lic1, lic2, lic3, lic4, authIp, authPort;
    LinearLayout httpLayut, httpsLayut;
    ImageView httpImg, httpsImg;
    /**
     * ipAdd and portText1 are captured at submit time, and both the background task and
     * onPostExecute read them later, so they hold whatever was entered for the latest submit.
     */
    String ipAdd, licenceKey, portText2, portText1;
    /**
     * Set to -1 until a scheme row is tapped, then 0 for HTTP or 1 for HTTPS. Submit is refused
     * while it is still -1, and the value is stored as the secure flag with the credentials.
     */
    int secureType = -1;
    ProgressDialog progressDialog;
    OnFragmentInteractionListener mListener;
    Typeface typeface;
    /**
     * Key pair from KeyGeneration. Index 1 is sent in the request as privateKey and index 0 is
     * saved as the public key. If index 0 equals "ERROR GENERATING", saving is blocked after a
     * successful response.
     */
    String[] keys;
    RemoteDao remoteDao;
    KeyGeneration kg;
    /**
     * Shared helper used here for connectivity checks, input validation, alerts, the device id and
     * the registration id.
     */
    AuthPushUtil authPushDetail;
    String authPushIp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mannual_layout, container, false);
        // Apply the app font to the layout
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.manuallayout));

        initFragment(view);

        return view;
    }


    /**
     * Both the cancel button and the success path call mListener without a check, so this must be
     * set before the user can reach either.
     */
    public void addListener(OnFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    //UI initialization
    void initFragment(View view) {
        context = getActivity();
        // Passed to the listener so the receiver can tell which fragment raised the event.
        currentObject = this;
        enterDtl = (TextView) view.findViewById(R.id.entrDetail);
        secure = (TextView) view.findViewById(R.id.secure);
        http = (TextView) view.findViewById(R.id.httpText);
        https = (TextView) view.findViewById(R.id.httpsText);
        licenseKey = (TextView) view.findViewById(R.id.licKey);
        authSerDetl = (TextView) view.findViewById(R.id.auth_server);
        notifSerDetl = (TextView) view.findViewById(R.id.notify_server);
        lic1 = (EditText) view.findViewById(R.id.license1);
        lic2 = (EditText) view.findViewById(R.id.license2);
        lic3 = (EditText) view.findViewById(R.id.license3);
        lic4 = (EditText) view.findViewById(R.id.license4);
        authIp = (EditText) view.findViewById(R.id.ipAdd);
        authPort = (EditText) view.findViewById(R.id.port);
        submt = (Button) view.findViewById(R.id.submit);
        cancl = (Button) view.findViewById(R.id.cancel);
        httpLayut = (LinearLayout) view.findViewById(R.id.httpLayout);
        httpsLayut = (LinearLayout) view.findViewById(R.id.httpsLayout);
        httpImg = (ImageView) view.findViewById(R.id.httpImg);
        httpsImg = (ImageView) view.findViewById(R.id.httpsImg);
        // One dialog per view, reused by every submit from this screen.
        progressDialog = new ProgressDialog(context);
        authPushDetail = AuthPushUtil.getInstance();
        remoteDao = RemoteDao.getInstance();
        kg = new KeyGeneration();
        // Keys are generated once per view creation, so repeated submits from the same view send
        // the same pair.
        keys = kg.Keygen();
        applyCustomFont();

        submt.setOnClickListener(this);
        cancl.setOnClickListener(this);
        httpLayut.setOnClickListener(this);
        httpsLayut.setOnClickListener(this);

        // One watcher is shared by all the fields. It finds the field that changed by comparing
        // references with each field's Editable, and on reaching 4 characters it moves focus on:
        // lic1 to lic2, lic2 to lic3, lic3 to lic4, and lic4 to authIp. It is also attached to
        // authIp, but no branch matches authIp, so nothing happens there.
        TextWatcher filterText = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == lic1.getEditableText() && s.length() == 4)
                    lic2.requestFocus();

                if (s == lic2.getEditableText() && s.length() == 4)
                    lic3.requestFocus();

                if (s == lic3.getEditableText() && s.length() == 4)
                    lic4.requestFocus();

                if (s == lic4.getEditableText() && s.length() == 4)
                    authIp.requestFocus();
            }
        };
        lic1.addTextChangedListener(filterText);
        lic2.addTextChangedListener(filterText);
        lic3.addTextChangedListener(filterText);
        lic4.addTextChangedListener(filterText);
        authIp.addTextChangedListener(filterText);


    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
            // The two scheme rows act as a radio pair: each tap checks one image, unchecks the
            // other and sets secureType.
            case R.id.httpLayout:
                httpImg.setImageResource(R.drawable.checked);
                httpsImg.setImageResource(R.drawable.unchecked);
                secureType = 0;
                break;
            case R.id.httpsLayout:
                httpImg.setImageResource(R.drawable.unchecked);
                httpsImg.setImageResource(R.drawable.checked);
                secureType = 1;
                break;
            case R.id.submit:
                // Connectivity is tested first, so with no connection the "pick a scheme" message
                // is never shown.
                if (authPushDetail.isConnectingToInternet(context)) {
                    if (secureType != -1) {
                        submitDetailToServer();
                    } else {
                        Toast.makeText(context, "Please click enable Http or Https", Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(context, "Please Activate your internet", Toast.LENGTH_LONG).show();
                break;

            case R.id.cancel:
                mListener.onFragmentInteraction(currentObject, "cancel");
                break;
        }
    }

    //Applying Roboto-Light Fonts
    void applyCustomFont() {
        // The font asset is loaded each time the view is created and applied to every label,
        // button and input on the screen.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        enterDtl.setTypeface(typeface);
        secure.setTypeface(typeface);
        http.setTypeface(typeface);
        https.setTypeface(typeface);
        licenseKey.setTypeface(typeface);
        authSerDetl.setTypeface(typeface);
        notifSerDetl.setTypeface(typeface);
        submt.setTypeface(typeface);
        cancl.setTypeface(typeface);
        lic1.setTypeface(typeface);
        lic2.setTypeface(typeface);
        lic3.setTypeface(typeface);
        lic4.setTypeface(typeface);
        authIp.setTypeface(typeface);
        authPort.setTypeface(typeface);
    }


    //Method used to get the entered details and handle event if details are not valid
    private void submitDetailToServer() {

        String et1s, et2s, et3s, et4s;
        et1s = lic1.getText().toString();
        et2s = lic2.getText().toString();
        et3s = lic3.getText().toString();
        et4s = lic4.getText().toString();
        ipAdd = authIp.getText().toString();
        portText1 = authPort.getText().toString();

        // The host passes if it is a valid IP or a valid domain. The key and the port are
        // validated separately.
        boolean vFlag = authPushDetail.validateKey(et1s, et2s, et3s, et4s);
        boolean vFlagIP = authPushDetail.validateIP(ipAdd);
        boolean vFlagD = authPushDetail.validateDomain(ipAdd);
        boolean vFlagFin = false;

        if (vFlagD == true || vFlagIP == true)
            vFlagFin = true;

        boolean vFlagPort = authPushDetail.validatePort(portText1);
        // The four parts are joined with no separator; for example, "1111", "2222", "3333" and
        // "4444" give "1111222233334444".
        licenceKey = et1s + et2s + et3s + et4s;
        // Only the first failing check raises an alert, in the order key, then host, then port.
        // For example, a bad key and a bad port show only the key error.
        if (!vFlag)
            authPushDetail.showAlert(context, context.getResources().getString(
                    R.string.error));
        else if (!vFlagFin)
            authPushDetail.showAlert(context, context.getResources().getString(
                    R.string.errorDomain));
        else if (!vFlagPort)
            authPushDetail.showAlert(context, context.getResources().getString(
                    R.string.errorPort));

        else {
            // A new task is created for each submit, because an AsyncTask instance can be executed
            // only once.
            new SendDetailToServer().execute();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    //AsynTask used to make a request to Server
    private class SendDetailToServer extends AsyncTask<Void, Void, String> {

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
        protected String doInBackground(Void... unused) {
            String json = "";
            try {
                String url;
                if (secureType == 0) {
                    url = "http://" + ipAdd + ":" + portText1
                            + "/mfid/requestSession_activatePushToken.action?"
                            + "imei="
                            + authPushDetail.getDeviceId(context)
                            + "&acti_code="
                            + licenceKey
                            + "&privateKey="
                            + keys[1]
                            + "&device_token="
                            + authPushDetail
                            .getRegisterID(context)
                            + "&mobile_type=" + "androidGCM";

                    json = RemoteDao.getDataFromHttp(url);
                }

                if (secureType == 1) {
                    url = "https://" + ipAdd + ":" + portText1
                            + "/mfid/requestSession_activatePushToken.action?"
                            + "imei="
                            + authPushDetail.getDeviceId(context)
                            + "&acti_code="
                            + licenceKey
                            + "&privateKey="
                            + keys[1]
                            + "&device_token="
                            + authPushDetail
                            .getRegisterID(context)
                            + "&mobile_type=" + "androidGCM";
                    json = RemoteDao.getDataFromHttps(url);
                }

                // HTML entities in the response are turned back into plain characters before JSON
                // parsing; for example, &quot; becomes a double quote.
                json = StringEscapeUtils.unescapeHtml(json);
            } catch (Exception e) {
                // On any failure the method returns json as it stood, which may be "". An empty
                // string then makes JSON parsing in onPostExecute throw, which shows the generic
                // connection toast.
                ErrorLogger.logInfo(TAG, "doInBackground", e.toString());
            }

            return json;
        }

        @Override
        protected void onPostExecute(String json) {

            ErrorLogger.logInfo(TAG, "onPostExecute", "Response received");
            try {

                // The dialog is dismissed before parsing, so it closes whether the response is
                // valid or not.
                progressDialog.dismiss();
                // json successfully received from server
                JSONObject jObj = new JSONObject(json);
                if (jObj != null) {
                    // getString throws JSONException if Password, Status or Device is missing,
                    // which ends in the generic connection toast.
                    String pass = jObj.getString("Password").trim();
                    String status = jObj.getString("Status").trim();
                    String deviceT = jObj.getString("Device").trim();

                    // This is a substring match, so any status text that contains "Success" counts
                    // as success.
                    if (status.contains("Success")) {


                        // if the key was generated, store the credentials and go to the notification screen

                        if ("ERROR GENERATING".equals(keys[0])) {
                            ErrorLogger.logInfo(TAG, "onPostExecute",
                                    "Issued an error");
                            Toast.makeText(context, R.string.tryLater, Toast.LENGTH_LONG).show();

                        } else {
                            try {
                                // Device becomes the user name and Password the password. The push
                                // host and port are stored as empty strings.
                                Credentials cred = new Credentials();
                                cred.setUsrName(deviceT);
                                cred.setPassWd(pass);
                                cred.setPublicKey(keys[0]);
                                cred.setAppIp(ipAdd);
                                cred.setAppPort(portText1);
                                cred.setPushIp("");
                                cred.setPushPort("");
                                cred.setSecureFlag(secureType);

                                DatabaseHandler db = DatabaseHandler
                                        .getInstance(context);
                                // The record is inserted before navigating. If insertion or the
                                // listener call throws, the empty catch leaves the user on this
                                // screen with no message.
                                db.insertRecord(context, cred);
                                mListener.onFragmentInteraction(currentObject,
                                        "notifyScreen");
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        try {
                            // For a non-success response, the server's own status text is shown to
                            // the user.
                            Toast.makeText(context, status, Toast.LENGTH_LONG)
                                    .show();
                        } catch (Exception e) {
                            ErrorLogger.logInfo(TAG,
                                    "Inside success else2",
                                    e.getMessage());
                        }
                    }

                } else {
                    Toast.makeText(context,
                            "Please try later.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException jE) {
                Toast.makeText(context,
                        "Please try later.There is some problem while connecting to server", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
