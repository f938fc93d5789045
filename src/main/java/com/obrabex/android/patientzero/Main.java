/*
 * Runs the main screen of a location-based infection game: three tabs, position tracking and two
 * background loops that talk to the game server. onCreate loads settings and account fields, then
 * starts two loops. One fetches your spread totals and the closest player every 20 seconds. The
 * other fetches your carried viruses every 60 seconds and sends infect requests for nearby players
 * in range. Each location update is compared with the last accepted position in the hidden
 * preferences: a jump above one degree within ten minutes sets the cheating flag, otherwise the
 * position is posted and becomes the new baseline. Loops and main thread share instance fields,
 * and flags prevent overlapping posts and stop the loops after cancel.
 */
package com.obrabex.android.patientzero;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location updates, tab switches and taps on the six slot images itself, so the same
 * instance is passed as the listener in onResume, createui and setOnClickListener. Extending
 * ActivityGroup supplies the local activity manager that lets the Home tab embed a whole activity.
 */
public class Main extends ActivityGroup implements LocationListener, TabHost.OnTabChangeListener, View.OnClickListener {
	
	/**
	 * Holds three tabs. Index 0 embeds the live map activity, index 1 shows the carrier slots from
	 * the layout, and index 2 only acts as a launcher for the infection map (see onTabChanged).
	 */
	TabHost tabHost;
	/**
	 * Of these, tvClosestplayer, tvYourtotal and tvYourtotaloverall are bound in createui. They
	 * are written only inside runnables posted with runOnUiThread, because the loops that produce
	 * their values run on pool threads.
	 */
	TextView tvDatabasestats, tvTotalplayers, tvTotalactiveplayers, tvTotalinfections, tvLat, tvLng, tvProvider, 
	tvAccuracy, tvPlayername, tvVirusname, tvInfectionname1, tvInfectionname2, tvInfectionname3, tvInfectionname4, tvInfectionname5, 
	tvInfectionslot1, tvInfectionslot2, tvInfectionslot3, tvInfectionslot4, tvInfectionslot5, tvInfectiontype1, tvInfectiontype2, 
	tvInfectiontype3, tvInfectiontype4, tvInfectiontype5, tvYourtotal, tvYourtotaloverall, tvClosestplayer, tvClosestplayerstatic, tvYourtotalstatic, tvInfectionlist, tvLocationstats, txt1;
	/**
	 * lat, like lng below, holds the latest position as the decimal text from Double.toString.
	 * That text is sent unchanged as a form field and parsed back to a float when the position is
	 * saved as the movement baseline. provider names the source of the last update and is kept for
	 * logging.
	 */
	String virusname, playername, virustype, lat, provider;
	/**
	 * cleandist is the server-reported distance of the host being examined in the current
	 * infection pass. dblclosestplayerdist is the parsed closest-player distance, multiplied by
	 * 1.609 when metric units are on.
	 */
	Double cleandist, dblclosestplayerdist;
	/**
	 * pzinfectionradius is set once in onCreate from the saved virus type: 10 for Common Cold, 5
	 * for Influenza, 2 for Measles; for any other value it stays unset. intclosestplayerdist is
	 * the rounded closest-player distance that picks the wording in sendclosestplayertoui.
	 */
	Integer intclosestplayerdist, totalinfections1, totalinfections3, totalinfections4, pzinfectionradius, screenheight, screenwidth;
	/**
	 * Scratch state of the infection loop for one host at a time. The clean fields copy the host's
	 * name and five slot names, and the five target fields name the server columns of the slot
	 * chosen for the next infect request. Each placement assigns all five target fields together,
	 * so they always describe the same slot number.
	 */
	String cleantargetslot, cleanusername, cleanslot1, cleanslot2, cleanslot3, cleanslot4, cleanslot5, targetpzvirus, targetlatslot, targetlngslot, targettimeslot, targettypeslot;
	/**
	 * Recreated on every onResume and shut down in onStop, so speak calls from the loops reach
	 * whichever engine is current.
	 */
	TextToSpeech tts;
	/**
	 * Index 0 is spoken when your spread total grows; index 1 is joined with the infected player's
	 * name.
	 */
	static final String[] talkies = {
		"Your virus has spread", "You have infected "	
	};
	/**
	 * The wake lock is created in onCreate and held only while resumed, and only when the wakelock
	 * setting was on at creation.
	 */
	PowerManager pm;
	PowerManager.WakeLock wl;
	ImageView ivLogostripfront, ivSlot1, ivSlot2, ivSlot3, ivSlot4, ivSlot5, ivSlot6;
	Button bShowmap;
	Double screenwidthD, screenheightD;
	LocationManager lm;
	/**
	 * Last accepted position, read from the hidden preferences at each location update. 9999 is
	 * the value returned when no position has been saved yet, and it makes the movement check be
	 * skipped.
	 */
	float oldlat, oldlng;
	/**
	 * Milliseconds from System.currentTimeMillis. The old value comes from the hidden preferences
	 * with a default of 1, and the difference between the two is compared with ten minutes in
	 * onLocationChanged.
	 */
	long newlocationtimestamp, oldlocationtimestamp;
	double newlat,newlng;
	/**
	 * Name of the private preferences file holding the account fields, slot names, welcome flag
	 * and last positions. The notification, unit and GPS choices live in the default shared
	 * preferences instead.
	 */
	public static final String PREFS_NAME = "hiddenprefs";
	String appversion, closestplayertype, closestplayertype2;
	/**
	 * spreadtalkok starts false and is set after the first totals update, so the first totals
	 * fetched after launch never trigger the spread vibration or speech. cheating is set by each
	 * location update's movement check and blocks the closest-player and infection requests while
	 * true.
	 */
	Boolean welcomeshown = false, hasgps = false, usegps = true, spreadtalkok = false, spreadtalkpref = false, spreadvibpref = false, infecttalkpref = false, infectvibpref = false, wakelockpref = false, usemetric = false, cheating = false;
	Float rawaccuracy;
	Integer intaccuracy, currenttab = 0;
	/**
	 * lat and lng stay null until the first location update; onTabChanged uses a null lat to
	 * refuse opening the infection map.
	 */
	String totalactiveplayers = null, closestplayername = null, leaders, closestplayerdist = null, totalplayers, lng = null;
	/**
	 * Filled by the database statistics task; totalinfections is their sum, shown in the
	 * statistics dialog.
	 */
	Integer totalinfections2 = null, totalinfections5 = null, totalinfections = null;
	ProgressDialog progressgetdbstats, progressgetleaderboard;	
	JSONObject json_sbstatsdata;
	/**
	 * locationlock is true while a location post is running. databaselooplock and
	 * infectionlooplock end their loops once set, either by the cancel callbacks or by the loops
	 * themselves. locationknown becomes true at the first accepted position and, together with
	 * cheating, gates the location-based requests of both loops.
	 */
	Boolean locationlock = false, databaseupdatelock = false, databaselooplock = false, locationknown = false, infectionlooplock = false, signoutok = false, showleader = false;
	/**
	 * An AsyncTask instance can execute only once, so each loop is created with the activity,
	 * started once in onCreate and cancelled in onDestroy.
	 */
	databasestatsloop taskdbloop = new databasestatsloop();
	infectionloop taskinfection = new infectionloop();
	/**
	 * The dialog values keep the text ERROR when the saved virus type matches none of the three
	 * known names.
	 */
	String sourceusername = null, infectdistancefordialog = "ERROR", hoursdialog = "ERROR";
	/**
	 * oldtotal keeps the previous pass's yourtotal so the UI update can tell whether the spread
	 * count went up.
	 */
	Integer yourtotal = 0, yourtotaloverall = 0, oldtotal = 0;
	/**
	 * Slot names start as EMPTY, the same text the code compares against for a free slot in both
	 * the player's and the hosts' records. Before the first server reply every slot therefore
	 * counts as free and PZfulls comes out as zero.
	 */
	String slotname1 = "EMPTY", slotname2 = "EMPTY", slotname3 = "EMPTY", slotname4 = "EMPTY", slotname5 = "EMPTY";
	String slottype1 = "EMPTY", slottype2 = "EMPTY", slottype3 = "EMPTY", slottype4 = "EMPTY", slottype5 = "EMPTY";
	/**
	 * Infection ranges of the five carried viruses. The infection loop derives them from the slot
	 * types and compares them with a host's distance before spreading a carried virus.
	 */
	Integer slotdist1 = null, slotdist2 = null, slotdist3 = null, slotdist4 = null, slotdist5 = null;
	/**
	 * Reported position of the host being infected; it is sent with each infect request as the
	 * place of that infection.
	 */
	String hostcurrentlat = null, hostcurrentlng = null;
		
