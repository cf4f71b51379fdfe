/*
 * Binds each stored Logs entry to a logs_item row for a list view. The adapter keeps the list it
 * is given rather than a copy, and getData returns that same list. The row ids are the entries'
 * own ids.
 */
package com.teldatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldatec.R;
import com.teldatec.app.MyApplication;
import com.teldatec.model.Logs;

import java.util.ArrayList;

/**
 * One row a stored request: application, user, IP, location, date and what became of it.
 */
public class LogsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Logs> data;

    public LogsAdapter(Context context, ArrayList<Logs> data) {
        this.context = context;
        this.data = data;
    }

    public ArrayList<Logs> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The entry's id serves as the row id, so a selection refers to the stored entry rather
        // than its position in the list.
        return data.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Fonts are applied only when a row is inflated; recycled rows keep the fonts they
            // were given.
            row = LayoutInflater.from(context).inflate(R.layout.logs_item, parent, false);
            MyApplication.getInstance().overrideFonts(context, row);
        }
        Logs logs = data.get(position);
        ((TextView) row.findViewById(R.id.logApp)).setText(logs.getAppName());
        ((TextView) row.findViewById(R.id.logUser)).setText("User: " + logs.getUsrName());
        ((TextView) row.findViewById(R.id.logIp)).setText("IP: " + logs.getIpAdd());
        ((TextView) row.findViewById(R.id.logLocation)).setText("Location: " + logs.getUsrLoc());
        ((TextView) row.findViewById(R.id.logDate)).setText("Date: " + logs.getOrgnlTime());
        // A usrResult of 1 shows Accepted and 0 shows Denied; any other value shows Pending.
        String result = "Pending";
        if (logs.getUsrResult() == 1) {
            result = "Accepted";
        } else if (logs.getUsrResult() == 0) {
            result = "Denied";
        }
        ((TextView) row.findViewById(R.id.logResult)).setText(result);
        return row;
    }
}
