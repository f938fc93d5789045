/*
 * Runs the sign-up and sign-in steps shown before the game starts. It reads stored preferences and
 * routes to one of several dialogs: new account, virus type, virus name, account completion or
 * password sign-in. Remembered players skip straight to sign-in. Each dialog's submit button
 * checks its fields on the device, then starts an AsyncTask that posts form data to the game
 * server off the UI thread. That task's onPostExecute either moves to the next dialog or reshows
 * the current one with a toast. Tasks hand results back through shared activity fields (names, the
 * hashed password, the ok flags and the response strings), never through return values. A
 * successful sign-in stores the version and remember flag and starts Main.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portal extends Activity
{
	/**
	 * Saved under VERSION by every call to signin. checkportalstatus treats a missing VERSION as
	 * an account that still needs completing.
	 */
	String setversion = "0.92";
	CheckBox remembermecheck, newsletter;
	Button submitaccount, cancelaccount;
	
	/**
	 * The one preferences file read and written by this class, always opened with mode 0. It holds
	 * PLAYER_NAME, VERSION, VIRUS_NAME, VIRUS_TYPE, REMEMBER and HASH_PASS. A missing key reads
	 * back as null or false, which checkportalstatus takes to mean that step was never finished.
	 */
	public static final String PREFS_NAME = "hiddenprefs";
	/**
	 * These fields belong to different dialogs. Each is reassigned whenever its dialog is rebuilt,
	 * so it always points at the views of the newest dialog instance.
	 */
	EditText etdplayernamesubmit, etdpasswordsubmit1, etdpasswordsubmit2, etdvirusnamesubmit, etdSigninname, etdSigninpassword, etoldpasswordsubmit1, etoldpasswordsubmit2, etemail;
	/**
	 * etname, etpass1 and etpass2 carry typed create-account text across a configuration change
	 * into the rebuilt dialog. virustype is set in choosevirusdialog and sent later by
	 * addvirusasync.
	 */
	String etpass1, etpass2, etname, virustype, virusname;
	RadioButton rbCold, rbInfluenza, rbMeasles;
	TextView tvTypeinfo;
	
	Dialog createaccountdialog, createvirusdialog, choosevirusdialog, signindialog, olddialog;
	/**
	 * progressdialog is opened only by checkplayerasync, but every task's onCancelled dismisses
	 * it. The other progress dialogs each belong to one task.
	 */
	ProgressDialog progressdialog, progressplayercreatedialog, progressviruscheckdialog, progressviruscreatedialog, progresssignindialog, progresspassworddialog;
	/**
	 * Counts failed signinasync runs and is never reset in this class. Failures one to three
	 * trigger an automatic retry; the fourth gives up and finishes the activity.
	 */
	Integer signinretry = 0;
	/**
	 * Defaults to opting in and is overwritten from the newsletter checkbox on each
	 * completeaccount submit.
	 */
	Boolean getnewsletter = true;
	String playername;
	/**
	 * password1 holds the typed password for both sign-in and account creation; password2 is the
	 * confirmation entry in the create dialog.
	 */
	String password1;
	String password2;
	/**
	 * password3 and password4 are the two new-password entries from the completeaccount dialog.
	 */
	String password3;
	String password4;
	String useremail;
	String playerexist;
	/**
	 * Holds the hex digest read back from HASH_PASS after hasher runs, or null when none is
	 * stored. The tasks send or compare this field, not hasher's return.
	 */
	String hashedpassword = null;
	String returnString = " ";
	/**
	 * The ok flags are written by a doInBackground and read by the matching onPostExecute. Because
	 * they outlive a single task, each task assigns its flag on both its success and its catch
	 * paths.
	 */
	Boolean addplayerok = false;
	Boolean checkplayerok = false;
	Boolean checkvirusok = false;
	Boolean addvirusok = false;
	Boolean signinok = false;
	Boolean rememberme = false;
	Boolean passwordcheckok = false;
	/**
	 * True while the create-account dialog is on screen; onConfigurationChanged rebuilds that
	 * dialog only when this is set.
	 */
	Boolean accountdialogshowing = false;
	String appversion = null;
	/**
	 * Response streams from the two name checks. Each is opened and closed within the same
	 * doInBackground.
	 */
	InputStream isplayercheck;
	InputStream isviruscheck;
	/**
	 * Raw response bodies, one line break appended per line. onPostExecute tests them for the text
	 * null to decide whether a name is free.
	 */
	String playercheckresult;
	String viruscheckresult;
	/**
	 * The password value the server returned, compared against hashedpassword in
	 * checkpasswordasync.
	 */
	String passwordreturn;
	 
    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        setContentView(R.layout.portal);
        
        Log.w("portal","CREATE");
        
        //Checks to see if playername preference is stored
        Log.d("portal","Checking preferences for a player name");
        // Loads all stored account state at once. The null and false defaults stand for steps
        // never completed, and checkportalstatus branches on them.
        final SharedPreferences playername_settings = getSharedPreferences(PREFS_NAME, 0);
        playername = playername_settings.getString("PLAYER_NAME", null);
        appversion = playername_settings.getString("VERSION", null);
        virusname = playername_settings.getString("VIRUS_NAME", null);
        rememberme = playername_settings.getBoolean("REMEMBER", false);
        hashedpassword = playername_settings.getString("HASH_PASS", null);
        Log.d("portal","Current player name: " + playername);
        Log.d("portal","Current password: " + password1);
        Log.d("portal","Current virus name: " + virusname);
        Log.d("portal","Current rememberme: " + rememberme);
        Log.d("portal","hash: " + (hashedpassword != null ? "stored" : "none")); 
        
        // The first dialog shown depends only on the five values just loaded.
        checkportalstatus();
    }
    
    /**
     * Android calls this in place of recreating the activity only for the configuration changes
     * the manifest declares the activity handles itself.
     */
    @Override
    //Keeps the account dialog contents across configuration changes
    public void onConfigurationChanged(Configuration newConfig)
    {
	    super.onConfigurationChanged(newConfig);
	    Log.w("portal","CONFIGURATION CHANGE DETECTED");
	    
	    if (accountdialogshowing == true)
    	{
    		// The typed text is copied before dismissing, because createplayerdialog loads these
    		// three fields into the fresh EditTexts. Without the copy, a rotation would clear the
    		// form.
    		etname = etdplayernamesubmit.getText().toString();
    		etpass1 = etdpasswordsubmit1.getText().toString();
    		etpass2 = etdpasswordsubmit2.getText().toString();
    		// The catch blocks in this class take only Error subclasses, so an exception thrown by
    		// dismiss still propagates.
    		try
    		{
    			createaccountdialog.dismiss();
    			createaccountdialog = null;
    		}
    		catch (Error e)
    		{
    			
    		}
    		// Rebuilds the dialog with the saved text. The remember checkbox comes back checked
    		// whatever it showed before.
    		createplayerdialog();
    	}
	    
	    // Reinflates the activity layout for the new configuration. Dialogs live in their own
	    // windows and are unaffected.
	    setContentView(R.layout.portal);
    }
    
    /**
     * Picks the first screen from stored state. For example, PLAYER_NAME set with VIRUS_NAME null
     * goes to choosevirusdialog. Both set with VERSION null goes to completeaccount. All three set
     * with REMEMBER true signs in with no password prompt.
     */
    private void checkportalstatus() 
    {
        if (playername == null) //If no user name is stored, launch createplayerdialog method to ask user to make an account
        {
        	//If this is your first time logging in then launch the dialog to create playername and password
        	Log.d("portal","Player name not found, launching createplayerdialog");
        	createplayerdialog(); 
        }
        else
        {
        	// VIRUS_NAME is written only after addvirusasync succeeds, so an account whose virus
        	// steps were cancelled lands here again on the next launch.
        	if (playername != null && virusname == null)
        	{
        		//If you skip the second dialog, this will prompt you to enter your virusname
        		Log.w("portal","Player found but virus wasn't");
        		choosevirusdialog();
        	}
            else if (appversion == null)
            {//No stored version: ask the player to complete their account details
        		completeaccount();
            }
            else 
            {
            	// A remembered player goes straight to signinasync, which posts only the username;
            	// no password is checked on this path.
            	if (rememberme == true)
            	{
            		signin();
            	}
            	else //returning players who didn't tick the rememberme box
            	{
            		signindialog();
            	}
            }
        }
    }
    
    /**
     * Collects a new password (entered twice), an email and a newsletter choice for an account
     * that exists but has no stored version. The player and virus names sent later come from
     * preferences loaded in onCreate.
     */
    protected void completeaccount()
	{
    	Log.d("portal","Inside complete account method");
	    olddialog = new Dialog(this);
		olddialog.setContentView(R.layout.oldplayer);
		olddialog.setTitle("Hello Early Adopter!");
		// Not cancelable, so the back key cannot dismiss it; only Cancel (which ends the activity)
		// or a successful submit leaves it.
		olddialog.setCancelable(false);
		
		etoldpasswordsubmit1 = (EditText)olddialog.findViewById(R.id.etoldpasswordsubmit1);
		etoldpasswordsubmit2 = (EditText)olddialog.findViewById(R.id.etoldpasswordsubmit2);
		etemail = (EditText)olddialog.findViewById(R.id.etoldemail);
		newsletter = (CheckBox)olddialog.findViewById(R.id.cbNewsletter);
		
		newsletter.setChecked(true);
		
		Button cancelold = (Button)olddialog.findViewById(R.id.bCancelold);
		cancelold.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.d("portal","Cancel detected, closing application");
				olddialog.dismiss();	
				finish();
				return;
			}
		});
		 
		Button sendold = (Button)olddialog.findViewById(R.id.bSubmitold);
		sendold.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.d("portal","submit detected");
				// All fields share the dialog window, so the first password field's token is
				// enough to hide the keyboard.
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	mgr.hideSoftInputFromWindow(etoldpasswordsubmit1.getWindowToken(), 0);

		    	password3 = etoldpasswordsubmit1.getText().toString();
		    	password4 = etoldpasswordsubmit2.getText().toString();
		    	useremail = etemail.getText().toString();
		    	getnewsletter = newsletter.isChecked();
		    	
		    	Log.d("portal","Checking if any fields are empty");
		    	//check nothing has been left blank
		    	if (password3.trim().length()==0)
		    	{
		    		CharSequence text = "ERROR: First password entry is blank";
		        	int duration = Toast.LENGTH_SHORT;
		        	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		        	toast.show();
		    	}
		    	else if (password4.trim().length()==0)
		    	{
		    		CharSequence text = "ERROR: Second password entry is blank";
		        	int duration = Toast.LENGTH_SHORT;
		        	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		        	toast.show();
		    	}
		    	else if (useremail.trim().length()==0)
		    	{
		    		CharSequence text = "ERROR: Email entry is blank";
		        	int duration = Toast.LENGTH_SHORT;
		        	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		        	toast.show();
		    	}
		    	else if (!password3.equals(password4))
		    	{
		    		CharSequence text = "ERROR: Passwords do not match";
		        	int duration = Toast.LENGTH_SHORT;
		        	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		        	toast.show();
		    	}
		    	else 
		    	{
		    		// Reached only when both passwords are non-blank and identical and the email
		    		// is non-blank.
		    		sendoldinfo();
		    	}
		    	
				return;
			}
		});
		olddialog.show();
	}
    
    protected void sendoldinfo()
    {
    	Log.d("portal","ready to get old player up to date");
    	sendoldinfoasync task = new sendoldinfoasync();
    	task.execute();
    }

	/**
	 * Sends the hashed new password, email and newsletter flag for the stored player. On success
	 * it saves the names again and signs in; on failure it keeps olddialog open for another
	 * submit.
	 */
	private class sendoldinfoasync extends AsyncTask<String, Void, String>
    { 
		ProgressDialog progressolddialog;
		/**
		 * Belongs to this task instance; each submit creates a fresh task, so the flag starts
		 * false.
		 */
		Boolean sendoldok = false;
		
		@Override
		protected void onPreExecute() 
		{
			try 
	        {
	        	// hasher stores the hex digest under HASH_PASS. If it throws, the preference keeps
	        	// its earlier value and that value is what gets posted.
	        	hasher(password3);
			} 
	        catch (Exception e) 
	        {
				e.printStackTrace();
			}
	        
			SharedPreferences hashSettings = getSharedPreferences(PREFS_NAME, 0);
			// hasher puts the digest in a local variable and the preference, not in this field, so
			// the field is refreshed from preferences here.
			hashedpassword = hashSettings.getString("HASH_PASS", null);
			
			// Queues onProgressUpdate on the UI thread. It runs before onPostExecute, which is
			// posted only after doInBackground ends, so the progress dialog exists by the time it
			// is dismissed.
			publishProgress();
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{		
			progressolddialog = ProgressDialog.show(Portal.this, "", "Updating account"); 
			super.onProgressUpdate(values);
		}
		
		protected void onPostExecute(String result)
		{
			try
	    	{
				progressolddialog.dismiss();
				progressolddialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
			Log.d("portal","sendoldok: " + sendoldok);
			
			if (sendoldok == true) 
			{
				SharedPreferences playername_settings = getSharedPreferences(PREFS_NAME, 0);
	        	SharedPreferences.Editor prefsEditor = playername_settings.edit();
	        	// Writes back the values loaded in onCreate; this step does not change either
	        	// name.
	        	prefsEditor.putString("PLAYER_NAME", playername);
	        	prefsEditor.putString("VIRUS_NAME", virusname);
	        	prefsEditor.commit();
	        	
	        	olddialog.dismiss();
	        	
	        	// signin stores VERSION, so the next launch takes the remember or sign-in branch
	        	// instead of returning here.
	        	signin();
			}
			else
			{
				Log.e("portal","Updating the old player failed");
				CharSequence text = "NETWORK ERROR: Please try again";
		    	int duration = Toast.LENGTH_LONG;
		    	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		    	toast.show();
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			Log.d("portal","Inside sendoldinfoasync");

			HttpClient httpclient = new DefaultHttpClient();
			// Same server script as createplayerasync, with email and newsletter added to the
			// form.
			HttpPost httppost = new HttpPost("http://game-server.example/createplayerv092.php");
			
			try 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("username", playername));
                nameValuePairs.add(new BasicNameValuePair("password", hashedpassword));
                nameValuePairs.add(new BasicNameValuePair("email", useremail));
                // The checkbox state is sent as "y" or "n".
                nameValuePairs.add(new BasicNameValuePair("newsletter", getnewsletter ? "y" : "n"));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Log.d("portal","Executing http post");
				HttpResponse response = httpclient.execute(httppost);
				Log.d("portal","HttpResponse: " + response);
				// Success requires status 200 and a body other than a bare null; see accepted.
				sendoldok = accepted(response);
			} 
			catch (IOException e) 
			{
				Log.e("portal","Error: " + e);
				sendoldok = false;
			}
			// The result travels through sendoldok, not the return value.
			return null;
		}
    }

	/**
	 * Asks a returning, non-remembered player for name and password. Verification happens in
	 * checkpasswordasync, which reshows this same dialog on failure.
	 */
	private void signindialog()
	{	
		Log.d("portal","Inside signindialog method");
		signindialog = new Dialog(this);
		
   		signindialog.setContentView(R.layout.signin);
   		signindialog.setTitle("Sign in to your account");
   		signindialog.setCancelable(false);
   		
   		etdSigninname = (EditText)signindialog.findViewById(R.id.etdSigninname);
   		etdSigninpassword = (EditText)signindialog.findViewById(R.id.etdSigninpassword);
   		remembermecheck = (CheckBox)signindialog.findViewById(R.id.cbRemember);
   		// Starts unchecked here, while the create-account dialog starts it checked.
   		remembermecheck.setChecked(false);
	    
	    Button cancelsignin = (Button)signindialog.findViewById(R.id.bCancelsignin);
        cancelsignin.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Log.d("portal","Cancel detected, closing application");
            	signindialog.dismiss();	
            	finish();
            	return;
            }
        });
        
        Button signin = (Button)signindialog.findViewById(R.id.bSignin);
		signin.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.d("portal","Sign in detected");
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	mgr.hideSoftInputFromWindow(etdSigninname.getWindowToken(), 0);

		    	// Overwrites the stored name with whatever is typed, so a different account can
		    	// sign in from this dialog.
		    	playername = etdSigninname.getText().toString();
		    	password1 = etdSigninpassword.getText().toString();
		    	rememberme = remembermecheck.isChecked();
		    	
		    	Log.d("portal","playername: " + playername);
				Log.d("portal","password1: ***");
				
		    	Log.d("portal","Checking if any fields are empty");
		    	//check nothing has been left blank
		    	if (playername.trim().length()==0)
		    	{
		    		Log.w("portal","Blank player name detected");
		    		
		    		CharSequence text = "ERROR: Player name is blank";
		        	int duration = Toast.LENGTH_SHORT;
		        	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		        	toast.show();
		    	}
		    	else if (password1.trim().length()==0)
		    	{ 
		    		Log.w("portal","Blank password1 detected");	    		
		    		
		    		CharSequence text = "ERROR: Password field is blank";
		        	int duration = Toast.LENGTH_SHORT;
		        	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		        	toast.show();
		    	}
		    	else 
		    	{
		    		Log.d("protal","Checking credentials");
		    		// The task hashes password1 and compares it with the hash the server returns
		    		// for this name.
		    		checkpasswordasync task6 = new checkpasswordasync();			    	// Async task to check server conection and password is valid for username
			    	task6.execute();
		    	}
				return;
			}
		});
		
		Log.d("portal","Show Sign In dialog");
		signindialog.show();
		// Prefills the name after showing the dialog; the field stays editable.
		etdSigninname.setText(playername);
	}
	
	
	/**
	 * Builds the new-account dialog. The restored text fields are null on a first launch, which
	 * leaves them empty; they carry typed text only after a configuration change.
	 */
	private void createplayerdialog()
	{
		Log.d("portal","Inside createplayerdialog method");
		createaccountdialog = new Dialog(this);
		
   		createaccountdialog.setContentView(R.layout.createplayeraccount);
   		createaccountdialog.setTitle("New Account Creation");
   		createaccountdialog.setCancelable(false);
   		
   		etdplayernamesubmit = (EditText)createaccountdialog.findViewById(R.id.etdplayernamesubmit);
   		etdpasswordsubmit1 = (EditText)createaccountdialog.findViewById(R.id.etdpasswordsubmit1);
   		etdpasswordsubmit2 = (EditText)createaccountdialog.findViewById(R.id.etdpasswordsubmit2);
   		remembermecheck = (CheckBox)createaccountdialog.findViewById(R.id.cbRemember);
   		etdplayernamesubmit.setText(etname);
   		etdpasswordsubmit1.setText(etpass1);
   		etdpasswordsubmit2.setText(etpass2);
   		// New accounts default to remember. createplayerasync stores this choice and clears
   		// HASH_PASS when it is off.
   		remembermecheck.setChecked(true);
	    
	    cancelaccount = (Button)createaccountdialog.findViewById(R.id.bCancelAccount);
        cancelaccount.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Log.d("portal","Cancel detected, closing application");
            	try
            	{
	            	createaccountdialog.dismiss();
	            	createaccountdialog = null;	
            	}
        		catch (Error e)
        		{
        			
        		}
            	// Cleared so that a configuration change while the activity finishes does not
            	// rebuild the dialog.
            	accountdialogshowing = false;
            	finish();
            	return;
            }
        });
        
        submitaccount = (Button)createaccountdialog.findViewById(R.id.bSubmitAccount);
        submitaccount.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Log.d("portal","Submit click detected");
            	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	mgr.hideSoftInputFromWindow(etdplayernamesubmit.getWindowToken(), 0);

		    	// The typed values go into shared fields because the check and create tasks read
		    	// playername and password1 from there.
		    	playername = etdplayernamesubmit.getText().toString();
		    	password1 = etdpasswordsubmit1.getText().toString();
		    	password2 = etdpasswordsubmit2.getText().toString();
		    	rememberme = remembermecheck.isChecked();
		    	
		    	Log.d("portal","playername: " + playername);
				Log.d("portal","password1: ***");
				Log.d("portal","password2: ***");
				
		    	Log.d("portal","Checking if any fields are empty");
		    	//check nothing has been left blank
		    	if (playername.trim().length()==0)
		    	{
		    		Log.w("portal","Blank player name detected");
		    		
		    		CharSequence text = "ERROR: Player name is blank";
		        	int duration = Toast.LENGTH_SHORT;
		        	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		        	toast.show();
		    	}
		    	else if (password1.trim().length()==0)
		    	{
		    		Log.w("portal","Blank password1 detected");	    		
		    		
		    		CharSequence text = "ERROR: A password field is blank";
		        	int duration = Toast.LENGTH_SHORT;
		        	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		        	toast.show();
		    	}
		    	else if (password2.trim().length()==0)
		    	{
		    		Log.w("portal","Blank password1 detected");	    		
		    		
		    		CharSequence text = "ERROR: A password field is blank";
		        	int duration = Toast.LENGTH_SHORT;
		        	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		        	toast.show();
		    	}
		    	else 
		    	{
		    		Log.d("portal","All fields have content - checking passwords match");

		    		//check that both password fields match
		    		if (password1.equals(password2)) 
		    		{
		    			Log.d("portal","Passwords match");
		    			// The name check must succeed before any account is created; createplayer
		    			// is called only from checkplayerasync.
		    			checkplayerexists();
		    		}
		    		else 
		    		{
		    			Log.w("portal","Passwords don't match");	    		
		    		
		    			CharSequence text = "ERROR: Passwords don't match";
		    			int duration = Toast.LENGTH_SHORT;
		        	
		        		Toast toast = Toast.makeText(getApplicationContext(), text, duration);
		        		toast.show();
		    		}
		    	}
				return;
            }
        });
        
        Log.d("portal","Show create account dialog");
        createaccountdialog.show();
        // Set after show so onConfigurationChanged knows to preserve this dialog.
        accountdialogshowing = true;
	}
	
	@Override
	protected void onStop() 
	{
		Log.w("portal","STOPPING");
		// Calling finish in onStop, onPause and onDestroy means the activity does not survive
		// leaving the foreground. A relaunch starts again from onCreate and checkportalstatus.
		finish();
	   super.onStop();
	}
	
	@Override
	protected void onResume() 
	{
		Log.w("portal","RESUME");
	    super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		Log.w("portal","PAUSE");
		// When signinasync starts Main, this pause finishes Portal, so it does not remain behind
		// Main in the back stack.
		finish();
	    super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.w("portal","DESTROY");
		finish();
		super.onDestroy();
	}
	
	/**
	 * Each call builds a new task, since an AsyncTask instance can be executed only once.
	 */
	public void checkplayerexists()
    {
    	Log.d("portal","Checking if player exists");
    	checkplayerasync task = new checkplayerasync();
		task.execute();
    }
	
	/**
	 * Called only after checkplayerasync finds the name free.
	 */
	public void createplayer()
    {
    	createplayerasync task2 = new createplayerasync();
    	task2.execute();
    }
	
	/**
	 * Asks for the virus name. Submit runs checkvirus, and only a free name reaches addvirus.
	 * Cancel ends the activity with VIRUS_NAME still unset, so the next launch comes back to
	 * choosevirusdialog.
	 */
	public void createvirusdialog()
	{
		Log.d("portal","Inside createvirusdialog method");
		createvirusdialog = new Dialog(this);
		
   		createvirusdialog.setContentView(R.layout.createvirusaccount);
   		createvirusdialog.setTitle("Create Your Unique Strain");
   		createvirusdialog.setCancelable(false);
   		
   		etdvirusnamesubmit = (EditText)createvirusdialog.findViewById(R.id.etdvirusnamesubmit);
   		
	    Button cancelvirus = (Button)createvirusdialog.findViewById(R.id.bCancelVirus);
        cancelvirus.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Log.d("portal","Cancel detected, closing application");
    			try
            	{
	            	createvirusdialog.dismiss();
	            	createvirusdialog = null;	
            	}
        		catch (Error e)
        		{
        			
        		}
            	finish();
            	return;
            }
        });
        
        Button submitvirus = (Button)createvirusdialog.findViewById(R.id.bSubmitVirus);
        submitvirus.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Log.d("portal","Submit virus name detected");
            	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	mgr.hideSoftInputFromWindow(etdvirusnamesubmit.getWindowToken(), 0);

		    	virusname = etdvirusnamesubmit.getText().toString();
		    	
		    	// Only a blank test is done on the device; uniqueness is checked by the server in
		    	// checkvirusasync.
		    	if (virusname.trim().length()==0)
		    	{
		    		Log.w("portal","Blank virus name detected");
		    		
		    		CharSequence text = "ERROR: Virus name is blank";
		        	int duration = Toast.LENGTH_SHORT;
		        	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		        	toast.show();
		    	}
		    	else 
		    	{
		    		Log.d("portal","Not blank - add virus to account");
		    		checkvirus();
		    	}
				return;
            }
        });
       
        Log.d("portal","Show virus creation dialog");
        createvirusdialog.show();
	}
	
