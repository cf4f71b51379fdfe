/*
 * Finds the device's local IPv4 address and, through a lookup URL, its public address, then
 * reports the address to a server in an encrypted form POST; each outcome reaches an iPcallBack as
 * a status string. The constructor takes one snapshot of connectivity (whether any Wi-Fi or mobile
 * network is connected, and whether the active one is Wi-Fi) and of the stored credentials, and
 * the later methods read those snapshots rather than checking again. ipMethod picks where the
 * local address comes from, runAsync fetches the public address on a background task, and updateIp
 * builds and sends the request; the five-argument updateIp sends the same request using a
 * notification's user and app. When an address is not valid or a send fails, an alarm is set
 * through SampleAlarmReceiver, and a response containing "success" cancels it and saves the
 * addresses in shared preferences.
 */
package com.teldatec.util;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.teldatec.model.NotificationModel;
import com.teldatec.receivers.SampleAlarmReceiver;

import cz.msebera.android.httpclient.Header;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Each instance holds mutable state for one check: the address fields and ssid/bssid are written
 * by ipMethod and runAsync, then read by updateIp and its response handlers. The connectivity
 * flags are set only in the constructor, so a new instance is needed to see a network change.
 */
public class IPlogic {

    URL url;
    /**
     * Status strings passed to the callback. SUCCESS_1 means the server response contains
     * "success_1", and SUCCESS_0 means any other response containing "success". A non-success
     * server response is passed through as raw text, so callbacks can get strings other than these
     * constants.
     */
    public final static String SUCCESS_0 = "success_0";
    public final static String SUCCESS_1 = "success_1";
    /**
     * Sent when a newly read address equals the last one it is compared with, and no request is
     * made.
     */
    public final static String NO_IPCHANGE = "no_ipchange";
    public final static String STARTING_ALARM = "starting_alarm";
    public final static String NO_INTERNET = "no_internet";
    public final static String NO_WIFi = "nowifi";
    public final static String NO_CREDENTIALS = "no_credentials";
    public final static String EXCEPTION_OCCURED = "exception_occured";
    /**
     * Sent by ipMethod when isVisibility is false, before any address is read.
     */
    public final static String NO_VISIBILITY = "no_visibility";


    private boolean isVisibility = true;
    private static final String TAG = "InternetReceiver";
    /**
     * Both start empty. publicIP is assigned only when the lookup JSON has a "query" key, so if a
     * lookup fails the field keeps its earlier value, which is "" on the first run.
     */
    private String privateIP = "";
    private String publicIP = "";
    /**
     * ipMethod resets both of these to "" before each check, and they are then compared with the
     * newly read addresses.
     */
    private String lastpublicIP;
    private String lastprivateIp;
    /**
     * Set once in the constructor from isNetworkAvailable, and checked again at the start of
     * runAsync and of both updateIp methods.
     */
    private boolean isConnectingtoInternet = false;
    /**
     * True only when the active network's type is Wi-Fi. It keeps its default false when there is
     * no connection or the network is mobile or another type.
     */
    private boolean isWifiConnected;
    /**
     * Static, so every instance shares it, and each constructor call replaces it with its own
     * argument. The anonymous handlers below read this shared value when they run.
     */
    private static Context context;
    /**
     * Loaded once from the local database. A null value means no record is stored, and ipMethod
     * and the five-argument updateIp report NO_CREDENTIALS for it.
     */
    Credentials credentialsGlobal;
    String logRes = "";
    /**
     * Filled from the current WifiInfo, or "" when the platform returns null, before a request is
     * built. Both go into the encrypted payload.
     */
    String ssid = "";
    String bssid = "";
    String[] response = new String[2];


