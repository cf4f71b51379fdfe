/*
 * Backs a settings screen that lets the user take a profile photo, toggle vibration, sync the
 * clock offset with a time server, pick a default mail app and start fingerprint protection.
 * onCreateView inflates the layout and initFragment wires every row to onClick, which branches on
 * the tapped view id. The camera flow goes through a permission check, the camera intent,
 * onActivityResult and getThumbnail, and ends in loadImage. Settings are kept in the "sp" and
 * "My_Pref" SharedPreferences files, and a local broadcast refreshes the fingerprint label when
 * its preference changes elsewhere.
 */
package com.teldatec.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.special.ResideMenu.ResideMenu;
import com.teldatec.R;
import com.teldatec.activity.MainActivity;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.adapter.MailsAdapter;
import com.teldatec.app.MyApplication;
import com.teldatec.dataaccess.RemoteDao;
import com.teldatec.interfaces.OnFragmentInteractionListener;
import com.teldatec.interfaces.dialogAction;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.CheckPermissionCameraStorage;
import com.teldatec.util.FingerPrintUtils;
import com.teldatec.util.IPlogic;
import com.teldatec.util.MailsModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SettingFragment extends Fragment implements View.OnClickListener, dialogAction {
    private String TAG = SettingFragment.class.getSimpleName();
    /**
     * Request code for the camera intent; onActivityResult acts only when the returned code
     * matches it.
     */
    private static final int CAMERA_REQUEST = 1888;
    private OnFragmentInteractionListener mListener;
    ImageView usrImgView;
    /**
     * Static so the output file URI set in takePicMethod is still available when onActivityResult
     * reads it after the camera returns.
     */
    static Uri uriSavedImage = null;
    View view;
    ImageView muteImge;
    TextView takePictre, tv_defaultmail, tv_clockSync;
    Dialog dialogMails;
    Button checkBox;
    Object currentObject;
    /**
     * Set to true when the fingerprint row is tapped on API 23 or later; this class never sets it
     * back to false.
     */
    public static boolean fingOpt_edit = false;
    Context context;
    /**
     * Target length in pixels for the longer edge of the decoded photo; getThumbnail uses it to
     * pick a sample size.
     */
    private static final int THUMBNAIL_SIZE = 400;
    LinearLayout takePicLayut, muteLayut, otpLayut, selDefaultmail, fingerprotect;
    /**
     * Starts at -1, and the confirm button in getDialogAction saves a choice only once some other
     * value has been stored here.
     */
    public static int sel_Def_Mail = -1;
    ImageView userBgImg;
    ProgressDialog dialog;
    TextView muteText, fingerprotectText;


    public SettingFragment() {

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The receiver is registered at attach and removed in onDestroy, so changeUI can run
        // whenever the view exists, not only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("custom-event-name"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mylayout, container, false);
        // Applies the app's font override to the whole settings subtree before the rows are looked
        // up and wired.
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.setting_layout));
        initFragment(view);
        return view;
    }


    void initFragment(View view) {
        context = getActivity();
        // Keeps a reference to the fragment itself in a field of type Object.
        currentObject = this;
        ImageView img_nav = (ImageView) view.findViewById(R.id.nav);
        img_nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the left side menu works only inside NotifyScreen; in any other host
                // activity a tap on the nav icon does nothing.
                if (context instanceof NotifyScreen) {
                    NotifyScreen notifyScreen = (NotifyScreen) context;
                    notifyScreen.getMyResideMenu().getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);

                }
            }
        });
        userBgImg = (ImageView) view.findViewById(R.id.userBgImg);
        usrImgView = (ImageView) view.findViewById(R.id.usrIconImg);
        takePictre = (TextView) view.findViewById(R.id.takePic);
        muteImge = (ImageView) view.findViewById(R.id.muteImg);
        muteText = (TextView) view.findViewById(R.id.muteTxt);

        takePicLayut = (LinearLayout) view.findViewById(R.id.takePicLayout);
        muteLayut = (LinearLayout) view.findViewById(R.id.muteLayout);
        otpLayut = (LinearLayout) view.findViewById(R.id.otpLayout);
        tv_defaultmail = (TextView) view.findViewById(R.id.tv_defaultmail);
        tv_clockSync = (TextView) view.findViewById(R.id.clockSync);

        fingerprotect = (LinearLayout) view.findViewById(R.id.fingerProtectLayout);
        fingerprotectText = (TextView) view.findViewById(R.id.fingerProtect);
        fingerprotect.setOnClickListener(this);


        selDefaultmail = (LinearLayout) view.findViewById(R.id.ll_select_defaultmail);

        // The fingerprint label is read from the "sp" file, not "My_Pref", and changeUI repeats
        // the same check when the broadcast arrives.
        if (getActivity().getSharedPreferences("sp", Context.MODE_PRIVATE).getBoolean(getString(R.string.show_scanner_popup), false)) {
            fingerprotectText.setText("Finger Protect on");
        } else {
            fingerprotectText.setText("Finger Protect off");
        }
        if (getArguments() != null) {
            // A true "otpVisible" argument hides the clock sync row; with no arguments or a false
            // value the row stays visible.
            if (getArguments().getBoolean("otpVisible")) {
                otpLayut.setVisibility(View.GONE);
            }

        }

        takePicLayut.setOnClickListener(this);

        muteLayut.setOnClickListener(this);
        otpLayut.setOnClickListener(this);
        selDefaultmail.setOnClickListener(this);
        // A missing "vibrate" key reads as false, so a fresh install shows the no-vibrate icon.
        boolean result = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getBoolean("vibrate", false);
        if (!result) {
            muteImge.setImageResource(R.drawable.ic_novibrate_gray);
        } else {
            muteImge.setImageResource(R.drawable.ic_vibrate_gray);
        }

        // The fingerprint row is hidden only in NotifyScreen, when the API level is below 23 or no
        // sensor is detected; INVISIBLE keeps its space in the layout.
        if (getActivity() instanceof NotifyScreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (!fingerprintManager.isHardwareDetected()) {
                    fingerprotect.setVisibility(View.INVISIBLE);
                }
            } else {
                fingerprotect.setVisibility(View.INVISIBLE);
            }
        }

        loadImage();
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i) {
            case R.id.takePicLayout:
                // Request code 101 must match the case in onRequestPermissionsResult; if
                // permissions are already granted the photo is taken at once, otherwise the grant
                // result starts it later.
                CheckPermissionCameraStorage checkPermissionCameraStorage = new CheckPermissionCameraStorage(context, getActivity(), 101, this);
                if (checkPermissionCameraStorage.checkPermission()) {
                    takePicMethod();
                }

                break;
            case R.id.muteLayout:
                // Toggles the stored "vibrate" flag. Turning it on also vibrates for one second as
                // feedback, and commit writes the change synchronously before the icon is swapped.
                boolean result = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getBoolean("vibrate", false);
                if (!result) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                    SharedPreferences.Editor sharePre = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit();
                    sharePre.putBoolean("vibrate", true);
                    sharePre.commit();
                    muteImge.setImageResource(R.drawable.ic_vibrate_gray);
                    // Each branch ends with its own break, so neither falls through into the clock
                    // sync case.
                    break;
                } else {
                    SharedPreferences.Editor sharePre = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit();
                    sharePre.putBoolean("vibrate", false);
                    sharePre.commit();
                    muteImge.setImageResource(R.drawable.ic_novibrate_gray);
                    break;
                }
            case R.id.otpLayout:
                // The sync task runs only when a network is reported; otherwise a short toast is
                // shown and nothing is stored.
                if (IPlogic.isNetworkAvailable(context)) {
                    new ClockSyncTask().execute();
                } else {
                    Toast.makeText(context, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();

                }

                break;

            case R.id.ll_select_defaultmail:

                openDialogView(v);


                break;
            case R.id.fingerProtectLayout:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                    // The flag is set before the scanner opens. A MainActivity host gets no
                    // scanner, and NotifyScreen reuses its own FingerPrintUtils when it has one,
                    // otherwise a new one is built.
                    fingOpt_edit = true;
                    if (getActivity() instanceof MainActivity) {

                    } else if (getActivity() instanceof NotifyScreen) {
                        if (((NotifyScreen) getActivity()).getFingerPrintUtils() != null) {
                            ((NotifyScreen) getActivity()).getFingerPrintUtils().openFingerScanner();
                        } else {
                            FingerPrintUtils fingerPrintUtils = new FingerPrintUtils(getActivity());
                            fingerPrintUtils.openFingerScanner();
                        }
                    }


                }

                break;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case 101:
                // An empty result array, as when the request is interrupted, does nothing; the
                // photo is taken only if every requested permission was granted.
                if(grantResults.length > 0) {
                    boolean allowed = true;
                    for (int i=0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                        }
                    }
                    if(allowed){
                        takePicMethod();
                    }
                }
                break;

        }

    }

    /**
     * The camera writes its full-size image to "flashCropped.jpg" at the root of external storage,
     * and each capture overwrites the previous one.
     */
    private void takePicMethod(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContextWrapper cw = new ContextWrapper(context);
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        File f = null;
        try {
            f = new File(directory, "flashCropped.jpg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        uriSavedImage = Uri.fromFile(f);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }
    /**
     * Builds a cancellable, untitled dialog that lists mail apps through MailsAdapter, which
     * receives this fragment as its dialogAction. The confirm button is kept in checkBox so
     * getDialogAction can attach its listener to it.
     */
    private void openDialogView(View view) {
        RecyclerView recyclerView;
        dialogMails = new Dialog(context, R.style.Dialog_MyTheme);
        dialogMails.getWindow();
        dialogMails.requestWindowFeature( Window.FEATURE_NO_TITLE);
        dialogMails.setCanceledOnTouchOutside(true);
        dialogMails.setCancelable(true);
        View layoutView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_mails, null, false);
        MyApplication.getInstance().overrideFonts(context, layoutView.findViewById(R.id.dialog_mail_screen));
        recyclerView = (RecyclerView) layoutView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new MailsAdapter(getActivity(), this));
        checkBox = (Button) layoutView.findViewById(R.id.checkbox);
        dialogMails.setContentView(layoutView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The height comes from the screen width, not the height: a 1080 px wide screen gives
            // a dialog 864 px tall.
            dialogMails.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (SettingFragment.getScreenWidth(getActivity()) * 0.8));
        } else {
            dialogMails.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialogMails.show();

    }

    /**
     * Returns the default display's width in pixels, as filled in by getSize.
     */
    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
                // The photo is read back from the file the camera wrote, using the URI stored
                // before the intent started.
                Bitmap photo = getThumbnail(uriSavedImage);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The thumbnail is encoded to PNG and decoded again, and the decoded copy is the
                // one rounded for the profile icon, while the original thumbnail is saved as the
                // background.
                photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                if(byteArray != null ) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    SharedPreferences sharePref = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
                    // The size of the round icon comes from "My_Pref", defaulting to 250, and 10
                    // is subtracted from each side: with the defaults the shape is 240 by 240.
                    int width = sharePref.getInt("width", 250);
                    int height = sharePref.getInt("height", 250);
                    bitmap = AuthPushUtil.getRoundedShape(bitmap, width - 10, height - 10);
                    try {
                        AuthPushUtil.saveToInternalStorage(context, bitmap);
                        AuthPushUtil.saveBgToInternalStorage(context, photo);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    NotifyScreen.i = 0;

                    loadImage();
                }
            } else {
                Log.i(TAG, "oncancel");
            }

            NotifyScreen.i = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a
     * power-of-two sample size so the longer edge lands near THUMBNAIL_SIZE. The stream is
     * reopened because the first pass has consumed it.
     */
    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
        Bitmap bitmap = null;
        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // outWidth or outHeight stays -1 when the bounds pass cannot decode the data, and then
        // null is returned.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) return null;
        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
        // The division is done on ints, so the ratio is always a whole number: a 3000 px long edge
        // gives 3000 / 400 = 7, and a 1000 px edge gives 2.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true; //optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        input = context.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }



    /**
     * Rounds the ratio down to a power of two because that is what inSampleSize uses. For 7,
     * highestOneBit gives 4, so a 3000 px edge decodes at 750 px; a ratio below 1 floors to 0 and
     * maps to 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }

    /**
     * Stores the listener passed in; this class does not call it.
     */
    public void addListener(OnFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    public void onResume() {
        super.onResume();
    }


    /**
     * Fires for the "custom-event-name" local broadcast and rereads the fingerprint preference
     * into the label.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeUI();
        }
    };


    public void changeUI() {
        // getContext() and fingerprotectText are only set between attach and view creation, so
        // this relies on the broadcast arriving while the view exists.
        if (getContext().getSharedPreferences("sp", Context.MODE_PRIVATE).getBoolean(getString(R.string.show_scanner_popup), false)) {
            fingerprotectText.setText("Finger Protect on");
        } else {
            fingerprotectText.setText("Finger Protect off");
        }
    }

    @Override
    public void getDialogAction(final MailsModel mailsModel) {
        if (checkBox != null) {
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sel_Def_Mail != -1) {
                        if (dialogMails != null) {
                            dialogMails.dismiss();

                        }
                        // The package name is saved under the key held in the packagenamekey
                        // string resource.
                        MyApplication.getInstance().saveSharedPrefString(context.getString(R.string.packagenamekey), mailsModel.getPackageName(), context);

                    } else {
                        Toast.makeText(context, "Please select any one choice", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public void loadImage() {
        // Shows the saved round profile image when one exists, otherwise the default user icon.
        if (AuthPushUtil.isFileExist(context)) {
            Bitmap bitmap = AuthPushUtil.loadImageFromStorage(context);
            usrImgView.setImageBitmap(bitmap);
        } else {
            usrImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.usericon));
        }
    }

    // Fetches the server time and stores the offset (in seconds) from the local clock
    private class ClockSyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // The dialog is kept in a field so onPostExecute can dismiss it and clear it
            // afterward.
            dialog = new ProgressDialog(context);
            dialog.setTitle("Please wait...");
            dialog.setMessage("loading...");
            dialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... urls) {
            // Starts as "Exception" so that a failed fetch, whose exception is swallowed below,
            // reaches onPostExecute as the failure marker.
            String resp = "Exception";
            String url = "https://time.vendor.example/ntp/ServerTime";
            try {
                resp = RemoteDao.getDataFromHttp(url);
            } catch (Exception e) {
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            try {
                // A body containing "Exception" or "Bad Request" counts as failure; any other body
                // must parse as a whole number of milliseconds, and a parse error is caught below
                // so no offset is stored.
                if (result.contains("Exception") || result.contains("Bad Request")) {
                    Toast.makeText(context, "Unable to connect to the time server.Kindly check your network settings", Toast.LENGTH_LONG).show();
                } else {
                    long now = System.currentTimeMillis() / 1000;
                    long serverTime = Long.parseLong(result) / 1000;
                    // Both times are cut to whole seconds before subtracting. A local clock of
                    // 1,000,050,000 ms and a server time of 1,000,000,000 ms give an offset of 50,
                    // meaning the device is 50 seconds ahead.
                    long val = now - serverTime;
                    AuthPushUtil.setNTPOffset(context, val);

                    Toast.makeText(context, "Clock Synced Successfully", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
