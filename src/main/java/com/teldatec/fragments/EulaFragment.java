/*
 * Shows the licence terms with an accept button and reports acceptance to a listener. onCreateView
 * only inflates the layout. The heading, text and button are looked up through the activity in
 * onActivityCreated, so they must be reachable from the activity's view tree by then. Accepting
 * stores a flag in shared preferences and then calls the listener. addListener must therefore run
 * before the user can tap accept, because the click handler calls mListener directly.
 */
package com.teldatec.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldatec.R;
import com.teldatec.app.MyApplication;
import com.teldatec.interfaces.OnFragmentInteractionListener;
import com.teldatec.util.MyConstant;

public class EulaFragment extends Fragment {

    /**
     * Set only through addListener and cleared in onDetach, so it is null until a host registers
     * itself.
     */
    private OnFragmentInteractionListener mListener;
    TextView title, content;
    Object currentObject;
    Typeface typeface;
    Context context;
    Button but_accept;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_launch, container, false);
        MyApplication.getInstance().overrideFonts(getActivity(), rootView.findViewById(R.id.eula_frag));
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context=getActivity();
        currentObject=this;
        title=(TextView)getActivity().findViewById(R.id.heading);
        content=(TextView)getActivity().findViewById(R.id.text);
        but_accept=(Button)getActivity().findViewById(R.id.but_accept);
        // The localized eula string is wrapped in bold HTML, and Html.fromHtml turns it into
        // styled text for the heading.
        title.setText(Html.fromHtml("<html><body><b>" + getString(R.string.eula) + "</b></body></html>"));
        // The licence text from MyConstant is placed inside a single HTML paragraph before being
        // rendered.
        content.setText(Html.fromHtml("<html><body><p align=\"center|right\">" + MyConstant.licenseTermsText + "</p></body></html>"));
        but_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remember that the user accepted the licence terms
                SharedPreferences.Editor sharePre = getActivity().getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit();
                // The flag is stored under "agree" in the private "My_Pref" file. commit writes it
                // synchronously, so it is saved before the listener reacts.
                sharePre.putBoolean("agree", true);
                sharePre.commit();
                // Passing this fragment and "Agree" lets a listener shared by several fragments
                // tell who sent the event and why.
                mListener.onFragmentInteraction(currentObject,"Agree");
            }
        });
    }

    public void addListener(OnFragmentInteractionListener mListener)
    {
        this.mListener=mListener;
    }
}
