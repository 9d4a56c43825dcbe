/*
 * Makes an activity fullscreen and hides its action bar; any exception, such as one from a null
 * action bar, is caught and ignored.
 */
package com.brivazo.wear.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

public	class ActivityTools {
	public static void InitWindow(Activity activity, Window win) {
		try {
			win.setFlags(LayoutParams.FLAG_FULLSCREEN,
						 LayoutParams.FLAG_FULLSCREEN);
			
			ActionBar bar = activity.getActionBar();
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayShowTitleEnabled(false);
			bar.hide();
			
		} catch (Exception e) {
		}
	}
}
