/*
 * Reads the device's local (private) and externally visible (public) IP addresses and reports them
 * to the configured server when they differ from the last values saved in shared preferences. The
 * constructor captures the connectivity state and the stored Credentials record once. ipMethod
 * then takes the private-IP path, runAsync fetches the public IP on a background thread and picks
 * the ipType, and updateIp posts an encrypted payload. A "success" reply cancels the
 * SampleAlarmReceiver alarm and saves both addresses as the baseline for the next comparison. The
 * fields privateIP, publicIP, ssid and bssid are shared across these steps, so updateIp sends
 * whatever the earlier steps last set.
 */
package com.teldatec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import com.loopj.android.http.RequestParams;
import com.teldatec.R;
import com.teldatec.activity.CryptLib;
import com.teldatec.app.MyApplication;
import com.teldatec.dataaccess.RemoteDao;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.receivers.SampleAlarmReceiver;

import cz.msebera.android.httpclient.Header;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class IpLogicOnlyService {

    /**
     * privateIP and publicIP hold the addresses found in the current run. lastpublicIP and
     * lastprivateIp hold the values loaded from the "sp" preferences, which the new addresses are
     * compared against.
     */
    private String privateIP = "", publicIP = "",lastpublicIP,lastprivateIp;
    String TAG = IpLogicOnlyService.this.getClass().getSimpleName();
    /**
     * Set only in the constructor, and every entry point returns early with a log when it is
     * false, so a connection that comes up later is not seen by this instance.
     */
    private boolean isConnectingtoInternet = false;
    String ssid = "";
    String bssid = "";
    /**
     * Only assigned when isConnectingtoInternet is true; otherwise it keeps its default of false
     * and the mobile path is assumed.
     */
    private boolean isWifiConnected;

    String response[] = new String[2];

    Context context;
    /**
     * Loaded once at construction. ipMethod stops when it is null, and runAsync is reached only
     * after that check passed.
     */
    Credentials credentialsGlobal;

    public IpLogicOnlyService(Context context) {
        this.context = context;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNw = cm.getActiveNetworkInfo();
        // The active network's type is read only inside the branch below, after IPlogic reports
        // connectivity.
        isConnectingtoInternet = IPlogic.isNetworkAvailable(context);
        if (isConnectingtoInternet) {
            // Only Wi-Fi sets the flag. Mobile data and any other transport type both count as not
            // Wi-Fi, so they follow the mobile branches in ipMethod and runAsync.
            if (activeNw.getType() == ConnectivityManager.TYPE_WIFI) {// ie connected to wifi
                isWifiConnected = true;
            } else if (activeNw.getType() == ConnectivityManager.TYPE_MOBILE) {// ie connected to data
                isWifiConnected = false;
            } else {
                isWifiConnected = false;
            }
        }

        DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context);
        credentialsGlobal = databaseHandler.getRecord();
    }


    /**
     * Entry point for one IP check. On Wi-Fi it always goes on to the public-IP lookup, because
     * the decision is made on the public address. On mobile data it first compares the private IP
     * with the saved one and, if unchanged, only cancels the alarm without any network call. Any
     * exception is caught and printed, so the caller gets no error signal.
     */
    public void ipMethod() {
        try {
            if (!isConnectingtoInternet) {
                Log.e("tag", "no internet connection");
            } else {
                if (credentialsGlobal == null) {
                    Log.e("tag", "No Valid Credentials");
                } else {

                    // Both saved values default to "" when absent, so on a first run the equality
                    // checks fail and an update is attempted.
                    lastpublicIP = context.getSharedPreferences("sp", Context.MODE_PRIVATE).getString(context.getString(R.string.publicip), "");
                    lastprivateIp = context.getSharedPreferences("sp", Context.MODE_PRIVATE).getString(context.getString(R.string.privateip), "");
                    // On Wi-Fi the comparison is made later, in onPostExecute, against
                    // lastpublicIP.
                    if (isWifiConnected) {
                        privateIP = IPlogic.getIPfromWifi(context);
                        if (Utilities.isIpAddress(privateIP)) {
                               runAsync();
                        } else {
                            Log.e("No Valid Ip", "No valid Ip ie" + privateIP);
                        }
                    } else {
                        privateIP = IPlogic.getIpfromNetwork();
                        if (Utilities.isIpAddress(privateIP)) {
                                if(privateIP.equalsIgnoreCase(lastprivateIp)){
                                    SampleAlarmReceiver.getInstance().cancelAlarm(context);
                                }else{
                                    runAsync();
                                }
                        } else {
                            Log.e("No Valid Ip", "No valid Ip ie" + privateIP);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs the public-IP lookup off the main thread, then decides in onPostExecute whether to call
     * updateIp and with which ipType.
     */
    private void runAsync() {
        if (!isConnectingtoInternet) {
            Log.e("tag", "no internet connection");
        } else {

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        credentialsGlobal.getAppIp();
                        credentialsGlobal.getAppPort();
                        credentialsGlobal.getSecureFlag();
                        // AuthPushUtil supplies the lookup service URL, and its scheme selects the
                        // HTTPS or HTTP fetch helper in RemoteDao.
                        String url = AuthPushUtil.getInstance().getPi(context);

                        if (url.startsWith("https")) {
                            String resp = RemoteDao.getDataFromHttps(url);
                            // The reply is parsed as JSON and only its "query" member is used. If
                            // that member is absent, publicIP keeps its previous value ("" on a
                            // fresh instance).
                            JSONObject json = new JSONObject(resp);
                            if (json.has("query")) {
                                if (json.getString("query") != null) {
                                    publicIP = json.getString("query");
                                }
                            }
                        } else {
                            String resp = RemoteDao.getDataFromHttp(url);
                            JSONObject json = new JSONObject(resp);
                            if (json.has("query")) {
                                if (json.getString("query") != null) {
                                    publicIP = json.getString("query");
                                }
                            }
                        }
                        // The value is trimmed so that surrounding whitespace does not fail the
                        // Utilities.isIpAddress check in onPostExecute.
                        publicIP = publicIP.trim();
                        Log.e(TAG, "public url : " + url);
                        Log.e(TAG, "mypublic ip" + publicIP);
                    } catch (Exception e) {
                        // Any failure (bad URL, network error, a reply that is not JSON) is only
                        // printed and publicIP is still returned, which is why onPostExecute
                        // validates it.
                        e.printStackTrace();
                    }
                    return publicIP;
                }

                @Override
                protected void onPostExecute(String s) {
                    // This method reads the publicIP field rather than s; both hold the same
                    // value, since doInBackground returns the field.
                    super.onPostExecute(s);
                    // On mobile data, any valid public address is sent with ipType 1. There is no
                    // lastpublicIP check here because ipMethod has already compared the private
                    // IP.
                    if (!isWifiConnected) {
                        if (Utilities.isIpAddress(publicIP)) {
                           updateIp(publicIP, 1);
                        } else {
                            Log.e("No Valid Ip", "No valid Ip ie" + privateIP);
                        }
                    }

                    if (isWifiConnected) {
                        if (Utilities.isIpAddress(publicIP)) {
                            // If the public IP equals the last one saved after a successful
                            // update, nothing is sent and the alarm is cancelled.
                            if(publicIP.equalsIgnoreCase(lastpublicIP)){
                                Log.e(TAG,"cancelling alarm");
                                        SampleAlarmReceiver.getInstance().cancelAlarm(context);
                                    }else {
                                WifiManager wifiMan = (WifiManager) context.getSystemService(
                                        Context.WIFI_SERVICE);
                                WifiInfo wifiInfo = wifiMan.getConnectionInfo();

                                String macAddr = wifiInfo.getMacAddress();
                                // BSSID and SSID are kept in fields so that updateIp can put them
                                // in its payload. A null value becomes "", so the JSON always
                                // carries strings.
                                bssid = wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "";
                                ssid = wifiInfo.getSSID() != null ? wifiInfo.getSSID() : "";

                                System.out.println("macaddress = " + macAddr + "  bssid = " + bssid + " ssid = "
                                        + wifiInfo.getSSID() + " cont = " + wifiInfo.describeContents() + " rssi = " + wifiInfo
                                        .getRssi());
                                if (publicIP.equalsIgnoreCase(privateIP)) {
                                    updateIp(publicIP, 1);
                                } else {
                                    updateIp(publicIP, 0);
                                }
                                    }
                        } else {
                            Log.e("No Valid Public Ip", "No valid Ip ie" + publicIP);
                        }
                    }


                }
            }.execute();
        }
    }


    URL url;
    /**
     * Builds and posts the device-IP update. It re-reads the Credentials record, forms the
     * endpoint from app IP, port and secure flag, and encrypts the IP details as JSON with a key
     * derived from a fresh random pass. The pass itself is sent RSA-encrypted under the stored
     * server public key as challengeResponse. The post is asynchronous, so this method returns
     * before any reply arrives.
     */
    public void updateIp(final String ipAddress, final int ipType) {
        if (!isConnectingtoInternet) {
            Log.e("tag", "no internet connection");
        } else {


            try {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams root = new RequestParams();
                String urlLocal;
                DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context);
                // This record is read fresh rather than taken from credentialsGlobal, so any
                // change made since construction is used here.
                Credentials credentials = databaseHandler.getRecord();
                if (credentials == null) {
                    Log.e(TAG, "credentials is null");
                } else {
                    if (credentials.getSecureFlag() == 1) {
                        urlLocal = "https://" + credentials.getAppIp() + ":" + credentials
                                .getAppPort() + "/mfid/requestSession_updateDeviceIp.action";

                        url = new URL(urlLocal);
                    } else {
                        urlLocal = "http://" + credentials.getAppIp() + ":" + credentials
                                .getAppPort() + "/mfid/requestSession_updateDeviceIp.action";

                        url = new URL(urlLocal);

                    }

                    // li and deviceId travel as plain form fields; only the JSON built below is
                    // encrypted.
                    root.put("li", AuthPushUtil.getInstance().getLi(context));
                    root.put("deviceId", MyApplication.getInstance().getDeviceId(context));
                    JSONObject innerPayload = new JSONObject();
                    innerPayload.put("ip", ipAddress);
                    innerPayload.put("ipType", ipType);
                    innerPayload.put("userLogonId", AuthPushUtil.getInstance().getUserName(context));
                    innerPayload.put("appId", AuthPushUtil.getInstance().getAppId(context));

                    // bssidFlag marks the transport: 1 for Wi-Fi, 2 otherwise. On mobile data,
                    // bssid and ssid are still sent; they are "" unless an earlier Wi-Fi run on
                    // this instance set them.
                    if (isWifiConnected) {
                        //ie connected to wifi
                        innerPayload.put("bssid", bssid);
                        innerPayload.put("ssid", ssid);
                        innerPayload.put("bssidFlag", 1);

                    } else {
                        innerPayload.put("bssid", bssid);
                        innerPayload.put("ssid", ssid);
                        innerPayload.put("bssidFlag", 2);
                    }

                    String json_payload_plain = innerPayload.toString();

                    Log.e("json_payload_plain", "fields " + innerPayload.names());

                    //generate random key
                    KeyGeneration kg = new KeyGeneration();
                    // The 16-character random pass is the shared secret. CryptLib.SHA256 turns it
                    // into the symmetric key for the payload, while the pass itself (not the hash)
                    // goes to the server under RSA, so the server can derive the same key.
                    String randomKey = LckRandom.createLckPass(16 , null);

                    CryptLib _crypt = new CryptLib();
                    String key = CryptLib.SHA256(randomKey, 32); //32 bytes = 256 bit

                    String payload = _crypt.encrypt(json_payload_plain, key);

                    root.put("payload", payload);

                    Log.e("payload", payload);
                    // the raw random key is sent RSA-encrypted with the server's public key
                    byte[] challenge_byte = kg.RSAEncrypt(randomKey, credentials.getPublicKey());
                    // NO_WRAP keeps the Base64 text on one line so it fits in a single form field.
                    String challenge_str = Base64.encodeToString(challenge_byte, Base64.NO_WRAP);
                    root.put("challengeResponse", challenge_str);
                    Log.e("challengeResponse", challenge_str);


                    if (urlLocal.isEmpty()) {
                        Log.e(TAG, "url field is coming empty");
                    } else {
                        client.post(context
                                , urlLocal
                                , root
                                , new AsyncHttpResponseHandler() {


                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        try {
                                            String responseStr = new String(response);
                                            if (responseStr != null) {
                                                if (responseStr.contains("success")) {
                                                    Log.e(TAG,"cancelling alarm");
                                                    SampleAlarmReceiver.getInstance().cancelAlarm(context);
                                                    // Each address is written in its own edit, and
                                                    // commit() completes each write before the next one
                                                    // starts.
                                                    context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putString(context.getString(R.string.publicip),publicIP).commit();
                                                    context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putString(context.getString(R.string.privateip),privateIP).commit();
                                            }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();

                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[]
                                            errorResponse, Throwable e) {
                                        Log.e(TAG,"failure in updateeip in alarm");

                                    }

                                });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            // The first flag makes the loop put '&' before every pair except the first.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        Log.e("params", result.toString());
        return result.toString();
    }
    }
