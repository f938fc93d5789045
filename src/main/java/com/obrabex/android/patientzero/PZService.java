/*
 * Runs one location-and-infection-check pass per start. It holds a partial wake lock, skips starts
 * that come within 45 seconds of the previous one, listens to the GPS and network providers the
 * saved flags allow, and waits on a background task for a fix. onLocationChanged filters fixes by
 * accuracy and by a distance-over-time check, saves an accepted fix to the hidden preferences and
 * launches updateAndInfect, whose callback handleUpdateAndInfect posts infection notifications and
 * stops the service. The wait task and the listener share the service's fields: the listener sets
 * currentlat, the wait task polls it and ends the service if no fix arrives in time.
 */
package com.obrabex.android.patientzero;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obrabex.android.patientzero.api.interfaces.updateAndInfectInterface;
import com.obrabex.android.patientzero.api.updateAndInfect;
import com.obrabex.android.patientzero.general.Notifications;
import com.obrabex.android.patientzero.general.PZAlarm;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own LocationListener so provider fixes arrive in onLocationChanged, and as the
 * updateAndInfectInterface so the server task reports back through handleUpdateAndInfect.
 */
public class PZService extends Service implements LocationListener, updateAndInfectInterface {
	public Intent intent;
	String appversion;
	/**
	 * Returned from every onStartCommand path, so the system does not recreate the service on its
	 * own after killing it.
	 */
	int startType = Service.START_NOT_STICKY;
	/**
	 * Wait-loop budget shared by every waitforlocation task of this service instance and not reset
	 * on a new start; at 4 seconds a loop, 45 loops cap the waiting at about 180 seconds.
	 */
	int loc_attempts_left = 45;

	boolean hasgps = false;
	boolean usegps = true;
	boolean hasnetworkloc = false;
	boolean cheating = false;
	/**
	 * Set when at least one provider listener was registered; if it stays false the run ends at
	 * once.
	 */
	boolean location_active = false;
	/**
	 * Stop flag for the wait loop: set true by the wait task once currentlat exists or by
	 * onCancelled, and set false again when an accuracy retry starts a fresh task.
	 */
	boolean waitforlocloop = false;
	/**
	 * Counts low-accuracy fixes rejected in onLocationChanged; after 5, any fix is accepted.
	 */
	int accuracy_retries = 0;

	/**
	 * Fixed id, so each new notification replaces the one shown before.
	 */
	private static final int NOTIFY_ID = 1100;
	private NotificationManager mNManager;

	//The shared preference storage name
	public static final String PREFS_NAME = "hiddenprefs";

	//Some public values
	public int startId;

	PZAlarm alarm;
	PowerManager pm;
	PowerManager.WakeLock wl;
	/**
	 * The current wait task; onLocationChanged replaces it on each accuracy retry, and onCancelled
	 * compares against it to tell the current task from a replaced one.
	 */
	waitforlocation locationwaittask;
	/**
	 * Set in onCancelled and read by onPostExecute; reset at the start of each doInBackground.
	 */
	boolean locationwaitcancelled = false;
	boolean updateCallMade = false;
	
	String playername;
	String virusname;
	String virustype;

	/**
	 * Same default that update_pz_settings falls back to; passed to the alarm in onStartCommand.
	 */
	String share_level = "Us, Researchers and Forecasters";

	/**
	 * Loop counter of the running wait task, kept on the service and reset at the start of each
	 * doInBackground.
	 */
	int waitLoopTimes;

	/**
	 * Seconds since the epoch, read from LAST_SERVICE_START.
	 */
	long last_runtime;
	
	LocationManager lm_gps;
	LocationManager lm_network;
	
    /**
     * String forms of the latest fix, as written to CURRENTLAT and CURRENTLNG.
     */
    String lat;
    String lng;
	/**
	 * Null until a fix is accepted; the wait task ends its loop once it is set.
	 */
	String currentlat;
	String currentlng;
	/**
	 * Last accepted position and its time in milliseconds; 9999 is the default read back when
	 * nothing has been saved, which turns the movement check off.
	 */
	Float oldlat;
	Float oldlng;
	/**
	 * The incoming fix, made positive in place while the movement check runs.
	 */
	Float newlat;
	Float newlng;
	long oldlocationtimestamp;
	long newlocationtimestamp;