    /**
     * Work happens in this order: log export, connectivity snapshot, then credentials. Both
     * connectivity fields and credentialsGlobal must be set before any other method is called.
     */
    public IPlogic(Context context1) {
        this.context = context1;


        try {
            // A failure to export the log is caught and printed, so it cannot stop the object from
            // being built.
            MyApplication.getInstance().extractLogToFileAndWeb();
            Log.e("tag", "starting log");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context1.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is looked at only inside the branch below, after isNetworkAvailable
        // has found a connected Wi-Fi or mobile network.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        isConnectingtoInternet = isNetworkAvailable(context);
        if (isConnectingtoInternet) {
            // Types other than Wi-Fi and mobile are treated the same as mobile, so isWifiConnected
            // becomes false for them.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                isWifiConnected = true;
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                isWifiConnected = false;
            else
                isWifiConnected = false;
        }

        // getRecord may give null; that is stored as it is and checked later.
        DatabaseHandler db = DatabaseHandler.getInstance(context1);
        credentialsGlobal = db.getRecord();


    }


    /**
     * Every outcome goes through here: the status is logged and then forwarded. A null callback is
     * allowed, and then the status is only logged.
     */
    public void definingiPCallback(iPcallBack callBack, String point) {
        Log.e(TAG, "point callback : " + point);
        if (callBack != null) callBack.myIpCallBack(point);
    }


    /**
     * Checks run in this order: internet, credentials, visibility, then connection type. Only a
     * valid local address goes on to runAsync. Results on that path arrive later, from background
     * and HTTP callbacks, not before this method returns.
     */
    public void ipMethod(iPcallBack ipCallback) {
        try {
            if (!isConnectingtoInternet) {
                Log.e("tag", "no internet connection");
                definingiPCallback(ipCallback, NO_INTERNET);
            } else if (credentialsGlobal == null) {
                Log.e("tag", "No Valid Credentials");
                definingiPCallback(ipCallback, NO_CREDENTIALS);
            } else {
                // Clears the values that the new addresses are compared with later in this check.
                lastpublicIP = "";
                lastprivateIp = "";

                if (isVisibility) {
                    if (isWifiConnected) {
                        // On Wi-Fi the local address comes from WifiManager, and this path goes
                        // straight to runAsync without comparing against lastprivateIp.
                        privateIP = getIPfromWifi(context.getApplicationContext());

                        // An address that is not valid (for example "" when Wi-Fi is disabled)
                        // sets an alarm instead of sending anything.
                        if (Utilities.isIpAddress(privateIP)) {
                            runAsync(ipCallback);
                        } else {
                            Log.e("No Valid Ip", "No valid Ip ie" + privateIP);
                            Log.e(TAG, "starting alarm");
                            //Starting alarm if no valid private ip was found
                            SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                            definingiPCallback(ipCallback, STARTING_ALARM);
                        }
                    } else {
                        // Off Wi-Fi, the local address is the first non-loopback IPv4 address
                        // found on any network interface.
                        privateIP = getIpfromNetwork();

                        if (Utilities.isIpAddress(privateIP)) {
                            // If the address equals lastprivateIp, NO_IPCHANGE is reported and no
                            // lookup or request is made.
                            if (privateIP.equalsIgnoreCase(lastprivateIp)) {
                                definingiPCallback(ipCallback, NO_IPCHANGE);
                            } else {
                                runAsync(ipCallback);
                            }
                        } else {
                            Log.e("No Valid Ip", "No valid Ip ie" + privateIP);
                            Log.e(TAG, "starting alarm");
                            //Starting alarm if no valid private ip was found
                            SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                            definingiPCallback(ipCallback, STARTING_ALARM);
                        }
                    }
                } else {
                    definingiPCallback(ipCallback, NO_VISIBILITY);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            definingiPCallback(ipCallback, EXCEPTION_OCCURED);
        }

    }

    /**
     * Repeats the internet check because it is public and can be called without going through
     * ipMethod.
     */
    public void runAsync(final iPcallBack ipCallback) {

        if (!isConnectingtoInternet) {
            Log.e("tag", "no internet connection");
            definingiPCallback(ipCallback, NO_INTERNET);
        } else {
            // doInBackground runs the blocking lookup off the main thread. onPostExecute then runs
            // on the main thread and starts the update request.
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        credentialsGlobal.getAppIp();
                        credentialsGlobal.getAppPort();
                        credentialsGlobal.getSecureFlag();

                        // The lookup URL comes from AuthPushUtil.getPi. Its scheme decides whether
                        // the https helper or the http helper of RemoteDao fetches it.
                        String url = AuthPushUtil.getInstance().getPi(context);

                        if (url.startsWith("https")) {
                            String json = RemoteDao.getDataFromHttps(url);
                            JSONObject jsonObject = new JSONObject(json);
                            // The lookup reply is expected to be a JSON object whose "query" field
                            // holds the public address. If the field is missing, publicIP keeps
                            // its earlier value.
                            if (jsonObject.has("query") && jsonObject.getString("query") != null)
                                publicIP = jsonObject.getString("query");
                        } else {
                            String json = RemoteDao.getDataFromHttp(url);
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.has("query") && jsonObject.getString("query") != null)
                                publicIP = jsonObject.getString("query");
                        }
                        // Trims surrounding whitespace so the later address check and equality
                        // comparisons are not affected by padding.
                        publicIP = publicIP.trim();
                        Log.e(TAG, "public url : " + url);
                        Log.e(TAG, "mypublic ip" + publicIP);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Returns the field. onPostExecute reads the publicIP field directly rather
                    // than its argument.
                    return publicIP;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    try {
                        // Off Wi-Fi, a valid public address is sent at once with ipType 1 and no
                        // comparison against lastpublicIP.
                        if (!isWifiConnected) {

                            if (Utilities.isIpAddress(publicIP)) {
                                updateIp(publicIP, 1, ipCallback);
                            } else {
                                Log.e("No Valid Ip", "No valid Ip ie" + privateIP);
                                Log.e(TAG, "starting alarm");
                                //Starting alarm if no valid public ip was found
                                SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                                definingiPCallback(ipCallback, STARTING_ALARM);
                            }

                        } else {
                            // On Wi-Fi, an address equal to lastpublicIP gives NO_IPCHANGE.
                            // Otherwise the network's ssid and bssid are captured for the payload
                            // before sending.
                            if (Utilities.isIpAddress(publicIP)) {
                                if (publicIP.equalsIgnoreCase(lastpublicIP)) {
                                    definingiPCallback(ipCallback, NO_IPCHANGE);
                                } else {
                                    WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                    WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                                    String macAddr = wifiInfo.getMacAddress();
                                    // Stored in fields rather than locals because updateIp reads
                                    // them when it builds the payload.
                                    bssid = (wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "");
                                    ssid = (wifiInfo.getSSID() != null ? wifiInfo.getSSID() : "");
                                    System.out.println("macaddress = " + macAddr + "  bssid = " + bssid + " ssid = " + wifiInfo.getSSID() + " cont = " + wifiInfo.describeContents() + " rssi = " + wifiInfo.getRssi());


                                    if (publicIP.equalsIgnoreCase(privateIP)) {
                                        updateIp(publicIP, 1, ipCallback);
                                    } else {
                                        updateIp(publicIP, 0, ipCallback);
                                    }
                                }
                            } else {
                                Log.e("No Valid Public Ip", "No valid Ip ie" + publicIP);
                                Log.e(TAG, "starting alarm");
                                //Starting alarm if no valid public ip was found
                                SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                                definingiPCallback(ipCallback, STARTING_ALARM);
                            }

                        }

                    } catch (Exception e) {
                        // Exceptions while choosing or starting the update become
                        // EXCEPTION_OCCURED.
                        e.printStackTrace();
                        definingiPCallback(ipCallback, EXCEPTION_OCCURED);
                    }


                }
            }.execute();
        }


    }