	/**
	 * Runs once per activity instance. It prepares the wake lock, warns when no location service
	 * is on, records the screen size, loads settings and account fields, sets the infection
	 * radius, builds the tabs and finally starts both loops. The loops are started last so the
	 * radius and account fields they read are already set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the title bar is removed
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		Log.d("main", "CREATE");
		
		pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
		// A screen-dim wake lock keeps the screen on at low brightness while held; it is acquired
		// in onResume and released in onPause only when the wakelock setting is on.
		wl=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "wakelock");
		//held from resume to pause; one release frees it, so the one at destroy is harmless
		wl.setReferenceCounted(false);
		lm=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With neither provider enabled no location update can arrive. The alert offers the
        // location settings screen or finishing the activity.
        if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            createGpsDisabledAlert();
        }
        
        //getscreendimensions
        Log.d("main","Getting screen dimensions");
        // Screen width and height in pixels are stored in screenwidth and screenheight and logged.
        Display display = getWindowManager().getDefaultDisplay(); 
        screenwidth = display.getWidth();
        screenheight = display.getHeight();
        Log.i("main","Screen width: " + screenwidth);
        Log.i("main", "Screen height: " +  screenheight);

		
		// Defaults apply when a setting was never saved: spread vibration on, GPS use on, imperial
		// units, and speech, infection vibration, wake lock and leaderboard all off.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		spreadtalkpref = settings.getBoolean("spread talk", false);
		spreadvibpref = settings.getBoolean("spread vibrate",true);
		infecttalkpref = settings.getBoolean("infect talk", false);
		infectvibpref = settings.getBoolean("infect vibrate", false);
		wakelockpref = settings.getBoolean("wakelock", false);
				showleader = settings.getBoolean("showleaderboard", false);
				usegps = settings.getBoolean("usegps", true);
				usemetric = settings.getBoolean("units", false);
				// With GPS turned off in the settings, only the network provider is requested in
				// onResume. A disabled network provider alone then leaves no source of positions
				// and raises the same alert.
				if (usegps == false){
					if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						createGpsDisabledAlert();
					}
				}
		
		
		
		// The hidden preferences supply the version text used in every request's user agent, plus
		// the player name, virus name, virus type and whether the welcome guide was already shown.
		// Account fields never saved are read as null.
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		appversion = preferences.getString("APPVERSION","unknown");
		
		playername = preferences.getString("PLAYER_NAME", null);
		virusname = preferences.getString("VIRUS_NAME", null);
		virustype = preferences.getString("VIRUS_TYPE",null);
		welcomeshown = preferences.getBoolean("welcomeshown", false);
		
		// The radius values match the ones the slot 1 dialog presents as miles. The infection loop
		// compares them with each nearby host's reported distance. For example, a host at 4 is
		// reached by Common Cold at 10 and Influenza at 5, but not by Measles at 2.
		if ("Common Cold".equals(virustype)){
			pzinfectionradius = 10;
		}
		if ("Influenza".equals(virustype)){
			pzinfectionradius = 5;
		}
		if ("Measles".equals(virustype)){
			pzinfectionradius = 2;
		}

		// Shown before the tabs are built; it appears only while welcomeshown is false, see
		// welcomemessage.
		welcomemessage();
		
        createui();
        // With the leaderboard option on, the Leaderboard activity starts over this one right
        // after the tabs are set up; the loops are still started below.
        if (showleader == true){
        	Intent startleader = new Intent(Main.this, Leaderboard.class);
        	startActivity(startleader);	
        }
        
        // Both loops never finish on their own, so they run on the thread pool executor. There
        // they neither wait for each other nor occupy the serial executor that the location posts
        // use through execute.
        taskdbloop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        taskinfection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Shows the quick start guide once and records welcomeshown as true right away, so it is not
	 * shown again at the next launch even if the dialog is closed without reading.
	 */
	private void welcomemessage(){
		   if (welcomeshown == false){
			PopIt("Quick Start Guide", "Welcome to Patient Zero!\n\nHow do I infect someone?\n\nEach player can be a carrier of up to six viruses, including their own. If another player comes within your infection range, and has room for another virus, they'll be infected.\nREMEMBER: Your virus will eventually expire in their host!!\n\nHow do I see where my virus has spread?\n\nTap on the Infection Map tab to see places your virus infected other players.\n\nAdditional tips:\n\nUse the Carrier Status tab to see what you are infected with. Tap viruses in there for more information.\n\nYou can prevent your device from going to sleep in the settings menu. Let the game run during your commute to hopefully infect a few more players!\n\nThe orange circle on the live map represents how far your virus is capable of infecting others.\n\nYou can be alerted of infection activity using text to speech as well as vibration. Check the notification options in the settings.\n\nNobody nearby to infect? Tell a friend to install Patient Zero and invite them over. Infecting your friends with viruses can only strengthen the bond of your friendship!");
			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor prefsEditor = preferences.edit();
		    prefsEditor.putBoolean("welcomeshown", true);
		   prefsEditor.commit();}
	}
	/**
	 * Builds the tab bar and binds the carrier status views. setup is given the local activity
	 * manager because the Home tab's content is an intent, which TabHost can only host through
	 * that manager. The Infection Map tab's content is a plain view; selecting it starts a
	 * separate activity from onTabChanged.
	 */
	private void createui(){
        //set up tabs
		tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup(this.getLocalActivityManager());
        // The Home tab shows the live map activity inside this window through the local activity
        // manager.
        TabHost.TabSpec spec1 = tabHost.newTabSpec("Tab 1");
        Intent mapliveintent = new Intent(this, MapsActivityLive.class);
        spec1.setContent(mapliveintent);
        spec1.setIndicator("Home", getResources().getDrawable(R.drawable.ic_tab_home));

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Tab 2");
        spec2.setIndicator("Carrier Status", getResources().getDrawable(R.drawable.ic_tab_carrier));
        spec2.setContent(R.id.tab2);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("Tab 3");
        Intent map = new Intent(this, MapsActivity.class);
        spec3.setIndicator("Infection Map", getResources().getDrawable(R.drawable.ic_tab_map));
        spec3.setContent(R.id.tab3);
        tabHost.addTab(spec1);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);
        tabHost.setOnTabChangedListener(this);
        // Unselected tabs get a dark grey #333333 background with white titles, and the current
        // tab gets #aaaaaa with a black title. onTabChanged repeats the same colouring on each
        // switch.
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) 
		{ 
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#333333"));// unselected 
		} 
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) 
		{ 
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
	        tv.setTextColor(Color.WHITE);
		}
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#aaaaaa")); // selected 
        TextView tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title); //for Selected Tab 
        tv.setTextColor(Color.BLACK); 
        
        // currenttab is 0, so Home is shown first; onTabChanged returns to this same index
        // whenever the Infection Map tab is picked.
        tabHost.setCurrentTab(currenttab);
		
		tvClosestplayer = (TextView) findViewById(R.id.tvClosestplayer);
		tvYourtotal = (TextView) findViewById(R.id.tvYourtotal);
	    tvYourtotaloverall = (TextView) findViewById(R.id.tvYourtotaloverall);
	    // ivSlot1 shows your own virus, and ivSlot2 to ivSlot6 show carried slots one to five,
	    // filled by sendinfectionupdatestoui.
	    ivSlot1 = (ImageView) findViewById(R.id.ivSlot1);
	    ivSlot2 = (ImageView) findViewById(R.id.ivSlot2);
	    ivSlot3 = (ImageView) findViewById(R.id.ivSlot3);
	    ivSlot4 = (ImageView) findViewById(R.id.ivSlot4);
	    ivSlot5 = (ImageView) findViewById(R.id.ivSlot5);
	    ivSlot6 = (ImageView) findViewById(R.id.ivSlot6);
	    	//barf if not set

	    if (virustype != null){
	    	// ivSlot1 gets the image of your own virus type. An unknown type leaves the layout's
	    	// image, and an unset type produces a dialog pointing to the account menu.
	    	if (virustype.equals("Common Cold")) {
	    		ivSlot1.setImageResource(R.drawable.coldimage);
	    	} else if (virustype.equals("Influenza")) { 
	    		ivSlot1.setImageResource(R.drawable.influenzaimage);
	    	}
	    	else if (virustype.equals("Measles")) { 
	    		ivSlot1.setImageResource(R.drawable.measlesimage);
	    	}
	    } else {
			PopIt("Possible problem", "No virus type selection detected. Try going to menu >> your account and verifying your virus type selection choice.");
	    }
	    
	    // All six slot images share onClick, which tells them apart by view id.
	    ivSlot1.setOnClickListener(this);
	    ivSlot2.setOnClickListener(this);
	    ivSlot3.setOnClickListener(this);
	    ivSlot4.setOnClickListener(this);
	    ivSlot5.setOnClickListener(this);
	    ivSlot6.setOnClickListener(this);
	}
	/**
	 * Each resume creates a new speech engine, optionally acquires the wake lock, and registers
	 * for location updates.
	 */
	@Override
	protected void onResume() {
	Log.d("main", "RESUMED");
	if (tts != null) tts.shutdown(); //a pause without a stop leaves the last engine running
	tts = new TextToSpeech(Main.this,
		      new TextToSpeech.OnInitListener() {
		      @Override
		      public void onInit(int status) {
		         // The language is set to the device locale only when initialisation did not
		         // report ERROR.
		         if (status != TextToSpeech.ERROR) {
		            tts.setLanguage(Locale.getDefault());
		         }
		      }
		   });
	// Acquired only if the setting was on at onCreate; onPause releases under the same condition.
	if(wakelockpref) {wl.acquire();};
	// getProviders with true lists enabled providers only. hasgps is reset before the scan so a
	// GPS receiver turned off since the last resume is not requested.
	List<String> locProvs = lm.getProviders(true);
	if (locProvs != null) {
		hasgps = false;
	    for (String s : locProvs) {
	        if (s.equals("gps")) {
	            hasgps = true;
	            break;
	        }                       
	    }
	} 
	// GPS is requested only when the setting allows it and the provider is enabled, with at least
	// 30 seconds and 300 metres between updates.
	if ((usegps == true) && (hasgps == true)){
	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 300, Main.this);
	}
	// The network provider is always requested, at least 5 seconds and 1 metre apart. Both
	// providers call onLocationChanged on the main thread, since they were registered from it.
	lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, Main.this);
	super.onResume();
}
	@Override
	protected void onPause() {
		Log.d("main", "PAUSED");
		if(wakelockpref) {wl.release();};
		super.onPause();
	}
	/**
	 * Called from the database loop after it computes intclosestplayerdist; the units setting is
	 * read again here and the label is written on the main thread. In imperial mode 0 gives the
	 * less-than-a-mile text, 1 the about-a-mile text, and any other value its number of miles. The
	 * metric branch uses 2 as its about-a-km boundary instead.
	 */
	public void sendclosestplayertoui() {
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		usemetric = settings.getBoolean("units", false);
    	runOnUiThread(new Runnable() {
		    public void run() {
		    	if (usemetric == false){

			       try{
			       // Worked example: a reported 0.4 rounds to 0 and gives the less-than text, 1.4
			       // rounds to 1 and gives the about text, and 2.6 rounds to 3 and gives 3 miles.
			       if (intclosestplayerdist < 1) {
			    	   tvClosestplayer.setText("The closest player, " + closestplayername + ", is less than a mile away and using " + closestplayertype2 + ".");
			       }
			       else if (intclosestplayerdist == 1) {
			    	   tvClosestplayer.setText("The closest player, " + closestplayername + ", is about a mile away and using " + closestplayertype2 + ".");
			       }
			       else {
			    	   tvClosestplayer.setText("The closest player, " + closestplayername + ", is " + intclosestplayerdist + " miles away and using " + closestplayertype2 + ".");
			       }
			       	}
					
					 catch(Error e){
				 	       Log.e("databaseupdate","Error during close player update UI: " + e);
				        }
		    	
		    	}
		    	else {
		    	       try{
		    		       // The metric value was already multiplied by 1.609 in the database
		    		       // loop. So 0.9 becomes 1.448, rounds to 1 and gives less than a km; 1.2
		    		       // becomes 1.931, rounds to 2 and gives about a km; 3.2 becomes 5.149
		    		       // and gives 5 kms.
		    		       if (intclosestplayerdist < 2) {
		    		    	   tvClosestplayer.setText("The closest player, " + closestplayername + ", is less than a km away and using " + closestplayertype2 + ".");
		    		       }
		    		       else if (intclosestplayerdist == 2) {
		    		    	   tvClosestplayer.setText("The closest player, " + closestplayername + ", is about a km away and using " + closestplayertype2 + ".");
		    		       }
		    		       else {
		    		    	   tvClosestplayer.setText("The closest player, " + closestplayername + ", is " + intclosestplayerdist + " kms away and using " + closestplayertype2 + ".");
		    		       }
		    		}
					
					 catch(Error e){
				 	       Log.e("databaseupdate","Error during close player update UI: " + e);
				        }
		    		}
			
					 }
    	});}
	/**
	 * Stops speech and location updates whenever the activity leaves the screen, and onResume
	 * registers both again. The background loops keep running, using the last known lat and lng.
	 */
	@Override
	protected void onStop() {
	Log.d("main", "STOPPED");
	// tts is null only before the first onResume.
	if (tts != null){
		tts.stop();
		tts.shutdown();
	}
	Log.d("main", "Shutting down location manager");
	// Removing this listener stops both providers registered in onResume.
	lm.removeUpdates(Main.this);
	super.onStop();
}
	/**
	 * cancel with true interrupts the loop threads, which cuts their sleeps short, and each loop
	 * stops at its next cancel check. The current-position keys are cleared. OLDLAT, OLDLNG and
	 * OLDLOCTIME stay saved, so the movement check still applies at the next launch.
	 */
	@Override
	protected void onDestroy() {
		Log.d("main", "DESTROYED");
		Log.d("main", "Cancelling loops");
		if(wakelockpref) {wl.release();};
		taskinfection.cancel(true);
		taskdbloop.cancel(true);
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putString("CURRENTLAT", null);
		prefsEditor.putString("CURRENTLNG", null);
		prefsEditor.commit();
		super.onDestroy();
	}
	/**
	 * Handles each location update on the main thread. It stores the new position in lat and lng
	 * and compares it with the last accepted one from the hidden preferences. It then either flags
	 * the move and posts nothing, or clears the flag and starts a location post unless one is
	 * already running. The baseline advances only when a post completes, in
	 * updatelocationasync.onPostExecute.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.v("locationmanager", "Location Changed");
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		//oldlat, used to compare and get distance to determine teleporter
		 oldlat = preferences.getFloat("OLDLAT", 9999);
		 oldlng = preferences.getFloat("OLDLNG", 9999);
		 oldlocationtimestamp = preferences.getLong("OLDLOCTIME", 1);
		    // lat and lng are overwritten before the check runs, so after a flagged move they hold
		    // the rejected position; the cheating flag is what keeps the loops from sending it.
		    lat = Double.toString((location.getLatitude()));
		    lng = Double.toString((location.getLongitude()));
		    newlat =(location.getLatitude());
		    newlng =(location.getLongitude());
		    newlocationtimestamp = System.currentTimeMillis();
	        Log.d("locationmanager", "current timestamp: " + newlocationtimestamp);
                Log.d("locationmanager", "oldlat: " + oldlat);
				Log.d("locationmanager", "oldlng: " + oldlng);
				Log.d("locationmanager", "Getting accuracy and provider for UI");
                // Provider and accuracy are only logged; the accuracy in metres is rounded to the
                // nearest whole number.
                provider = location.getProvider();
                rawaccuracy = location.getAccuracy();
                intaccuracy = Math.round(rawaccuracy);
				Log.i("locationmanager", "provider: " + provider);
				Log.i("locationmanager", "float accuracy: " + rawaccuracy);
				Log.i("locationmanager", "int accuracy: " + intaccuracy);
				

				//set locationknown to true so we know we can execute auto infections
		        Log.d("locationmanager", "Current location converted to strings");
		        // 9999 means nothing was saved yet, so the very first position skips the check.
		        if (oldlat != 9999){
		        	Log.d("locationmanager", "CHEAT PROTECTION RUNNING");
		        	// Absolute values are compared, so only the size of each coordinate counts:
		        	// moving from latitude -0.5 to 0.5 gives a difference of 0.
		        	newlat = Math.abs(newlat);
		        	newlng = Math.abs(newlng);
		        	oldlat = Math.abs(oldlat);
		        	oldlng = Math.abs(oldlng);
		        	Log.d("locationmanager","Cheat variables: " + "newlat: " + newlat + " " + "newlng: " + newlng + " " + "oldlat: " + oldlat + " " + "oldlng: " + oldlng + " " + "Old time: " + oldlocationtimestamp + " " + "New time: " + newlocationtimestamp);
		        	// A latitude change above one degree within 600000 ms, ten minutes, is
		        	// rejected. Example: a baseline of 51.5 saved five minutes ago and a new 53.0
		        	// differ by 1.5, so the update is flagged and not posted. The baseline does
		        	// not move, so later positions are still measured against 51.5 until ten
		        	// minutes from its time have passed.
		        	if ((Math.abs(newlat-oldlat)>1)&&((newlocationtimestamp - oldlocationtimestamp)<600000)){
		        		PopIt("Suspicious Movement Detected", "Your location change was not registered on the server due to unusually fast movement. If you believe this to be an error please contact support@game-help.example");
				        Log.d("locationmanager", "CHEATING DETECTED!!");
				        cheating = true;
		        	}
		        	else if ((Math.abs(newlng-oldlng)>1)&&((newlocationtimestamp - oldlocationtimestamp)<600000)){
		        		PopIt("Suspicious Movement Detected", "Your location change was not registered on the server due to unusually fast movement. If you believe this to be an error please contact support@game-help.example");
				        Log.d("locationmanager", "CHEATING DETECTED!!");
				        cheating = true;
		        	}
		        	else {
		        		// An accepted position clears any earlier flag, which re-enables the
		        		// closest-player and infection requests in both loops.
		        		cheating = false;
		        		
						//asynctask to send location to server, and populate log
						Log.d("locationmanager", "Checking for locks");
						locationknown = true;
						// Only one post runs at a time. A position that arrives during a post is
						// kept in lat and lng but not sent on its own; the next update after the
						// post finishes is sent.
						if (locationlock == false) {
							Log.i("locationmanager", "No locks detected - Starting async for update");
							updatelocationasync task = new updatelocationasync();
							// A new task is needed per post because a task runs only once. execute
							// uses the serial executor, which the two loops leave free because
							// they run on the thread pool.
							task.execute();
							
						}
						else {
							Log.w("locationmanager", "Unable to update location due to lock");
							Log.w("locationmanager", "Lock status: ");
							Log.w("locationmanager", "Previous location update still in progress: " + locationlock);
						}					
		        	}
		        }
		        else {
        			// With no saved baseline the position is accepted directly and follows the
        			// same path as an accepted move.
        			cheating = false;
					//asynctask to send location to server, and populate log
					Log.d("locationmanager", "Checking for locks");
					locationknown = true;
					if (locationlock == false) {
						Log.i("locationmanager", "No locks detected - Starting async for update");
						updatelocationasync task = new updatelocationasync();
						task.execute();
					}
					else {
						Log.w("locationmanager", "Unable to update location due to lock");
						Log.w("locationmanager", "Lock status: ");
						Log.w("locationmanager", "Previous location update still in progress: " + locationlock);
					}					
		
		        }
	}
	/**
	 * The status and provider callbacks are required by LocationListener and do nothing; enabled
	 * providers are only looked at again in onResume.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status changed handler
	}
	@Override
	public void onProviderEnabled(String provider) {
		// Enabled handler
	}
	@Override
	public void onProviderDisabled(String provider) {
		// Disabled handler
	}
	/**
	 * Recolours all tabs, then treats the Infection Map tab as a button. With a known location it
	 * starts MapsActivity, otherwise it shows a toast. Either way it switches back to Home, and
	 * that switch calls this listener again, which recolours with Home highlighted.
	 */
	public void onTabChanged(String tabId) {
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) 
		{ 
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#333333"));// unselected 
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
			tv.setTextColor(Color.WHITE); 
		} 
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#aaaaaa")); // selected 
		TextView tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title); //for Selected Tab 
		tv.setTextColor(Color.BLACK); 
		// Index 2 is the Infection Map tab; picking index 1, Carrier Status, only recolours.
		if (tabHost.getCurrentTab() == 2){
			if (lat != null) {

			Intent testmap = new Intent(Main.this, MapsActivity.class);
            // With CLEAR_TOP, if a map activity already sits in this task, the activities above it
            // are closed and that one is brought forward, so repeated taps don't pile up copies.
            testmap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(testmap);
			}	
			else {
				Context context = getApplicationContext();
				CharSequence text = "Please wait until your location is determined before using this feature.";
				
				int duration = Toast.LENGTH_LONG;
				
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
			tabHost.setCurrentTab(0);
		}
	}
	/**
	 * Posts a runnable that maps slot types 1 to 5 onto images ivSlot2 to ivSlot6, then saves the
	 * slot names as SLOT1 to SLOT5 in the hidden preferences. A type other than the three viruses
	 * and NONE, such as the initial EMPTY, leaves that image unchanged.
	 */
	public void sendinfectionupdatestoui() {		
		Log.i("infectionupdate", "Display updated infections");
    	runOnUiThread(new Runnable() {
    		public void run() {
    			try{ 
	    		if (slottype1.equals("Common Cold")) {
	    			ivSlot2.setImageResource(R.drawable.coldimage);
	    		}
	    		else if (slottype1.equals("Influenza")) {
	    			ivSlot2.setImageResource(R.drawable.influenzaimage);
	    		}
	    		else if (slottype1.equals("Measles")) {
	    			ivSlot2.setImageResource(R.drawable.measlesimage);
	    		}
	    		else if (slottype1.equals("NONE")) {
	    			ivSlot2.setImageResource(R.drawable.emptyslot);
	    		}
	    		
	    		if (slottype2.equals("Common Cold")) { 
	    			ivSlot3.setImageResource(R.drawable.coldimage);
	    		}
	    		else if (slottype2.equals("Influenza")) {
	    			ivSlot3.setImageResource(R.drawable.influenzaimage);
	    		}
	    		else if (slottype2.equals("Measles")) {
	    			ivSlot3.setImageResource(R.drawable.measlesimage);
	    		}
	    		else if (slottype2.equals("NONE")) {
	    			ivSlot3.setImageResource(R.drawable.emptyslot);
	    		}
	    		
	    		if (slottype3.equals("Common Cold")) {
	    			ivSlot4.setImageResource(R.drawable.coldimage);
	    		} 
	    		else if (slottype3.equals("Influenza")) {
	    			ivSlot4.setImageResource(R.drawable.influenzaimage);
	    		}
	    		else if (slottype3.equals("Measles")) {
	    			ivSlot4.setImageResource(R.drawable.measlesimage);
	    		}
	    		else if (slottype3.equals("NONE")) {
	    			ivSlot4.setImageResource(R.drawable.emptyslot);
	    		}
	    		
	    		if (slottype4.equals("Common Cold")) {
	    			ivSlot5.setImageResource(R.drawable.coldimage);
	    		}
	    		else if (slottype4.equals("Influenza")) {
	    			ivSlot5.setImageResource(R.drawable.influenzaimage);
	    		}
	    		else if (slottype4.equals("Measles")) {
	    			ivSlot5.setImageResource(R.drawable.measlesimage);
	    		}
	    		else if (slottype4.equals("NONE")) {
	    			ivSlot5.setImageResource(R.drawable.emptyslot);
	    		}
	    		
	    		if (slottype5.equals("Common Cold")) {
	    			ivSlot6.setImageResource(R.drawable.coldimage);
	    		} 
	    		else if (slottype5.equals("Influenza")) {
	    			ivSlot6.setImageResource(R.drawable.influenzaimage);
	    		}
	    		else if (slottype5.equals("Measles")) {
	    			ivSlot6.setImageResource(R.drawable.measlesimage);
	    		}
	    		else if (slottype5.equals("NONE")) {
	    			ivSlot6.setImageResource(R.drawable.emptyslot);
	    		}}catch (Error e){
	    			Log.e("main", "Error setting infection images: " + e);
	    		}
	    		
	    		// The names are saved after the images and outside the image try block, so they
	    		// are stored even if setting an image threw.
	    		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor prefsEditor = preferences.edit();
				prefsEditor.putString("SLOT1", slotname1);
				prefsEditor.putString("SLOT2", slotname2);
				prefsEditor.putString("SLOT3", slotname3);
				prefsEditor.putString("SLOT4", slotname4);
				prefsEditor.putString("SLOT5", slotname5);
				prefsEditor.commit();
    		}
    	}
    	);}
	//goes on oncreate
	private void createGpsDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("No location service was detected! Please enable either GPS, network location or both. You can prevent Patient Zero from using your GPS in the game settings if you prefer network location.")
		.setCancelable(false)
		.setPositiveButton("Open Settings",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        	showGpsOptions();
		        }
		});
		builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Main.this.finish();
				dialog.cancel();
			}
		});
		AlertDialog gpsDisabledAlert = builder.create();
		gpsDisabledAlert.show();
		}
	private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}
	/**
	 * Re-reads the units setting on each tap. Slot 1 describes your own virus's range and
	 * lifetime: Common Cold 10 miles or 16 km and 24 hours, Influenza 5 or 8 and 48 hours, Measles
	 * 2 or 3.2 and 72 hours. The other slots show the carried virus's name and type, or the
	 * capacity message when the name is EMPTY.
	 */
	@Override
	public void onClick(View v) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		usemetric = settings.getBoolean("units", false);
		switch(v.getId()){
		case R.id.ivSlot1:
			if (usemetric == false) { 
				if (virustype.equals("Common Cold")){
					infectdistancefordialog = "10";
					hoursdialog = "24";
				}
				else if (virustype.equals("Influenza")){
					infectdistancefordialog = "5";
					hoursdialog = "48";
				}
				else if (virustype.equals("Measles")){
					infectdistancefordialog = "2";
					hoursdialog = "72";
				}
			PopIt(virustype, "This is your own virus. It can infect players " + infectdistancefordialog + " miles away and live in a host for " + hoursdialog + " hours.");
			} else {
				// The kilometre figures are the mile ranges times 1.6, for example 2 times 1.6
				// gives 3.2.
				if (virustype.equals("Common Cold")){
					infectdistancefordialog = "16";
					hoursdialog = "24";
				}
				else if (virustype.equals("Influenza")){
					infectdistancefordialog = "8";
					hoursdialog = "48";
				}
				else if (virustype.equals("Measles")){
					infectdistancefordialog = "3.2";
					hoursdialog = "72";
				}
			PopIt(virustype, "This is your own virus. It can infect players " + infectdistancefordialog + " kilometers away and live in a host for " + hoursdialog + " hours.");
			}
			break;
		case R.id.ivSlot2:
			// ivSlot2 to ivSlot6 read slotname1 to slotname5 and slottype1 to slottype5, the
			// values from the last infection pass.
			if (slotname1.equals("EMPTY")){
				PopIt("Empty", "You can be a carrier of up to five additional viruses besides your own.");
			}
			else {
			PopIt("Contracted Virus", "You are infected by " + slotname1 + " which is a type of " + slottype1 + ".");
			}
			break;
		case R.id.ivSlot3:
			if (slotname2.equals("EMPTY")){
				PopIt("Empty", "You can be a carrier of up to five additional viruses besides your own.");
			}
			else {
			PopIt("Contracted Virus", "You are infected by " + slotname2 + " which is a type of " + slottype2 + ".");
			}
			break;
		case R.id.ivSlot4:
			if (slotname3.equals("EMPTY")){
				PopIt("Empty", "You can be a carrier of up to five additional viruses besides your own.");
			}
			else {
			PopIt("Contracted Virus", "You are infected by " + slotname3 + " which is a type of " + slottype3 + ".");
			}
			break;
		case R.id.ivSlot5:
			if (slotname4.equals("EMPTY")){
				PopIt("Empty", "You can be a carrier of up to five additional viruses besides your own.");
			}
			else {
			PopIt("Contracted Virus", "You are infected by " + slotname4 + " which is a type of " + slottype4 + ".");
			}
			break;
		case R.id.ivSlot6:
			if (slotname5.equals("EMPTY")){
				PopIt("Empty", "You can be a carrier of up to five additional viruses besides your own.");
			}
			else {
			PopIt("Contracted Virus", "You are infected by " + slotname5 + " which is a type of " + slottype5 + ".");
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Shows a dialog with a single Close button. It uses this activity as context, so it has to
	 * run on the main thread while the activity's window exists; every caller in this class runs
	 * on the main thread.
	 */
	public void PopIt(String title, String message){
	    final Context con;
	    con = this;
	    new AlertDialog.Builder(con)
	    .setTitle(title)
	    .setMessage(message)
	    .setPositiveButton ("Close", new DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int id){
	    		try{
					// A failed dismiss is ignored.
					dialog.dismiss();
	    		}catch(Exception e) {
	    		}	
	    	}
	    	})
	    .show();

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	/**
	 * Account opens AccountManagement, and database stats starts a fresh task each time because a
	 * task runs only once. Other items return false, leaving them to default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuAccount:
			startActivity(new Intent(Main.this, AccountManagement.class));
			return true;
		case R.id.menuDbstats:
			new getdbstats().execute();
			return true;
		}
		return false;
	}
	/**
	 * Fetches global player and infection counts once and shows them in a dialog. Results travel
	 * through the fields totalplayers, totalactiveplayers and totalinfections1 to
	 * totalinfections5, which keep their values between runs.
	 */
	private class getdbstats extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// publishProgress from here queues onProgressUpdate on the main thread ahead of the
			// later onPostExecute message, so the progress dialog exists by the time it is
			// dismissed.
			publishProgress();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissing inside try keeps a dialog that is absent or detached from stopping the
			// result display.
			try {
				progressgetdbstats.dismiss();
				progressgetdbstats = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A non-null totalinfections1 means the third entry parsed in this or an earlier run.
			// If a later count is still null, unboxing it throws; the catch leaves totalinfections
			// at its previous value, and the dialog still opens.
			if (totalinfections1 != null) {
				try {
					totalinfections = totalinfections1 + totalinfections2 + totalinfections3 + totalinfections4 + totalinfections5;
				} catch (Exception e) {
					e.printStackTrace();
				}
				PopIt("Database Statistics", "Total Players: " + totalplayers + "\nTotal playing now: " + totalactiveplayers + "\nTotal active infections: " + totalinfections);
			}
			else {
				PopIt("Error", "Database statistics failed to load. Please try agian.");
			}
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			// Stored in a field so onPostExecute can dismiss it.
			progressgetdbstats = ProgressDialog.show(Main.this, "", "Loading database statistics");
			super.onProgressUpdate(values);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Each run builds its own client with 5 second connect and read timeouts and sends the
			// version text in the user agent.
			InputStream isdbstats = null;
			String result = "";
    		HttpClient httpclientstats = new DefaultHttpClient();
    		httpclientstats.getParams().setParameter("http.useragent", "Patient_Zero," + appversion + ",YOUR_API_KEY");
    		HttpParams httpParameters = httpclientstats.getParams();
    		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
    		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
    		try { 
	    		HttpPost httpgetdbstats = new HttpPost("http://game-api.example/getdbstats.php");
	            HttpResponse response = httpclientstats.execute(httpgetdbstats);
	            HttpEntity entity = response.getEntity();
	            isdbstats = entity.getContent();
	        }
            catch (Exception e) {
            	Log.e("databaseupdate","error during HTTP Post:" + e);
            	e.printStackTrace();
            }
            catch (Error e) {
            	e.printStackTrace();
            }
        	try {
                // The body is read as ISO-8859-1 lines, each followed by a newline, through a
                // reader with an 8 character buffer. If the request failed the stream is null, so
                // reading throws and result stays empty, which then fails JSON parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(isdbstats, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                isdbstats.close();
                result = sb.toString();
                Log.i("databaseupdate","Input stream result: " + result);
            } catch (Exception e) {
            	Log.e("databaseupdate","error during input stream: " + e);
            	e.printStackTrace();
            } catch (Error e) {
            	e.printStackTrace();
            }
        	//after that we have a result
        	try {
                 // Expects an array of seven single-field objects in fixed order: index 0
                 // totalplayers, 1 totalactiveplayers, and 2 to 6 totalinfections1 to
                 // totalinfections5. A short or malformed array stops at the first failing index,
                 // leaving the later fields as they were.
                 JSONArray jArray = new JSONArray(result);
                 JSONObject totalplayersjson = jArray.getJSONObject(0);
                 totalplayers = totalplayersjson.getString("totalplayers");
                 JSONObject totalactiveplayersjson = jArray.getJSONObject(1);
                 totalactiveplayers = totalactiveplayersjson.getString("totalactiveplayers");
                 JSONObject totalinfect1json = jArray.getJSONObject(2);
                 totalinfections1 = totalinfect1json.getInt("totalinfections1");
                 JSONObject totalinfect2json = jArray.getJSONObject(3);
                 totalinfections2 = totalinfect2json.getInt("totalinfections2");
                 JSONObject totalinfect3json = jArray.getJSONObject(4);
                 totalinfections3 = totalinfect3json.getInt("totalinfections3");
                 JSONObject totalinfect4json = jArray.getJSONObject(5);
                 totalinfections4 = totalinfect4json.getInt("totalinfections4");
                 JSONObject totalinfect5json = jArray.getJSONObject(6);
                 totalinfections5 = totalinfect5json.getInt("totalinfections5");
             }  
             catch (JSONException e) {
		         Log.e("databaseupdate","JSON return was empty");
		         e.printStackTrace();
             }
             catch (Error e) {
            	 e.printStackTrace();
             }
			// Always returns null; onPostExecute judges success from the fields.
			return null;
		}
	}
	/**
	 * Posts the current position once and, on completion, saves it both as the current position
	 * and as the new movement baseline. Its lock flag is set and cleared on the main thread, the
	 * same thread that reads it in onLocationChanged.
	 */
	private class updatelocationasync extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
    		HttpClient httpclient = new DefaultHttpClient();

    		// The user agent carries the version text, as in every request of this class.
    		httpclient.getParams().setParameter("http.useragent", "Patient_Zero," + appversion + ",YOUR_API_KEY");
    		HttpPost httppost = new HttpPost("http://game-api.example/locationupdate.php");
       		try {
            // Form fields: player name and the decimal text of lat and lng.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("username",playername));
            nameValuePairs.add(new BasicNameValuePair("lat",lat));
            nameValuePairs.add(new BasicNameValuePair("lng",lng));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));      

			Log.d("locationmanager", "Executing HTTP Post to update player location");
            // The response is not read; only transport failures are logged, and onPostExecute
            // still runs afterwards.
            httpclient.execute(httppost);  
		} catch (ClientProtocolException e) {
			Log.e("locationmanager", "Client protocol Exception");
		} catch (IOException e) {
			Log.e("locationmanager", "IO Exception");
		}

			return null;
		}
		
		@Override
		protected void onPreExecute() {
			Log.d("locationmanager", "Setting async to lock");
			// Set before the background work is queued, so a location update arriving meanwhile
			// already sees the lock.
			locationlock = true;
		}
		
		@Override
		protected void onPostExecute(String result) {
        	Log.d("locationmanager", "Unlocking");
			// Runs whether or not the post succeeded, so the baseline advances even after a failed
			// request. The fields hold their values at completion, which include any position that
			// arrived and was dropped while the post ran.
			locationlock = false;
			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor prefsEditor = preferences.edit();
			// CURRENTLAT and CURRENTLNG keep the text of the last accepted position in the hidden
			// preferences; onDestroy clears them.
			prefsEditor.putString("CURRENTLAT", lat);
			prefsEditor.putString("CURRENTLNG", lng);
			// Float.valueOf narrows the text to a float of about seven significant digits, enough
			// for the one-degree check. The signed value is stored, and the check takes absolute
			// values itself.
			oldlat = Float.valueOf(lat);
			oldlng = Float.valueOf(lng);
			Log.d("locationmanager", "oldlat from lat: " + oldlat);
			Log.d("locationmanager", "oldlng from lng: " + oldlng);
			// The baseline time is the time recorded by the latest onLocationChanged call, not the
			// time the post completed.
			oldlocationtimestamp = newlocationtimestamp;
			
			// Position and time go into the same commit, so the next onLocationChanged reads a
			// matching pair.
			prefsEditor.putFloat("OLDLAT",oldlat);
			prefsEditor.putFloat("OLDLNG",oldlng);
			prefsEditor.putLong("OLDLOCTIME",oldlocationtimestamp);
			prefsEditor.commit();
			super.onPostExecute(result);
            Log.d("locationmanager", "Location update async complete");
		}
	}
	/**
	 * Every 20 seconds this task re-reads the account fields, fetches your spread counts and shows
	 * them. When the location is known and not flagged, it also fetches the closest player and
	 * updates that label. It ends when cancelled; onPostExecute only logs a normal exit.
	 */
	private class databasestatsloop extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {
			Log.w("databaseupdate", "Database update loop exited");
			super.onPostExecute(result);
		}
		
		/**
		 * Runs on the main thread after cancel, in place of onPostExecute, and sets the lock so
		 * the while condition also fails.
		 */
		@Override
		protected void onCancelled() {
			Log.w("databaseupdate", "Database async task was cancelled");
			Log.w("databaseupdate", "Locking loop");
			databaselooplock = true;
			super.onCancelled();
		}
		@Override
		protected String doInBackground(String... params) {
			Log.d("databaseupdate", "Database update loop has started");
			Log.d("databaseupdate", "databaselooplock: " + databaselooplock);
    		// The loop ends once onCancelled has set the lock or the cancel check below breaks
    		// out.
    		while (databaselooplock == false) {
    			// Account fields are re-read each pass, so names saved to the hidden preferences
    			// after launch are used from the next request on.
    			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
				playername = preferences.getString("PLAYER_NAME", null);
				virusname = preferences.getString("VIRUS_NAME", null);
				virustype = preferences.getString("VIRUS_TYPE",null);
				// Checked at the start of each pass; a cancel that lands during a request or the
				// sleep is noticed here on the next pass.
				if (isCancelled()) {
					Log.w("databaseupdate", "Cancel request detected");
					databaselooplock = true;
					break;
				}
					
				Log.d("databaseupdate","Database update loop has restarted");
				Log.d("databaseupdate","Attempting to retrieve info");
				InputStream isdbstats = null;
				String result = "";
	    		// One client per pass is shared by the spread-count and closest-player requests.
	    		HttpClient httpclient = new DefaultHttpClient();
	    		httpclient.getParams().setParameter("http.useragent", "Patient_Zero," + appversion + ",YOUR_API_KEY");
	    		//get total of virus
	    		try { 
		    		// Sends the virus name and player name.
		    		HttpPost httpgetdbstats = new HttpPost("http://game-api.example/countyourvirus.php");
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		            nameValuePairs.add(new BasicNameValuePair("virusname",virusname));
		            nameValuePairs.add(new BasicNameValuePair("username",playername));
		            httpgetdbstats.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		            HttpResponse response = httpclient.execute(httpgetdbstats);
		            HttpEntity entity = response.getEntity();
		            isdbstats = entity.getContent();
		            }
		            
                catch (Exception e) {
                	Log.e("databaseupdate","error during HTTP Post:" + e);
                }
            	try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(isdbstats, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    isdbstats.close();
                    result = sb.toString();
                    Log.i("databaseupdate","Input stream result: " + result);
                } catch (Exception e) {
                	Log.e("databaseupdate","error during input stream: " + e);
                }
            	//after that we have a result
            	try {
                     // Expects six objects: yourtotal1 to yourtotal5 at indexes 0 to 4 and the
                     // overall total under total at index 5. Example: with a previous yourtotal of
                     // 3 and parts 1, 0, 2, 1, 0, oldtotal becomes 3 and yourtotal becomes 4,
                     // which counts as growth in the UI update.
                     JSONArray jArray = new JSONArray(result);
                     
                     JSONObject totalvirusjson = jArray.getJSONObject(0);
                     Integer yourtotal1 = totalvirusjson.getInt("yourtotal1"); 
                     JSONObject totalvirus2json = jArray.getJSONObject(1);
                     Integer yourtotal2 = totalvirus2json.getInt("yourtotal2"); 
                     JSONObject totalvirus3json = jArray.getJSONObject(2);
                     Integer yourtotal3 = totalvirus3json.getInt("yourtotal3"); 
                     JSONObject totalvirus4json = jArray.getJSONObject(3);
                     Integer yourtotal4 = totalvirus4json.getInt("yourtotal4"); 
                     JSONObject totalvirus5json = jArray.getJSONObject(4);
                     Integer yourtotal5 = totalvirus5json.getInt("yourtotal5");
                     JSONObject totalvirus6json = jArray.getJSONObject(5);
                     yourtotaloverall = totalvirus6json.getInt("total");
                     // oldtotal must be taken before yourtotal is replaced, so the pair holds the
                     // previous and the new sum.
                     oldtotal = yourtotal;
                     yourtotal = yourtotal1 + yourtotal2 + yourtotal3 + yourtotal4 + yourtotal5;
                 }  
                 catch (JSONException e) {
    		         Log.e("databaseupdate","JSON return was empty");
                 }
            	//now that we have all the variables, lets update the UI
               senddatabaseupdatestoui();
            	//now look for closest player
            	if ((locationknown == true) && (cheating == false)) {
				// The closest-player request sends the player name and the last position text.
				try { 
					
		    		HttpPost httpgetdbstats = new HttpPost("http://game-api.example/getclosestplayer.php");
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		            nameValuePairs.add(new BasicNameValuePair("username",playername));
		            nameValuePairs.add(new BasicNameValuePair("lat",lat));
		            nameValuePairs.add(new BasicNameValuePair("lng",lng));
		            httpgetdbstats.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		            HttpResponse response = httpclient.execute(httpgetdbstats);
		            HttpEntity entity = response.getEntity();
		            isdbstats = entity.getContent();
		            }
		            
                catch (Exception e) {
                	Log.e("databaseupdate","error during HTTP Post:" + e);
                }
            	try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(isdbstats, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    isdbstats.close();
                    result = sb.toString();
                    Log.i("databaseupdate","Input stream result: " + result);
                } catch (Exception e) {
                	Log.e("databaseupdate","error during input stream: " + e);
                }
            	//after that we have a result
            	try {
                     // Uses the first object: distance as text, username and virustype. The type
                     // becomes a phrase for the label; an unknown type keeps the previous phrase.
                     JSONArray jArray = new JSONArray(result);
                     
                     JSONObject closestjson = jArray.getJSONObject(0);
                     closestplayerdist = closestjson.getString("distance"); 
                     closestplayername = closestjson.getString("username"); 
                     closestplayertype = closestjson.getString("virustype");
                     if (closestplayertype.equals("Common Cold")){
                    	 closestplayertype2 = "the common cold";
                     }
                     if (closestplayertype.equals("Influenza")){
                    	 closestplayertype2 = "influenza";
                     }
                     if (closestplayertype.equals("Measles")){
                    	 closestplayertype2 = "the measles";
                     }
                     Log.i("databaseupdate","Closest player: " + closestplayername);
                     Log.i("databaseupdate","Distance: " + intclosestplayerdist);
                 }  
                 catch (JSONException e) {
    		         Log.e("databaseupdate","JSON return was empty");
                 }
				try {
					// closestplayerdist stays null until a reply parses and afterwards holds the
					// last parsed value, so the label is refreshed from it on each pass even when
					// this pass's request failed.
					if (closestplayerdist != null) {
						dblclosestplayerdist = Double.parseDouble(closestplayerdist);
						if (usemetric == true){
						// 1.609 turns the distance shown as miles into kilometres, so 3.2 becomes
						// 5.1488 and rounds to 5.
						dblclosestplayerdist = (dblclosestplayerdist * 1.609);}
						intclosestplayerdist = (int) (Math.round(dblclosestplayerdist));
						sendclosestplayertoui();
					}
				}
				
				catch (Error e) {
					e.printStackTrace();
				}
				
            	}
				
				try {
					// 20000 ms between passes. cancel(true) interrupts the sleep; the exception is
					// logged and the loop goes on to its cancel check.
					Thread.sleep(20000);
				} catch (InterruptedException e) {
					e.printStackTrace();
		            Log.e("databaseupdate","Error in databaseloop: " + e);
				}
				Log.d("databaseupdate","end of database update reached");
    		
    	}
    		return null;		
       }
       /**
        * Reads the spread settings and account fields on the loop thread, then posts a runnable.
        * The runnable vibrates for 300 ms, speaks, or both, when yourtotal rose above oldtotal,
        * and writes both totals in large bold green text. The alert part is skipped until
        * spreadtalkok is set at the end of the first run, so launching with a count of 2 produces
        * no alert.
        */
       private void senddatabaseupdatestoui() {		

   		Log.i("databaseupdate", "Display updated database stats");
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Main.this);
			spreadtalkpref = settings.getBoolean("spread talk", false);
			spreadvibpref = settings.getBoolean("spread vibrate",true);
			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
			playername = preferences.getString("PLAYER_NAME", null);
			virusname = preferences.getString("VIRUS_NAME", null);
			virustype = preferences.getString("VIRUS_TYPE",null);
	    	runOnUiThread(new Runnable() {
			    public void run() {
			    	try {
			    		if (spreadtalkok == true) {
			    			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			    			// Example: oldtotal 3 and yourtotal 4 vibrate if spread vibration is
			    			// on and speak the first phrase if spread speech is on; 4 and 4 do
			    			// nothing.
			    			if (yourtotal > oldtotal) {
			    				if (spreadvibpref == true){
			    					v.vibrate(300);
			    				}
			    				if (spreadtalkpref == true){
			    					// QUEUE_ADD lets this phrase wait behind any speech still
			    					// playing instead of cutting it off.
			    					tts.speak(talkies[0], TextToSpeech.QUEUE_ADD, null);
			    				}
			    			}
			    		}
			    		//populate your total
			    		tvYourtotal.setTextColor(Color.GREEN);
			    		// Size 40 is in scaled pixels, the unit setTextSize uses by default.
			    		tvYourtotal.setTextSize(40);
			    		tvYourtotal.setTypeface(null, Typeface.BOLD);
			    		tvYourtotal.setText("" + yourtotal);
						
			    		tvYourtotaloverall.setTextColor(Color.GREEN);
			    		tvYourtotaloverall.setTextSize(40);
			    		tvYourtotaloverall.setTypeface(null, Typeface.BOLD);
			    		tvYourtotaloverall.setText("" + yourtotaloverall);
		    		// Set after the first display, so only later increases raise an alert.
		    		spreadtalkok = true;
		        }
			    	 catch(Error e){
			 	       Log.e("databaseupdate","Error during total player infections update loop: " + e);
			        }
			        }});
       }

   	}