	String weatherstation;
	String weatherhumiditystring;
	String weatherwindarray;
	String weatherhumidityarray;
	int weatherhumidity = 0;
	long weatherwind = 0;
	/**
	 * These three hold "N/A" when that weather field could not be read, else null; getweather
	 * stores them as availability flags.
	 */
	String weatherstationavailable;
	String weatherwindavailable;
	String weatherhumidityavailable;
	/**
	 * Selects the request URL and the parsing branch used by getweather.
	 */
	String weatherprovider = "";
	String weathergetresult;
    
    /**
     * Returns null, so the service cannot be bound and runs only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        this.startId = startId;
        this.intent = intent;

    	pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// One lock per service instance: a start while an earlier run holds it acquires the same one.
		if (wl == null)
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PZService");
    	// Not reference counted, so a single release in handleUpdateAndInfect, onDestroy or an
    	// early exit frees the lock however many starts acquired it.
    	if (wl != null) {
    		wl.setReferenceCounted(false);
    		wl.acquire();
    	}

		Log.d("pzservice", "Service started");

        //Read in the saved preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		// Defaults apply when the app has not yet saved a value; with neither provider flag saved
		// the run stops below.
		appversion = prefs.getString("APPVERSION", "unknown");
		playername = prefs.getString("PLAYER_NAME", null);
		virusname = prefs.getString("VIRUS_NAME", null);
    	virustype = prefs.getString("VIRUS_TYPE", null);
    	hasgps = prefs.getBoolean("HASGPS", false);
        last_runtime = prefs.getLong("LAST_SERVICE_START", 0L);
        hasnetworkloc = prefs.getBoolean("HASNETWORKLOC", false);

		lm_gps = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lm_network = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		//Quit this instance if the service was already run less than 45 seconds ago
		long current_timestamp = System.currentTimeMillis()/1000;
		// Example: last start at 1000 s and now 1030 s gives 30 < 45, so this start is skipped; at
		// 1045 s it runs. A clock at or before the last start fails the middle test, so that start
		// runs too.
		if (last_runtime > 0 && current_timestamp > last_runtime && current_timestamp - last_runtime < 45) {
			Log.d("pzservice", "Service was last run " + (current_timestamp - last_runtime) + " seconds ago so we won't run now");
			// An earlier run of this instance that is still waiting keeps its lock and ends the
			// service itself.
			if (locationwaittask == null) {
				try {
					wl.release();
				} catch (Exception e) {
				}
				this.stopSelf(startId);
			}
			return startType;
		}

		//If the last run wasn't within the past 45 seconds then set the runtime and run the service
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Written with commit, which waits for the disk write, so the next start reads this
		// timestamp for its 45-second check.
		prefsEditor.putLong("LAST_SERVICE_START", current_timestamp);
		prefsEditor.putBoolean("IS_SERVICE_RUNNING", true);
		prefsEditor.commit();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		//Find out which location providers we have
		if (hasgps && usegps == true) {
			location_active = true;
			// Asks for fixes at most every 1000 ms and only after at least 1 metre of movement;
			// they arrive in onLocationChanged on the thread that called this.
			lm_gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
			Log.d("pzservice location", "GPS listener activated");
		}

		if (hasnetworkloc) {
			location_active = true;
			lm_network.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);
			Log.d("pzservice location", "NETWORK listener activated");
		}

		if (!location_active) {
			//If there's still no location then quit as we have no location at all.
			Log.w("pzservice location", "No location services available!");
			try {
				wl.release();
			} catch (Exception e) {
			}
			this.stopSelf(startId);
			return startType;
		} else {
			// The alarm must exist before update_pz_settings, which cancels it when background
			// running is switched off.
			alarm = new PZAlarm(this);

			update_pz_settings();

			Log.d("pzservice location", "Using this location");
			// Passes the sharing level that update_pz_settings has just read.
			alarm.call_pressureNET(share_level);

			//This task will loop waiting for a new location from the location listener (onLocationChanged)
			locationwaittask = new waitforlocation(this, 15);
			locationwaittask.execute();
			
			return startType;
		}

    }
    
    @Override
    public void onDestroy()
    {
    	Log.d("pzservice", "Service stopping");
        super.onDestroy();
    	// Removing both listeners here keeps further fixes from reaching this service after it is
    	// destroyed.
    	lm_gps.removeUpdates(this);
    	lm_network.removeUpdates(this);
    	Log.d("pzservice location", "Location updates stopped");
    	// Cancelling with interruption makes the wait return early, so it does not reach its own
    	// stop calls.
    	if (locationwaittask != null) {
    		locationwaittask.cancel(true);
    	}

    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Cleared here to pair with the true written when a run begins in onStartCommand.
		prefsEditor.putBoolean("IS_SERVICE_RUNNING", false);
		prefsEditor.commit();

        // alarm is created only on the path where a provider is available, so the catch covers
        // stops that happen before it exists.
        try {
        	alarm.unBindCbService();
        } catch (Exception e) {}

        // The lock may already have been released by handleUpdateAndInfect or an early exit; the
        // catch keeps teardown going if release throws.
        try {
        	wl.release();
        } catch (Exception e) {}
        Log.d("pzservice", "Service stopped");
    }

    /**
     * Called for each fix from either provider until the listeners are removed below. A fix is
     * first held to 90 metres of accuracy when GPS is in use, then checked for a jump in position,
     * and only then saved and sent to the server.
     */
    public void onLocationChanged(Location location) {
	    	Log.d("pzservice location", "Location accuracy: " + location.getAccuracy() + " meters");
    	    // Example: a 120 m fix with 0 retries so far sets accuracy_retries to 1 and starts a
    	    // 5-loop (about 20 s) wait instead of saving it. The sixth poor fix passes, as does
    	    // any fix when GPS is not marked present.
    	    if(this.hasgps && this.usegps && location.getAccuracy() > 90 && accuracy_retries < 5) {
	    		accuracy_retries = accuracy_retries + 1;
	    		// Cleared so the new task's loop runs even if an earlier task had set the flag.
	    		waitforlocloop = false;
	    		Log.d("pzservice location", "Not good enough. Starting attempt: " + accuracy_retries);
	    		// The old task is cancelled first so only one wait loop counts down at a time; its
	    		// onCancelled leaves the shared flags alone because it is no longer the current
	    		// task.
	    		if (locationwaittask != null) {
	        		this.locationwaittask.cancel(true);
	    		}
	        	this.locationwaittask = new waitforlocation(this, 5);
	        	this.locationwaittask.execute();
	        	return;
	    	}

	    	//Stop listening for location updates from other sources
	    	lm_gps.removeUpdates(this);
	    	// Both listeners are removed once a fix passes the accuracy check, so the run handles
	    	// a single fix.
	    	lm_network.removeUpdates(this);
	    	
	    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
		    // 9999 and 1 are the defaults when no position has been saved yet.
		    oldlat = prefs.getFloat("OLDLAT", 9999);
		    oldlng = prefs.getFloat("OLDLNG", 9999);
		    oldlocationtimestamp = prefs.getLong("OLDLOCTIME", 1);
	    	
	    	
		    // The string forms keep full double precision; the float forms below are used only for
		    // the movement check.
		    lat = Double.toString(location.getLatitude());
		    lng = Double.toString(location.getLongitude());
	    	
	    	newlat = (float)location.getLatitude();
	    	newlng = (float)location.getLongitude();
	    	

	    	// Milliseconds, matching OLDLOCTIME and the 600000 ms (10 minute) window below.
	    	newlocationtimestamp = System.currentTimeMillis();
	    	Log.d("pzservice location", "current timestamp: " + newlocationtimestamp);

	    	Log.d("pzservice location", "oldlat: " + oldlat);
	    	Log.d("pzservice location", "oldlng: " + oldlng);

	    	//This checks first to see if we have an old location stored then checks for faking happening
	    	if (oldlat != 9999) {
	    		Log.d("pzservice location", "CHEAT PROTECTION RUNNING");
	    		//Lets get the latitudes as positive numbers for easier math
	    		newlat = Math.abs(newlat);
	    		newlng = Math.abs(newlng);
	    		oldlat = Math.abs(oldlat);
	    		oldlng = Math.abs(oldlng);

	    		Log.d("pzservice location", "Cheat variables: newlat: " + newlat + " newlng: " + newlng + " oldlat: " + oldlat + " oldlng: " + oldlng + " Old time: " + oldlocationtimestamp + " New time: " + newlocationtimestamp);

	    		// Example: saved latitude 51.5 and new 53.0 differ by 1.5 degrees; if the saved
	    		// fix is under 10 minutes old the new one is rejected and cheating is set.
	    		// Latitude is tested first and longitude only when latitude passes.
	    		if (Math.abs(newlat - oldlat) > 1 && (newlocationtimestamp - oldlocationtimestamp) < 600000) {
	    			//Someone is trying to fake their location (cheat)
	    			//TODO: Store the timestamp and warn them on the main window
	    			this.shownotification("Cheat Prevention", "Unusual Movement Detected", "Your location was not updated due to unusual movement speed");
	    			Log.d("pzservice location", "CHEATING DETECTED!!");
	    			cheating = true;
	    		} else if (Math.abs(newlng - oldlng) > 1 && (newlocationtimestamp - oldlocationtimestamp) < 600000) {
	    			//Someone is trying to fake their location (cheat)
	    			//TODO: Store the timestamp and warn them on the main window
	    			this.shownotification("Cheat Prevention", "Unusual Movement Detected", "Temporarily disabled location updates");
	    			Log.d("pzservice location", "CHEATING DETECTED!!");
	    			cheating = true;
	    		}
	    	}

	    	//If we're not cheating lets update our location on the server and do our infection check.
	    	if (cheating == false) {
	    		//If we have a valid location - update users position with the server
	    		//TODO: Add age check in here
	    		if (lat != null && !lat.equals("")) {
	    		    // Saves the signed coordinates, not the absolute values used above, as the
	    		    // reference for the next run's movement check.
	    		    SharedPreferences.Editor prefsEditor = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
	        		prefsEditor.putString("CURRENTLAT", lat);
	        		prefsEditor.putString("CURRENTLNG", lng);

	        		oldlat = Float.valueOf(lat);
	        		oldlng = Float.valueOf(lng);
	        		Log.d("pzservice location", "oldlat from lat: " + oldlat);
	        		Log.d("pzservice location", "oldlng from lng: " + oldlng);
	        		oldlocationtimestamp = newlocationtimestamp;

	        		prefsEditor.putFloat("OLDLAT", oldlat);
	        		prefsEditor.putFloat("OLDLNG", oldlng);
	        		prefsEditor.putLong("OLDLOCTIME", oldlocationtimestamp);
	        		// apply writes to disk in the background; the new values are visible to this
	        		// process at once.
	        		prefsEditor.apply();
	        		// Setting currentlat lets the waiting task end its loop without stopping the
	        		// service.
	        		currentlat = lat;
	        		currentlng = lng;
	        		Log.d("pzservice location", "Current location saved: LAT: " + currentlat + " LNG: " + currentlng);
	        		
	                // The server round trip reports back through handleUpdateAndInfect, which
	                // releases the wake lock and stops the service.
	                updateAndInfect updateAndInfectTask = new updateAndInfect(this);
		    		updateAndInfectTask.execute();
	    		} else if (cheating == false) {
	    			Log.i("pzservice location", "Location update skipped. Couldn't get location.");
	    		}
	    	}
    }


