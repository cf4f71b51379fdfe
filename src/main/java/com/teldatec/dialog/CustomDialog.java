/*
 * Builds a full-width, cancelable dialog whose content depends on a type code chosen at
 * construction. The four-argument constructor also carries a title and a message. Android calls
 * onCreate before the dialog is first shown; it inflates the layout for the type and looks up its
 * views. Only mDialogtypeOne has a layout here, so for other types the view fields stay null. The
 * getters therefore return views only after onCreate has run, which lets code outside the class
 * fill in dates and times or attach handlers to the OK and cancel images.
 */
package com.teldatec.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldatec.R;
import com.teldatec.util.MyConstant;

/**
 * Custom dialog class
 *
 */
public class CustomDialog extends Dialog{
	/**
	 * Compared against MyConstant.DialogType values in onCreate to pick the layout.
	 */
	private int mDialogType;
	private Context mContext;
	private TextView mTvTitle;
	private TextView mTvMsg;

	/**
	 * Only set by the four-argument constructor; otherwise they are still null when written into
	 * the title and message views.
	 */
	private String mTitle, mMsg;
	private CheckBox mChkBox;

	private TextView mTvStartDate;
	private TextView mTvEndDate;
	private TextView mTvStartTime;
	private TextView mTvEndTime;

	private ImageView mIvOk;
	private ImageView mIvCancel;


	public TextView getmTvTitle() {
		return mTvTitle;
	}

	/**
	 * Replacing a view reference here does not change the inflated layout, and onCreate overwrites
	 * these fields when it runs.
	 */
	public void setmTvTitle(TextView mTvTitle) {
		this.mTvTitle = mTvTitle;
	}

	public TextView getmTvMsg() {
		return mTvMsg;
	}

	public void setmTvMsg(TextView mTvMsg) {
		this.mTvMsg = mTvMsg;
	}

	public CheckBox getmChkBox() {
		return mChkBox;
	}

	public void setmChkBox(CheckBox mChkBox) {
		this.mChkBox = mChkBox;
	}

	public TextView getmTvStartDate() {
		return mTvStartDate;
	}

	public void setmTvStartDate(TextView mTvStartDate) {
		this.mTvStartDate = mTvStartDate;
	}

	public TextView getmTvEndDate() {
		return mTvEndDate;
	}

	public void setmTvEndDate(TextView mTvEndDate) {
		this.mTvEndDate = mTvEndDate;
	}

	public TextView getmTvStartTime() {
		return mTvStartTime;
	}

	public void setmTvStartTime(TextView mTvStartTime) {
		this.mTvStartTime = mTvStartTime;
	}

	public TextView getmTvEndTime() {
		return mTvEndTime;
	}

	public void setmTvEndTime(TextView mTvEndTime) {
		this.mTvEndTime = mTvEndTime;
	}

	public ImageView getmIvOk() {
		return mIvOk;
	}

	public void setmIvOk(ImageView mIvOk) {
		this.mIvOk = mIvOk;
	}

	public ImageView getmIvCancel() {
		return mIvCancel;
	}

	public void setmIvCancel(ImageView mIvCancel) {
		this.mIvCancel = mIvCancel;
	}

	/**
	 * Stores the text for onCreate; nothing is inflated until the dialog is created.
	 */
	public CustomDialog(@NonNull Context context,String title, String msg,int dialogType) {
		super(context,R.style.MyAlertDialogTheme);
		this.mContext = context;
		this.mTitle = title;
		this.mMsg = msg;
		this.mDialogType = dialogType;
	}

	/**
	 * No title or message is given, so for mDialogtypeOne the header views receive null text.
	 */
	public CustomDialog(@NonNull Context context,int dialogType) {
		super(context,R.style.MyAlertDialogTheme);
		this.mContext = context;
		this.mDialogType = dialogType;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The width fills the screen while the height follows the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		switch (mDialogType) {
			// Views must be looked up after setContentView, since findViewById searches the
			// inflated layout.
			case MyConstant.DialogType.mDialogtypeOne:
				setContentView(R.layout.dailog_layout_three);
				mTvTitle = (TextView)findViewById(R.id.txt_head);
				mTvMsg = (TextView)findViewById(R.id.txt_sub_head);
				mTvTitle.setText(mTitle);
				mTvMsg.setText(mMsg);
				mChkBox = (CheckBox)findViewById(R.id.chk_box);
				mTvStartDate = (TextView)findViewById(R.id.txt_date_start);
				mTvStartTime = (TextView)findViewById(R.id.txt_time_start);
				mTvEndDate = (TextView)findViewById(R.id.txt_date_end);
				mTvEndTime = (TextView)findViewById(R.id.txt_time_end);
				mIvOk = (ImageView)findViewById(R.id.iv_accept);
				mIvCancel = (ImageView)findViewById(R.id.iv_deny);

				// Visibility is forced here so the OK and cancel images show and the checkbox is
				// hidden, whatever the layout declares.
				mIvOk.setVisibility(View.VISIBLE);
				mIvCancel.setVisibility(View.VISIBLE);
				mChkBox.setVisibility(View.GONE);


				break;
			// Other types get no content view and leave every view field null.
			default:
				break;
		}


		// A back press dismisses the dialog.
		setCancelable(true);
		//dialog will be closed if you touch outside of it
		setCanceledOnTouchOutside(true);

	}

}
