/*
 * Builds a left-side slide-out menu and, when the given context is the NotifyScreen activity,
 * wires it to that screen's options button and controls. The constructor runs setUpMenu once,
 * which creates the menu and its items, registers this object as the click listener for most
 * items, and adds them to the left side. onClick matches the tapped view against the stored items
 * by reference and either starts an activity, clicks an existing NotifyScreen control, opens a
 * fragment, or runs IPlogic. The menu is closed after every click.
 */
package com.teldatec.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.teldatec.R;
import com.teldatec.activity.NotifyScreen;
import com.teldatec.activity.TakeTour;
import com.teldatec.fragments.AboutUsFragment;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

public class MyResideMenu implements View.OnClickListener {

	ResideMenu resideMenu;

	private ResideMenuItem itemHome;
	private ResideMenuItem itemMessages;
	private ResideMenuItem itemOTP;
	private ResideMenuItem itemLogs;
	private ResideMenuItem itemSettings;
	private ResideMenuItem itemAbout;
	private ResideMenuItem itemUpdate;
	private ResideMenuItem itemUpdateLaunch;
	private ResideMenuItem itemWebmail;
	private ResideMenuItem itemImap;
	private ResideMenuItem itemLine;
	private ResideMenuItem itemLine2;
	private ResideMenuItem help;
	private ResideMenuItem help_webmailLogin;
	private ResideMenuItem help_downloadmail;

	/**
	 * Every context-specific step depends on this being a NotifyScreen: attaching, hooking the
	 * options button and all click actions.
	 */
	Context context;
	
	public MyResideMenu(Context context) {
		
		this.context = context;
		// The menu is built eagerly, so getResideMenu returns a ready instance as soon as
		// construction finishes.
		setUpMenu();		
	}