	/**
	 * Background wait that sleeps in 4-second steps until a fix has been accepted, its own loop
	 * count runs out, or the service-wide budget in loc_attempts_left is spent. When it runs out
	 * with no fix it stops the service; when a fix arrives it just returns.
	 */
	private class waitforlocation extends AsyncTask<String, Void, String> {
		private int num_loops;
		private PZService pzservice;

		/**
		 * num_loops is this task's own cap: 15 for the first wait, 5 after each low-accuracy fix.
		 */
		public waitforlocation(PZService pzservice, int num_loops) {
			this.num_loops = num_loops;
			this.pzservice = pzservice;
		}

		@Override
		protected String doInBackground(String... params) {
			int loop_pause = 4000;
			waitLoopTimes = 0;
			locationwaitcancelled = false;

			// Example: a 15-loop task that finds no fix sleeps 15 times, about 60 seconds, and
			// leaves loc_attempts_left at 30 if it started at 45.
			while (waitforlocloop == false && waitLoopTimes < num_loops && loc_attempts_left > 0) {
				waitLoopTimes = waitLoopTimes + 1;
				loc_attempts_left = loc_attempts_left - 1;
				Log.d("pzservice", "Waiting for valid location (Count " + waitLoopTimes + ")...");

				//Pause to wait for location updates
					try {
						Thread.sleep(loop_pause);
					} catch (InterruptedException e) {
					    // cancel(true) interrupts the sleep when an accuracy retry or onDestroy ends
					    // this wait. Only this task ends, with the interrupt flag restored.
					    Thread.currentThread().interrupt();
					    Log.e("pzservice", "Wait for location interrupted. Ending this wait: " + e.getMessage());
					    return null;
					}

					//We currently exit the wait loop if we have a location, it's possible we don't get better but any location for now is ok.
					if (currentlat != null) {
						waitforlocloop = true;
					}
			}

			// A fix that arrived on the final loop is left to handleUpdateAndInfect, which ends the run.
			if (currentlat == null && (waitLoopTimes >= num_loops || loc_attempts_left <= 0)) {
				//If we've gone through the loop too many times - kill the service
				//TODO: Notify user on phone here
				Log.d("pzservice", "Service has run too long without results. Killing it.");
				// Stopping here leads to onDestroy, which removes the listeners and releases the
				// wake lock.
				this.pzservice.stopService(this.pzservice.intent);
				this.pzservice.stopSelf(this.pzservice.startId);
				// Marks the task cancelled, so onCancelled runs afterwards instead of
				// onPostExecute.
				this.cancel(true);
			}

			return null;
		}

