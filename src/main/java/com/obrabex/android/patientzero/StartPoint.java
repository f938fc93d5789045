package com.obrabex.android.patientzero;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.obrabex.android.patientzero.general.SoundController;

public class StartPoint extends Activity{
	//This activity directs the user to the signin or create account screens
	//This activity checks for returning player as well
	
	
	String playername;
	String appversion;
	String virusname;
	Boolean rememberme = false;
	String hashedpassword;
	String oldplayerdetected = "no";
    public static final String PREFS_NAME = "hiddenprefs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//Setup the interface
		setContentView(R.layout.startpoint);

		//Restore preferences
		SharedPreferences settings = getSharedPreferences("hiddenprefs", MODE_MULTI_PROCESS);
		playername = settings.getString("PLAYER_NAME",null);
		appversion = settings.getString("VERSION", null);
		virusname = settings.getString("VIRUS_NAME", null);
		// Missing keys default to REMEMBER true and OLD_PLAYER "yes", so a stored name and virus
		// with no flag counts as an old player.
		rememberme = settings.getBoolean("REMEMBER", true);
		hashedpassword = settings.getString("HASH_PASS", null);
		oldplayerdetected = settings.getString("OLD_PLAYER","yes");

        //Log all found preferences
        Log.d("startpoint", "Preferences found: "+playername+" "+appversion+" "+
                virusname+" "+rememberme+" "+oldplayerdetected);

        //Check for return verions
		checkifoldplayer();
	}

	private void processuserchoice() {
        //Create New User Process
		Button newplayer = (Button)findViewById(R.id.bCreatenew);
		newplayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                //Start the create account activity
				Intent myIntent = new Intent(StartPoint.this, CreateAccount.class);
				StartPoint.this.startActivity(myIntent);
			}
		});

        //Existing User Process
		Button signin = (Button)findViewById(R.id.bExisting);
		signin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                //Start the signin activity
				Intent myIntent = new Intent(StartPoint.this, Signin.class);
				StartPoint.this.startActivity(myIntent);
			}
		});
	}

	/**
	 * Old player needs a name, a virus and the "yes" flag. A name with flag "no" goes to Signin. A
	 * name with no virus and flag "yes", or no name at all, gets the choice buttons, and only that
	 * branch attaches listeners.
	 */
	private void checkifoldplayer() {

		if((playername != null) && (virusname != null) && (oldplayerdetected.equals("yes"))){
            //Old player detected
			Log.d("startpoint", "Old player detected");
			Intent myIntent = new Intent(StartPoint.this, Portal.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            StartPoint.this.startActivity(myIntent);
		}
        else if((playername != null) && (oldplayerdetected.equals("no"))){
            //Player name found without old player flag. Proceed to sign in.
            Intent myIntent = new Intent(StartPoint.this, Signin.class);
            StartPoint.this.startActivity(myIntent);
        }
        else{
			//New player detected otherwise. Proceed normally
			processuserchoice();
		}
		 
	}
	
	@Override
	protected void onStop() {
		// Finishing on stop keeps this router off the back stack, so Back from CreateAccount or
		// Signin never returns here. This is why the buttons call no finish() of their own.
		super.onStop();
        //Finish activity
		this.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        //If sound button is pressed
		SoundController soundControl = new SoundController(this);
		soundControl.registerSoundButton();
	}
}
