/*
 * Sign-in screen that either offers a one-tap sign-in for a remembered player or collects a name
 * and password, hashes the password and hands the result to the signIn task. onCreate reads the
 * saved account from the "hiddenprefs" store, and configureui then picks one of two layouts and
 * wires its buttons through processasremember or processasnotremember. At runtime the
 * switch-account button moves the screen from the first layout to the second. The hash passes
 * through shared preferences rather than a return value: hasher writes HASH_PASS and the click
 * handler reads it back, so that write must come after the store is cleared and before the read.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obrabex.android.patientzero.api.resetPassword;
import com.obrabex.android.patientzero.api.signIn;
import com.obrabex.android.patientzero.general.Messages;
import com.obrabex.android.patientzero.general.SoundController;

import java.security.MessageDigest;

public class Signin extends Activity{
	//Signin screen

	ProgressDialog signinknownprogress;
	ProgressDialog signinunknownprogress;
	String hashedpassword;
	String playername;
	String plainpassword;
	String postresult="";
	EditText etplayername;
	EditText etpassword;
	CheckBox cbremember;
	Button submit;
	Button change;
	Button switchacct;
	Button reset;
	Boolean rememberme;
	/**
	 * Set once the player asks to switch accounts; while true, processasnotremember leaves the
	 * name box empty instead of filling it with the remembered name.
	 */
	Boolean wanttochange = false;
	/**
	 * Zero means no stored account id; the remembered layout needs a nonzero value, and a typed
	 * sign-in resets it to zero.
	 */
	int user_id;
	String appversion;
	String requestinfostring;
	String curplayername;
	TextView currentname;
	TextView currentnamestatic;
	TextView namestatic;
	TextView passstatic;
	int virus_id;
	String virusname;
	String virustype;
	int virus_type_id;
	public static final String PREFS_NAME = "hiddenprefs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Remove title bar and notification bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//Set xml contentview
		setContentView(R.layout.newsignin);

		//Initilize layout elements to be used
		etplayername = (EditText)findViewById(R.id.etSignplayername);
		etpassword = (EditText)findViewById(R.id.etSignpassword);
		cbremember = (CheckBox)findViewById(R.id.cbSignremember);
		submit = (Button)findViewById(R.id.bSignsignin);
		change = (Button)findViewById(R.id.bSigncreatenew);
		switchacct = (Button)findViewById(R.id.bSignswitch);
		reset = (Button)findViewById(R.id.bSignreset);
		namestatic=(TextView)findViewById(R.id.tvSignplayerstatic);
		passstatic=(TextView)findViewById(R.id.tvSignpassstatic);

		//Restore shared preferences
		SharedPreferences preferences = getSharedPreferences("hiddenprefs", MODE_MULTI_PROCESS);
		appversion = preferences.getString("APPVERSION","unknown");
		// Null when no name is stored, while curplayername below reads the same key with an
		// empty-string default.
		playername = preferences.getString("PLAYER_NAME",null);
		user_id = preferences.getInt("USER_ID",0);
		curplayername = preferences.getString("PLAYER_NAME","");
		virustype = preferences.getString("VIRUS_TYPE",null);
		virus_type_id = preferences.getInt("VIRUS_TYPE_ID",0);
		virusname = preferences.getString("VIRUS_NAME",null);
		virus_id = preferences.getInt("VIRUS_ID",0);
		rememberme = preferences.getBoolean("REMEMBER",false);
		hashedpassword = preferences.getString("HASH_PASS",null);

        Log.d("signin", "Preferences found: " +user_id+" "+playername+
            " "+appversion+" "+virus_id+" "+virusname+" "+virustype+" "+
            rememberme);

		configureui();
	}

	private void configureui(){

        Log.d("signin","Processing UI hide and show");

		// A player counts as remembered only when REMEMBER is true, USER_ID is nonzero and
		// PLAYER_NAME is non-empty; if any one is missing, the full name-and-password form is
		// shown instead.
		if(rememberme && (user_id != 0) && (playername!=null) && !(playername.equals(""))){
			currentname = (TextView)findViewById(R.id.tvSignplayername);
			currentname.setText(playername);
			currentname.setTextColor(0xFF00FF00);
			// Only the stored name stays on screen.
			etplayername.setVisibility(View.GONE);
			etpassword.setVisibility(View.GONE);
			reset.setVisibility(View.GONE);
			namestatic.setVisibility(View.GONE);
			passstatic.setVisibility(View.GONE);
			cbremember.setVisibility(View.GONE);
			processasremember();
		}
		else{
			// On this layout the remembered-name views and the switch-account button are hidden,
			// leaving only the input form.
			currentnamestatic=(TextView)findViewById(R.id.tvSignplayernamestatic);
			currentnamestatic.setVisibility(View.GONE);
			currentname = (TextView)findViewById(R.id.tvSignplayername);
			currentname.setVisibility(View.GONE);
			switchacct.setVisibility(View.GONE);
			processasnotremember();
		}
	}

	private void processasnotremember() {
		//Set the player name
		if(!wanttochange &&(playername!=null) && !(playername.equals(""))){
			etplayername.setText(playername);
		}

		//Sign in button clicked
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Hide keyboard upon submit
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(etpassword.getWindowToken(), 0);
				//Gather information from input fields
				playername = etplayername.getText().toString().trim();
				plainpassword = etpassword.getText().toString().trim();
				// The id is reset here because this path passes the typed name, not an id, to
				// signIn.
				user_id = 0;
				rememberme = cbremember.isChecked();

				//Check for blank
				if(playername.length()==0){
					Messages.PopIt(Signin.this, "Missing information", "Please enter your player name before signing in");
				}
				else if(plainpassword.length()==0){
					Messages.PopIt(Signin.this, "Missing information", "Please enter your password before signing in");
				}
				else{
					//Clear shared preferences
					SharedPreferences preferences = getSharedPreferences("hiddenprefs", MODE_MULTI_PROCESS);
					SharedPreferences.Editor editor = preferences.edit();
					// Wipes every key in the store, including HASH_PASS and the remembered
					// account, so a hash from earlier cannot be read back below if hashing fails.
					editor.clear();
					editor.apply();



					//Hash password
					try {
						// Writes the hex digest to HASH_PASS instead of returning it; on an
						// exception the key stays cleared, so the null check below skips sign-in
						// after the error popup.
						hasher(plainpassword);
					} catch (Exception e) {
						e.printStackTrace();
						Messages.PopIt(Signin.this, "Error", "There was an error encrypting your password. " +
								"Please contact contact@mail.example for assistance");
					}

					//Restore shared preferences
					preferences = getSharedPreferences("hiddenprefs", MODE_MULTI_PROCESS);
					hashedpassword = preferences.getString("HASH_PASS",null);

					//If hash is successful, proceed to verify player credentials
					if(hashedpassword!=null){
						//Process signin verification

						//Progress dialog for signin
						signinunknownprogress = new ProgressDialog(Signin.this);

						//Intitlize sign in
						signIn signInTask = new signIn(Signin.this, signinunknownprogress,
								playername,hashedpassword, rememberme);
						signInTask.execute();
					}
				}
			}
		});

		//Create new account
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Signin.this, CreateAccount.class);
				Signin.this.startActivity(myIntent);
				// Finishing removes this screen from the back stack, so pressing back from account
				// creation does not return here.
				Signin.this.finish();
			}
		});

		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playername = etplayername.getText().toString().trim();
				// Only a blank check is done; a name is required because the reset is requested by
				// player name alone.
				if(playername.length()==0){
					//Check if player name has been entered
					Messages.PopIt(Signin.this, "Need Player Name", "Please enter the " +
							"player name associated with the account you want to reset");
				}
				else{
					//Process and attempt to get password reset
					resetPassword resettask = new resetPassword(Signin.this, playername);
					resettask.execute();
				}


			}
		});
	}

	private void processasremember() {
		//Sign in button clicked
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("signin", "Sign in detected");
				signinknownprogress = new ProgressDialog(Signin.this);
				// Uses the overload that takes the stored numeric id and the saved hash; no
				// password is typed on this path.
				signIn signInTask = new signIn(Signin.this, signinknownprogress, user_id,
						hashedpassword, rememberme);
				signInTask.execute();
			}
		});

		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Signin.this, CreateAccount.class);
				Signin.this.startActivity(myIntent);
				Signin.this.finish();
			}
		});

		switchacct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Set visibility for items
				etplayername.setVisibility(View.VISIBLE);
				etpassword.setVisibility(View.VISIBLE);
				reset.setVisibility(View.VISIBLE);
				namestatic.setVisibility(View.VISIBLE);
				passstatic.setVisibility(View.VISIBLE);
				cbremember.setVisibility(View.VISIBLE);

				//Clear playername from shared preferences
				SharedPreferences preferences = getSharedPreferences("hiddenprefs", MODE_MULTI_PROCESS);
				SharedPreferences.Editor prefsEditor = preferences.edit();
				// Putting null removes the key, and commit writes it synchronously, so the name is
				// gone from the store before the form is shown.
				prefsEditor.putString("PLAYER_NAME",null);
				prefsEditor.commit();

				//Remove visibility from some ui
				currentnamestatic=(TextView)findViewById(R.id.tvSignplayernamestatic);
				currentnamestatic.setVisibility(View.GONE);
				currentname = (TextView)findViewById(R.id.tvSignplayername);
				currentname.setVisibility(View.GONE);
				// Once the remembered-name views are hidden, processasnotremember rebinds submit
				// and change, replacing the listeners set by processasremember, and wires reset;
				// the name box stays empty because wanttochange is set first.
				switchacct.setVisibility(View.GONE);

				//Set wanttochange var
				wanttochange=true;

				//Process as not remember
				processasnotremember();
			}
		});
	}

	/**
	 * Computes SHA-256 of the password bytes and stores the result as lowercase hex; the 32 digest
	 * bytes give a 64-character string.
	 */
	public void hasher(String plainpassword) throws Exception {
		//Initilize hashing software
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		//Update bits to hash
		md.update(plainpassword.getBytes());
		//Hash password
		byte bytedata[] = md.digest();
		//Process data and create hexstring
		StringBuffer hexString = new StringBuffer();
		for (int i=0;i<bytedata.length;i++) {
			// Masking with 0xff maps a negative byte into 0 to 255, so byte -1 becomes 255 and
			// prints as ff instead of ffffffff.
			String hex=Integer.toHexString(0xff & bytedata[i]);
			// Pads single-digit values so that each byte takes two characters: 10 prints as a and
			// is written as 0a.
			if(hex.length()==1) hexString.append('0');
				hexString.append(hex);
		}
	
		//Build the hashed password string
		String hashedpassword=hexString.toString();

		//Store password in shared preferences
		SharedPreferences preferences = getSharedPreferences("hiddenprefs", MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = preferences.edit();
		// The sign-in click handler reads this value back right after the call returns.
		prefsEditor.putString("HASH_PASS", hashedpassword);
		prefsEditor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//If sound button is pressed
		SoundController soundControl = new SoundController(this);
		// Registered again on every resume, so it also covers returning to this screen from
		// another activity.
		soundControl.registerSoundButton();
	}
}
