/*
 * Lists the apps that handle a mailto: SENDTO intent and tracks the chosen one through the static
 * index SettingFragment.sel_Def_Mail. The constructor resets that index to -1, then sets it to the
 * position whose package matches the name saved under packagenamekey in My_Pref. Binding checks
 * each row against the index, and a tap moves it, redraws every row and passes the tapped app to
 * the dialogAction. Because the index is static, building a second adapter resets it for any
 * adapter that is still showing.
 */
package com.teldatec.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldatec.R;
import com.teldatec.fragments.SettingFragment;
import com.teldatec.interfaces.dialogAction;
import com.teldatec.util.MailsModel;

import java.util.ArrayList;

/**
 * The installed apps that handle mail, with the one chosen in Settings marked. A tap marks that
 * one and hands it to the dialog.
 */
public class MailsAdapter extends RecyclerView.Adapter<MailsAdapter.MailHolder> {

    private Activity activity;
    private dialogAction action;
    private ArrayList<MailsModel> mails = new ArrayList<MailsModel>();

    public MailsAdapter(Activity activity, dialogAction action) {
        this.activity = activity;
        this.action = action;
        PackageManager packageManager = activity.getPackageManager();
        String chosen = activity.getSharedPreferences("My_Pref", Activity.MODE_PRIVATE)
                .getString(activity.getString(R.string.packagenamekey), "");
        // -1 matches no position, so no row is checked when the saved package is empty or no
        // longer among the handlers.
        SettingFragment.sel_Def_Mail = -1;
        for (ResolveInfo info : packageManager.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)) {
            MailsModel mail = new MailsModel();
            mail.setPackageName(info.activityInfo.packageName);
            mail.setAppName(info.loadLabel(packageManager).toString());
            mail.setImgDrawable(info.loadIcon(packageManager));
            if (mail.getPackageName().equals(chosen)) {
                // mails.size() before the add is the index the new entry gets; for example, a
                // match on the third app found sets the index to 2.
                SettingFragment.sel_Def_Mail = mails.size();
            }
            mails.add(mail);
        }
    }

    @Override
    public MailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MailHolder(activity.getLayoutInflater().inflate(R.layout.mails_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final MailHolder holder, int position) {
        MailsModel mail = mails.get(position);
        holder.icon.setImageDrawable(mail.getImgDrawable());
        holder.name.setText(mail.getAppName());
        holder.chosen.setImageResource(position == SettingFragment.sel_Def_Mail ? R.drawable.checked : R.drawable.unchecked);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, and notifyDataSetChanged redraws all
                // rows so the old check mark clears.
                SettingFragment.sel_Def_Mail = holder.getAdapterPosition();
                notifyDataSetChanged();
                action.getDialogAction(mails.get(SettingFragment.sel_Def_Mail));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mails.size();
    }

    static class MailHolder extends RecyclerView.ViewHolder {
        ImageView icon, chosen;
        TextView name;

        MailHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.mailIcon);
            name = (TextView) view.findViewById(R.id.mailName);
            chosen = (ImageView) view.findViewById(R.id.mailChosen);
        }
    }
}
