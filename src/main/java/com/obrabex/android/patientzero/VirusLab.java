/*
 * Shows the stored virus's strain, type, radius and lifespan, along with live wind and humidity
 * readings, all read from the "hiddenprefs" preferences. Each resume runs updateInfo, which reads
 * the virus values, maps the type id into the virus_type_names array, binds the views and buttons,
 * fills the labels, and starts a UIupdater on the thread pool. That task loops every 15 seconds:
 * it re-reads the weather keys and posts UIupdateUIthread to the main thread, which redraws every
 * label. onPause sets the shared uiupdatecancelled flag so the loop ends at its next check.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obrabex.android.patientzero.general.Messages;
import com.obrabex.android.patientzero.general.PZMath;

public class VirusLab extends Activity{
	
	public static final String PREFS_NAME = "hiddenprefs";
		
	//VIRUS VARIABLES
	String virustype;
	String virusname;
	/**
	 * Stored as a float and widened here; it is treated as miles and converted through PZMath when
	 * metric is set.
	 */
	double currentradius;
	double currentlifespan;
	int virus_type_id;
	TextView tvVirusinfoStrain;
	TextView tvVirusinfoType;
	TextView tvVirusinfoRadius;
	TextView tvVirusinfoLifespan;
	
	//TEMP VIRUS VARIABLES
	TextView tvVLmodradbase;
	TextView tvVLmodlifebase;
	/**
	 * Shared by the UI thread and the background loop. onPause and onCancelled set it; each new
	 * task's onPreExecute clears it.
	 */
	boolean uiupdatecancelled = false;
	/**
	 * Points at the newest task; the loop compares itself with this field so that older loops
	 * stop.
	 */
	UIupdater uiupdatertask;
	
	//WEATHER VARIABLES
	long weatherwind;
	int weatherhumidity;
	String weatherwindavailable;
	String weatherhumidityavailable;
	String weatherstation;
	String weatherstationavailable;
	/**
	 * Read once in onCreate, so a changed "units" setting only takes effect once the activity is
	 * created again.
	 */
	boolean metric = false;
	
	//TEXTVIEWS
	TextView tvStationused;
	TextView tvWind;
	TextView tvHumidity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//update the metric var with that set in prefs
		metric = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("units",false);
		setContentView(R.layout.viruslab);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateInfo();
	}
	
	//update all UI info from the preferences file
	private void updateInfo() {

		Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/CARBGTHC.TTF"); 
		TextView tvTitle = (TextView) this.findViewById(R.id.tvVLtitle);
		tvTitle.setTypeface(tf);	

		//get preferences file ready
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
		// A null default lets updateUserLabels skip the strain label when no virus is stored.
		virusname = prefs.getString("VIRUS_NAME", null);
		virus_type_id = prefs.getInt("VIRUS_TYPE_ID", 0);		
		//virus type id needs to be used to pull from an array of virus types
		String[] virus_types = getResources().getStringArray(R.array.virus_type_names);
		// An id outside the array throws here, and the catch opens MainMenu. startActivity does
		// not return early, so the rest of updateInfo still runs.
		try {
			//set it from list of default viruses in array
			virustype = virus_types[virus_type_id];
		} catch(Exception e) {
			Messages.toast_short(this, "ERROR: Unknown virus type!");
			Intent myIntent = new Intent(this, MainMenu.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);
		}
		// A missing key yields 0, which updateUserLabels treats as "leave the label as it is".
		currentradius = prefs.getFloat("CURRENT_RADIUS", 0);
		currentlifespan = prefs.getFloat("CURRENT_LIFESPAN", 0);
		tvVirusinfoStrain = (TextView) this.findViewById(R.id.tvVLinfoStrain);
		tvVirusinfoType = (TextView) this.findViewById(R.id.tvVLinfoType);        
		tvVirusinfoRadius = (TextView) this.findViewById(R.id.tvVLinfoRadius);        
		tvVirusinfoLifespan = (TextView) this.findViewById(R.id.tvVLinfoLifespan);
		tvVLmodradbase = (TextView) this.findViewById(R.id.tvVLmodradbase);
		tvVLmodlifebase = (TextView) this.findViewById(R.id.tvVLmodlifebase);
		tvWind = (TextView) this.findViewById(R.id.tvVLmodradweather);
		tvHumidity = (TextView) this.findViewById(R.id.tvVLmodlifeweather);

		//set up buttons
		setupbuttons();
		updateUserLabels();
		//start the ui updater
		uiupdatertask = new UIupdater();
		// The thread pool executor keeps this long-running loop from blocking other AsyncTasks
		// that would queue on the default serial executor.
		uiupdatertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	//set text labels to current variables
	protected void updateUserLabels() {	
		
		// Each label is written only when its value is non-null or nonzero; otherwise the layout's
		// text stays.
		if(virusname != null) {
			tvVirusinfoStrain.setText("Strain: " + virusname);
		}
		// Type id 0 counts as no type, so entry 0 of the type array is never displayed.
		if(virus_type_id != 0) {
			tvVirusinfoType.setText("Base Type: " + virustype);
		}
		if(currentradius != 0) {
			//setting according to preference
			if(metric) {
				tvVirusinfoRadius.setText("Radius: " + PZMath.miles_to_km(currentradius) + " km");
				tvVLmodradbase.setText("Base: " + PZMath.miles_to_km(currentradius) + " km");
			} else {
				tvVirusinfoRadius.setText("Radius: " + currentradius + " miles");
				tvVLmodradbase.setText("Base: " + currentradius + " miles");
			}	
		}
		if(currentlifespan != 0) {
			// Lifespan is always shown in hours, whatever the metric setting.
			tvVirusinfoLifespan.setText("Lifespan: " + currentlifespan + " hours");
			tvVLmodlifebase.setText("Base: " + currentlifespan + " hours");
		}

	}

	//set up buttons
	private void setupbuttons() {
		ImageButton ibExitlab = (ImageButton) this.findViewById(R.id.ibVLmainmenu);
		ibExitlab.setOnClickListener(new View.OnClickListener() {        	
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(VirusLab.this, MainMenu.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(myIntent);
			}
		});

		ImageButton ibMutate = (ImageButton) this.findViewById(R.id.ibVLmutate);
		ibMutate.setOnClickListener(new View.OnClickListener() {        	
			@Override
			public void onClick(View v) {
				// No clearing flags are set, so VirusLab stays on the back stack beneath
				// CreateVirus.
				Intent myIntent = new Intent(VirusLab.this, CreateVirus.class);
				startActivity(myIntent);
			}
		});
	}
	
	//update the UI
	public void UIupdateUIthread() {
        // Called from the background loop, and views may only be changed on the main thread, so
        // the work is posted with runOnUiThread.
        runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		//update everything
        		updateUserLabels();
        		//bonuses
        		if(!"N/A".equals(weatherwindavailable)) {
        			tvWind.setText("Wind: " + weatherwind  + " mph");
        		} else {
        			tvWind.setText("Wind: Unavailable");
        		}
        		if(!"N/A".equals(weatherhumidityavailable)) {
        			tvHumidity.setText("Humidity: " + weatherhumidity  + "%");
        		} else {
        			tvHumidity.setText("Humidity: Unavailable");
        		}
        	}
        });
	}
	
	
	@Override
	protected void onPause() {
		// The loop only sees this after its current sleep ends, so it may run up to 15 more
		// seconds after the pause.
		uiupdatecancelled = true;
		super.onPause();		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//ui updater async task
	private class UIupdater extends AsyncTask <String, Void, String>{

		@Override
		protected void onPostExecute(String result) {
			// Reached when doInBackground returns, after the loop condition has failed.
			Log.d("viruslab", "UI updater has cancelled");
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Clearing the flag on the UI thread before doInBackground starts lets a resume after
			// a pause run the loop again.
			uiupdatecancelled = false;
			Log.d("viruslab", "UI updater has started");
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {			
			// A loop left sleeping by a quick pause and resume ends here too: the field names the
			// newer task, whose onPreExecute has cleared the shared flag.
			while(!uiupdatecancelled && uiupdatertask == this) {
				Log.i("viruslab", "Getting Latest Info.");
				//refresh preferences
				SharedPreferences prefs = VirusLab.this.getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
				//weather station 
				weatherstation = prefs.getString("WEATHER_STATION", "Loading...");
				//weather humidity 
				weatherhumidity = prefs.getInt("WEATHER_HUMIDITY", 0);
				//weather wind
				weatherwind = prefs.getLong("WEATHER_WIND", 0);
				//weather wind availability
				weatherwindavailable = prefs.getString("WEATHER_WIND_AVAIL", null);
				//weather humidity availability 
				weatherhumidityavailable = prefs.getString("WEATHER_HUMIDITY_AVAIL", null);
				//weather station availability
				weatherstationavailable = prefs.getString("WEATHER_STATION_AVAIL", null);		
				
				UIupdateUIthread();
				//sleep 15 seconds
				try {
					// 15000 ms sets the 15-second refresh period of the labels.
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop then re-checks its condition as
					// normal.
					Log.e("viruslab", "ERROR during thread sleep in UI update: " + e);
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onCancelled() {
			// Setting the flag here also stops the loop at its next condition check.
			uiupdatecancelled = true;
			Log.d("viruslab", "UI updater loop has been cancelled");
			super.onCancelled();
		}
	}
}
