/*
 * Builds the about screen in onCreateView. It inflates the layout and applies the app fonts, then
 * wires the navigation icon to open the host's left side menu. Finally it fills the second text
 * view with the registered device ID in a bold font.
 */
package com.teldatec.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.teldatec.R;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.app.MyApplication;

public class AboutUsFragment extends Fragment {

    View view;
    TextView tv1, tv2, tv3;
    Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.frag_aboutus, container, false);
        MyApplication.getInstance().overrideFonts(getActivity(), view.findViewById(R.id.aboutus));
        context = getActivity();

        ImageView img_nav = (ImageView) view.findViewById(R.id.nav);
        img_nav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The menu opens only when the host activity is a NotifyScreen; under any other
                // host the tap does nothing.
                if (context instanceof NotifyScreen) {
                    NotifyScreen notifyScreen = (NotifyScreen) context;
                    notifyScreen.getMyResideMenu().getResideMenu().openMenu(ResideMenu.DIRECTION_LEFT);
                }
            }
        });
        tv1 = (TextView) view.findViewById(R.id.textview1);
        tv2 = (TextView) view.findViewById(R.id.textview2);
        tv3 = (TextView) view.findViewById(R.id.textview3);

        // Only tv2 is styled and filled here. It shows "Registered Device ID:" with the ID from
        // MyApplication on the line below.
        MyApplication.getInstance().setTypeFace(context, "fonts/segoeuisl.ttf", tv2, Typeface.BOLD);
        tv2.setText("Registered Device ID:\n"+MyApplication.getInstance().getDeviceId(context));

        return view;
    }

}
