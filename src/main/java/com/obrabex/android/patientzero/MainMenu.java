/*
 * Runs the game's main menu: a full-screen screen whose buttons open the other screens or close
 * the app, plus four statistic fields. On create it shows cached values from the stats preferences
 * file and, at most once per 60 seconds, starts two getGameStats requests with this activity as
 * the getGameStatsInterface receiver, so handleActiveStats and handleUserInfectionCount can
 * overwrite the fields later. Each resume re-reads which location providers are enabled, stores
 * that in the hidden preferences file and asks the user to open location settings when neither
 * network nor gps is on. When the background service setting is on, it also schedules a repeating
 * PZAlarm.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obrabex.android.patientzero.api.getGameStats;
import com.obrabex.android.patientzero.api.interfaces.getGameStatsInterface;
import com.obrabex.android.patientzero.general.PZAlarm;
import com.obrabex.android.patientzero.general.SoundController;

import java.util.List;

import org.json.JSONObject;

public class MainMenu extends Activity implements getGameStatsInterface {

	/**
	 * Name of the hidden preferences file. MapsActivity declares the same name, so both screens
	 * read USER_ID and the stored location from one file.
	 */
	public static final String PREFS_NAME = "hiddenprefs";
	/**
	 * Holds the cached counts and LAST_MAINMENU_STATS, the time of the last stats request.
	 */
	public static final String PREFS_STATS_NAME = "statsprefs";
	SharedPreferences preferences;
	SharedPreferences stats;
	/**
	 * Set from the enabled provider list in onResume and then written to the hidden file as HASGPS
	 * and HASNETWORKLOC.
	 */
	boolean hasgps = false;
	boolean hasnetworkloc = false;
	/**
	 * Both timestamps are whole Unix seconds, not milliseconds, so they compare directly with the
	 * stored value.
	 */
	long last_runtime = 0;
	long current_timestamp;
	
	 /**
	  * Bound in setupbuttons. Every path that writes to these runs after that call: the callbacks,
	  * the cached branch in onCreate and onResume.
	  */
	 TextView total_players_view;
	 TextView total_infections_view;
	 TextView user_weekly_infections_view;
	 TextView user_overall_infections_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature has to come before setContentView, which would otherwise make it throw.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// used for user preferences within the settings screen
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		// used for hidden preferences used by this app
		preferences = getSharedPreferences(PREFS_NAME,
				android.content.Context.MODE_MULTI_PROCESS);
		
		// used for storing game statistics
		stats = getSharedPreferences(PREFS_STATS_NAME,
				android.content.Context.MODE_MULTI_PROCESS);
		
		setContentView(R.layout.mainmenu);

		// styling textview title
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/CARBGTHC.TTF");
		TextView tvTitle = (TextView)findViewById(R.id.tvMMtitle);
		tvTitle.setTypeface(tf);	
		
	    // Must run before the stats code below, because the cached branch calls
	    // handleUserInfectionCount, which writes to views bound here.
	    setupbuttons();
				
		// if there has been less than 60 seconds since our last game stats run, don't run it now.
		last_runtime = stats.getLong("LAST_MAINMENU_STATS", 0);
		current_timestamp = (System.currentTimeMillis() / 1000L);
		
		// A refresh runs when no time was ever stored, when the clock is now earlier than the
		// stored time, or when more than 60 seconds have passed. Example: stored 1000 and now 1045
		// gives 45, so it skips; now 1061 gives 61, so it refreshes. A gap of exactly 60 still
		// skips.
		if ((last_runtime == 0) || (current_timestamp < last_runtime) || (current_timestamp - last_runtime > 60)) {
			Log.d("Main Menu", "Updating main menu stats");
			// fire off the request for the stats
			getGameStats getgamestatstask = new getGameStats(this, false,
					preferences.getInt("USER_ID", 0), "active");
			// The call returns at once; the stats arrive later on this activity through the
			// interface methods below.
			getgamestatstask.execute();	
			// also work on getting our user statistics
			getGameStats getuserstatstask = new getGameStats(this, false,
					preferences.getInt("USER_ID", 0), "user_infection_count");
			getuserstatstask.execute();
			
			// store the time that we last retrieved stats
			SharedPreferences.Editor prefsEditor = stats.edit();
			// The time is saved when the requests are sent, not when they succeed. A request that
			// fails still holds off the next attempt for 60 seconds.
			prefsEditor.putLong("LAST_MAINMENU_STATS", current_timestamp);
			prefsEditor.apply();		
		}
		else {
			// We got our statistics less than a minute ago, show those values
			handleUserInfectionCount(stats.getInt("USER_WEEKLY_INFECTIONS", 0), stats.getInt("USER_OVERALL_INFECTIONS", 0));
			Log.d("Main Menu", "Skipping getGameStats since we got them " + (current_timestamp - last_runtime) + " seconds ago");
		}
		
		// set the repeating service for checking our infections.
		if (settings.getBoolean("background service", true)) {
			PZAlarm alarm = new PZAlarm(this);
			// The rate setting is in minutes and is multiplied by 60000 ms. The default "60" gives
			// 3,600,000 ms, one hour. A non-numeric value makes parseInt throw
			// NumberFormatException.
			alarm.set_alarm(60000 * Integer.parseInt(settings.getString("service rate", "60")), false);
		}
	}

	/**
	 * Attaches click handlers: five buttons start another activity and Quit finishes this one.
	 * Then it binds the four stat views and fills them from the stats cache.
	 */
	private void setupbuttons() {
		
	    ImageButton ibHealth = (ImageButton) findViewById(R.id.ibHealth);
	    ibHealth.setOnClickListener(new View.OnClickListener() {    
	    	public void onClick(View v) {
               // perform action on click
               Intent myIntent = new Intent(MainMenu.this, YourHealth.class);
                MainMenu.this.startActivity(myIntent);
           }
	    });
	       
	    ImageButton ibviruslab = (ImageButton) findViewById(R.id.ibViruslab);
	    ibviruslab.setOnClickListener(new View.OnClickListener() {    
	       public void onClick(View v) {
               // perform action on click
               Intent myIntent = new Intent(MainMenu.this, VirusLab.class);
                MainMenu.this.startActivity(myIntent);
           }
	    });
	       
	    ImageButton ibLiveview = (ImageButton) findViewById(R.id.ibLiveview);
	    ibLiveview.setOnClickListener(new View.OnClickListener() {    
	    	public void onClick(View v) {
               // perform action on click
               Intent myIntent = new Intent(MainMenu.this, MapsActivityLive.class);
                MainMenu.this.startActivity(myIntent);
           }
	    });
	       
	    ImageButton ibInfectionmap = (ImageButton) findViewById(R.id.ibInfectionmap);
	    ibInfectionmap.setOnClickListener(new View.OnClickListener() {    
	        public void onClick(View v) {
               // perform action on click
               Intent myIntent = new Intent(MainMenu.this, MapsActivity.class);
                MainMenu.this.startActivity(myIntent);
           }
	    });
	    
	    ImageButton ibSettings = (ImageButton) findViewById(R.id.ibSettings);
	    ibSettings.setOnClickListener(new View.OnClickListener() {    
	        public void onClick(View v) {
               // perform action on click
               Intent myIntent = new Intent(MainMenu.this, ShowSettings.class);
                MainMenu.this.startActivity(myIntent);
           }
	    });

		ImageButton ibquit = (ImageButton) findViewById(R.id.ibQuit);
		ibquit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// perform action on click
				MainMenu.this.finish();
			}
		});
		
		total_players_view = (TextView)findViewById(R.id.tvMMtotalplayersvalue);
		total_infections_view = (TextView)findViewById(R.id.tvMMtotalinfectionsvalue);
		user_weekly_infections_view = (TextView)findViewById(R.id.tvMMweeklyreachvalue);
		user_overall_infections_view = (TextView)findViewById(R.id.tvMMoverallreachvalue);
		
		// first run, getGameStats probably hasn't returned values yet so set
		// them to last known cached value (if exists), or '--' if it doesn't
		String stat_value;
		int temp;
		// A cached 0 counts as "no value yet" and shows "--". Example: ACTIVE_INFECTIONS 0 shows
		// "--", while 12 shows "12". The same pattern repeats for each of the four fields.
		stat_value = "--";
		temp = stats.getInt("ACTIVE_INFECTIONS", 0);
		if (temp != 0)
			stat_value = String.valueOf(temp);
		total_infections_view.setText(stat_value);
		stat_value = "--";
		temp = stats.getInt("ACTIVE_USERS", 0);
		if (temp != 0)
			stat_value = String.valueOf(temp);
		total_players_view.setText(stat_value);
		stat_value = "--";
		temp = stats.getInt("USER_WEEKLY_INFECTIONS", 0);
		if (temp != 0)
			stat_value = String.valueOf(temp);
		user_weekly_infections_view.setText(stat_value);
		stat_value = "--";
		temp = stats.getInt("USER_OVERALL_INFECTIONS", 0);
		if (temp != 0)
			stat_value = String.valueOf(temp);
		user_overall_infections_view.setText(stat_value);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// activate the sound for button presses
		SoundController soundControl = new SoundController(this);
		// Set up again on every resume, not once in onCreate.
		soundControl.registerSoundButton();
				
		LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only the providers that are currently enabled.
		List<String> locProvs = lm.getProviders(true);
		Log.d("Main Menu", "Location providers: " + locProvs);
		if (locProvs != null) {
			// Both flags are worked out afresh on each resume, so a provider disabled since an
			// earlier resume is recorded as gone.
			hasgps = false;
			hasnetworkloc = false;
			for (String locProvName : locProvs) {
				if (locProvName.equals("gps")) {
					hasgps = true;
                    Log.d("Main Menu", "GPS support detected");					
				}
				if (locProvName.equals("network")) {
					hasnetworkloc = true;
                    Log.d("Main Menu", "NETWORK support detected");					
				}
			}
		}
		else {
			createDialog("ERROR", "No location support was detected on your device. This is required for Patient Zero. Contact help@support.example for help.");
			finish();
		}

		// Reopened on each resume with MODE_MULTI_PROCESS, so values written by another process
		// since the last resume are read again.
		preferences = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
		stats = getSharedPreferences(PREFS_STATS_NAME,
				android.content.Context.MODE_MULTI_PROCESS);		
		SharedPreferences.Editor prefsEditor = preferences.edit();
		
		prefsEditor.putBoolean("HASGPS", hasgps);
		prefsEditor.putBoolean("HASNETWORKLOC", hasnetworkloc);
		// commit writes synchronously, so the flags are saved before the code below runs.
		prefsEditor.commit();
		
		// Checked with isProviderEnabled rather than the list above. The prompt appears only when
		// both network and gps are off.
		if (!lm.isProviderEnabled("network") && !lm.isProviderEnabled("gps" )) {
			nolocationservice();
		}
		
		// display our user's infection reach from cache values as they could be non-default
		handleUserInfectionCount(stats.getInt("USER_WEEKLY_INFECTIONS", 0), stats.getInt("USER_OVERALL_INFECTIONS", 0));
	}
	
	/**
	 * Builds a dialog that cannot be cancelled. "Open Settings" starts the system location
	 * settings screen while this activity stays open, so returning to it runs onResume and
	 * re-checks the providers. "Exit" finishes the menu.
	 */
	private void nolocationservice() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"No location service was detected! "
						+ "Please enable either GPS, network location or both. You can prevent Patient Zero from using your GPS in the game settings if you prefer network location.")
				.setCancelable(false)
				.setPositiveButton("Open Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								Intent gpsOptionsIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								MainMenu.this.startActivity(gpsOptionsIntent);
							}
						});
		builder.setNegativeButton("Exit",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						MainMenu.this.finish();
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onPause() {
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
	
    // shows a dialog letting the user know what's up
    public void createDialog(String title, String message) {
        // A single Close button; any exception from dismiss is printed instead of being thrown.
        new AlertDialog.Builder(MainMenu.this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("Close", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try { 
                	dialog.dismiss();
                } catch (final Exception e) {
                    e.printStackTrace();
                }

            }
        })
        .show();
    }


	@Override
	public void handleActiveStats(int active_players, int total_infections) {
		
		// Writes the server values as given, so 0 shows as "0" here, unlike the "--" used for
		// cached zeros.
		total_players_view.setText(String.valueOf(active_players));
		total_infections_view.setText(String.valueOf(total_infections));
	}

	@Override
	public void handleUserInfectionCount(int weekly_infections,
			int total_infections) {
		
		// Called both by the stats request and directly with cached values from onCreate and
		// onResume.
		user_weekly_infections_view.setText(String.valueOf(weekly_infections));
		user_overall_infections_view.setText(String.valueOf(total_infections));
		
	}

	/**
	 * Leaderboard results are not shown on this screen, so the callback does nothing.
	 */
	@Override
	public void handleLeaderboard(String type, org.json.JSONObject leaders) {
		
	}


}