// infection loop
	
    private class infectionloop extends AsyncTask<String, Void, String> {
		/**
		 * The infection loop runs every 60 seconds. It refreshes your five carried slots and shows
		 * them. When the location is known and not flagged, it asks for nearby hosts and sends
		 * infect requests for your own virus and for carried viruses that reach each host. The pre
		 * and post callbacks add nothing to the base class.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
			
		@Override
		protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		}
		
		/**
		 * Called on the main thread after cancel. The lock makes the while condition fail even if
		 * the isCancelled check has not run yet.
		 */
		@Override
		protected void onCancelled() {
			infectionlooplock = true;
			super.onCancelled();
		}
		/**
		 * Uses one client for the whole life of the loop. Each pass runs three stages in order:
		 * fetch and parse the player's slots, derive slot ranges and refresh the UI, then spread
		 * to nearby hosts. A pass whose slot request fails keeps the previous slot values.
		 */
		@Override
		protected String doInBackground(String... params) {
			// The two streams are kept apart: isinfections for the slot request and is for the
			// nearby-hosts request.
			InputStream isinfections = null, is = null;
			String result = "";
	    	Log.d("spread", "Starting infection loop");
	    	// With 0, a slot whose type never matched a known virus passes the range test only for
	    	// a host at distance 0 or less.
	    	slotdist1= 0;slotdist2= 0;slotdist3= 0;slotdist4= 0;slotdist5= 0;
	    	//setting the originals here to zero to avoid problems
   		  	HttpClient httpclient = new DefaultHttpClient();
    		// The version text goes into the user agent once, for every request of this loop.
    		httpclient.getParams().setParameter("http.useragent", "Patient_Zero," + appversion + ",YOUR_API_KEY");
    		// Two stop signals are checked: the lock set by onCancelled or below, and isCancelled
    		// at the start of each pass.
    		while (infectionlooplock == false) {
    			if (!isCancelled()) {
    			//check which virus we have
    			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
    			
    			// Account fields are re-read each pass, so the player name sent is the currently
    			// saved one.
    			playername = preferences.getString("PLAYER_NAME", null);
				virusname = preferences.getString("VIRUS_NAME", null);
				virustype = preferences.getString("VIRUS_TYPE",null);
				//a failed request must not leave the last pass's nearby-hosts reply to be read as ours
				result = "";
           		try { 
		    		// Only the player name is sent; the reply lists the player's five slot names
		    		// and types.
		    		HttpPost httpgetinfections = new HttpPost("http://game-api.example/getinfections.php");
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		            nameValuePairs.add(new BasicNameValuePair("username",playername));
		            httpgetinfections.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		            HttpResponse response = httpclient.execute(httpgetinfections);
		            HttpEntity entity = response.getEntity();
		            isinfections = entity.getContent();
		            }
		            
                catch (Exception e) {
                	Log.e("infectionupdate","error during HTTP Post:" + e);
                }
            	try {
                    // A null stream means the request failed. Reading then throws, result stays
                    // empty from the reset above, parsing fails and the old slots remain.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(isinfections, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    isinfections.close();
                    result = sb.toString();
                    Log.i("infectionupdate","Input stream result: " + result);
                } catch (Exception e) {
                	Log.e("infectionupdate","error during input stream: " + e);
                }
            	//after that we have a result
            	try {
                     JSONArray jArray = new JSONArray(result);
                     JSONObject infectionjson = jArray.getJSONObject(0);
                     // All ten fields come from the first object. If a key is absent, the fields
                     // read before it take the new values and the rest keep the old ones.
                     slotname1 = infectionjson.getString("infectionname1"); 
                     slotname2 = infectionjson.getString("infectionname2"); 
                     slotname3 = infectionjson.getString("infectionname3");
                     slotname4 = infectionjson.getString("infectionname4");
                     slotname5 = infectionjson.getString("infectionname5");
                     slottype1 = infectionjson.getString("infectiontype1"); 
                     slottype2 = infectionjson.getString("infectiontype2");
                     slottype3 = infectionjson.getString("infectiontype3");
                     slottype4 = infectionjson.getString("infectiontype4");
                     slottype5 = infectionjson.getString("infectiontype5");
                 }  
                 catch (JSONException e) {
    		         Log.e("infectionupdate","JSON return was empty");
                 }
            	//get infection distances for each
				 	try {
		            	 // Ranges follow the same table as the own-virus radius: Common Cold 10,
		            	 // Influenza 5, Measles 2. Any other type, such as NONE, leaves the
		            	 // previous value. For example, a slot that held Influenza and is now
		            	 // empty keeps 5, but its EMPTY name keeps it out of spreading.
		            	 if (slottype1.equals("Common Cold")){
		            		 slotdist1 = 10;
		            	 }
		            	 else if (slottype1.equals("Influenza")){
		            		 slotdist1 = 5;
		            	 }
		            	 else if (slottype1.equals("Measles")){
		            		 slotdist1 = 2;
		            	 }
		            	 
		            	 if (slottype2.equals("Common Cold")){
		            		 slotdist2 = 10;
		            	 }
		            	 else if (slottype2.equals("Influenza")){
		            		 slotdist2 = 5;
		            	 }
		            	 else if (slottype2.equals("Measles")){
		            		 slotdist2 = 2;
		            	 }
		            	 
		            	 if (slottype3.equals("Common Cold")){
		            		 slotdist3 = 10;
		            	 }
		            	 else if (slottype3.equals("Influenza")){
		            		 slotdist3 = 5;
		            	 }
		            	 else if (slottype3.equals("Measles")){
		            		 slotdist3 = 2;
		            	 }
		            	 
		            	 if (slottype4.equals("Common Cold")){
		            		 slotdist4 = 10;
		            	 }
		            	 else if (slottype4.equals("Influenza")){
		            		 slotdist4 = 5;
		            	 }
		            	 else if (slottype4.equals("Measles")){
		            		 slotdist4 = 2;
		            	 }
		            	 
		            	 if (slottype5.equals("Common Cold")){
		            		 slotdist5 = 10;
		            	 }
		            	 else if (slottype5.equals("Influenza")){
		            		 slotdist5 = 5;
		            	 }
		            	 else if (slottype5.equals("Measles")){
		            		 slotdist5 = 2;
		            	 }
            	 
					}
	    	 catch(Error e){
		 	       Log.e("infectionupdate","Error setting slot infection radius" + e);
	        }

                     // The UI refresh is posted before spreading, so the slot images don't wait
                     // for the host requests.
                     sendinfectionupdatestoui();
                     //ask the server for nearby hosts, then try to place our own virus and any carried viruses
                     //into their lowest empty slots
                     if ((locationknown == true) && (cheating == false)) {
                     // targetempties counts empty host slots found and is lowered by one for each
                     // infect request sent. PZfulls starts at 5 and loses one for each of your own
                     // slots named EMPTY.
                     Integer targetempties = 0;
                     Integer PZfulls = 5;
                     // The infection time is UTC text of the form year-month-day
                     // hours:minutes:seconds; Locale.US keeps the digits ASCII whatever the device
                     // locale.
                     SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                     sdfDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                     // Computed once per pass, so every infection sent in this pass carries the
                     // same time.
                     String newtime = sdfDateTime.format(new Date(System.currentTimeMillis()));
				    Log.i("main", "Current date and time: " + newtime);
				    // Example: slot names A, EMPTY, B, EMPTY, EMPTY leave PZfulls at 2.
				    if (slotname1.equals("EMPTY")) {PZfulls--;} 
					if (slotname2.equals("EMPTY")) {PZfulls--;}
					if (slotname3.equals("EMPTY")) {PZfulls--;}
					if (slotname4.equals("EMPTY")) {PZfulls--;}
					if (slotname5.equals("EMPTY")) {PZfulls--;}
					Log.i("infection", "PZ is currently carrying: " + PZfulls);
                     try { 
            		    // Sends your position, name and virus name. The reply is a list of hosts,
            		    // each with name, five slot names, position, own virus name and distance
            		    // from you.
            		    HttpPost httpPostproximity = new HttpPost("http://game-api.example/getcleanhosts.php");
   	        		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
   	        		    nameValuePairs.add(new BasicNameValuePair("lat",lat));
   	        		    nameValuePairs.add(new BasicNameValuePair("lng",lng));
   	        		    nameValuePairs.add(new BasicNameValuePair("username",playername));
   	        		    nameValuePairs.add(new BasicNameValuePair("virusname",virusname));
   	        		    httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		Log.i("infection","HTTP get clean response: " + response);
   	            		HttpEntity entity = response.getEntity();
   	            		is = entity.getContent();
		        }
            	catch (Exception e) {
		        	Log.e("infection","error during HTTP Post " + e);
		        }
            	try {
            		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            		StringBuilder sb = new StringBuilder();
            		String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }    
                        is.close();
                        result = sb.toString();
                        Log.i("infection","Input stream result: " + result);
                } catch (Exception e) {
                	Log.e("infection","error during input stream " + e);
                }
            	//after that we have a result
            	try {
                     JSONArray jArray = new JSONArray(result);
                     // start the json array, gets the distance, see if in range.
                     	for (int i = 0, count = jArray.length(); i< count; i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						// cleanslot1 to cleanslot5 start as the host's slot names. Each is set to
						// NOTEMPTY locally when its slot is claimed, so later placements for the
						// same host pick the next free slot.
						cleanusername = json_data.getString("username");
						cleanslot1 = json_data.getString("infectionname1");
						cleanslot2 = json_data.getString("infectionname2");
						cleanslot3 = json_data.getString("infectionname3");
						cleanslot4 = json_data.getString("infectionname4");
						cleanslot5 = json_data.getString("infectionname5");
						hostcurrentlat = json_data.getString("lat");
						hostcurrentlng = json_data.getString("lng");
						// targetpzvirus is the host's own virus name; carried viruses with that
						// name are never sent to the host.
						targetpzvirus = json_data.getString("virusname");
						// The distance is compared directly with the integer ranges; for example
						// 4.5 is within 5 but not within 2.
						cleandist = json_data.getDouble("distance");
						//does the player's carrier have any slots open?
						if (cleanslot1.equals("EMPTY")) targetempties++;
						// Each EMPTY slot of the host adds one to targetempties.
						if (cleanslot2.equals("EMPTY")) targetempties++;
						if (cleanslot3.equals("EMPTY")) targetempties++;
						if (cleanslot4.equals("EMPTY")) targetempties++;
						if (cleanslot5.equals("EMPTY")) targetempties++;
						//add it to the lowest open slot, when our own virus reaches the host; else the slot stays free for a carried one
						if (cleandist <= pzinfectionradius) {
						// When the host is within your radius, the lowest empty slot is claimed
						// for your own virus. Example: host slots X, EMPTY, EMPTY, EMPTY, EMPTY at
						// distance 3 with radius 5 claim slot 2, leaving slots 3 to 5 for carried
						// viruses.
						if (cleanslot1.equals("EMPTY")) { cleantargetslot = "infectionname1";targetlatslot = "infectionlat1";targetlngslot = "infectionlng1";targettimeslot = "infectiontime1"; targettypeslot = "infectiontype1";cleanslot1 = "NOTEMPTY";}
						else if (cleanslot2.equals("EMPTY")) { cleantargetslot = "infectionname2";targetlatslot = "infectionlat2";targetlngslot = "infectionlng2";targettimeslot = "infectiontime2"; targettypeslot = "infectiontype2";cleanslot2 = "NOTEMPTY";}
						else if (cleanslot3.equals("EMPTY")) { cleantargetslot = "infectionname3";targetlatslot = "infectionlat3";targetlngslot = "infectionlng3";targettimeslot = "infectiontime3"; targettypeslot = "infectiontype3";cleanslot3 = "NOTEMPTY";}
						else if (cleanslot4.equals("EMPTY")) { cleantargetslot = "infectionname4";targetlatslot = "infectionlat4";targetlngslot = "infectionlng4";targettimeslot = "infectiontime4"; targettypeslot = "infectiontype4";cleanslot4 = "NOTEMPTY";}
						else if (cleanslot5.equals("EMPTY")) { cleantargetslot = "infectionname5"; targetlatslot = "infectionlat5";targetlngslot = "infectionlng5";targettimeslot = "infectiontime5"; targettypeslot = "infectiontype5";cleanslot5 = "NOTEMPTY";}
						}
															
						// Sends your virus to the claimed slot with the slot column names, the
						// host's position as the infection place, the pass time and your virus
						// type. Only this request triggers the infection speech and vibration, and
						// those settings are read again before each notification.
						if (cleandist <= pzinfectionradius){try{
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	// username here is the host's name, not yours.
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",virusname));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("virusname",virusname));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",virustype));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);
   	            		    Log.i("infection","HTTP infection response: " + response);
							// Counted down only after the request returned without throwing.
							targetempties--;
	                     	
	                     	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Main.this);
								infecttalkpref = settings.getBoolean("infect talk", false);
								infectvibpref = settings.getBoolean("infect vibrate", false);
								
	                     	    if (infecttalkpref == true){
	                     	    	// Speaks the infection phrase followed by the host's name,
	                     	    	// queued behind any earlier speech.
	                     	    	tts.speak(talkies[1] + cleanusername, TextToSpeech.QUEUE_ADD, null);
	                     	    }
	                     	    if (infectvibpref == true){
	                    			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	                    			v.vibrate(300);
	                     	    }
						}
						catch (Exception e) {
		        			Log.e("infection","error during HTTP Post to infect " + e);
		        		}
		              }
						
						// Carried viruses are spread only when an empty host slot was counted, you
						// carry at least one virus, and a distance was read. Slots 1 to 5 are
						// tried in order, and each one that qualifies claims the host's lowest
						// slot still EMPTY.
						if ((targetempties != 0) && (PZfulls > 0) && (cleandist != null)){
						//if the closer virus is embedded in the host's array, dont bother with it, skip to the longer
						if (!(slotname1.equals("EMPTY")) && !(slotname1.equals(targetpzvirus)) && (slotdist1 >= cleandist) && (!cleanslot1.equals(slotname1)) && (!cleanslot2.equals(slotname1)) && (!cleanslot3.equals(slotname1)) && (!cleanslot4.equals(slotname1)) && (!cleanslot5.equals(slotname1))){try{
							// Each branch claims one slot and sends one infect request, and none
							// runs if every host slot is already claimed. Unlike your own virus,
							// this request carries the carried virus's name and type, has no
							// virusname field, and triggers no notification.
							if (cleanslot1.equals("EMPTY")) {cleantargetslot = "infectionname1";targetlatslot = "infectionlat1";targetlngslot = "infectionlng1";targettimeslot = "infectiontime1"; targettypeslot = "infectiontype1";cleanslot1 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname1));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	// typename is the carried slot's type, so the host receives the virus
   	        		    	// under its recorded type.
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype1));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    // One fewer empty host slot is counted once the request is sent.
		                    targetempties--;}
							else if (cleanslot2.equals("EMPTY")) {cleantargetslot = "infectionname2";targetlatslot = "infectionlat2";targetlngslot = "infectionlng2";targettimeslot = "infectiontime2"; targettypeslot = "infectiontype2";cleanslot2 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname1));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype1));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot3.equals("EMPTY")) {cleantargetslot = "infectionname3";targetlatslot = "infectionlat3";targetlngslot = "infectionlng3";targettimeslot = "infectiontime3"; targettypeslot = "infectiontype3";cleanslot3 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname1));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype1));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot4.equals("EMPTY")) {cleantargetslot = "infectionname4";targetlatslot = "infectionlat4";targetlngslot = "infectionlng4";targettimeslot = "infectiontime4"; targettypeslot = "infectiontype4";cleanslot4 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname1));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype1));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot5.equals("EMPTY")) {cleantargetslot = "infectionname5";targetlatslot = "infectionlat5";targetlngslot = "infectionlng5";targettimeslot = "infectiontime5"; targettypeslot = "infectiontype5";cleanslot5 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname1));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype1));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
						} catch (Exception e) {
		        			Log.e("infection","error during HTTP Post to infect " + e);
		        		}
		        }

						// Slot 2 follows the same rules and is checked after slot 1 may have
						// claimed a host slot; earlier claims are visible through the NOTEMPTY
						// markers.
						if (!(slotname2.equals("EMPTY")) && !(slotname2.equals(targetpzvirus)) && (slotdist2 >= cleandist) && (!cleanslot1.equals(slotname2)) && (!cleanslot2.equals(slotname2)) && (!cleanslot3.equals(slotname2)) && (!cleanslot4.equals(slotname2)) && (!cleanslot5.equals(slotname2))){try{
							if (cleanslot1.equals("EMPTY")) {cleantargetslot = "infectionname1";targetlatslot = "infectionlat1";targetlngslot = "infectionlng1";targettimeslot = "infectiontime1"; targettypeslot = "infectiontype1";cleanslot1 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname2));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype2));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot2.equals("EMPTY")) {cleantargetslot = "infectionname2";targetlatslot = "infectionlat2";targetlngslot = "infectionlng2";targettimeslot = "infectiontime2"; targettypeslot = "infectiontype2";cleanslot2 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname2));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype2));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot3.equals("EMPTY")) {cleantargetslot = "infectionname3";targetlatslot = "infectionlat3";targetlngslot = "infectionlng3";targettimeslot = "infectiontime3"; targettypeslot = "infectiontype3";cleanslot3 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname2));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype2));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot4.equals("EMPTY")) {cleantargetslot = "infectionname4";targetlatslot = "infectionlat4";targetlngslot = "infectionlng4";targettimeslot = "infectiontime4"; targettypeslot = "infectiontype4";cleanslot4 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname2));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype2));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot5.equals("EMPTY")) {cleantargetslot = "infectionname5";targetlatslot = "infectionlat5";targetlngslot = "infectionlng5";targettimeslot = "infectiontime5"; targettypeslot = "infectiontype5";cleanslot5 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname2));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype2));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
						} catch (Exception e) {
		        			Log.e("infection","error during HTTP Post to infect " + e);
		        		}
		        }

						// Slot 3 follows the same rules and order.
						if (!(slotname3.equals("EMPTY")) && !(slotname3.equals(targetpzvirus)) && (slotdist3 >= cleandist) && (!cleanslot1.equals(slotname3)) && (!cleanslot2.equals(slotname3)) && (!cleanslot3.equals(slotname3)) && (!cleanslot4.equals(slotname3)) && (!cleanslot5.equals(slotname3))){try{
							if (cleanslot1.equals("EMPTY")) {cleantargetslot = "infectionname1";targetlatslot = "infectionlat1";targetlngslot = "infectionlng1";targettimeslot = "infectiontime1"; targettypeslot = "infectiontype1";cleanslot1 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname3));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype3));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot2.equals("EMPTY")) {cleantargetslot = "infectionname2";targetlatslot = "infectionlat2";targetlngslot = "infectionlng2";targettimeslot = "infectiontime2"; targettypeslot = "infectiontype2";cleanslot2 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname3));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype3));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot3.equals("EMPTY")) {cleantargetslot = "infectionname3";targetlatslot = "infectionlat3";targetlngslot = "infectionlng3";targettimeslot = "infectiontime3"; targettypeslot = "infectiontype3";cleanslot3 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname3));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype3));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot4.equals("EMPTY")) {cleantargetslot = "infectionname4";targetlatslot = "infectionlat4";targetlngslot = "infectionlng4";targettimeslot = "infectiontime4"; targettypeslot = "infectiontype4";cleanslot4 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname3));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype3));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot5.equals("EMPTY")) {cleantargetslot = "infectionname5";targetlatslot = "infectionlat5";targetlngslot = "infectionlng5";targettimeslot = "infectiontime5"; targettypeslot = "infectiontype5";cleanslot5 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname3));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype3));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
						} catch (Exception e) {
		        			Log.e("infection","error during HTTP Post to infect " + e);
		        		}
		        }

						// Slot 4 follows the same rules and order.
						if (!(slotname4.equals("EMPTY")) && !(slotname4.equals(targetpzvirus)) && (slotdist4 >= cleandist) && (!cleanslot1.equals(slotname4)) && (!cleanslot2.equals(slotname4)) && (!cleanslot3.equals(slotname4)) && (!cleanslot4.equals(slotname4)) && (!cleanslot5.equals(slotname4))){try{
							if (cleanslot1.equals("EMPTY")) {cleantargetslot = "infectionname1";targetlatslot = "infectionlat1";targetlngslot = "infectionlng1";targettimeslot = "infectiontime1"; targettypeslot = "infectiontype1";cleanslot1 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname4));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype4));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot2.equals("EMPTY")) {cleantargetslot = "infectionname2";targetlatslot = "infectionlat2";targetlngslot = "infectionlng2";targettimeslot = "infectiontime2"; targettypeslot = "infectiontype2";cleanslot2 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname4));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype4));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot3.equals("EMPTY")) {cleantargetslot = "infectionname3";targetlatslot = "infectionlat3";targetlngslot = "infectionlng3";targettimeslot = "infectiontime3"; targettypeslot = "infectiontype3";cleanslot3 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname4));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype4));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot4.equals("EMPTY")) {cleantargetslot = "infectionname4";targetlatslot = "infectionlat4";targetlngslot = "infectionlng4";targettimeslot = "infectiontime4"; targettypeslot = "infectiontype4";cleanslot4 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname4));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype4));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot5.equals("EMPTY")) {cleantargetslot = "infectionname5";targetlatslot = "infectionlat5";targetlngslot = "infectionlng5";targettimeslot = "infectiontime5"; targettypeslot = "infectiontype5";cleanslot5 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname4));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype4));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
						} catch (Exception e) {
		        			Log.e("infection","error during HTTP Post to infect " + e);
		        		}
		        }

						// Slot 5 is the last carried slot; after it the next host in the reply is
						// processed.
						if (!(slotname5.equals("EMPTY")) && !(slotname5.equals(targetpzvirus)) && (slotdist5 >= cleandist) && (!cleanslot1.equals(slotname5)) && (!cleanslot2.equals(slotname5)) && (!cleanslot3.equals(slotname5)) && (!cleanslot4.equals(slotname5)) && (!cleanslot5.equals(slotname5))){try{
							if (cleanslot1.equals("EMPTY")) {cleantargetslot = "infectionname1";targetlatslot = "infectionlat1";targetlngslot = "infectionlng1";targettimeslot = "infectiontime1"; targettypeslot = "infectiontype1";cleanslot1 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname5));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype5));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot2.equals("EMPTY")) {cleantargetslot = "infectionname2";targetlatslot = "infectionlat2";targetlngslot = "infectionlng2";targettimeslot = "infectiontime2"; targettypeslot = "infectiontype2";cleanslot2 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname5));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype5));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot3.equals("EMPTY")) {cleantargetslot = "infectionname3";targetlatslot = "infectionlat3";targetlngslot = "infectionlng3";targettimeslot = "infectiontime3"; targettypeslot = "infectiontype3";cleanslot3 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname5));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype5));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot4.equals("EMPTY")) {cleantargetslot = "infectionname4";targetlatslot = "infectionlat4";targetlngslot = "infectionlng4";targettimeslot = "infectiontime4"; targettypeslot = "infectiontype4";cleanslot4 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname5));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype5));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
							else if (cleanslot5.equals("EMPTY")) {cleantargetslot = "infectionname5";targetlatslot = "infectionlat5";targetlngslot = "infectionlng5";targettimeslot = "infectiontime5"; targettypeslot = "infectiontype5";cleanslot5 = "NOTEMPTY";
							Log.d("infection", "Attempting to infect: " + cleanusername);
							Log.d("infection", "Sending infection to: " + cleantargetslot);
							HttpPost httpPostproximity = new HttpPost("http://game-api.example/infect.php");
   	        		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
   	        		    	nameValuePairs.add(new BasicNameValuePair("username",cleanusername));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionname",slotname5));
   	        		    	nameValuePairs.add(new BasicNameValuePair("infectionslot",cleantargetslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("latslot",targetlatslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lngslot",targetlngslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lat",hostcurrentlat));
   	        		    	nameValuePairs.add(new BasicNameValuePair("lng",hostcurrentlng));
   	        		    	nameValuePairs.add(new BasicNameValuePair("timeslot",targettimeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("time",newtime));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typeslot",targettypeslot));
   	        		    	nameValuePairs.add(new BasicNameValuePair("typename",slottype5));
   	        		    	httpPostproximity.setEntity(new UrlEncodedFormEntity(nameValuePairs));
   	        		    	HttpResponse response = httpclient.execute(httpPostproximity);	 
   	            		    Log.i("infection","HTTP infection response: " + response);
		                    targetempties--;}
						} catch (Exception e) {
		        			Log.e("infection","error during HTTP Post to infect " + e);
		        		}
		                }
						
						}
						
						}
                 
                 } 
                 catch (JSONException e) {
    		         Log.e("infection","JSON return was empty " + e);
                 }
                 
                	
				}
				// 60000 ms, one minute, between passes. An interrupt from cancel(true) ends the
				// sleep early and is ignored here; the next isCancelled check stops the loop.
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				}
    		} else {Log.w("spread", "Cancel request detected");
    				// Setting the lock and breaking ends the loop on the same pass that sees the
    				// cancel.
    				infectionlooplock = true;
    				break;
    		}
    		}
    		
    		// The loop's result is null, so onPostExecute receives nothing from it.
    		return null;
    	}    		

}

}