		/**
		 * Runs on the main thread after a cancel from onLocationChanged, onDestroy or the timeout
		 * above.
		 */
		@Override
	    protected void onCancelled() {
	        super.onCancelled();
	        // These flags are fields of the service, not of the task. A task replaced by an accuracy
	        // retry leaves them to the new one.
	        if (PZService.this.locationwaittask == this) {
	        	PZService.this.waitforlocloop = true;
	        	PZService.this.locationwaitcancelled = true;
	        }
	        Log.d("pzservice", "Wait for location task was cancelled");
	    }

		@Override
	    protected void onPostExecute(final String result) {
			// Reached when the wait ends without a cancel; it only logs.
			if (!locationwaitcancelled) {
				Log.d("pzservice", "Skipping getweathertask. TODO: Complete weather service.");
    		} else {
    			Log.d("pzservice", "Didn't launch getweathertask because waitforlocation was cancelled");
    		}
    		super.onPostExecute(result);
		}
	}


	/**
	 * Requests current weather for currentlat and currentlng in the background, then parses the
	 * JSON reply on the main thread and saves station, humidity, wind and availability flags to
	 * the hidden preferences.
	 */
	private class getweather extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.d("pzservice weather", "Location to send to weather service: lat = " + currentlat + " long = " + currentlng);

