/*
 * Lets the player rename their account and change their virus type. It shows the stored values
 * from a private preferences file and sends each change to a game server as a form POST. A rename
 * goes through the name dialog and then checkplayerasync, which asks the server whether the name
 * is taken; if the reply text lacks the new name, it starts updateplayer, which posts the old and
 * new names. A type change goes through the radio dialog and then updatevirustype. On success each
 * task writes the new value to its text view and to the preferences key onCreate reads, while the
 * send...toui methods post result toasts onto the UI thread.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.apache.http.params.CoreProtocolPNames;

/**
 * Fields are shared between dialog listeners and background tasks: newplayername and newvirustype
 * are set on the UI thread before a task starts, and the ok flags are set in doInBackground and
 * read again in onPostExecute.
 */
public class AccountManagement extends Activity {
	
	/**
	 * Holds PLAYER_NAME, VIRUS_NAME, VIRUS_TYPE and APPVERSION; every access here opens it with
	 * MODE_MULTI_PROCESS.
	 */
	public static final String PREFS_NAME = "hiddenprefs";
	ProgressDialog progressdialogcheckplayer;
	ProgressDialog progressdialogupdateplayer;
	ProgressDialog progressdialogupdatetype;
	ProgressDialog progresscheckvirus;
	ProgressDialog progressupdatevirus;
	/**
	 * Written by updateplayer.doInBackground and read by its onPostExecute, so it reflects only
	 * the latest rename attempt.
	 */
	Boolean playernameupdatedok = false;
	Boolean virusnameupdatedok = false;
	Boolean typeupdatedok = false;
	Dialog choosevirusdialog;
	RadioGroup rgVirustype;
	RadioButton rbCold;
	RadioButton rbInfluenza;
	RadioButton rbMeasles;
	TextView tvTypeinfo;
	TextView tvplayername;
	TextView tvvirusname;
	TextView tvvirustype;
	/**
	 * Text typed in the name dialog; both checkplayerasync and updateplayer read it, so it must be
	 * set before checkplayerasync is executed.
	 */
	String newplayername;
	String playername;
	String virusname;
	String virustype;
	String newvirustype;
	String newvirusname;
	String appversion;
	Boolean usemetric;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content,
		// otherwise it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.accountmanagement);
		
		// Retrieve all prefs and apply
    	SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
		// With no saved name these stay null and the text views show nothing.
		playername = preferences.getString("PLAYER_NAME", null);
		virusname = preferences.getString("VIRUS_NAME", null);
		virustype = preferences.getString("VIRUS_TYPE", null);
		// Goes into the User-Agent header of every request below.
		appversion = preferences.getString("APPVERSION", "unknown");
        
		// Read user settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	// Defaults to true, so fullscreen applies until the user turns the setting off.
    	boolean fullscreen = settings.getBoolean("fullscreenmode", true);
    	if (fullscreen == true) {
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	usemetric = settings.getBoolean("units", false);
    	
    	tvplayername = (TextView)findViewById(R.id.tvPlayernameAM);
        tvvirustype = (TextView)findViewById(R.id.tvVirustypeAM);
        
        tvplayername.setText(playername);
        tvvirustype.setText(virustype);
        
        tvplayername.setTextColor(Color.GREEN);
        tvvirustype.setTextColor(Color.GREEN);

        Button changeplayer = (Button)findViewById(R.id.bChangeplayername);
        changeplayer.setOnClickListener(new View.OnClickListener() {	
        	public void onClick(View v) {
        		shownamedialog();
        	}	
        	}
        );
        
        Button mutatevirus = (Button)findViewById(R.id.bMutatevirus);
        mutatevirus.setOnClickListener(new View.OnClickListener() {	
        public void onClick(View v) {
        	showtypedialog();
        }	
        }
    );

	}

	
    protected void onResume() {
        super.onResume();
        
    }
    
    protected void onPause() {
        super.onPause();
    }
    
    protected void onDestroy() {
        super.onDestroy();
        // Finishing on stop means leaving the screen closes it, so returning runs onCreate again
        // and rereads the preferences.
        finish();
    }
    
