package com.obrabex.android.patientzero;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obrabex.android.patientzero.general.SoundController;

/**
 * First screen: records the app version, then moves on to StartPoint, after a delay only when the
 * splash setting is on.
 */
public class Splash extends Activity{
	//This activity serves as the initial screen for Patient Zero


	Boolean showsplash;
	public static final String PREFS_NAME = "hiddenprefs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        //Remove title bar and notification bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//Detect Version
		String appversion;
		try {
			appversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			appversion = "unknown";
			e1.printStackTrace();
		}

        //Grab user preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read from the default settings preferences, not hiddenprefs. If the setting is missing,
		// the splash is shown.
		showsplash = prefs.getBoolean("showsplash", true);

        //Grab shared preferences
		SharedPreferences preferences = getSharedPreferences("hiddenprefs", MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = preferences.edit();
		// Stored so Signin can read APPVERSION; it is "unknown" if the package lookup failed.
		prefsEditor.putString("APPVERSION", appversion);
		prefsEditor.commit();

        //Set layout view
		setContentView(R.layout.splash);

        //Set version text
		TextView tvVersion = (TextView)findViewById(R.id.tvVersion);
		tvVersion.setText("VERSION: "+appversion);

        //if splash checked
		if (showsplash){

            //Start thread
			Thread timer = new Thread(){
                @Override
				public void run(){

					// The finally block still starts StartPoint if the sleep is interrupted.
					try {
							sleep(3500);//Sleep for 3.5 seconds.
					} catch (InterruptedException e) {
							e.printStackTrace();
					}finally{
							//Proceed to head to start activity
							Intent myIntent = new Intent(Splash.this, StartPoint.class);
							myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Splash.this.startActivity(myIntent);
							Splash.this.finish();
					}
				}
			};

            //Once thread is created, start it
			timer.start();
		}

        //if splash is unchecked
        else{
            //Proceed to head to start activity
            Intent myIntent = new Intent(this, StartPoint.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
            finish();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

        //If sound button is pressed
        Log.d("Splash","Sound Button");
		SoundController soundControl = new SoundController(this);
		soundControl.registerSoundButton();
	}

    @Override
	protected void onPause() {
		// Finishing on pause drops the splash from the back stack. The timer thread is not stopped
		// here, so it still starts StartPoint after the delay.
		super.onPause();

        //finish activity
		finish();

	}
}
