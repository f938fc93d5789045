/*
 * Displays a live map of nearby players around the user and refreshes it on timers for as long as
 * the activity is in the foreground. The user's position, virus type and radius come from a shared
 * preferences file, and stats come from a second one. The `getNearby` and `getGameStats` tasks
 * report back through `handleNearby` and `handleUserInfectionCount`. Two `CountDownTimer` chains
 * drive the work: `updateLoop` refreshes location, markers and stats every 15 seconds, and
 * `locationLoop` polls until a stored latitude exists. Both chains share the `liveloopok` flag,
 * which stops them, and the `loopCount` counter. `map_and_loc_ready` runs the one-time camera zoom
 * and circle placement only after both the map and the location are ready.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrabex.android.patientzero.api.getGameStats;
import com.obrabex.android.patientzero.api.getNearby;
import com.obrabex.android.patientzero.api.interfaces.getGameStatsInterface;
import com.obrabex.android.patientzero.api.interfaces.getNearbyInterface;
import com.obrabex.android.patientzero.general.Messages;
import com.obrabex.android.patientzero.general.PZMath;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivityLive extends Activity implements getNearbyInterface, getGameStatsInterface {
	
	/**
	 * Holds the position, player and virus values that `onCreate` and the timers read back with
	 * `MODE_MULTI_PROCESS`.
	 */
	public static final String PREFS_NAME = "hiddenprefs";
	/**
	 * Holds the infection counters shown in the stat views.
	 */
	public static final String PREFS_STATS_NAME = "statsprefs";
	
	// Global variables
    GoogleMap maplive;
    Circle userCircle;
    /**
     * Holds one marker per user from the last `handleNearby` reply, so the next reply can remove
     * them before drawing new ones.
     */
    Marker[] markers;
    /**
     * Tracks the marker whose info window is open, so tapping another marker closes it first.
     */
    Marker lastOpened = null;
    String type, currentlat, currentlng, playername, virusname, playernearbyvirus, appversion, playernearby, playernearbyvirustype;
    String[] virus_types;
    float currentradius;
    /**
     * `updatesOutstanding` counts `getNearby` requests still awaiting a reply, and `updateLoop`
     * starts a new fetch only when it is below 1.
     */
    int drawableinfected, drawableuninfected, drawablefull, updatesOutstanding = 0, virustypeid;
    double doublecurrentlat,doublecurrentlng;
    CountDownTimer updateLoop, locationLoop;
    TextView Determininglocation, StatActiveCount, StatOverallCount;
    /**
     * `locReady` and `mapReady` are set once by `locationLoop` and the map-loaded callback.
     * `mapandlocReady` makes the first-ready zoom in `map_and_loc_ready` run a single time.
     */
    boolean liveloopok = true, locReady, mapReady, showmapkey = true, metric = false, retryClosestUser = true, mapandlocReady = false;
    /**
     * Both timers increment this counter, so `locationLoop` polls also shift the
     * every-fourth-cycle service check in `updateLoop`.
     */
    int loopCount = 0; // For skipping service check loop cycles
    ImageView mapkey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("maplive", "Live Map View");
        // Android requires window features to be requested before `setContentView`, so this call
        // and the fullscreen flag must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.maplive);
        
        // Get Preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        showmapkey = settings.getBoolean("showmapkey", true);
        metric = settings.getBoolean("units", false);
        
        // Get from the hidden SharedPreferences
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    	appversion = prefs.getString("APPVERSION", "unknown");
        playername = prefs.getString("PLAYER_NAME", null);
        virusname = prefs.getString("VIRUS_NAME", null);
        // A missing `VIRUS_TYPE_ID` defaults to 0, which matches no branch in `map_and_loc_ready`,
        // so the camera keeps its current zoom.
        virustypeid = prefs.getInt("VIRUS_TYPE_ID", 0);
        // `currentradius` is read only here, so later circle updates move the circle but never
        // resize it.
        currentradius = prefs.getFloat("CURRENT_RADIUS", 0);
        currentlat = prefs.getString("CURRENTLAT", null);
        currentlng = prefs.getString("CURRENTLNG", null);
        
        // Determining location
        Determininglocation = (TextView) findViewById(R.id.tvFindinglocation);
        Determininglocation.setVisibility(View.VISIBLE);
        
        // Stats values
        StatActiveCount = (TextView) findViewById(R.id.tvActiveCount);
        StatOverallCount = (TextView) findViewById(R.id.tvOverallCount);
        
        // Closest User
        final TextView tvCloseUser = ((TextView) findViewById(R.id.closestPlayerText));
        tvCloseUser.setText("Determining closest player...");
        
        // Ensure the service is started
        this.startService(new Intent(this, PZService.class));
        
        // Hide Map Key on click
        mapkey = (ImageView) findViewById(R.id.ivMapkey);
        if(showmapkey == false) {
        	mapkey.setVisibility(View.GONE);
        }
        else {
            mapkey.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				mapkey.setVisibility(View.GONE);
    			}});
        }
        
        /* Initiate the map */
        maplive = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapFragmentlive)).getMap();
        // The marker listener and the readiness check wait for this callback because they need a
        // loaded map.
        maplive.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
            	mapReady = true;
                maplive.animateCamera(CameraUpdateFactory.zoomTo(10));
                maplive.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                    	// Returning true below consumes the tap, so the map's default marker
                    	// behaviour does not run and the info window has to be shown here by hand.
                    	if(lastOpened != null && !lastOpened.equals(marker)){
                    		lastOpened.hideInfoWindow();
                        }
                        lastOpened = marker;
                    	marker.showInfoWindow();
                        return true;
                    }

                });
                map_and_loc_ready();
            }
        });
        maplive.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        maplive.setMyLocationEnabled(false);
        // With gestures disabled, the zoom buttons below and the recentring in `markLocation` are
        // the only ways the view changes.
        maplive.getUiSettings().setAllGesturesEnabled(false);
        maplive.getUiSettings().setZoomControlsEnabled(false);
        maplive.getUiSettings().setMyLocationButtonEnabled(true);
        
        
        drawableinfected = R.drawable.infectedplayer;
        drawableuninfected = R.drawable.uninfectedplayer;
        drawablefull = R.drawable.fullplayer;
        virus_types = getResources().getStringArray(R.array.virus_type_names);
        
        Button zoomout = (Button)findViewById(R.id.bzoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Get the current zoom level from the Map class.
				// If it is at least 7 then proceed
				if (maplive.getCameraPosition().zoom >= 7) {
					maplive.animateCamera(CameraUpdateFactory.zoomOut());
					Log.d("maplive", "Zoom level: " + maplive.getCameraPosition().zoom);				
				} else {
					Messages.toast_short(MapsActivityLive.this, "Maximum zoom out level reached");
				}
			}});
        
        Button zoomin = (Button)findViewById(R.id.bzoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Get the current zoom level from the Map class.
				// If it is at most 12 then proceed
				if (maplive.getCameraPosition().zoom <= 12) {
					maplive.animateCamera(CameraUpdateFactory.zoomIn());
					Log.d("maplive", "Zoom level: " + maplive.getCameraPosition().zoom);
				} else {
					Messages.toast_short(MapsActivityLive.this, "Maximum zoom level reached");
				}
			}});

        // NOTE: This is like a loop that refreshes the map data every 15 seconds.
        //   This greatly contributes to repeatedly refreshing the "closest player" data for the duration of the app life cycle
        updateLoop = new CountDownTimer(15000, 1000) {
  			@Override
  			public void onTick(long millisUntilFinished) {} // Do nothing
  			@Override
  			public void onFinish() {
				Log.d("maplive", "CountDownTimer triggered.");
				if(liveloopok) { // Verify that the loop should be running and that onDestroy hasn't been called.
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
				currentlat = prefs.getString("CURRENTLAT", null);
				currentlng = prefs.getString("CURRENTLNG", null);
				// Passing false makes `markLocation` use the coordinates just reloaded above
				// instead of reading the preferences a second time.
				markLocation(false);
				update_active_stat_count();
                
	    		// Check if the service is still running in the background.
				//   If it's not running, start it.
				// only bother to do this every 4 cycles of this loop
				Boolean is_service_running = prefs.getBoolean("IS_SERVICE_RUNNING", false);
				// For example, when the flag is false and `loopCount` is 0, 4 or 8, the service is
				// restarted and the user's infection count is requested, which arrives in
				// `handleUserInfectionCount`.
				if(!is_service_running && loopCount % 4 == 0) {
					MapsActivityLive.this.startService(new Intent(MapsActivityLive.this, PZService.class));
					int userid = prefs.getInt("USER_ID", 0);
					getGameStats getuserstatstask = new getGameStats(MapsActivityLive.this, false, userid, "user_infection_count");
					getuserstatstask.execute();
					} else {
						Log.d("maplive", "Skipping. Service already running. IS_SERVICE_RUNNING is true or CURRENTLAT is unknown");
					}
	    		
				// The in-flight guard keeps a slow reply from overlapping the next request.
				// Resetting `retryClosestUser` lets each new cycle make one fallback "closest"
				// request in `handleNearby`.
				if(updatesOutstanding < 1 && currentlat != null) {
					Log.d("maplive", "Got location. Continuing.");
					updatesOutstanding = 1;
	    			retryClosestUser = true;
	    			getNearby getNearbyTask = new getNearby(MapsActivityLive.this, "all");
	    			getNearbyTask.execute();
				} else {
					Log.d("maplive", "Skipping. getNearbyTask already in progress. updatesOutstanding: " + updatesOutstanding);
				}
				start(); // Restart loop 
				}
				loopCount++;
			}};
			
			// The 800 ms duration is shorter than the 1000 ms tick, so only `onFinish` fires,
			// about 0.8 s after each start. The chain ends once a non-empty latitude is found.
			locationLoop = new CountDownTimer(800, 1000) {
	  			@Override
	  			public void onTick(long millisUntilFinished) {} // Do nothing
	  			@Override
	  			public void onFinish() {
					Log.d("maplive", "locationLoop check.");

					if(liveloopok) { // Verify that the loop should be running and that onDestroy hasn't been called.
						// Get the stored values for lat/lng
						SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
						currentlat = prefs.getString("CURRENTLAT", null);
						currentlng = prefs.getString("CURRENTLNG", null);
						
						if(currentlat != null && !currentlat.equals("")) {
							Log.d("maplive", "locationLoop check finished. Got location.");
							locReady = true;
							map_and_loc_ready(); // Location is ready, check whether the map is too
						} else {
							start(); // Restart loop
						}
					}
					loopCount++;
				}};
		// Do it the first time immediately...the rest will be triggered by the timer
		updatesOutstanding = 1;
		getNearby getNearbyTask = new getNearby(this, "all");
		getNearbyTask.execute();
		update_active_stat_count();
		updateLoop.start();
    }

    protected void map_and_loc_ready() {
    	if(mapReady) {
    		Log.d("maplive", "map_and_loc_ready: Map is ready.");
    	}
    	if(locReady) {
    		Log.d("maplive", "map_and_loc_ready: Loc is ready.");
    	}
    	// `map_and_loc_ready` is called by both the map-loaded callback and `locationLoop`, in
    	// either order. Only the second call finds both flags set, and `mapandlocReady` blocks any
    	// later call.
    	if(mapReady && locReady && !mapandlocReady) {
    		Log.i("maplive", "Map and Loc both ready. Zooming map for virus_type_id: " + virustypeid);
    		mapandlocReady = true;
    		// Allow a little delay
    		try {
    			// The sleep runs on the calling thread, which here is the one delivering the map
    			// and timer callbacks.
    			Thread.sleep(1000);
    		}
    		catch(Exception e) {}
    		
        	// Virus types 1, 2 and 3 map to zoom levels 10, 11 and 12. Any other id leaves the
        	// zoom set at load time.
        	if(virustypeid == 1) {
        		maplive.animateCamera(CameraUpdateFactory.zoomTo(10));
        	}
        	else if(virustypeid == 2) {
        		maplive.animateCamera(CameraUpdateFactory.zoomTo(11));
        	}
        	else if(virustypeid == 3) {
        		maplive.animateCamera(CameraUpdateFactory.zoomTo(12));
        	}
        	markLocation(true);
        }
	}

	/* Reusable code from initial load to mark the user location with a circle
	 */
	protected void markLocation(boolean firstLoad) {
		SharedPreferences prefs;
 		
		// On the first load nothing has refreshed the fields yet, so they are reloaded here. Timer
		// calls reload them before calling in.
		if(firstLoad) {
			prefs = getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
			Log.i("maplive","markLocation First Load");
	        currentlat = prefs.getString("CURRENTLAT", null);
			currentlng = prefs.getString("CURRENTLNG", null);
		}
    	
    	// An absent or empty latitude leaves the map untouched, so the circle is drawn only once a
    	// position is stored.
    	if (currentlat != null && !currentlat.equals("")) {

        	// Get the coordinates but in double now not string
        	doublecurrentlat = Double.parseDouble(currentlat);
        	doublecurrentlng = Double.parseDouble(currentlng);

        	
        	// This is the current user location
        	LatLng currentLoc = new LatLng(doublecurrentlat, doublecurrentlng);
        	
			if(userCircle==null){
				Log.d("maplive", "New Circle with radius: " + currentradius);
				// `CircleOptions.radius` takes metres, so the stored radius goes through
				// `PZMath.miles_to_km` and is multiplied by 1000. Only this first call sets the
				// radius.
				drawUserWithCircle(currentLoc,PZMath.miles_to_km(currentradius)*1000);
			}else{
				Log.d("maplive", "Update Circle with radius: " + currentradius);
				updateUserWithCircle(currentLoc);
			}
			// The map is recentred on the user at the current zoom, so button zoom changes survive
			// each refresh.
			maplive.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc , maplive.getCameraPosition().zoom));
        }
	}
	
	// Draws the player with circle at location specified in position.
	private void drawUserWithCircle(LatLng position, double radiusInMeters){
		int strokeColor = 0x32FE7800; //semi-transparent orange outline
		int shadeColor = 0x32FE7800; //semi-transparent orange fill

		CircleOptions circleOptions = new CircleOptions().center(position).radius(radiusInMeters).fillColor(shadeColor).strokeColor(strokeColor).strokeWidth(1);
		userCircle = maplive.addCircle(circleOptions);
	}
	
	// Update the position of the user circle
	private void updateUserWithCircle(LatLng position){
		userCircle.setCenter(position);
	}
	
	// Sets the label at the top of the screen about the closest user
	private void setClosestPlayer(String username, String virus_type, double distance) {
		// `distance` arrives in miles and is converted only when the metric preference is on.
		String distance_type = "miles";
		
		if(metric) {
			distance = PZMath.miles_to_km(distance);
			distance_type = "km";
		}
		
		double distance_floor = Math.floor(distance); // Round whole units down. eg. 3.6 becomes 3.0
		double tenths = distance - distance_floor;    // Grab the tenths place. eg. 3.6 becomes 0.6
		
		String distance_string;
		String type_name = "Unknown";
		
		// A non-numeric or out-of-range virus type leaves the name as "Unknown".
		try {
			type_name = virus_types[ Integer.parseInt(virus_type) ];
		} catch(Exception e) {}
		
		// Worked examples in miles: 0.7 gives "less than one mile away". 3.3 has tenths 0.3 and
		// gives "a little over 3.0 miles away". 3.6 gives "a little under 4.0 miles away". 3.1,
		// 3.2 and 3.9 fall to the last branch and give "about 3 miles away". The floor values are
		// doubles, so the first two text forms print a ".0".
		if(distance < 1) {
			if(distance_type.equals("miles")) {
				distance_type = "mile";
			}
			distance_string = "less than one " + distance_type + " away";
		}
		else if(tenths>0.2 && tenths<0.5) {
			distance_string = "a little over " + distance_floor + " " + distance_type + " away";
		}
		else if(tenths>=0.5 && tenths<0.8) {
			distance_string = "a little under " + (distance_floor+1) + " " + distance_type + " away";
		}
		else {
			distance_string = "about " + Math.round(distance_floor) + " " + distance_type + " away";
		}

		TextView textView = (TextView)findViewById(R.id.closestPlayerText);
		textView.setText("The closest player, " + username + ", is " + distance_string +
				" with the virus " + type_name);
	}
	
    @Override
    protected void onDestroy() {
    	// Pending timers still fire after this, but their `onFinish` sees the flag and does not
    	// restart.
    	liveloopok = false; // Ensure that the loops don't run anymore after stopping this activity.
    	this.finish();
    	super.onDestroy();
    }
    @Override
    protected void onResume() {
    	liveloopok = true;
    	// Cancelling first drops a chain still pending from onCreate or before a pause, so one runs.
    	updateLoop.cancel();
    	updateLoop.start();
    	// Once the location is known, `locationLoop` is not restarted, because `map_and_loc_ready`
    	// has nothing more to do.
    	if(!locReady) {
    		locationLoop.cancel();
    		locationLoop.start();
    	}
    	Log.d("maplive", "Update loop resumed");
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	Log.d("maplive", "Update loop paused");
    	// Clearing the flag lets the pending timer run out without restarting, so no fetches
    	// happen while paused.
    	liveloopok = false; // Pause the timer
    	
    	super.onPause();
    }
    
	@Override
	public void handleNearby(JSONArray users) {
		// The decrement happens even for a null reply, so a failed fetch still frees `updateLoop`
		// to send another.
		updatesOutstanding--;
		JSONObject json_data, closestPlayer = null;
		// A player counts as closest only if its distance is below 99999, so a reply where no
		// distance is below that leaves `closestPlayer` null and takes the fallback path.
		double closestPlayerDistance = 99999;
		if(users != null) {
		try{
			// If we already have markers on the map then remove them first.
			if(markers != null) {
				for (int i=0; i<markers.length; i++) {
					// A reply that failed part way left the rest of its slots empty.
					if (markers[i] != null)
						markers[i].remove();
				}
			}
			
			// The array is sized to this reply, and slot i matches user i.
			markers = new Marker[users.length()];
			for(int i=0;i<users.length();i++){
				json_data = users.getJSONObject(i);
				double lat = json_data.getDouble("lat");
				double lng = json_data.getDouble("lng");
				double distance = json_data.getDouble("distance");
				playernearby = json_data.getString("username");
				playernearbyvirus = json_data.getString("virus_name");
				try {
					playernearbyvirustype = virus_types[ Integer.parseInt(json_data.getString("virus_type_id")) ];
				} catch(Exception e) {
					playernearbyvirustype = "Unknown";
				}
				
				type = json_data.getString("type"); // SET VIA API
				Log.d("maplive", "Nearby User lat: " + lat);
				Log.d("maplive", "Nearby User lng: " + lng);
				
				// Figure out which user is closest
				if(distance < closestPlayerDistance)
				{
					closestPlayer = json_data;
					closestPlayerDistance = distance;
				}
			
				// Any type other than "infected" or "uninfected" keeps the full-player icon. The
				// title capitalises the type, so "infected" becomes "Infected Player".
				int userStatus = drawablefull; // Set drawable icon
				if(type.equals("infected")) { userStatus = drawableinfected; }
				else if(type.equals("uninfected")) { userStatus = drawableuninfected; }
				else if(type.equals("full")) { userStatus = drawablefull; }
				
				markers[i] = maplive.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(userStatus))
				.position(new LatLng(lat, lng))
				.flat(true)
				.title(Character.toUpperCase(type.charAt(0)) + type.substring(1) + " Player")
				.snippet("Player name: " + playernearby));
			}
			
			if(closestPlayer != null) {
				setClosestPlayer(closestPlayer.getString("username"),
						closestPlayer.getString("virus_type_id"),
						closestPlayer.getDouble("distance")
						);

			} else {
				// When no player qualifies, one narrower "closest" request is sent and counted as
				// outstanding. Its reply lands here again with the retry already used, so a second
				// miss shows the failure text.
				if(retryClosestUser == true) {
					updatesOutstanding++;
					retryClosestUser = false;
					getNearby getNearbyTask = new getNearby(this, "closest");
					getNearbyTask.execute();
				} else {
					TextView textView = (TextView)findViewById(R.id.closestPlayerText);
					textView.setText("Could not determine closest player");
				}
			}
			
		} catch (JSONException e) {
			Log.e("maplive", "JSON return was empty");
		}
		// The "determining location" notice is hidden after any non-null reply, including one that
		// failed to parse. A null reply leaves it showing.
		Determininglocation.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows `USER_ACTIVE_INFECTIONS`, or 0 when it has not been stored yet.
	 */
	private void update_active_stat_count() {
		SharedPreferences stats = getSharedPreferences(PREFS_STATS_NAME, Context.MODE_MULTI_PROCESS);
		StatActiveCount.setTextSize(38);
		StatActiveCount.setTypeface(null, Typeface.BOLD);
		StatActiveCount.setTextColor(Color.GREEN);
		StatActiveCount.setText(Integer.toString(stats.getInt("USER_ACTIVE_INFECTIONS",0)));
	}

	@Override
	public void handleUserInfectionCount(int weekly_infections,
			int total_infections) {
		StatOverallCount.setTextSize(38);
		StatOverallCount.setTypeface(null, Typeface.BOLD);
		StatOverallCount.setTextColor(Color.GREEN);
		// Only the total count is shown. The weekly value is not displayed.
		StatOverallCount.setText(Integer.toString(total_infections));
		
	}

	@Override
	public void handleActiveStats(int active_players, int total_infections) {
		
	}

	@Override
	public void handleLeaderboard(String type, JSONObject leaders) {
		
	}
	
}