			InputStream is = null;
			// Cleared first so a failed request leaves null, which the parse step treats as no
			// result.
			weathergetresult = null;
			
			HttpResponse response;
			HttpClient httpclient = new DefaultHttpClient(); 
			String weatherurl = null;

			//The weather service stuff here probably needs its own class with the code for each weather provider in its own method
			if (weatherprovider == "openweathermap") {
				weatherurl = "http://openweathermap.org/data/2.1/find/station?lat=" + currentlat + "&lon=" + currentlng + "&cnt=10";
			} else if (weatherprovider == "wunderground") {
				weatherurl = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q/" + currentlat + "," + currentlng + ".json";
			} else if (weatherprovider == "worldweatheronline") {
				weatherurl = "http://free.worldweatheronline.com/feed/weather.ashx?q=" + currentlat + "," + currentlng + "&format=json&num_of_days=2&key=YOUR_WORLDWEATHERONLINE_API_KEY";
			}

			try{
				HttpGet httpGet = new HttpGet(weatherurl);
				Log.d("pzservice weather", "URL to use: " + weatherurl);
				response = httpclient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch(Exception e) {
				Log.e("pzservice weather","Error during http post: "+ e);
				weatherstationavailable = "N/A";
			}

			try{
				// Reads the whole body as ISO-8859-1 into one string, joining lines with no
				// separator.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				is.close(); 
				weathergetresult=sb.toString();
				Log.d("pzservice weather", "Input stream result: " + weathergetresult);
			} catch(Exception e) {
				Log.e("pzservice weather","Error during input stream" + e);
			}

			return null;
		}

