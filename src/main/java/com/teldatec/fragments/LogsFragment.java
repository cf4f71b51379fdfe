/*
 * Lists stored log entries and lets the user narrow them to a date range. On creation it loads
 * logs from DatabaseHandler into a LogsAdapter, showing a no-result text when there are none. The
 * start-date listener stores the chosen date as a string and as date1, and sets status. The
 * end-date listener compares the two dates, alerts when the start is later, and otherwise queries
 * the range and swaps the rows into the existing adapter. Both listeners share the year, month and
 * day fields and the static flags resultFound and status, so a start date must be picked before an
 * end date has any effect.
 */
package com.teldatec.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.teldatec.R;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.adapter.LogsAdapter;
import com.teldatec.app.MyApplication;
import com.teldatec.localDao.DatabaseHandler;
import com.teldatec.model.Logs;
import com.teldatec.util.AuthPushUtil;
import com.teldatec.util.ErrorLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LogsFragment extends Fragment implements View.OnClickListener {

    Context context;
    Object currentObject;
    ProgressDialog progressDialog;
    ListView listView;
    ArrayList<Logs> logsList = null;
    LogsAdapter logsAdapt;
    DatabaseHandler dbh;
    Button startDt, endDt;
    // Variable for storing current date and time
    private int mYear, mMonth, mDay, mHour, mMinute;
    /**
     * Each listener overwrites these fields. month keeps the zero-based value the DatePicker
     * reports.
     */
    private int year, month, day, hour, minute;
    static final int START_DATE_DIALOG_ID = 0;
    static final int END_DATE_DIALOG_ID = 1;
    Typeface typeface;
    String startDatePicker, endDatePicker;
    /**
     * Being static, both flags are shared by every instance of this fragment. resultFound
     * suppresses repeated alerts, and status becomes true once a start date has been set.
     */
    static boolean resultFound, status;
    AuthPushUtil authPushUtil;
    TextView noResut;
    /**
     * Holds the parsed start date; it is null until a start date has been chosen and parsed.
     */
    Date date1;
    String TAG = LogsFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.log_screen, container, false);
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.logscreen));
        initActivity(view);
        return view;
    }

    void initActivity(View view) {
        context = getActivity();
        currentObject = this;
        listView = (ListView) view.findViewById(R.id.listView);
        startDt = (Button) view.findViewById(R.id.but_startdt);
        endDt = (Button) view.findViewById(R.id.but_enddt);
        noResut = (TextView) view.findViewById(R.id.noResult);

        ImageView img_nav = (ImageView) view.findViewById(R.id.nav);
        img_nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof NotifyScreen) {
                    NotifyScreen notifyScreen = (NotifyScreen) context;
                    notifyScreen.getMyResideMenu().getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
                }
            }
        });

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        startDt.setTypeface(typeface, Typeface.BOLD);
        endDt.setTypeface(typeface, Typeface.BOLD);
        noResut.setTypeface(typeface);

        dbh = DatabaseHandler.getInstance(context);
        authPushUtil = AuthPushUtil.getInstance();

        // Loads logs with empty start and end dates and the mode "all"; the end-date listener
        // later uses the same call with a real range.
        logsList = dbh.getLogsList("", "", "all");

        // A null or empty result shows the no-result text and an empty adapter, which a later
        // date range fills.
        if (logsList != null && logsList.size() > 0) {
            logsAdapt = new LogsAdapter(context, logsList);
            listView.setAdapter(logsAdapt);
        } else {
            noResut.setVisibility(View.VISIBLE);
            // Keeping logsAdapt non-null matters because mEndDateSetListener calls getData on it
            // to swap in ranged results.
            logsAdapt = new LogsAdapter(context, new ArrayList<Logs>());
            listView.setAdapter(logsAdapt);
        }

        // Get current date by calender
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        startDt.setOnClickListener(this);
        endDt.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        switch (i) {
            case R.id.but_startdt:
                // The start and end buttons share this handler and differ only in which listener
                // receives the picked date.
                new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay).show();
                break;
            case R.id.but_enddt:
                new DatePickerDialog(getActivity(), mEndDateSetListener, mYear, mMonth, mDay).show();
                break;
            default:
                break;
        }
    }

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // The qualified name is needed because the year parameter shadows the field.
                    LogsFragment.this.year = year;
                    month = monthOfYear;
                    day = dayOfMonth;
                    // A new start date re-arms the alerts that the end listener may have silenced.
                    resultFound = false;
                    // DatePicker months are zero-based, so one is added first. Single digits are
                    // zero-padded to match yyyy-MM-dd: monthOfYear 2 and day 5 become "03" and
                    // "05".
                    String starMonth = String.valueOf(month + 1);
                    if (starMonth.trim().length() <= 1) {
                        starMonth = "0" + starMonth;
                    }
                    String stardt = String.valueOf(day);
                    if (stardt.trim().length() <= 1) {
                        stardt = "0" + stardt;
                    }

                    startDatePicker = LogsFragment.this.year + "-" + starMonth + "-" + stardt;
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // date1 is parsed back from the string so the end listener can compare
                        // real dates. On a ParseException it keeps its previous value.
                        date1 = sdf1.parse(startDatePicker);
                        ErrorLogger.logInfo(TAG, "mDateSetListener", "" + sdf1.format(date1));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    ErrorLogger.logInfo("TAGDatePickerDialog", "onDateSet", startDatePicker);
                    // Nothing in this class sets status back to false, so later end dates keep
                    // querying.
                    status = true;
                }
            };

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mEndDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    LogsFragment.this.year = year;
                    month = monthOfYear;
                    day = dayOfMonth;
                    String endMonth = String.valueOf(month + 1);
                    if (endMonth.trim().length() <= 1) {
                        endMonth = "0" + endMonth;
                    }
                    String enddt = String.valueOf(day);
                    if (enddt.trim().length() <= 1) {
                        enddt = "0" + enddt;
                    }
                    endDatePicker = LogsFragment.this.year + "-" + endMonth + "-" + enddt;
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date date2 = sdf2.parse(endDatePicker);
                        // With no start date yet, date1 is null and no comparison or query
                        // happens, although the no-result text is still hidden below.
                        if (date1 != null && date2 != null) {
                            // A positive compareTo means the start date is later than the end
                            // date.
                            if (date1.compareTo(date2) > 0) {
                                // Start after end alerts only once, until a new start date or a
                                // valid end date resets resultFound.
                                if (!resultFound) {
                                    authPushUtil.showAlert(context, "Start date should be less than End date.");
                                    resultFound = true;
                                }
                            } else if (date1.compareTo(date2) < 0 || date1.compareTo(date2) == 0) {
                                // A valid range re-arms the alerts, like a new start date.
                                resultFound = false;
                                // The dialog cannot be cancelled. It is shown and dismissed within
                                // this same callback, around a query that runs synchronously.
                                progressDialog = new ProgressDialog(context);
                                progressDialog.setTitle("Please wait...");
                                progressDialog.setMessage("loading...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                // Runs once a start date has been chosen.
                                if (status && !resultFound) {
                                    // The range query passes both padded date strings and an empty
                                    // mode, unlike the "all" load in initActivity.
                                    logsList = dbh.getLogsList(startDatePicker, endDatePicker, "");
                                    Log.i(TAG, "" + resultFound);
                                    // When the range has no rows, an alert is shown and the
                                    // adapter keeps showing its previous rows.
                                    if (!resultFound && logsList.size()<=0) {
                                        authPushUtil.showAlert(context, "Sorry,no result found.");
                                        resultFound = true;
                                    } else {
                                        // Clearing and refilling the adapter's own list, then
                                        // notifying it, updates the ListView without creating a
                                        // new adapter.
                                        logsAdapt.getData().clear();
                                        logsAdapt.getData().addAll(logsList);
                                        logsAdapt.notifyDataSetChanged();
                                    }
                                }
                                progressDialog.dismiss();
                            }
                        }
                        // The no-result text is hidden after any end date that parses, even when
                        // an alert was shown.
                        noResut.setVisibility(View.GONE);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            };
}
