/*
 * Shows a one-time password derived from the stored credentials, together with its remaining
 * seconds and a progress bar, refreshed once a second. timerRunnable reposts itself on
 * timerHandler and keeps otpRemTime current; the copy button reads that array, and onDestroyView
 * stops the loop. A nav icon opens the side menu when the host is NotifyScreen, and the help row
 * opens a help dialog.
 */
package com.teldatec.fragments;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.special.ResideMenu.ResideMenu;
import com.teldatec.R;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.app.MyApplication;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Credentials;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.MyConstant;

public class OTPFragment extends Fragment implements View.OnClickListener {

    TextView otpText, expireTxt, otpCounter, sMHD;
    private ProgressBar progBar;
    /**
     * Holds the last successfully parsed remaining-seconds value; a failed parse keeps the
     * previous one.
     */
    private int mProgressStatus = 0;
    Context context;
    ImageView clipBoard;
    LinearLayout ll_help;
    /**
     * Index 0 holds the OTP text and index 1 the remaining seconds as a string. If createOTP
     * throws, the previous values stay on screen and are what the copy button uses.
     */
    String[] otpRemTime = {"", ""};
    Handler timerHandler;
    Runnable timerRunnable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.opt_screen, container, false);
        // Apply the app font to the layout
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.otp_screen));

        initView(view);

        return view;
    }

    private void initView(View view) {
        context = getActivity();
        ImageView img_nav = (ImageView) view.findViewById(R.id.nav);
        img_nav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The tap does nothing unless the hosting activity is NotifyScreen.
                if (context instanceof NotifyScreen) {
                    NotifyScreen notifyScreen = (NotifyScreen) context;
                    notifyScreen.getMyResideMenu().getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
                }

            }
        });
        otpText = (TextView) view.findViewById(R.id.otpText);
        expireTxt = (TextView) view.findViewById(R.id.expireTxt);
        sMHD = (TextView) view.findViewById(R.id.sMHD);
        ll_help = (LinearLayout) view.findViewById(R.id.ll_help);
        ll_help.setOnClickListener(this);
        otpCounter = (TextView) view.findViewById(R.id.otpTimer);
        clipBoard = (ImageView) view.findViewById(R.id.clipBoard);
        progBar = (ProgressBar) view.findViewById(R.id.progress);

        // Credentials are read once, so the seed and counter stay fixed for the life of this view.
        final DatabaseHandler dbh = DatabaseHandler.getInstance(context);
        final Credentials creden = dbh.getRecord();

        timerHandler = new Handler();
        // Regenerates the OTP and its remaining time every second
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    otpRemTime = AuthPushUtil.createOTP(context, creden.getSeed(), String.valueOf(creden.getCounter()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                otpText.setText(otpRemTime[0]);
                otpCounter.setText(otpRemTime[1]);
                // Reposting after 1000 ms keeps a one-second loop running until onDestroyView
                // removes the callback.
                timerHandler.postDelayed(timerRunnable, 1000);

                try {
                    mProgressStatus = Integer.parseInt(otpRemTime[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Progress
                progBar.setMax(30);
                // The bar fills as time runs out. With a max of 30, remaining 30 gives 1, 10 gives
                // 21 and 1 gives 30. Values above 31 skip the update.
                if (mProgressStatus <= progBar.getMax() + 1) {
                    progBar.setProgress(progBar.getMax() - mProgressStatus + 1);
                }

            }
        };

        // The first run is posted immediately, so the OTP appears without waiting a second.
        timerHandler.post(timerRunnable);

        clipBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipBoard(otpRemTime[0]);
            }
        });



        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000);
    }

    // The OTP stops refreshing with the views it writes to
    @Override
    public void onDestroyView() {
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroyView();
    }

    /**
     * The text is trimmed before copying. Below Honeycomb the older text ClipboardManager is used;
     * otherwise a plain-text ClipData labelled "label" is set as the primary clip. The toast shows
     * in both cases.
     */
    public void copyToClipBoard(String clipBoard) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(clipBoard.trim());
        }
        else
        {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", clipBoard.trim());
            clipboard.setPrimaryClip(clip);
        }

        Toast.makeText(context, "OTP Copied to Clipboard.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // Only the help row is handled; any other id is ignored.
        switch (v.getId()) {
            case R.id.ll_help:
                MyApplication.getInstance().openHelpDialog(context,getString(R.string.otp_help_title),MyConstant.otpHelpContent);
                break;
        }
    }
}