    /**
     * Reads the credentials from the database again instead of using credentialsGlobal, so the
     * request uses the record stored at the time of sending. The request goes out asynchronously,
     * and the callback gets its status from the response handler.
     */
    public void updateIp(String ipAddress, int ipType, final iPcallBack ipCallback) {
        if (!isConnectingtoInternet) {
            Log.e("tag", "no internet connection");
            definingiPCallback(ipCallback, NO_INTERNET);
        } else {
            try {
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams root = new RequestParams();

                DatabaseHandler db = DatabaseHandler.getInstance(context);
                Credentials credentialObject = db.getRecord();

                // With no stored record, the case is only logged, and no status reaches the
                // callback.
                if (credentialObject == null) {
                    Log.e(TAG, "credentials is null");
                } else {
                    String urlLocal = "";
                    if (credentialObject.getSecureFlag() == 1) {
                        urlLocal = "https://" + credentialObject.getAppIp() + ":" + credentialObject.getAppPort() + "/mfid/requestSession_updateDeviceIp.action";
                        url = new URL(urlLocal);
                    } else {
                        urlLocal = "http://" + credentialObject.getAppIp() + ":" + credentialObject.getAppPort() + "/mfid/requestSession_updateDeviceIp.action";
                        url = new URL(urlLocal);
                    }

                    // li and deviceId are sent as plain form fields. Everything else goes inside
                    // the encrypted payload.
                    root.put("li", AuthPushUtil.getInstance().getLi(context));
                    root.put("deviceId", MyApplication.getInstance().getDeviceId(context));

                    // The payload holds the address, its type, and the user and app IDs from
                    // AuthPushUtil.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ip", ipAddress);
                    jsonObject.put("ipType", ipType);
                    jsonObject.put("userLogonId", AuthPushUtil.getInstance().getUserName(context));
                    jsonObject.put("appId", AuthPushUtil.getInstance().getAppId(context));


                    // bssidFlag is 1 on Wi-Fi and 2 otherwise. ssid and bssid are sent either way
                    // and are "" if runAsync did not capture them.
                    if (isWifiConnected) {
                        jsonObject.put("bssid", bssid);
                        jsonObject.put("ssid", ssid);
                        jsonObject.put("bssidFlag", 1);
                    } else {
                        jsonObject.put("bssid", bssid);
                        jsonObject.put("ssid", ssid);
                        jsonObject.put("bssidFlag", 2);
                    }


                    String json_payload_plain = jsonObject.toString();
                    Log.e("json_payload_plain", "fields " + jsonObject.names());
                    KeyGeneration keyGeneration = new KeyGeneration();
                    // A new 16-character key is made for each request. The payload is encrypted
                    // with a key derived from it by CryptLib.SHA256 with a length of 32.
                    String randomKey = LckRandom.createLckPass(16, null);

                    CryptLib cryptLib = new CryptLib();
                    String encrypt_ran_key = cryptLib.SHA256(randomKey, 32);
                    String payload = cryptLib.encrypt(json_payload_plain, encrypt_ran_key);
                    root.put("payload", payload);
                    Log.e("payload", payload);


                    // The random key itself is encrypted with the stored public key and sent as
                    // challengeResponse next to the payload. NO_WRAP keeps the Base64 text on one
                    // line with no newline characters.
                    byte[] challengeEncrypted = keyGeneration.RSAEncrypt(randomKey, credentialObject.getPublicKey());
                    String challengeResponse = Base64.encodeToString(challengeEncrypted, Base64.NO_WRAP);
                    root.put("challengeResponse", challengeResponse);
                    Log.e("challengeResponse", challengeResponse);


                    if (urlLocal.isEmpty()) {
                        Log.e(TAG, "url field is coming empty");
                        SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                        definingiPCallback(ipCallback, STARTING_ALARM);
                    } else {
                        // The params are posted as a form body. The handler below is called later
                        // with the server's result, not during this call.
                        client.post(context, urlLocal, root, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                try {
                                    // The body bytes are decoded with the platform's default
                                    // charset.
                                    String response = new String(responseBody);
                                    if (response == null) {
                                        Log.e(TAG, "starting alarm");
                                        //starting alarm if response not success
                                        SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                                        definingiPCallback(ipCallback, STARTING_ALARM);
                                        return;
                                    }

                                    // This is a substring match. A body such as "success_1" gives
                                    // SUCCESS_1, while "success_0" or any other text containing
                                    // "success" gives SUCCESS_0.
                                    if (response.contains("success")) {
                                        Log.e(TAG, "cancelling alarm");
                                        //cancelling alarm if response success
                                        SampleAlarmReceiver.getInstance().cancelAlarm(context.getApplicationContext());

                                        // Saves the instance's publicIP and privateIP fields, not
                                        // the ipAddress argument. commit writes each value
                                        // synchronously before the callback runs.
                                        SharedPreferences sp = context.getSharedPreferences("sp", context.MODE_PRIVATE);
                                        sp.edit().putString(context.getString(R.string.publicip), publicIP).commit();
                                        sp.edit().putString(context.getString(R.string.privateip), privateIP).commit();


                                        if (response.contains("success_1")) {
                                            definingiPCallback(ipCallback, SUCCESS_1);
                                        } else {
                                            definingiPCallback(ipCallback, SUCCESS_0);
                                        }
                                    } else {
                                        // Any other body keeps the alarm set, and the raw response
                                        // text is handed to the callback as its status.
                                        Log.e(TAG, "starting alarm");
                                        //Starting alarm if sending ip is not success
                                        SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                                        definingiPCallback(ipCallback, response);
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                    definingiPCallback(ipCallback, EXCEPTION_OCCURED);
                                }

                                // The log is exported after every response that reaches onSuccess,
                                // whatever the response says. Its errors are kept separate from
                                // the callback status.
                                try {
                                    MyApplication.getInstance().extractLogToFileAndWeb();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                Log.e(TAG, "starting alarm");
                                //Starting alarm if sending ip fails
                                SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                                definingiPCallback(ipCallback, STARTING_ALARM);
                            }
                        });
                    }


                }
            } catch (Exception e) {
                // Errors while building the URL, JSON or encryption are reported as
                // EXCEPTION_OCCURED, and no request is sent.
                e.printStackTrace();
                definingiPCallback(ipCallback, EXCEPTION_OCCURED);
            }


        }


    }