    protected void onStop() {
        super.onStop();
        finish();
    }
    
    
    /**
     * Builds a new non-cancelable dialog on each call, so only Submit or Cancel closes it; Submit
     * either starts the server check or reopens this dialog.
     */
    private void shownamedialog() {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Player Name");
		alert.setMessage("Choose a new player name");
		alert.setCancelable(false);
		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		newplayername = input.getText().toString();
		Log.i("account", "input value: " + newplayername);
		// Only the exact empty string is rejected; input is not trimmed, so a name of spaces still
		// goes to the server check.
		if (!newplayername.equals("")) {
		checkplayerasync task = new checkplayerasync();
		task.execute();
		} else {
			Context context = getApplicationContext();
			CharSequence text = "Error: Nothing was entered for the new name";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			// Recursive call gives the user a fresh dialog to retry after the toast.
			shownamedialog();
		}
		}
		});

		// AlertDialog buttons dismiss the dialog themselves, so Cancel needs no body.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
  
		}
		});

		alert.show();
    }
    
    
    
    /**
     * First step of a rename: posts the new name to the check script and branches on the reply
     * text, either toasting a clash, toasting a network error or starting updateplayer.
     */
    private class checkplayerasync extends AsyncTask<String, Void,String> { 
		protected void onPreExecute() {
			// Calling publishProgress here posts onProgressUpdate to the UI thread, which is where
			// the progress dialog is actually created.
			publishProgress();
			super.onPreExecute();
		}
		protected void onPostExecute(String result) {
			// Exceptions are swallowed, so a missing dialog or a closed window does not crash the
			// callback.
			try {
				progressdialogcheckplayer.dismiss();
				progressdialogcheckplayer = null;
			} catch (Exception e) {        	
			}	
			super.onPostExecute(result);
		}
		protected void onProgressUpdate(Void... values) {
			progressdialogcheckplayer = ProgressDialog.show(AccountManagement.this, "", "Checking if player exists");
			super.onProgressUpdate(values);
		}  		
		@Override
		protected String doInBackground(String... params) {
			Log.i("account","Checking if player name exists");
			InputStream is = null;
			String result = null;
			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
			// The agent string is three comma-separated parts, with appversion from preferences in
			// the middle ("unknown" if never saved).
			httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Patient_Zero"+ "," + appversion + "," + "YOUR_API_KEY");
			HttpPost httppost = new HttpPost("http://game-server.example/checkplayer.php");
			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("username", newplayername));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				Log.i("account", "HttpResponse: " + response);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (ClientProtocolException e) {
				Log.e("account", "Error: " + e);
			} catch (IOException e) {
				Log.e("account", "Error: " + e);
			}
			try {
				// The body is decoded as ISO-8859-1 line by line, with each line re-terminated by
				// "\n".
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
				is.close();
				result = sb.toString();
				Log.i("account","Input stream result: " + result);
			} catch (Exception e) {
				Log.e("account", "error during input stream");
			}
			// Worked cases for new name "Alice": reply "Alice\n" contains it and shows the in-use
			// toast; reply "Alicea\n" also matches because contains is a substring test; an empty
			// reply gives result "" with no match, so the rename proceeds.
			if (result == null) {
				// No response could be read, report a network error
				sendupdateplayernotoktoui();
			} else if (!result.contains(newplayername)) {
				Log.i("account", "Player not found, create player");
		        // The second task is started from this background thread, and only after the check
		        // finds no match.
		        updateplayer task = new updateplayer();
		    	task.execute();
			} else {
				Log.i("account", "Player already exists");
        		sendexiststoui();
			}

    		return null;
       	}
    }
    
    /**
     * Runs on the UI thread: toasts the clash and reopens the name dialog so another name can be
     * entered.
     */
    public void sendexiststoui() {
    	runOnUiThread(new Runnable() {
		public void run() {
			try {
				Context context = getApplicationContext();
				CharSequence text = "That player name is already in use";
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
				shownamedialog();
			} catch (Error e) {
				Log.e("account", "Error sending player exists to UI: " + e);	
			}
		}
		});	
    } 
    
    /**
     * Second step of a rename: posts old and new names and records success in playernameupdatedok,
     * which drives both the toast and the stored state.
     */
    private class updateplayer extends AsyncTask<String, Void,String> { 
		protected void onPreExecute() {
			publishProgress();
			super.onPreExecute();
		}
		protected void onPostExecute(String result) {
			try {
				progressdialogupdateplayer.dismiss();
				progressdialogupdateplayer = null;
			} catch (Exception e) {        	
			}
			// On failure nothing local changes; the failure toast was already posted from
			// doInBackground.
			if (playernameupdatedok) {
				playername = newplayername;
				tvplayername.setText(playername);
				SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS); 		    
        		SharedPreferences.Editor prefsEditor = preferences.edit();					
		    	prefsEditor.putString("PLAYER_NAME", playername);
		    	// commit writes synchronously, so the new name is on disk before updatevirustype
		    	// rereads PLAYER_NAME from these preferences.
		    	prefsEditor.commit();
			}
			super.onPostExecute(result);
		}
		protected void onProgressUpdate(Void... values) {
			progressdialogupdateplayer = ProgressDialog.show(AccountManagement.this, "", "Changing your player name...");
			super.onProgressUpdate(values);
		}  		
		@Override
		protected String doInBackground(String... params) {
		      InputStream is = null;  
	    	  // Create a new HttpClient and Post Header
	    	  HttpClient httpclient = new DefaultHttpClient();
	    	  httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Patient_Zero"+ "," + appversion + "," + "YOUR_API_KEY");
	          HttpPost httppost = new HttpPost("http://game-server.example/updateplayer.php");

	          try {
	            // Add your data
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            // The old name is the one loaded in onCreate or set by the last successful rename.
	            nameValuePairs.add(new BasicNameValuePair("oldusername", playername));
	            nameValuePairs.add(new BasicNameValuePair("newusername", newplayername));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            // Execute HTTP Post Request
	            HttpResponse response = httpclient.execute(httppost);
	            Log.i("account", "HttpResponse: " + response);
	            HttpEntity entity = response.getEntity();
	            is = entity.getContent();
	            // An error status, or the bare null the older scripts answer when nothing changed, is a failure.
	            playernameupdatedok = response.getStatusLine().getStatusCode() == 200;
	          } catch (ClientProtocolException e) {
	            // Any failed request counts as a failed update, whatever the flag held from an
	            // earlier attempt.
	            Log.e("account", "Error: " + e);
	            playernameupdatedok = false;
	          } catch (IOException e) {
	            Log.e("account", "Error: " + e);
	            playernameupdatedok = false;
	          }
	          try {
	    	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	    	        StringBuilder sb = new StringBuilder();
	    	        String line = null;
	    	        while ((line = reader.readLine()) != null) {
	    	            sb.append(line + "\n");
	    	        }
	    	        is.close();
	    	        String result = sb.toString();
	    	        Log.i("account","Input stream result: " + result);
	    	        // The reader adds "\n" to each line, so trim is needed: a body of "null"
	    	        // becomes "null\n" and only matches after trimming.
	    	        if (result.trim().equals("null")) playernameupdatedok = false;
	          } catch (Exception e) {
	            Log.e("account", "error during input stream");
	          }
	          // The toast is chosen here from the same flag that onPostExecute reads afterwards,
	          // so the message and the stored state agree.
	          if (playernameupdatedok == true){
	        	  sendupdateplayeroktoui();
	          } else {
	        	  sendupdateplayernotoktoui();
	          }
	          return null;
       	}
    }
    
    public void sendupdateplayeroktoui() {
    	runOnUiThread(new Runnable() {
		public void run() {
			try {
				Context context = getApplicationContext();
				CharSequence text = "Name change succeded";
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			} catch (Error e) {
				Log.e("account", "Error sending player updated ok to ui: " + e);	
			}
		}
		});	
    } 
    
    public void sendupdateplayernotoktoui() {
    	runOnUiThread(new Runnable() {
		public void run() {
			try {
				Context context = getApplicationContext();
				CharSequence text = "Network Error while changing your player name. Please try again.";
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			} catch (Error e) {
				Log.e("account", "Error sending player update fail UI: " + e);	
			}
		}
		});	
    } 
    
    /**
     * Rebuilds the dialog and rebinds the radio fields on each call; Submit starts
     * updatevirustype, and Cancel only closes the dialog.
     */
    private void showtypedialog() {
    	// custom dialog
		Log.d("portal","Inside choosevirusdialog method");
		choosevirusdialog = new Dialog(this);
		choosevirusdialog.setContentView(R.layout.createvirustype);
		choosevirusdialog.setTitle("Choose Virus Type");
		choosevirusdialog.setCancelable(false);
		tvTypeinfo = (TextView) choosevirusdialog.findViewById(R.id.tvTypeinfo);	
		rgVirustype = (RadioGroup) choosevirusdialog.findViewById(R.id.rgVirustype);	
		rbCold = (RadioButton) choosevirusdialog.findViewById(R.id.rbCold);
		rbInfluenza = (RadioButton) choosevirusdialog.findViewById(R.id.rbInfluenza);
		rbMeasles = (RadioButton) choosevirusdialog.findViewById(R.id.rbMeasles);
		// Set cold to initially checked
		rbCold.setChecked(true);
		
		rbCold.setOnClickListener(new RadioButton.OnClickListener() {			
				public void onClick(View v) {
					Log.d("account","Cold clicked");	
					// Each listener only changes the info text; the choice itself is read from the
					// checked state when Submit is pressed.
					tvTypeinfo.setText("Infection radius: 10 miles (16km)" + "\n" + "Lifespan in host: 24 hours");
				}
			}
		);	
		rbInfluenza.setOnClickListener(new RadioButton.OnClickListener() {		
			public void onClick(View v) {
				Log.d("account","Influenza clicked");
				tvTypeinfo.setText("Infection radius: 5 miles (8km)" + "\n" + "Lifespan in host: 48 hours");
			}
		}
	);	
		rbMeasles.setOnClickListener(new RadioButton.OnClickListener() {
			
			public void onClick(View v) {
				Log.d("account","Measles clicked");
				tvTypeinfo.setText("Infection radius: 2 miles (3.2km)" + "\n" + "Lifespan in host: 72 hours");
			}
		}
	);							
		Button cancelvirus = (Button) choosevirusdialog.findViewById(R.id.bCancelVirustype);
		cancelvirus.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Log.d("account","Cancel detected, closing dialog");
				try {    			
					choosevirusdialog.dismiss();
		            choosevirusdialog = null;
		        } catch (Exception e) {        	
		        }			
			}
		}
	);

		Button submitvirus = (Button) choosevirusdialog.findViewById(R.id.bSubmitVirustype);
		submitvirus.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Log.d("account","Submit virus type detected");
				// Any state that is neither Cold nor Influenza maps to "Measles"; these three
				// strings are what gets sent and stored as VIRUS_TYPE.
				if (rbCold.isChecked()) {
					newvirustype = "Common Cold";
				} else if (rbInfluenza.isChecked()) {
					newvirustype = "Influenza";
				} else {
					newvirustype = "Measles";
				}
				// newvirustype is assigned before execute, so the background thread sees the
				// selected value; the dialog is then dismissed while the task runs.
				updatevirustype task = new updatevirustype();
		    	task.execute();
		    	try {    			
					choosevirusdialog.dismiss();
		            choosevirusdialog = null;
		        } catch (Exception e) {        	
		        }		
			}
		}
	);
		Log.d("account","Show virus creation dialog");
		choosevirusdialog.show();
    }
    
    /**
     * Posts the chosen type with the current player name and records success in typeupdatedok,
     * mirroring updateplayer.
     */
    private class updatevirustype extends AsyncTask<String, Void,String> { 
		protected void onPreExecute() {
			publishProgress();
			super.onPreExecute();
		}
		protected void onPostExecute(String result) {
			try {
				progressdialogupdatetype.dismiss();
				progressdialogupdatetype = null;
			} catch (Exception e) {        	
			}
			// Only a successful update changes the field, the view and the VIRUS_TYPE preference.
			if (typeupdatedok) {
				virustype = newvirustype;
				tvvirustype.setText(virustype);
				SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS); 		    
        		SharedPreferences.Editor prefsEditor = preferences.edit();					
		    	prefsEditor.putString("VIRUS_TYPE", virustype);
		    	prefsEditor.commit();
			}
			super.onPostExecute(result);
		}
		protected void onProgressUpdate(Void... values) {
			progressdialogupdatetype = ProgressDialog.show(AccountManagement.this, "", "Mutating your virus...");
			super.onProgressUpdate(values);
		}  		
		@Override
		protected String doInBackground(String... params) {
		      InputStream is = null;  
	    	  // Create a new HttpClient and Post Header
	    	  HttpClient httpclient = new DefaultHttpClient();
	    	  httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Patient_Zero"+ "," + appversion + "," + "YOUR_API_KEY");
	          HttpPost httppost = new HttpPost("http://game-server.example/updatetype.php");

	          // Get playername from sharedprefs
	          SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
			  // The name is reread from preferences instead of the field, so a rename committed
			  // earlier is used; this also overwrites the playername field from the background
			  // thread.
			  playername = preferences.getString("PLAYER_NAME", null);
	          try {
	            // Add your data
	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("newvirustype", newvirustype));
	            nameValuePairs.add(new BasicNameValuePair("username", playername));
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            // Execute HTTP Post Request
	            HttpResponse response = httpclient.execute(httppost);
	            Log.i("account", "HttpResponse: " + response);
	            HttpEntity entity = response.getEntity();
	            is = entity.getContent();
	            // A non-200 status marks failure here, and a "null" body below overrides a 200.
	            typeupdatedok = response.getStatusLine().getStatusCode() == 200;
	          } catch (ClientProtocolException e) {
	            Log.e("account", "Error: " + e);
	            typeupdatedok = false;
	          } catch (IOException e) {
	            Log.e("account", "Error: " + e);
	            typeupdatedok = false;
	          }
	          try {
	    	        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	    	        StringBuilder sb = new StringBuilder();
	    	        String line = null;
	    	        while ((line = reader.readLine()) != null) {
	    	            sb.append(line + "\n");
	    	        }
	    	        is.close();
	    	        String result = sb.toString();
	    	        Log.i("account","Input stream result: " + result);
	    	        // Same trimmed "null" test as in updateplayer: a 200 reply whose body is just
	    	        // "null" still counts as failure.
	    	        if (result.trim().equals("null")) typeupdatedok = false;
	          } catch (Exception e) {
	            Log.e("account", "error during input stream");
	          }
	          // The toast reflects the same flag that onPostExecute uses to decide whether to
	          // store the type.
	          if (typeupdatedok == true){
	        	  sendupdatetypeoktoui();
	          } else {
	        	  sendupdatetypenotoktoui();
	          }
	          return null;
       	}
    }
    
    /**
     * Posted to the UI thread because it is called from doInBackground.
     */
    public void sendupdatetypeoktoui() {
    	runOnUiThread(new Runnable() {
		public void run() {
			try {
				Context context = getApplicationContext();
				CharSequence text = "Mutation succeded";
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			} catch (Error e) {
				Log.e("account", "Error sending type updated ok to ui: " + e);	
			}
		}
		});	
    } 
    
    /**
     * Shown for any failure, including a 200 reply whose body was "null", not just network errors.
     */
    public void sendupdatetypenotoktoui() {
    	runOnUiThread(new Runnable() {
		public void run() {
			try {
				Context context = getApplicationContext();
				CharSequence text = "Network Error while mutating your virus. Please try again.";
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			} catch (Error e) {
				Log.e("account", "Error sending type update fail UI: " + e);	
			}
		}
		});	
    } 
}
