package com.teldatec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;

import com.teldatec.app.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The enrolment's settings, kept in the "My_Pref" preferences, and the checks, parsing and images
 * that the screens share.
 */
public class AuthPushUtil {

    private static final String PREFS = "My_Pref";
    private static AuthPushUtil instance = null;

    public static AuthPushUtil getInstance() {
        if (instance == null) {
            instance = new AuthPushUtil();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    private String read(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public boolean isConnectingToInternet(Context context) {
        return IPlogic.isNetworkAvailable(context);
    }

    public String getRegisterID(Context context) {
        return read(context, "regId");
    }

    public void saveRegisterID(Context context, String regId) {
        save(context, "regId", regId);
    }

    public String getDeviceId(Context context) {
        return MyApplication.getInstance().getDeviceId(context);
    }

    public void saveUserName(Context context, String userName) {
        save(context, "userName", userName);
    }

    public String getUserName(Context context) {
        return read(context, "userName");
    }

    public void saveAppName(Context context, String appName) {
        save(context, "appName", appName);
    }

    public void saveOrgName(Context context, String orgName) {
        save(context, "orgName", orgName);
    }

    public void saveLi(Context context, String li) {
        save(context, "li", li);
    }

    public String getLi(Context context) {
        return read(context, "li");
    }

    public void saveAppId(Context context, String appId) {
        save(context, "appId", appId);
    }

    public String getAppId(Context context) {
        return read(context, "appId");
    }

    public void savePi(Context context, String pi) {
        save(context, "pi", pi);
    }

    public String getPi(Context context) {
        return read(context, "pi");
    }

    public static void saveNotificationData(Context context, JSONObject notification) {
        prefs(context).edit().putString("notificationData", notification.toString()).commit();
    }

    public boolean validateIP(String ip) {
        return Utilities.isIpAddress(ip);
    }

    /**
     * A host name such as "auth.example.com": labels of letters, digits and inner hyphens.
     */
    public boolean validateDomain(String domain) {
        return domain != null && domain.matches("([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");
    }

    public boolean validatePort(String port) {
        return port != null && port.matches("\\d{1,5}") && Integer.parseInt(port) >= 1 && Integer.parseInt(port) <= 65535;
    }

    /**
     * The activation key as the form takes it: four parts of four letters or digits.
     */
    public boolean validateKey(String part1, String part2, String part3, String part4) {
        return part1.length() == 4 && part2.length() == 4 && part3.length() == 4 && part4.length() == 4
                && validateLicenKey(part1 + part2 + part3 + part4);
    }

    /**
     * The joined activation key: sixteen letters or digits.
     */
    public boolean validateLicenKey(String key) {
        return key != null && key.matches("[A-Za-z0-9]{16}");
    }

    public void showAlert(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }

    public Document getDomElement(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The text of the element's first child tag of that name, or "" when it has none.
     */
    public String getValue(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }

    public boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * The push's Date, "yyyy-MM-dd HH:mm:ss", as the yyyy-MM-dd that the logs compare.
     */
    public String getDate(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
    }

    /**
     * The Date of a push with Lastlogin, "dd-MM-yyyy" and the time after a space, as yyyy-MM-dd.
     */
    public String spilitDate(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("dd-MM-yyyy").parse(date.split(" ")[0]));
    }

    /**
     * Stores how far the device clock runs ahead of the time server, in seconds.
     */
    public static void setNTPOffset(Context context, long offset) {
        prefs(context).edit().putLong("ntpOffset", offset).commit();
    }

    /**
     * The time-based one-time password (RFC 6238, HMAC-SHA1, six digits) of the seed's UTF-8
     * bytes, with counter seconds a step, on the device clock less the stored NTP offset. Returns
     * the code and the seconds it has left.
     */
    public static String[] createOTP(Context context, String seed, String counter) throws Exception {
        int step = Integer.parseInt(counter);
        long time = System.currentTimeMillis() / 1000 - prefs(context).getLong("ntpOffset", 0);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(seed.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        long movingFactor = time / step;
        byte[] message = new byte[8];
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) movingFactor;
            movingFactor >>= 8;
        }
        byte[] hash = mac.doFinal(message);
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return new String[]{String.format("%06d", binary % 1000000), String.valueOf(step - time % step)};
    }

    /**
     * The bitmap scaled to width by height and cut to a circle.
     */
    public static Bitmap getRoundedShape(Bitmap source, int width, int height) {
        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Path path = new Path();
        path.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CCW);
        canvas.clipPath(path);
        canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()), new Rect(0, 0, width, height), null);
        return target;
    }

    private static File imageFile(Context context, String name) {
        return new File(context.getDir("imageDir", Context.MODE_PRIVATE), name);
    }

    private static void saveImage(Context context, Bitmap bitmap, String name) throws IOException {
        FileOutputStream out = new FileOutputStream(imageFile(context, name));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Saves the user's icon.
     */
    public static void saveToInternalStorage(Context context, Bitmap bitmap) throws IOException {
        saveImage(context, bitmap, "profile.png");
    }

    public static void saveBgToInternalStorage(Context context, Bitmap bitmap) throws IOException {
        saveImage(context, bitmap, "background.png");
    }

    public static Bitmap loadImageFromStorage(Context context) {
        return BitmapFactory.decodeFile(imageFile(context, "profile.png").getAbsolutePath());
    }

    public static boolean isFileExist(Context context) {
        return imageFile(context, "profile.png").exists();
    }
}