/**
 * Lets the player pick one of three virus types, with Common Cold preselected. Each radio button's
 * click listener updates the description text. Submit stores the type and opens the name dialog.
 */
public void choosevirusdialog()
{
	Log.d("portal","Inside choosevirusdialog method");
	choosevirusdialog = new Dialog(this);
	
	choosevirusdialog.setContentView(R.layout.createvirustype);
	choosevirusdialog.setTitle("Choose Virus Type");
	choosevirusdialog.setCancelable(false);
   		
	tvTypeinfo = (TextView)choosevirusdialog.findViewById(R.id.tvTypeinfo);
	
	RadioGroup group = (RadioGroup) choosevirusdialog.findViewById(R.id.rgVirustype);
	rbCold = (RadioButton)choosevirusdialog.findViewById(R.id.rbCold);
	rbInfluenza = (RadioButton)choosevirusdialog.findViewById(R.id.rbInfluenza);
	rbMeasles = (RadioButton)choosevirusdialog.findViewById(R.id.rbMeasles);
   		
	// setChecked does not fire the click listener, so the description keeps its layout text until
	// a button is actually clicked.
	rbCold.setChecked(true);
	
	rbCold.setOnClickListener(new OnClickListener() 
	{
		public void onClick(View v) 
		{
			Log.d("portal","Cold clicked");
			tvTypeinfo.setText("Infection radius: 10 miles\nLifespan in host: 24 hours");				
		}
	});
	
	rbInfluenza.setOnClickListener(new OnClickListener() 
	{
		public void onClick(View v) 
		{
			Log.d("portal","Influenza clicked");
			tvTypeinfo.setText("Infection radius: 5 miles\nLifespan in host: 48 hours");				
		}
	});
	
	rbMeasles.setOnClickListener(new OnClickListener() 
	{
		public void onClick(View v) 
		{
			Log.d("portal","Measles clicked");
			tvTypeinfo.setText("Infection radius: 2 miles\nLifespan in host: 72 hours");				
		}
	});
	
	
   		
	Button cancelvirus = (Button)choosevirusdialog.findViewById(R.id.bCancelVirustype);
	cancelvirus.setOnClickListener(new OnClickListener() 
	{
		public void onClick(View v) 
		{
			Log.d("portal","Cancel detected, closing application");
			try
        	{
        		choosevirusdialog.dismiss();
        		choosevirusdialog = null;	
        	}
    		catch (Error e)
    		{
    			
    		}
        	finish();
        	return;
		}
	});
	
	Button submitvirus = (Button)choosevirusdialog.findViewById(R.id.bSubmitVirustype);
	submitvirus.setOnClickListener(new OnClickListener() 
	{
		public void onClick(View v) 
		{
			Log.d("portal","Submit virus type detected");
			
			// The final else covers Measles and also any state where neither of the first two
			// buttons is checked.
			if (rbCold.isChecked()) 
			{
				virustype = "Common Cold";				
			}
			else if (rbInfluenza.isChecked()) 
			{
				virustype = "Influenza";
			}
			else
			{
				virustype = "Measles";
			}
			
			SharedPreferences playername_settings = getSharedPreferences(PREFS_NAME, 0);
	    	SharedPreferences.Editor prefsEditor = playername_settings.edit();
	    	// The type is saved before a virus name exists. addvirusasync sends the virustype
	    	// field, not this preference.
	    	prefsEditor.putString("VIRUS_TYPE", virustype);
	    	prefsEditor.commit();
			
			try
        	{
        		choosevirusdialog.dismiss();
        		choosevirusdialog = null;	
        	}
    		catch (Error e)
    		{
    			
    		}
			
			// The type dialog is dismissed first, so only the name dialog is left on screen.
			createvirusdialog();
			
			return;
		}
	});
    
    Log.d("portal","Show virus creation dialog");
    choosevirusdialog.show();
}

	/**
	 * Starts the name-availability check; checkvirusasync calls addvirus itself when the name is
	 * free.
	 */
	protected void checkvirus()
	{
		Log.d("portal","Inside checkvirus method");
		checkvirusasync task4 = new checkvirusasync();
		task4.execute();
	}
	
	protected void addvirus()
	{
		Log.d("portal","Inside addvirus method");
		addvirusasync task3 = new addvirusasync();
		task3.execute();
	}
	
	/**
	 * VERSION is committed before the request, so a later launch skips completeaccount even if
	 * this sign-in attempt fails.
	 */
	public void signin()
	{
		Log.d("portal","Inside signin method");
		SharedPreferences region_settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = region_settings.edit();
	    prefsEditor.putString("VERSION", setversion);
	    prefsEditor.commit();
	    
	    signinasync task4 = new signinasync();
    	task4.execute();
	}
	
	/**
	 * Posts the username to mark the player active. Only a thrown exception counts as failure: any
	 * HTTP response, whatever its status, sets signinok.
	 */
	private class signinasync extends AsyncTask<String, Void, String>
    { 
	    /**
	     * Dismisses the sign-in dialog and the shared progressdialog if the task is cancelled.
	     */
	    @Override
	    protected void onCancelled()
	    {
	    	
	    	Log.w("portal","CANCEL of signinasync detected");
	    	try
	    	{
	    		signindialog.dismiss();
	    		signindialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
	    	
	    	try
	    	{
		    	progressdialog.dismiss();
		    	progressdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
	    	
	    	super.onCancelled();
	    }
		
	    @Override
		protected void onPreExecute() 
		{
			// Opens the "Joining the game" progress dialog through onProgressUpdate.
			publishProgress();
			super.onPreExecute();
		}
		
		protected void onPostExecute(String result)
		{
			try
	    	{
				progresssignindialog.dismiss();
				progresssignindialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
			
			if (signinok) 
			{
				Log.d("portal","Sign in ok");
			
				SharedPreferences playername_settings = getSharedPreferences(PREFS_NAME, 0);
	        	SharedPreferences.Editor prefsEditor = playername_settings.edit();
	        	// REMEMBER is stored only after the server is reached, so the checkbox choice
	        	// persists only on a successful sign-in.
	        	prefsEditor.putBoolean("REMEMBER", rememberme);
	        	prefsEditor.commit();
	        	
				Intent myIntent = new Intent(Portal.this, Main.class);
	            // If Main is already in the task, the activities above it are cleared and it is
	            // brought to the front.
	            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);	
			}	
			else 
			{
				Log.w("portal","Sign in failed - attempting again");	
				// Trace: failure one makes the counter 1, which is below 4, so it retries;
				// failures two and three also retry. Failure four makes it 4, so the activity
				// shows the long toast and finishes. That is four attempts in all.
				signinretry ++;
				
				if (signinretry < 4)
				{
					CharSequence text = "NETWORK ERROR: Retrying automatically";
			    	int duration = Toast.LENGTH_SHORT;
			    	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
			    	toast.show();
			    	
			    	//wait three seconds off the UI thread before the retry
			    	new Handler().postDelayed(new Runnable()
			    	{
			    		public void run()
			    		{
			    			// A new instance, because the finished task cannot be executed again.
			    			signinasync task4 = new signinasync();
			    			task4.execute();
			    		}
			    	}, 3000);
				}
				else
				{
					CharSequence text = "D'oh! Unable to reach server. If this continues, contact support@game-help.example for help!";
			    	int duration = Toast.LENGTH_LONG;
			    	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
			    	toast.show();
			    	// The toast uses the application context, so it stays visible after the
			    	// activity finishes.
			    	finish();
				}		
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{		
			progresssignindialog = ProgressDialog.show(Portal.this, "", "Joining the game"); 
			super.onProgressUpdate(values);
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			Log.d("portal","Inside signinasync background task");
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://game-server.example/setplayeractive.php");
			
			try 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("username", playername));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Log.d("portal","Executing HTTP Post set player to active");
				HttpResponse response = httpclient.execute(httppost);
				Log.d("portal","HTTP reporse: " + response);
			
				// Set as soon as execute returns, without looking at the status code or body.
				signinok = true;
			} 
			catch (ClientProtocolException e) 
			{
				signinok = false;
				Log.e("portal","Sign in failed - Client protocal exception " + e);	
			} 
			catch (IOException e) 
			{
				signinok = false;
				Log.e("portal","Sign in failed - IO exception " + e);	
			}
			return null;
		}
    }
	
	/**
	 * Sends player, virus name and type. On success it stores VIRUS_NAME and signs in; on failure
	 * it reshows the name dialog with the typed text still in it.
	 */
	private class addvirusasync extends AsyncTask<String, Void, String>
    { 
	    @Override
	    protected void onCancelled()
	    {
	    	
	    	Log.w("portal","CANCEL of addvirusasync detected");
	    	try
	    	{
	    		createvirusdialog.dismiss();
	    		createvirusdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
	    	
	    	try
	    	{
		    	progressdialog.dismiss();
		    	progressdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
	    	
	    	super.onCancelled();
	    }
		
	    @Override
		protected void onPreExecute() 
		{
	    	// Hidden, not dismissed, so the same dialog can be shown again if the request fails.
	    	createvirusdialog.hide();
			publishProgress();
			super.onPreExecute();
		}
		
		protected void onPostExecute(String result)
		{
			try
	    	{
				progressviruscreatedialog.dismiss();
				progressviruscreatedialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
			
			Log.d("portal","Checking viruscreation was successful in post execute");
			Log.d("portal","addvirusok: " + addvirusok);
			
			if (addvirusok == true) 
			{
	        	//store virus name in preferences
	        	SharedPreferences playername_settings = getSharedPreferences(PREFS_NAME, 0);
	        	SharedPreferences.Editor prefsEditor = playername_settings.edit();
	        	// Once VIRUS_NAME is stored, checkportalstatus no longer routes to the virus
	        	// dialogs.
	        	prefsEditor.putString("VIRUS_NAME", virusname);
	        	prefsEditor.commit();
	        	
	        	try
		    	{
		        	createvirusdialog.dismiss();
		        	createvirusdialog = null;	
		    	}
        		catch (Error e)
        		{
        			
        		}
	        	Log.d("portal","Virus added successfully");
	        	
	        	// The remaining step: signin stores VERSION and opens Main on success.
	        	signin();
			}
			else
			{
				createvirusdialog.show();
				Log.e("portal","Adding the virus failed");
				CharSequence text = "NETWORK ERROR: Please try again or contact support@game-help.example for help!";
		    	int duration = Toast.LENGTH_LONG;
		    	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		    	toast.show();
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{		
			progressviruscreatedialog = ProgressDialog.show(Portal.this, "", "Manufacturing Virus"); 
			super.onProgressUpdate(values);
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			Log.d("portal","createvirusasync background task started");

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://game-server.example/addvirus.php");
			
			try 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("username", playername));
                nameValuePairs.add(new BasicNameValuePair("virusname", virusname));
                nameValuePairs.add(new BasicNameValuePair("virustype", virustype));

	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Log.d("portal","Executing http post");
				HttpResponse response = httpclient.execute(httppost);
				Log.d("portal","HttpResponse: " + response);	
			
				// Status 200 with a body other than a bare null counts as added.
				addvirusok = accepted(response);
			} 
			catch (ClientProtocolException e) 
			{
				Log.e("portal","Error: " + e);
				addvirusok = false;
			} 
			catch (IOException e) 
			{
				Log.e("portal","Error: " + e);
				addvirusok = false;
			}
	    	
			return null;
		}
    }
	
	/**
	 * Asks the server whether a virus name is taken. The body is read into viruscheckresult and
	 * tested for the text null.
	 */
	private class checkvirusasync extends AsyncTask<String, Void, String>
    { 
		@Override
	    protected void onCancelled()
	    {
	    	
	    	Log.w("portal","CANCEL of checkvirusasync detected");
	    	try
	    	{
	    		createvirusdialog.dismiss();
	    		createvirusdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
	    	
	    	try
	    	{
		    	progressdialog.dismiss();
		    	progressdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
	    	
	    	super.onCancelled();
	    }
		
		@Override
		protected void onPreExecute() 
		{
			publishProgress();
			// The name dialog is hidden while the progress dialog shows; both onPostExecute
			// branches reshow it when the name cannot be used.
			createvirusdialog.hide();
			super.onPreExecute();
		}
		
		protected void onPostExecute(String result)
		{
			try
	    	{
				progressviruscheckdialog.dismiss();
				progressviruscheckdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}

			if (checkvirusok) 
			{
				// Trace: a body of "null" followed by a line break contains null, so the name is
				// treated as free and addvirus runs. Any body without that text is treated as an
				// existing virus.
				if (viruscheckresult.contains("null"))
				{
					Log.d("portal","Virus name does not exist");
					createvirusdialog.hide();
					addvirus();
				}
				else
				{
					createvirusdialog.show();
					Log.w("portal","Virus name already in use");
					
					CharSequence text = "ERROR: Virus name already exists. Please choose a new one.";
        	    	int duration = Toast.LENGTH_LONG;
        	    	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
        	    	toast.show();
				}
			}
			else
			{
				createvirusdialog.show();
				CharSequence text = "NETWORK ERROR: Please try again or contact support@game-help.example for help!";
		    	int duration = Toast.LENGTH_LONG;
		    	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		    	toast.show();
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{		
			progressviruscheckdialog = ProgressDialog.show(Portal.this, "", "Checking if strain exists");
			super.onProgressUpdate(values);
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			Log.d("portal","Inside background method");
			Log.d("portal","Virus name to check: " + virusname);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://game-server.example/checkvirus.php"); 
			try 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				
                nameValuePairs.add(new BasicNameValuePair("virusname", virusname));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(httppost);
				Log.d("portal","HttpResponse: " + response);
			
				HttpEntity entity = response.getEntity();
				// The stream is kept in a field and read in the second try block below, after the
				// request block.
				isviruscheck = entity.getContent();
				checkvirusok = true;
			} 
			catch (ClientProtocolException e) 
			{
				Log.e("portal","Error: " + e);
				checkvirusok = false;
			} 
			catch (IOException e) 
			{
				Log.e("portal","Error: " + e);
				checkvirusok = false;
			}
			
			//Convert inputstream to string
			try
			{
	    		// Decodes the body as ISO-8859-1 and adds a line break after each line, which is
	    		// why the result is tested with contains instead of equals.
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(isviruscheck,"iso-8859-1"),8);
	    		StringBuilder sb2 = new StringBuilder();
	    		String line = null;
	    		while ((line = reader.readLine()) != null) 
	    		{
	    	     	sb2.append(line + "\n");
	    	    }
	    		isviruscheck.close();
	    		viruscheckresult = sb2.toString();
	    		Log.d("portal","Input stream result: " + viruscheckresult);
	    	}
			catch (Exception e)
			{
				Log.e("portal","error during input stream");
				checkvirusok = false;
	    	}
	    	return null;
		}
    }
 
	/**
	 * Hashes password1 and posts the name and hash. On success it stores the name and remember
	 * flag and opens the virus type dialog; on failure it reshows the account dialog.
	 */
	private class createplayerasync extends AsyncTask<String, Void, String>
    { 
		@Override
	    protected void onCancelled()
	    {
	    	
	    	Log.w("portal","CANCEL of createplayerasync detected");
	    	try
	    	{
	    		createaccountdialog.dismiss();
	    		createaccountdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
	    	
	    	accountdialogshowing = false;
	    	
	    	try
	    	{
		    	progressdialog.dismiss();
		    	progressdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
	    	
	    	super.onCancelled();
	    }
		
		@Override
		protected void onPreExecute() 
		{
			try 
	        {
	        	// hasher writes HASH_PASS, which is read back into hashedpassword just below.
	        	hasher(password1);
			} 
	        catch (Exception e) 
	        {
				e.printStackTrace();
			}
	        
			SharedPreferences hashSettings = getSharedPreferences(PREFS_NAME, 0);
			hashedpassword = hashSettings.getString("HASH_PASS", null);
			
			publishProgress();
			super.onPreExecute();
		}
		
		protected void onPostExecute(String result)
		{
			try
	    	{
				progressplayercreatedialog.dismiss();
				progressplayercreatedialog = null;

	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
			Log.d("portal","Checking playercreation was successful in post execute");
			Log.d("portal","addplayerok: " + addplayerok);
			
			if (addplayerok == true) 
			{
	        	//store player name in preferences
	        	SharedPreferences playername_settings = getSharedPreferences(PREFS_NAME, 0);
	        	SharedPreferences.Editor prefsEditor = playername_settings.edit();
	        	prefsEditor.putString("PLAYER_NAME", playername);
	        	// The remember choice is stored at account creation; checkportalstatus reads it on
	        	// the next launch.
	        	prefsEditor.putBoolean("REMEMBER", rememberme);
	        	prefsEditor.commit();
	        	
	        	if (rememberme == false)
	        	{
	        		SharedPreferences hashSettings = getSharedPreferences(PREFS_NAME, 0);
			        SharedPreferences.Editor prefsEditor2 = playername_settings.edit();
			        // Putting null for a key removes it, so a player who did not choose remember
			        // keeps no hash on the device.
			        prefsEditor2.putString("HASH_PASS", null);
			        prefsEditor2.commit();
	        	}
	        	
	        	try
		    	{
	        		createaccountdialog.dismiss();
	        		createaccountdialog = null;	
		    	}
        		catch (Error e)
        		{
        			
        		}
	        	accountdialogshowing = false;
	        	
	        	// Next step of sign-up: pick a virus type.
	        	choosevirusdialog();
			}
			else
			{
				// The same dialog object is reshown, so the typed name and passwords are still
				// there.
				createaccountdialog.show();
				accountdialogshowing = true;
				Log.e("portal","Adding the player failed");
				CharSequence text = "NETWORK ERROR: Please try again or contact support@game-help.example for help!";
		    	int duration = Toast.LENGTH_LONG;
		    	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		    	toast.show();
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{		
			progressplayercreatedialog = ProgressDialog.show(Portal.this, "", "Creating account"); 
			super.onProgressUpdate(values);
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			Log.d("portal","Inside createplayerasync");

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://game-server.example/createplayerv092.php");
			
			try 
			{
				// The 1 is only the list's starting capacity; the ArrayList grows to hold both
				// fields.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("username", playername));
                nameValuePairs.add(new BasicNameValuePair("password", hashedpassword));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Log.d("portal","Executing http post");
				HttpResponse response = httpclient.execute(httppost);
				Log.d("portal","HttpResponse: " + response);
				addplayerok = accepted(response);
			} 
			catch (ClientProtocolException e) 
			{
				Log.e("portal","Error: " + e);
				addplayerok = false;
				Log.d("portal","addplayerok: " + addplayerok);
			} 
			catch (IOException e) 
			{
				Log.e("portal","Error: " + e);
				addplayerok = false;
				Log.d("portal","addplayerok: " + addplayerok);
			}
			return null;
		}
    }
	
	/**
	 * Asks the server whether the player name is taken; a free name leads to createplayer.
	 */
	private class checkplayerasync extends AsyncTask<String, Void, String>
    { 
		@Override
	    protected void onCancelled()
	    {
	    	
	    	Log.w("portal","CANCEL of checkplayerasync detected");
	    	try
	    	{
		    	createaccountdialog.dismiss();
		    	createaccountdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
	    	
	    	accountdialogshowing = false;
	    	
	    	try
	    	{
		    	progressdialog.dismiss();
		    	progressdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
	    	
	    	super.onCancelled();
	    }
		
		@Override
		protected void onPreExecute() 
		{
			// The progress dialog is queued before the account dialog is hidden. Clearing the flag
			// stops a rotation during the check from rebuilding the hidden dialog.
			super.onPreExecute();
			publishProgress();
			createaccountdialog.hide();   	//Hide the account dialog while the check runs
			accountdialogshowing = false;
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{		
			// The only task that sets the shared progressdialog field, which every task's
			// onCancelled also dismisses.
			progressdialog = ProgressDialog.show(Portal.this, "", "Checking if player exists"); 
			super.onProgressUpdate(values);
		}
		
		protected void onPostExecute(String result)
		{	
			try
	    	{
				progressdialog.dismiss();
				progressdialog = null;
	    	}
	    	catch (Error e)
	    	{
	    		
	    	}
			Log.d("portal","Check if check was ok");
			Log.d("portal","checkplayerok: " + checkplayerok);  		    		
			//check to see if player name exists
			if (checkplayerok == true) 
			{
				// Trace: a body of "null" followed by a line break means the name is free, so
				// createplayer runs. Any other body is taken to mean the name is in use.
				if (playercheckresult.contains("null"))
				{
					Log.d("portal","Player name does not exist");
					
					createaccountdialog.hide();
					accountdialogshowing = false;
					createplayer();
				}
				else
				{
					// Shown again with the same text, so the player only has to change the name.
					createaccountdialog.show();
					accountdialogshowing = true;
					Log.w("portal","Player name already in use");
					
					CharSequence text = "ERROR: Player name already exists. Please choose a new one.";
                	int duration = Toast.LENGTH_LONG;
                	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
                	toast.show();
				}
			}
			else
			{
				createaccountdialog.show();
				accountdialogshowing = true;
				CharSequence text = "NETWORK ERROR: Please try again or contact support@game-help.example for help!";
		    	int duration = Toast.LENGTH_LONG;
		    	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		    	toast.show();
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			Log.d("portal","Inside background method");
			Log.d("portal","Player name to check: " + playername);

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://game-server.example/checkplayer.php");
			
			try 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("username", playername));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(httppost);
				Log.d("portal","HttpResponse: " + response);
            	HttpEntity entity = response.getEntity();
            	// Kept in a field for the read-and-close block below.
            	isplayercheck = entity.getContent();
				checkplayerok = true;
			} 
			catch (ClientProtocolException e) 
			{
				Log.e("portal","Error: " + e);
				checkplayerok = false;
			} 
			catch (IOException e) 
			{
				Log.e("portal","Error: " + e);
				checkplayerok = false;
			}
			
			//Convert inputstream to string
			try
			{
	    		// Same decoding as checkvirusasync: ISO-8859-1 with a line break after each line.
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(isplayercheck,"iso-8859-1"),8);
	    		StringBuilder sb2 = new StringBuilder();
	    		String line = null;
	    		while ((line = reader.readLine()) != null) 
	    		{
	    	     	sb2.append(line + "\n");
	    	    }
	    		isplayercheck.close();
	    		playercheckresult = sb2.toString();
	    		Log.d("portal","Input stream result: " + playercheckresult);
	    	}
			catch (Exception e)
			{
				Log.e("portal","error during input stream");
				checkplayerok = false;
	    	}
	    	return null;
		}
    }
	
	//an error status or the bare null of a refused insert is a failure
	private static boolean accepted(HttpResponse response) throws IOException
	{
		// The && skips reading the body for a non-200 status. EntityUtils.toString consumes the
		// entity, so the body can be read only once here. Trace: 200 with "null\n" trims to "null"
		// and gives false; 200 with any other text gives true; 500 gives false.
		return response.getStatusLine().getStatusCode() == 200 && !EntityUtils.toString(response.getEntity()).trim().equals("null");
	}
	
	/**
	 * Computes a SHA-256 digest of the password and stores it as lowercase hex under HASH_PASS. A
	 * 32-byte digest gives 64 hex characters. Callers read the result back from preferences.
	 */
	public void hasher(String password1)throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
	    // getBytes uses the platform default charset, so the same password must encode identically
	    // on every device to produce the same hash.
	    md.update(password1.getBytes());
	     
	    byte byteData[] = md.digest();
	     
	    //convert the byte to hex format
	    StringBuffer hexString = new StringBuffer();
	    for (int i=0;i<byteData.length;i++) 
	    {
	      // Masking with 0xff treats the byte as unsigned. A byte of -1 becomes 255, giving "ff";
	      // a byte of 10 gives "a", which is padded to "0a" so every byte takes two characters.
	      String hex=Integer.toHexString(0xff & byteData[i]);
	   	  if(hex.length()==1) hexString.append('0');
	   	  hexString.append(hex);
	    }
	    Log.d("portal","hashed version of password created");
	    // This local shadows the field of the same name, so the digest reaches callers only
	    // through HASH_PASS.
	    String hashedpassword = hexString.toString();
	    
	    SharedPreferences hashSettings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = hashSettings.edit();
        // commit writes synchronously, so the getString right after each hasher call sees the new
        // value.
        prefsEditor.putString("HASH_PASS", hashedpassword);
        prefsEditor.commit();
	}

	
	/**
	 * Hashes the typed password, fetches the hash stored on the server for the typed name, and
	 * compares them on the device. A match signs in; a mismatch or network error reshows the
	 * sign-in dialog.
	 */
	private class checkpasswordasync extends AsyncTask<String, Void, String> 
	{
		@Override
        protected void onCancelled()
        {
			// Dismisses the sign-in dialog and the password progress dialog if the task is
			// cancelled.
			signindialog.dismiss();
			
        	Log.w("portal","CANCEL of checkpasswordasync detected");
        	progresspassworddialog.dismiss();
        	
        	super.onCancelled();
        }
		
		@Override
        protected void onPreExecute()
		{
			super.onPreExecute();
		   
			try 
			{
				// Hashing runs in onPreExecute on the UI thread, so hashedpassword is set before
				// doInBackground starts.
				hasher(password1);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			SharedPreferences hashSettings = getSharedPreferences(PREFS_NAME, 0);
			hashedpassword = hashSettings.getString("HASH_PASS", null);
		   
			publishProgress();
			
			// The sign-in dialog is hidden, not dismissed, so onPostExecute can show it again
			// after a failure.
			signindialog.hide(); 
        }
		
		@Override
		protected void onPostExecute(String result)
		{
			progresspassworddialog.dismiss();
			Log.d("portal","Check if check was ok");
			Log.d("portal","passwordcheckok: " + passwordcheckok);  		    		
			//check the password returned by the server
			if (passwordcheckok == true) 
			{
				// An exact string match, so the server must return the same lowercase 64-character
				// hex form that hasher produces.
				if (passwordreturn != null && passwordreturn.equals(hashedpassword))
				{
					Log.d("portal","Password verified");
					SharedPreferences playername_settings = getSharedPreferences(PREFS_NAME, 0);
		        	SharedPreferences.Editor prefsEditor = playername_settings.edit();
		        	prefsEditor.putString("PLAYER_NAME", playername);
		        	// virusname here is the value loaded from preferences in onCreate, written
		        	// back unchanged.
		        	prefsEditor.putString("VIRUS_NAME", virusname);
		        	prefsEditor.commit();
		        	
		        	signindialog.dismiss();
		        	
		        	// signin stores VERSION, marks the player active and stores REMEMBER from the
		        	// checkbox once the server is reached.
		        	signin();
				}
				else
				{
					Log.w("portal","Password did not match");
					
					SharedPreferences hashSettings = getSharedPreferences(PREFS_NAME, 0);
			        SharedPreferences.Editor prefsEditor = hashSettings.edit();
			        // A wrong password removes the stored hash.
			        prefsEditor.putString("HASH_PASS", null);
			        prefsEditor.commit();
					
					CharSequence text = "ERROR: Incorrect password";
                	int duration = Toast.LENGTH_LONG;
                	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
                	toast.show();
                	// The same dialog is reshown with the typed name and password still in it.
                	signindialog.show();
				}
			}
			else
			{
				Log.e("portal","NETWORK ERROR detected in postexecute");
				CharSequence text = "NETWORK ERROR: Please try again";
		    	int duration = Toast.LENGTH_LONG;
		    	Toast toast = Toast.makeText(getApplicationContext(), text, duration); 
		    	toast.show();
		    	signindialog.show();
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{		
			progresspassworddialog = ProgressDialog.show(Portal.this, "", "Verifying password"); 
			super.onProgressUpdate(values);
		}
		
		@Override
        protected String doInBackground(String... params) 
		{
			Log.d("portal","Inside checkpassword background task");
			
			InputStream is=null;
			String result = "";
			String returnString = "";
			
			HttpClient httpclient = new DefaultHttpClient();
			Log.d("portal","variables set"); 
		
			try
			{
				// Only the username is posted; the server answers with its stored password hash.
				HttpPost httpPostproximity = new HttpPost("http://game-server.example/checkpassword.php");
				List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("username", playername));
                httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httpPostproximity); 
                HttpEntity entity = response.getEntity();
                is = entity.getContent(); 
			}
			catch(Exception e)
			{
				Log.e("portal","error during HTTP Post");
				passwordcheckok = false;
			}
			// If the post failed, is stays null, reading it throws, and the catch clears
			// passwordcheckok.
			try
			{
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	    		StringBuilder sb2 = new StringBuilder();
	    		String line = null;
	    		while ((line = reader.readLine()) != null) 
	    		{
	    	     	sb2.append(line + "\n");
	    	    }
	    		is.close();
	    		result = sb2.toString();
	    		Log.d("portal","Input stream received");
	    		// Set once the body is read, even before the JSON is parsed. A parse failure does
	    		// not clear it.
	    		passwordcheckok = true;
			}
			catch(Exception e)
			{
				Log.e("portal","error during input stream");
				passwordcheckok = false;
			}
			
			try
			{
				// Expects a JSON array of objects that each have a password field. An empty body
				// throws JSONException, which is logged and leaves passwordreturn unchanged.
				JSONArray jArray = new JSONArray(result);
				StringBuilder sbplayers = new StringBuilder(512);
				JSONObject json_data = null;
				String jsonstring = null;
				
				for (int i=0; i < jArray.length(); i++)
				{	 
					json_data = jArray.getJSONObject(i);
					// getString throws JSONException when the field is missing, which ends the
					// loop before passwordreturn is set for that entry.
					json_data.getString("password");
					Log.d("portal","password received");
					
					//collects everything that has been returned by the server
					returnString = returnString + "\n\t" + jArray.getJSONObject(i);
	
					// sbplayers accumulates across entries. With one object, passwordreturn is
					// that object's hash; with two, it is both hashes joined together.
					jsonstring = json_data.getString("password");
					sbplayers.append(jsonstring);
					passwordreturn = sbplayers.toString();
					passwordcheckok = true;
				}
			}
			catch(JSONException e1)
			{
				Log.e("portal","JSON return was empty");
			}
			Log.d("portal","end of asyncreached");
			return null;
		}
	}
}