		@Override
	    protected void onPostExecute(final String result) {
			super.onPostExecute(result);

	    	JSONObject jObject = null;
	    	JSONObject jStations = null;
	    	JSONArray jArray = null;
	    	JSONObject jWind = null;
	    	JSONObject jHumidity = null;

	    	//These are specific to wunderground
	    	JSONObject jConditions = null;
	    	JSONObject jObservationdetail = null;
	    	JSONObject jObservationlocation = null;

	    	//This is worldweatheronline specific
	    	JSONObject jData = null;
	    	JSONObject jWeather = null;


	    	// The availability flags start as null on each parse and become "N/A" only where a
	    	// field is missing.
	    	weatherstationavailable = null;
			weatherwindavailable = null;
			weatherhumidityavailable = null;

			if (weatherprovider == "openweathermap") {
 				if (weathergetresult != null) {
					try {
						jObject = new JSONObject(weathergetresult);
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					Log.d("pzservice weather", "jObject = " + jObject);

					// A reply without the text "condition" anywhere is treated as having no
					// station.
					if (jObject != null && jObject.toString().contains("condition") == true) {
						try {
							jArray = jObject.getJSONArray("list");
						} catch (JSONException e) {
							Log.e("pzservice weather", "JSONException: " + e.getMessage());
						}

						try {
							jStations = jArray.getJSONObject(0);
						} catch (JSONException e) {
							Log.e("pzservice weather", "JSONException: " + e.getMessage());
						}
						Log.d("pzservice weather", "jStations jsonobject = " + jStations);

						try {
							weatherstation = jStations.getString("name");
							weatherwindarray = jStations.getString("wind");
							// wind and main are nested objects read as strings, then parsed again
							// below.
							weatherhumidityarray = jStations.getString("main");
						} catch (JSONException e) {
							Log.e("pzservice weather", "JSONException: " + e.getMessage());
						}

						if (weatherwindarray != null) {
							try {
								jWind = new JSONObject(weatherwindarray);
							} catch (JSONException e) {
								Log.e("pzservice weather", "JSONException: " + e.getMessage());
							}
							try {
								// getLong truncates a fractional speed, so 4.6 is stored as 4.
								weatherwind = jWind.getLong("speed");
							} catch (JSONException e) {
								Log.e("pzservice weather", "JSONException: " + e.getMessage());
								weatherwindavailable = "N/A";
							}
						} else {
							weatherwindavailable = "N/A";
						}

						if (weatherhumidityarray != null) {
							try {
								jHumidity = new JSONObject(weatherhumidityarray);
							} catch (JSONException e) {
								Log.e("pzservice weather", "JSONException: " + e.getMessage());
							}

							try {
								weatherhumidity = jHumidity.getInt("humidity");
							} catch (JSONException e) {
								Log.e("pzservice weather", "JSONException for humidity: " + e.getMessage());
								weatherhumidityavailable = "N/A";
							}
						} else {
							weatherhumidityavailable = "N/A";
						}

					} else {
						Log.e("pzservice weather", "No result from weather service! No station info found!");
						weatherstationavailable = "N/A";
					}
				} else {
					Log.d("pzservice weather", "WEATHER GET RESULT WAS NULL!");
					weatherstationavailable = "N/A";
				}
			} else if (weatherprovider == "wunderground") {
				if (weathergetresult != null) {
					try {
						jObject = new JSONObject(weathergetresult);
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					Log.d("pzservice weather", "jObject = " + jObject);

					try {
						jConditions = jObject.getJSONObject("current_observation");
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					Log.d("pzservice weather", "jConditions = " + jConditions);

					try {
						jObservationdetail = new JSONObject(jConditions.toString());
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					Log.d("pzservice weather", "jObservationdetail = " + jObservationdetail);
					
					//This provider only appears to give gust wind
					try {
						weatherwind = jObservationdetail.getLong("wind_gust_mph");
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					try {
						weatherhumiditystring = jObservationdetail.getString("relative_humidity");
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					try {
						jObservationlocation = jObservationdetail.getJSONObject("observation_location");
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					try {
						weatherstation = jObservationlocation.getString("full");;
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}

					Log.d("pzservice weather", "weatherhumiditystring = " + weatherhumiditystring);
					//This needs to be put through code to make it just a number
					weatherhumiditystring = stripNonDigits(weatherhumiditystring);
					Log.d("pzservice weather", "weatherhumiditystring = " + weatherhumiditystring);
					weatherhumidity = Integer.parseInt(weatherhumiditystring);
					}
			} else if (weatherprovider == "worldweatheronline") {
				if (weathergetresult != null) {
					try {
						jObject = new JSONObject(weathergetresult);
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					Log.d("pzservice weather", "jObject = " + jObject);

					try {
						jData = jObject.getJSONObject("data");
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					Log.d("pzservice weather", "jData: " + jData);

					try {
						jArray = jData.getJSONArray("current_condition");
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					Log.d("pzservice weather", "jArray = " + jArray);

					//Use the first entry of the current conditions
					//TODO: Actually get the closest station when this weather provider is used - see maxdistance in json response
					try {
						jWeather = jArray.getJSONObject(0);
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}

					try {
						weatherhumidity = jWeather.getInt("humidity");;
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}

					try {
						weatherwind = jWeather.getLong("windspeedMiles");;
					} catch (JSONException e) {
						Log.e("pzservice weather", "Json parse error: " + e.getMessage());
					}
					weatherstation = "Not Available";

					}

			}

			Log.i("pzservice weather", "WEATHER INFORMATION - Station: " + weatherstation + " Humidity: " + weatherhumidity + "% Wind Speed: " + weatherwind + " mph");

		    // Station, humidity and wind are written only when a station name was found, and
		    // humidity or wind only when non-zero, so an earlier stored value is kept otherwise.
		    SharedPreferences.Editor prefsEditor = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
	        //Not sure if we should store this data or not if it's not available.
	    	if (weatherstationavailable != "N/A" && (weatherstation != null && !weatherstation.equals(""))) {
	    		prefsEditor.putString("WEATHER_STATION", weatherstation);
	    		if (weatherhumidityavailable != "N/A" && (weatherhumidity != 0)) {
	    			prefsEditor.putInt("WEATHER_HUMIDITY", weatherhumidity);
	    		}
	    		if (weatherwindavailable != "N/A" && (weatherwind != 0)) {
	    			prefsEditor.putLong("WEATHER_WIND", weatherwind);
	    		}
	        }

	        //Push the weather availability information to the preferences
	        prefsEditor.putString("WEATHER_WIND_AVAIL", weatherwindavailable);
	        // Written on each parse; putString with null removes the key, so only fields marked
	        // "N/A" stay stored.
	        prefsEditor.putString("WEATHER_HUMIDITY_AVAIL", weatherhumidityavailable);
	        prefsEditor.putString("WEATHER_STATION_AVAIL", weatherstationavailable);
	        prefsEditor.commit();
		}
	}

    /**
     * Posts one auto-cancelling notification with the default sound under NOTIFY_ID, replacing any
     * earlier one; mainTitle is the ticker text, Title and Text the expanded title and body.
     */
    private void shownotification(String mainTitle, String Title, String Text) {
		String ns = Context.NOTIFICATION_SERVICE;
    	mNManager = (NotificationManager) getSystemService(ns);

    	int icon = R.drawable.ic_launcher;
    	CharSequence tickerText = mainTitle;
    	long when = System.currentTimeMillis();

    	Notification msg = new Notification(icon, tickerText, when);

    	CharSequence contentTitle = Title;
    	CharSequence contentText = Text;
    	Intent notificationIntent = new Intent();
    	PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
    	msg.defaults |= Notification.DEFAULT_SOUND;
    	msg.flags |= Notification.FLAG_AUTO_CANCEL;
    	msg.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
    	msg.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
    	msg.contentIntent = contentIntent;
    	mNManager.notify(NOTIFY_ID, msg);
    }

    /**
     * Provider status changes are not used; the run relies only on onLocationChanged and the wait
     * task's timeout.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }
    
    /**
     * Turns a humidity text into digits only; example "65%" gives "65", and "-3.5" gives "35"
     * since signs and points are dropped.
     */
    public static String stripNonDigits(final String input){
    	  final StringBuilder sb = new StringBuilder(input.length());
    	  for(int i = 0; i < input.length(); i++){
    	    final char c = input.charAt(i);
    	    // Only '0' to '9' are kept, so input without digits gives "".
    	    if(c >= '0' && c <= '9'){
    	      sb.append(c);
    	    }
    	  }
    	  return sb.toString();
    	}

	/**
	 * Called by the updateAndInfect task once the server has taken the new location, and ends the
	 * run. Primary infections go to Notifications with type 0 and secondary ones with type 1.
	 */
	@Override
	public void handleUpdateAndInfect(JSONArray infected_users, JSONArray secondary_infected_users) {
        Log.d("pzservice", "Updated location with server.");

        /*
         * Start notifications code
         */
        //Handle new primary infections:
        try {
			// Each list has its own try, so a bad entry in the first still lets the second be
			// reported; a list with an unreadable entry posts no notification, since the exception
			// skips new_infections.
			if (infected_users != null && infected_users.length() > 0) {
				String[] users_array = new String[infected_users.length()];
				for (int i = 0; i < infected_users.length(); i++) {
					Log.d("pzservice", "Infected user: " + infected_users.getString(i));
					users_array[i] = infected_users.getString(i);
				}
				Notifications notification_object = new Notifications(this);
				notification_object.new_infections(users_array, 0);
			} else {
				Log.d("pzservice", "No new users infected.");
			}
		} catch (Exception e) {
			Log.e("pzservice", "JSON infected_users return was invalid or empty");
		}

        //Handle new secondary/spread infections:
        try {
			if (secondary_infected_users != null && secondary_infected_users.length() > 0) {
				String[] users_array = new String[secondary_infected_users.length()];
				for (int i = 0; i < secondary_infected_users.length(); i++) {
					Log.d("pzservice", "Secondary Infected user: " + secondary_infected_users.getString(i));
					users_array[i] = secondary_infected_users.getString(i);
				}
				Notifications notification_object = new Notifications(this);
				notification_object.new_infections(users_array, 1);
			} else {
				Log.d("pzservice", "No new secondary users infected.");
			}
		} catch (Exception e) {
			Log.e("pzservice", "JSON secondary_infected_users return was invalid or empty");
		}
        
        /*
         * End notifications code
         */
		
        try {
        	// Releasing the lock here, not only in onDestroy, frees it as soon as this run's work
        	// is done.
        	wl.release();
        } catch (Exception e) {}
		this.stopSelf(startId);
	}

    /**
     * Reads the user's default preferences: the sharing level sent with the alarm and whether
     * background running is allowed. Needs alarm set first, since turning background running off
     * removes the listeners, cancels the alarm and stops this start.
     */
    public void update_pz_settings() {
		//Read the user's preferences into local variables for the service TODO: Implement the remaining preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		share_level = settings.getString("research preferences", "Us, Researchers and Forecasters");
			
		// The setting defaults to on, so it stops the service only after the user turns it off.
		if (settings.getBoolean("background service", true) == false) {
			lm_gps.removeUpdates(this);
			lm_network.removeUpdates(this);
			Log.i("pzservice", "Stopping background service and its alarm");
			alarm.cancel_alarm();
			this.stopSelf(startId);
		}
    }
}
