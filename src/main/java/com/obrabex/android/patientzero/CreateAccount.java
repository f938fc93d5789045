/*
 * Collects a player name, a password typed twice, an email and two checkbox choices, validates
 * them on submit, and starts the server registration task. The submit listener set up by
 * processinput checks the fields in a fixed order. On success it clears the shared hiddenprefs
 * store and calls preparepost. preparepost runs hasher, which commits the SHA-256 hex of the
 * password to hiddenprefs under HASH_PASS, then reads that key back and creates the newAccount
 * task only when it is present. The hash therefore passes between the two methods through
 * SharedPreferences, not through a return value.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

import com.obrabex.android.patientzero.api.newAccount;
import com.obrabex.android.patientzero.general.Messages;
import com.obrabex.android.patientzero.general.SoundController;

import java.security.MessageDigest;

//Register a new account with the server
public class CreateAccount extends Activity {
	String playername,plainpassword,plainpassword2,useremail,hashedpassword,optinstring,appversion,virusname,virustype;
	Boolean rememberme,optin;
	TextView typeinfo;
	String postresult = "";
	ProgressDialog accountcreateprogress;
	/**
	 * Preference file name shared with the other screens; every read and write here opens it in
	 * multi-process mode.
	 */
	public static final String PREFS_NAME = "hiddenprefs";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.createaccount);
		
		//Get saved preferences
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);		
		appversion = settings.getString("APPVERSION", "unknown");	
		
		//Process input text fields
		processinput();
		
	}//end onCreate

	private void processinput() 
	{
		//Setup checkboxes
		CheckBox cbremember = (CheckBox)this.findViewById(R.id.cbRemember);
		// Both boxes start ticked, so remember-me and newsletter opt-in stay on unless the user
		// clears them.
		cbremember.setChecked(true);
		CheckBox cbnewsletter = (CheckBox)this.findViewById(R.id.cbNewsletter);
		cbnewsletter.setChecked(true);
		
		//Assign validation to Submit button
		Button submitaccount = (Button)this.findViewById(R.id.bSubmitnewaccount);	
		submitaccount.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				Log.d("createaccount","Submission detected");
				//Get form content
				EditText etplayername = (EditText) findViewById(R.id.etPlayername);
				EditText etpassword = (EditText) findViewById(R.id.etPassword);
				EditText etpassword2 = (EditText) findViewById(R.id.etPassword2);
				CheckBox cbremember = (CheckBox) findViewById(R.id.cbRemember);
				EditText etemail = (EditText) findViewById(R.id.etEmail);
				CheckBox cbnewsletter = (CheckBox) findViewById(R.id.cbNewsletter);
				
				//Close Keyboard if open
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(etplayername.getWindowToken(), 0);		
				
				// Get values from form
				playername = etplayername.getText().toString().trim();
				plainpassword = etpassword.getText().toString().trim();
				plainpassword2 = etpassword2.getText().toString().trim();
				rememberme = cbremember.isChecked();
				// Unlike the name and passwords, the email is not trimmed, so surrounding spaces
				// stay in the value that is checked and sent.
				useremail = etemail.getText().toString();
				optin = cbnewsletter.isChecked();
				
				
				Log.d("createaccount","Fields: " + playername + " " + rememberme + " " + useremail + " " + optin);
				// Validate passwords entered/removed
				if(playername.length() == 0)
					Messages.PopIt(CreateAccount.this,"Missing Information","Please enter a player name and submit again");
				else if(plainpassword.length() == 0)
					Messages.PopIt(CreateAccount.this,"Missing Information","Please enter a password and submit again");	
				else if(!plainpassword.equals(plainpassword2))
					Messages.PopIt(CreateAccount.this,"Password Mismatch","The passwords you entered don't match. Please re-enter them.");
				else if((useremail.indexOf("@") == -1) || (useremail.lastIndexOf(".") < useremail.indexOf("@")))
					Messages.PopIt(CreateAccount.this,"Missing Information","Please enter a properly formatted email: example@example.com");
				else if(plainpassword.length() <= 3)
					Messages.PopIt(CreateAccount.this,"Password too short","Please enter a password that's at least 4 characters long");
				else
				{
					Log.d("createaccount","All fields have content, prepare and post");
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
					SharedPreferences.Editor editor = settings.edit();
					// Clearing wipes every key in hiddenprefs, including any HASH_PASS from an
					// earlier try, so if hasher throws the key stays absent and preparepost starts
					// no task. apply() updates the in-memory copy at once, so the clear is seen
					// before hasher's commit.
					editor.clear();	
					editor.apply();	
					//Prepare post to Server
					preparepost();				
						
				}//end validation
				
			}//end onClick
		});			
		
	}//end processinput

	protected void preparepost() 
	{
		playername = playername.trim();
		plainpassword = plainpassword.trim();
		
		//Format newsletter fields
		if(optin)
			optinstring = "y";
		else
			optinstring = "n";	
		
		//Run hasher to hash the plain text password
		try
		{
			hasher(plainpassword);
		}
		catch(Exception e)
		{
			// A hashing failure only shows a popup; execution still continues to the preference
			// read below.
			Messages.PopIt(this,"Error","There was an error encrypting your password. Please contact support@mail.example " + e);
		}
		
		//Get hashed password from Preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
        // Reads back the value hasher committed; null means no hash was written since the clear in
        // onClick.
        hashedpassword = settings.getString("HASH_PASS", null);		
        
        //NEW ACCOUNT: Create task and pass values to server
        if (hashedpassword != null){
	        // The task receives the hex hash rather than the typed password, along with the
	        // "y"/"n" opt-in string and the remember-me flag.
	        newAccount createtask = new newAccount(this,accountcreateprogress,playername,hashedpassword,optinstring,useremail,rememberme);
			createtask.execute();
		}
        
	}//end preparepost
	
	@Override
	protected void onStop(){
	   super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        //Register sounds
        SoundController soundControl = new SoundController(this);
        // A new SoundController is built on every resume, so sound registration is redone each
        // time the screen returns to the foreground.
        soundControl.registerSoundButton();	
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
    // Create the SHA-256 hash
    public void hasher(String plainpassword) throws Exception{
    	// SHA-256 always yields 32 bytes, which the loop below turns into 64 lowercase hex
    	// characters.
    	MessageDigest md = MessageDigest.getInstance("SHA-256");
		String hashedpassword = null;
        // getBytes() with no argument encodes with the platform default charset.
        md.update(plainpassword.getBytes());

        byte byteData[] = md.digest();
        
        //convert the bytes to hex format
        StringBuffer hexString = new StringBuffer();
        for (int i=0;i<byteData.length;i++) 
        {
        	// Masking with 0xff turns the signed byte into 0 to 255. Byte -1 gives 255, written
        	// "ff". Byte 10 gives "a", so a '0' is prepended to make "0a" and keep exactly two
        	// characters per byte.
        	String hex=Integer.toHexString(0xff & byteData[i]);
     	   	if(hex.length()==1) hexString.append('0');
     	   	hexString.append(hex);
        }
        
        //Write to SharedPreferences the current hashed password
	    hashedpassword = hexString.toString();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString("HASH_PASS",hashedpassword);
        // commit() writes synchronously, so preparepost can read HASH_PASS as soon as this method
        // returns.
        prefsEditor.commit();
    }	
    
}//end CreateAccount