	private void setUpMenu() {

		resideMenu = new ResideMenu(context);
		resideMenu.setBackground(R.drawable.menu_background);
		// Any other context leaves the menu unattached by this class.
		if(context instanceof  NotifyScreen){
			resideMenu.attachToActivity(((NotifyScreen) context));
		}
		resideMenu.setMenuListener(menuListener);
		resideMenu.setScaleValue(0.6f);

		itemHome = new ResideMenuItem(context, R.drawable.ic_home, "Home");

		itemMessages = new ResideMenuItem(context, R.drawable.ic_download, "Pull");

		itemOTP = new ResideMenuItem(context, R.drawable.ic_key, "OTP");

		itemLogs = new ResideMenuItem(context, R.drawable.ic_logs, "Logs");

		itemSettings = new ResideMenuItem(context, R.drawable.ic_settings, "Settings");

		itemAbout = new ResideMenuItem(context, R.drawable.ic_about, "About");

		itemUpdate = new ResideMenuItem(context, R.drawable.update, "Authenticate");
		
		itemUpdateLaunch = new ResideMenuItem(context, R.drawable.update_launch, "Download Mail");

		itemWebmail = new ResideMenuItem(context, R.color.transparent, "WEBMAIL");
		itemImap = new ResideMenuItem(context, R.color.transparent, "IMAP");
		itemLine = new ResideMenuItem(context, R.color.transparent, "___________");
		itemLine2 = new ResideMenuItem(context, R.color.transparent, "___________");
		help = new ResideMenuItem(context, R.drawable.nusrpic, "Help");
		help_webmailLogin = new ResideMenuItem(context, R.color.transparent, "   Webmail Login\n");
		help_downloadmail = new ResideMenuItem(context, R.color.transparent, "   Download Mail");

		// Ten items get this listener; help, WEBMAIL, IMAP and the two line items receive none
		// here.
		itemHome.setOnClickListener(this);
		itemOTP.setOnClickListener(this);
		itemLogs.setOnClickListener(this);
		itemSettings.setOnClickListener(this);
		itemMessages.setOnClickListener(this);
		itemAbout.setOnClickListener(this);
		itemUpdate.setOnClickListener(this);
		itemUpdateLaunch.setOnClickListener(this);
		help_webmailLogin.setOnClickListener(this);
		help_downloadmail.setOnClickListener(this);

		// The order of these calls sets the order of the left list.
		resideMenu.addMenuItem(itemHome, ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(itemMessages, ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(itemOTP, ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(itemUpdateLaunch, ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(itemUpdate, ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(itemSettings, ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(itemLogs, ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(itemAbout, ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(help, ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(help_webmailLogin, ResideMenu.DIRECTION_LEFT);
		resideMenu.addMenuItem(help_downloadmail, ResideMenu.DIRECTION_LEFT);

		// Every item is on the left, so right swipes are turned off.
		resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);

		if(context instanceof  NotifyScreen){
			((NotifyScreen)context).imgOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		// For any other context nothing happens except closing the menu at the end.
		if(context instanceof NotifyScreen) {
			NotifyScreen notifyScreen = ((NotifyScreen) context);
			if (v == itemHome) {
				// CLEAR_TOP with SINGLE_TOP removes activities above an existing NotifyScreen and
				// reuses that instance instead of stacking a new one.
				Intent intent = new Intent(context, NotifyScreen.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notifyScreen.startActivity(intent);
			} else if (v == itemOTP) {
				// performClick runs whatever listener the activity already put on that control, so
				// the action is not duplicated here.
				notifyScreen.otpImg.performClick();
			} else if (v == itemLogs) {
				notifyScreen.logs.performClick();
			} else if (v == itemSettings) {
				notifyScreen.reconnect.performClick();
			} else if (v == itemMessages) {
				resideMenu.closeMenu();
				notifyScreen.callPostService();
			} else if (v == itemAbout) {
				// The container is shown first; addToBackStack lets Back pop the About fragment
				// again.
				notifyScreen.frameLayout.setVisibility(View.VISIBLE);

				AboutUsFragment aboutUsFragment = new AboutUsFragment();
				notifyScreen.getSupportFragmentManager().beginTransaction()
						.replace(R.id.frameLayout, aboutUsFragment)
						.addToBackStack(null).commit();
			} else if (v == itemUpdate) {
				// Both update branches are identical except this flag: false for Authenticate,
				// true for Download Mail, set before ipMethod runs.
				notifyScreen.progressDialogTrans = new Progress(context);
				notifyScreen.progressDialogTrans.show();
				notifyScreen.updateLaunchClicked = false;
				// IPlogic gets the application context, while the screen itself is passed to
				// ipMethod.
				IPlogic iPlogic = new IPlogic(context.getApplicationContext());
				iPlogic.ipMethod(notifyScreen);
			} else if (v == itemUpdateLaunch) {
				notifyScreen.progressDialogTrans = new Progress(context);
				notifyScreen.progressDialogTrans.show();
				notifyScreen.updateLaunchClicked = true;
				IPlogic iPlogic = new IPlogic(context.getApplicationContext());
				iPlogic.ipMethod(notifyScreen);
			} else if (v == help_webmailLogin) {
				Intent intent = new Intent(context, TakeTour.class);
				// The "type" extra tells TakeTour which tour to show: "webmail" here, "mailonly"
				// below.
				intent.putExtra("type", "webmail");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notifyScreen.startActivity(intent);
			} else if (v == help_downloadmail) {
				Intent intent = new Intent(context, TakeTour.class);
				intent.putExtra("type", "mailonly");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notifyScreen.startActivity(intent);
			}
		}
		// Runs for every click, whether or not a branch matched.
		resideMenu.closeMenu();
	}

	/**
	 * Open and close hooks are required by the library but do nothing.
	 */
	private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {


		@Override
		public void openMenu() {
		}

		@Override
		public void closeMenu() {
		}
	};

	public ResideMenu getResideMenu(){
		return resideMenu;
	}
	
}
