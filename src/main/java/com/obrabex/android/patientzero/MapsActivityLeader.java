/*
 * Shows a full-screen map of the places where players were infected by one leader's virus.
 * onCreate reads the leader's name and user id from shared preferences, sets up the map and the
 * header text, then starts a getInfectionsGiven task for that user id. The JSON array the task
 * produces reaches handleInfectionsGiven, which turns each entry into a marker whose snippet gives
 * the infection day in local time, then fits the camera around all markers. A null, empty or
 * unparsable result ends with a toast and finishes the activity.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obrabex.android.patientzero.api.getInfectionsGiven;
import com.obrabex.android.patientzero.api.interfaces.getInfectionsGivenInterface;
import com.obrabex.android.patientzero.general.Messages;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivityLeader extends Activity implements getInfectionsGivenInterface{
	GoogleMap maplive;
	String playername, currentlat, currentlng, infectiontimeutc, leadervirusname, appversion;
	int user_id, virus_id, drawable;
	Double lat, lng;
    /**
     * Holds every marker added in handleInfectionsGiven; the camera bounds are built from these
     * positions.
     */
    ArrayList<Marker> markers = new ArrayList<Marker>();
    public static final String PREFS_NAME = "hiddenprefs";
    /**
     * Index 0 is blank so that Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday),
     * can index the array directly.
     */
    String[] days = { "", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    String[] months = { "", "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    String virusname;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Window features must be requested before setContentView below, or Android throws.
	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							
	setContentView(R.layout.mapleader);
 
	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
	appversion= settings.getString("APPVERSION","unknown");
	leadervirusname = settings.getString("LEADERVIRUSNAME", null);
	// A missing LEADERUSERID falls back to 0, which is still passed to the task unchanged.
	user_id = settings.getInt("LEADERUSERID", 0);
	virus_id = settings.getInt("LEADERVIRUSID", 0);
	currentlat = settings.getString("CURRENTLAT", null);
	currentlng = settings.getString("CURRENTLNG", null);
	// Getting reference to the MapFragment of the layout
	MapFragment mapFragment = (MapFragment)getFragmentManager().
	                                  findFragmentById(R.id.mapView);
	 
	// Getting GoogleMap object from the fragment
	maplive = mapFragment.getMap();
	 
	// Setting map type
	maplive.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
	maplive.setMyLocationEnabled(false);
    maplive.getUiSettings().setZoomControlsEnabled(true);
    maplive.getUiSettings().setTiltGesturesEnabled(false);
    maplive.getUiSettings().setCompassEnabled(true);
    maplive.getUiSettings().setMyLocationButtonEnabled(true);
    TextView tvleadername = (TextView)findViewById(R.id.tvLeadername);
    tvleadername.setText("Showing active locations for: "+leadervirusname);
    tvleadername.setBackgroundColor(Color.BLACK);
    drawable = R.drawable.infectionmarker;
    
	// Started only after the map is configured, so the result handler can add markers straight
	// away.
	getInfectionsGiven getInfectionsGivenTask = new getInfectionsGiven(this, user_id);
	getInfectionsGivenTask.execute();
	}
	
	public void handleInfectionsGiven(JSONArray infections) {
		Log.d("map", "Parsing Infections");
		// A null array is treated as a load failure, so no map is left open with nothing on it.
		if(infections == null) {
			Log.e("map", "Skipping JSON result");
			Messages.toast_short(this, "Error loading infection sites.");
        	this.finish();
        	return;
		}
		try {
			for(int i=0;i<infections.length();i++){
                JSONObject json_data = infections.getJSONObject(i);
                playername = json_data.getString("username");
                lat = json_data.getDouble("lat");
                lng = json_data.getDouble("lng");
                infectiontimeutc = json_data.getString("time");
                // Server times are read as UTC wall-clock strings; for example, 18:30:00 UTC is
                // formatted as 19:30:00 in a UTC+1 default zone.
                SimpleDateFormat parserSDF=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                parserSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsedTime = parserSDF.parse(infectiontimeutc);
                SimpleDateFormat formatterSDF=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                formatterSDF.setTimeZone(TimeZone.getDefault());
                
                String infectiontimelocal = formatterSDF.format(parsedTime);
                Log.i("maps", "infection time local: " + infectiontimelocal);
                // Re-parsing the local string with the same default-zone formatter gives back the
                // same instant, and the GregorianCalendar in the default zone then yields the
                // local weekday, month and day of month.
                Calendar cal = new GregorianCalendar();
                cal.setTime(formatterSDF.parse(infectiontimelocal));
                // For example, a local Monday gives DAY_OF_WEEK 2, so days[2] is "Monday".
                String day = days[cal.get(Calendar.DAY_OF_WEEK)];
                // Calendar.MONTH is zero-based, the months array starts with a blank entry
                String month = months[cal.get(Calendar.MONTH) + 1];

                Log.i("map", "lat: " + lat);
                Log.i("map", "lng: " + lng);
                
                // Each marker is both drawn and kept in markers, so the bounds below cover every
                // site.
                markers.add(maplive.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(drawable))
                .position(new LatLng(lat, lng))
                .flat(true)
                .title("Infection Site")
                .snippet("User " + playername + " was infected here on " + day + ", " + month + " " + cal.get(Calendar.DAY_OF_MONTH))));

		}
			// If either count is zero, the activity shows the no-sites toast and closes instead of
			// moving the camera.
			if (infections.length() == 0 || markers.size() == 0) {
				noinfectionsfound();
		}
			else {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();

	    	    for (Marker marker : markers) {
	    	        builder.include(marker.getPosition());
	    	    }
	    	    LatLngBounds bounds;
	    	    try {
	    	    	// LatLngBounds.Builder.build throws when no point was included, so a failure
	    	    	// here is handled like an empty result.
	    	    	bounds = builder.build();
	    	    }
	    	    catch(Exception e) {
	    	    	noinfectionsfound();
	    	    	return; //stop from crashing
	    	    }
	    	    // With a padding of 2 pixels, the outermost markers sit almost at the map edge.
	    	    int padding = 2; // offset from edges of the map in pixels
	    	    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
	    	    maplive.animateCamera(cu);
			}
		}
      	catch(JSONException e){
      		Log.e("map", "JSON return was empty");
      		noinfectionsfound();
      }
		catch (ParseException e) {
			Log.e("map", "Invalid JSON response: " + e.getMessage());
			Messages.toast_short(this, "Error loading infection sites.");
        	this.finish(); //close activity
		}

}
    public void noinfectionsfound(){
    	
    	// The toast and finish are posted to the UI thread, so this method can be called from any
    	// thread.
    	runOnUiThread(new Runnable() {
    	      public void run() {
    	    	  Messages.toast_long(MapsActivityLeader.this, "No active infection sites for " + leadervirusname + " to show.");
    	    	  MapsActivityLeader.this.finish();
    	      }
    	});
    }
}