    /**
     * Builds a form-encoded key=value string joined by "&", with each key and value encoded as
     * UTF-8. For example, {"a":"x y","b":1} gives a=x+y&b=1 in key-iterator order, and an empty
     * object gives "".
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);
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


    /**
     * Goes through interfaces and their addresses in enumeration order and returns the first IPv4
     * address that is not loopback. It returns "" when there is none or when listing the
     * interfaces throws SocketException.
     */
    public static String getIpfromNetwork() {
        String ip = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String s = inetAddress.getHostAddress();
                    Log.e(TAG, "111 inetAddress.getHostAddress(): " + s);
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        Log.e(TAG, "111 return inetAddress.getHostAddress(): " + s);
                        return inetAddress.getHostAddress();
                    }
                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    public static String getIPfromWifi(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ip = "";
        if (wm.isWifiEnabled()) {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
            Log.e(TAG, ip);
        }
        return ip;
    }

    /**
     * True when any network of type Wi-Fi or mobile is both connected and available. Other types
     * are ignored, and a null array gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        if (netInfo != null) {
            for (NetworkInfo ni : netInfo) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                    if (ni.isConnected() && ni.isAvailable())
                        haveConnectedWifi = true;
                if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                    if (ni.isConnected() && ni.isAvailable())
                        haveConnectedMobile = true;
            }
        }
        return haveConnectedWifi || haveConnectedMobile;

    }

    /**
     * Sends the same update as the three-argument updateIp, but for a notification: the user and
     * app ID come from notify. Wi-Fi is required (NO_WIFi otherwise), and ssid and bssid are read
     * here, before the internet check.
     */
    public void updateIp(String ipAddress, final int ipType, final int flag, final iPcallBack iPcallBack, final NotificationModel notify) {

        if (!isWifiConnected) {
            Log.e(TAG, "No wifi connection");
            definingiPCallback(iPcallBack, NO_WIFi);
        } else if (credentialsGlobal == null) {
            Log.e("tag", "No Valid Credentials");
            definingiPCallback(iPcallBack, NO_CREDENTIALS);
        } else {

            WifiManager wifiMan = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            wifiInfo.getMacAddress();
            // Saved to fields just as in runAsync, so the payload below has the current network's
            // identifiers.
            bssid = (wifiInfo.getBSSID() != null ? wifiInfo.getBSSID() : "");
            ssid = (wifiInfo.getSSID() != null ? wifiInfo.getSSID() : "");


            if (!isConnectingtoInternet) {
                Log.e("tag", "no internet connection");
                definingiPCallback(iPcallBack, NO_INTERNET);
            } else {
                try {
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams root = new RequestParams();
                    DatabaseHandler db = DatabaseHandler.getInstance(this.context);
                    Credentials credentialObject = db.getRecord();

                    // Here a missing record sets an alarm, and no status reaches the callback.
                    if (credentialObject == null) {
                        Log.e(TAG, "credentials is null");
                        SampleAlarmReceiver.getInstance().setAlarm(this.context.getApplicationContext());
                    } else {
                        String urlLocal = "";
                        if (credentialObject.getSecureFlag() == 1) {
                            urlLocal = "https://" + credentialObject.getAppIp() + ":" + credentialObject.getAppPort() + "/mfid/requestSession_updateDeviceIp.action";
                            url = new URL(urlLocal);
                        } else {
                            urlLocal = "http://" + credentialObject.getAppIp() + ":" + credentialObject.getAppPort() + "/mfid/requestSession_updateDeviceIp.action";
                            url = new URL(urlLocal);
                        }

                        root.put("li", AuthPushUtil.getInstance().getLi(this.context));
                        root.put("deviceId", MyApplication.getInstance().getDeviceId(this.context));

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ip", ipAddress);
                        jsonObject.put("ipType", ipType);
                        // Concatenating with "" turns a null user into the text "null" instead of
                        // leaving the field missing from the JSON.
                        jsonObject.put("userLogonId", "" + notify.getUser());
                        jsonObject.put("appId", notify.getAppId());


                        // This method only gets this far on Wi-Fi, so here bssidFlag is 0, unlike
                        // the 1 used by the three-argument updateIp.
                        if (isWifiConnected) {
                            jsonObject.put("bssid", bssid);
                            jsonObject.put("ssid", ssid);
                            jsonObject.put("bssidFlag", 0);
                        } else {
                            jsonObject.put("bssid", bssid);
                            jsonObject.put("ssid", ssid);
                            jsonObject.put("bssidFlag", 2);
                        }


                        String json_payload_plain = jsonObject.toString();
                        Log.e("json_payload_plain", "fields " + jsonObject.names());
                        KeyGeneration keyGeneration = new KeyGeneration();
                        String randomKey = LckRandom.createLckPass(16, null);

                        CryptLib cryptLib = new CryptLib();
                        String encrypt_ranKey = cryptLib.SHA256(randomKey, 32);
                        String payload = cryptLib.encrypt(json_payload_plain, encrypt_ranKey);

                        root.put("payload", payload);
                        Log.e("payload", payload);

                        byte[] challengeEncrypted = keyGeneration.RSAEncrypt(randomKey, credentialObject.getPublicKey());
                        String challengeResponse = Base64.encodeToString(challengeEncrypted, Base64.NO_WRAP);
                        root.put("challengeResponse", challengeResponse);
                        Log.e("challengeResponse", challengeResponse);

                        if (urlLocal.isEmpty()) {
                            Log.e(TAG, "url field is coming empty");
                            SampleAlarmReceiver.getInstance().setAlarm(this.context.getApplicationContext());
                            definingiPCallback(iPcallBack, STARTING_ALARM);
                        } else {

                            client.post(this.context, urlLocal, root, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    try {
                                        String response = new String(responseBody);
                                        // Unlike the three-argument version, this path sets the
                                        // alarm without calling the callback.
                                        if (response == null) {
                                            Log.e(TAG, "starting alarm");
                                            SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                                            return;
                                        }

                                        if (response.contains("success")) {
                                            Log.e(TAG, "cancelling alarm");
                                            //cancelling alarm if response success
                                            SampleAlarmReceiver.getInstance().cancelAlarm(context.getApplicationContext());

                                            // Saves the instance's publicIP and privateIP fields,
                                            // which this method does not set. They hold whatever
                                            // an earlier lookup on this instance left, or "" if
                                            // none ran.
                                            SharedPreferences sp = context.getSharedPreferences("sp", context.MODE_PRIVATE);
                                            sp.edit().putString(context.getString(R.string.publicip), publicIP).commit();
                                            sp.edit().putString(context.getString(R.string.privateip), privateIP).commit();

                                            if (response.contains("success_1")) {
                                                definingiPCallback(iPcallBack, SUCCESS_1);
                                            } else {
                                                definingiPCallback(iPcallBack, SUCCESS_0);
                                            }
                                        } else {
                                            Log.e(TAG, "starting alarm");
                                            //Starting alarm if sending ip is not success
                                            SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                                            definingiPCallback(iPcallBack, response);
                                        }
                                        // The log export sits inside the outer try here, but its
                                        // own catch keeps a failure from turning a reported
                                        // success into EXCEPTION_OCCURED.
                                        try {
                                            MyApplication.getInstance().extractLogToFileAndWeb();
                                            Log.e("tag", "starting log");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        definingiPCallback(iPcallBack, EXCEPTION_OCCURED);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Log.e(TAG, "starting alarm");
                                    //Starting alarm if sending ip fails
                                    SampleAlarmReceiver.getInstance().setAlarm(context.getApplicationContext());
                                    definingiPCallback(iPcallBack, STARTING_ALARM);
                                }
                            });
                        }


                    }
                } catch (Exception e) {
                    // Errors while building or encrypting the request are reported as
                    // EXCEPTION_OCCURED.
                    e.printStackTrace();
                    definingiPCallback(iPcallBack, EXCEPTION_OCCURED);
                }

            }


        }


    }
}
