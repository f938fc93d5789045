/*
 * Shows infection sites on a Google map. onCreate, and each press of Refresh, runs
 * getinfectionlocs: it opens a progress dialog, starts a getInfectionsGiven request that reports
 * to this activity, then closes the dialog and adds a "You Are Here" marker from CURRENTLAT and
 * CURRENTLNG. handleInfectionsGiven turns each JSON record into a marker whose snippet gives the
 * local weekday and date, then fits the camera to all markers. Every marker goes into the shared
 * markers list, which Refresh empties and removes from the map before loading again.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obrabex.android.patientzero.api.getInfectionsGiven;
import com.obrabex.android.patientzero.api.interfaces.getInfectionsGivenInterface;
import com.obrabex.android.patientzero.general.Messages;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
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

public class MapsActivity extends Activity implements View.OnClickListener, getInfectionsGivenInterface {

	/**
	 * doInBackground only starts another request and returns null. The infection markers come
	 * through handleInfectionsGiven, not through this task's result.
	 */
	private class getinfectionlocs extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// The dialog is opened through onProgressUpdate, which runs on the UI thread.
			publishProgress();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Kept in a field so that both onPostExecute and onCancelled can dismiss it.
			progressgetlocsdialog = ProgressDialog.show(MapsActivity.this,
					"", "Loading infection sites");
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			try {
				progressgetlocsdialog.dismiss();
				progressgetlocsdialog = null;
			} catch (Error e) {

			}
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {

			getInfectionsGiven getInfectionsGivenTask = new getInfectionsGiven(
					MapsActivity.this, 0);
			getInfectionsGivenTask.execute();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				progressgetlocsdialog.dismiss();
				progressgetlocsdialog = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			// The location is read again here rather than taken from onCreate, so a position
			// stored since then is used.
			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
			currentlat = preferences.getString("CURRENTLAT", null);
			currentlng = preferences.getString("CURRENTLNG", null);

			// Stays 0 when a string is missing or not numeric. Double.parseDouble(null) throws
			// NullPointerException, which the RuntimeException catch absorbs. Example: CURRENTLAT
			// unset leaves latitude 0, so no user marker is added.
			Double doublecurrentlat = 0.000000;
			Double doublecurrentlng = 0.000000;

			try {
				doublecurrentlat = Double.parseDouble(currentlat);
				doublecurrentlng = Double.parseDouble(currentlng);

			} catch (RuntimeException re) {
				Log.e("map", "Error :" + re);
			}

			// add a marker for the user's location
			if (doublecurrentlat != 0.000000) {
				// Kept in markers so that Refresh removes it and the camera bounds include it.
				markers.add(maplive.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromResource(drawable))
						.position(new LatLng(doublecurrentlat, doublecurrentlng))
						.flat(true).title("You Are Here")
						.snippet("At least I think so...")));
			}
			
			super.onPostExecute(result);
		}

	}

	ProgressDialog progressgetlocsdialog;
	public static final String PREFS_NAME = "hiddenprefs";
	TextView tvInfectionmapdesc;
	Button refresh, close;
	GoogleMap maplive;
	/**
	 * Resource id of the icon used for both the user marker and the infection markers. It is set
	 * in onCreate before the first task starts.
	 */
	int drawable;
	/**
	 * These, like username and infectiontimeutc, are overwritten for each record in
	 * handleInfectionsGiven.
	 */
	Double lat, lng;
	String playername, virusname, currentlat, currentlng, appversion,
			infectiontimeutc, formattedtime, username;
	int user_id, virus_id;
	ArrayList<Marker> markers = new ArrayList<Marker>();
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so slot 0 is
	 * left empty.
	 */
	String[] days = new String[] {"", "Sunday", "Monday", "Tuesday", "Wednesday",
			  "Thursday", "Friday", "Saturday"};
	/**
	 * Indexed by Calendar.MONTH, which is zero-based, so 0 gives "Jan".
	 */
	String[] months = new String[] {"Jan", "Feb", "Mar", "Apr", "May",
			  "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("map", "Starting to load map");
		super.onCreate(savedInstanceState);

		// Must come before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.map);

		Messages.toast_long(
				getApplicationContext(),
				"Use this view to see how far your virus has spread. Each marker indicates a transfer point.");

		tvInfectionmapdesc = (TextView) findViewById(R.id.tvInfectionmapdesc);
		tvInfectionmapdesc.setBackgroundColor(Color.BLACK);

		refresh = (Button) findViewById(R.id.bRefresh);
		refresh.setOnClickListener(this);

		close = (Button) findViewById(R.id.bClose);
		close.setOnClickListener(this);

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
		appversion = preferences.getString("APPVERSION", "unknown");
		playername = preferences.getString("PLAYER_NAME", null);
		virusname = preferences.getString("VIRUS_NAME", null);
		currentlat = preferences.getString("CURRENTLAT", null);
		currentlng = preferences.getString("CURRENTLNG", null);
		user_id = preferences.getInt("USER_ID", 0);
		virus_id = preferences.getInt("VIRUS_ID", 0);

		maplive = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.mapView)).getMap();
		maplive.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		maplive.setMyLocationEnabled(false);
		maplive.getUiSettings().setZoomControlsEnabled(false);
		maplive.getUiSettings().setTiltGesturesEnabled(false);
		maplive.getUiSettings().setCompassEnabled(true);
		maplive.getUiSettings().setMyLocationButtonEnabled(true);

		maplive.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				// Returning false keeps the map's default behaviour: the camera centres on the
				// marker and its info window opens.
				return false;
			}
		});
		// Set before the task starts, because both onPostExecute and handleInfectionsGiven build
		// markers from it.
		drawable = R.drawable.infectionmarker;
		Log.d("map", "Everything loaded. Getting infections.");
		// load the user's active infections on the map
		getinfectionlocs taskgetlocs = new getinfectionlocs();
		taskgetlocs.execute();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bRefresh:

			// the reload adds every marker again, so the ones shown go first
			for (Marker marker : markers) {
				marker.remove();
			}
			// Emptied so that the camera bounds after the reload cover only the new markers.
			markers.clear();
			getinfectionlocs taskgetlocs = new getinfectionlocs();
			taskgetlocs.execute();
			break;

		case R.id.bClose:
			finish();
			break;
		}
	}

	@Override
	public void handleInfectionsGiven(JSONArray infections) {
		
		Log.d("map", "Parsing Infections");
		// A null result changes nothing; the existing markers and camera position stay.
		if (infections == null) {
			Log.d("map", "Skipping NULL result");
		} else {
			try {
		    	for (int i = 0; i < infections.length(); i++) {
		    		JSONObject json_data = infections.getJSONObject(i);
		    		
					username = json_data.getString("username");
					lat = json_data.getDouble("lat");
					lng = json_data.getDouble("lng");
					infectiontimeutc = json_data.getString("time");

					// The server time is parsed as UTC and then formatted in the device's zone.
					// Example: 23:30:00 UTC on a device at UTC+2 becomes 01:30:00 the next day, so
					// the weekday and date come from the local day.
					SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date parsed = sourceFormat.parse(infectiontimeutc);

					TimeZone tz = TimeZone.getDefault();
					SimpleDateFormat destFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					destFormat.setTimeZone(tz);

					String infectiontimelocal = destFormat.format(parsed);
					Log.i("maps", "infection time local: "
							 + infectiontimelocal);
					Calendar cal = new GregorianCalendar();
					// GregorianCalendar uses the default zone, the same as destFormat, so the
					// fields read below are local ones.
					cal.setTime(destFormat.parse(infectiontimelocal));

					// Example: DAY_OF_WEEK 2 gives "Monday" and MONTH 0 gives "Jan", so the
					// snippet reads "User name was infected here on Monday, Jan 5".
					String day = days[cal.get(Calendar.DAY_OF_WEEK)];
					String month = months[cal.get(Calendar.MONTH)];

					 
					Log.i("map", "lat: " + lat);
					Log.i("map", "lng: " + lng);

					markers.add(maplive
							.addMarker(new MarkerOptions()
									.icon(BitmapDescriptorFactory
											.fromResource(drawable))
									.position(new LatLng(lat, lng))
									.flat(true)
									.title("Infection Site")
									.snippet("User " + username
											+ " was infected here on " + day
											+ ", " + month + " " + cal.get(Calendar.DATE))));
				}
				
				// The bounds cover every marker in the list, including the user's marker. With no
				// marker at all there is nothing to fit, and build() would throw.
				if (!markers.isEmpty()) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Marker marker : markers) {
				    builder.include(marker.getPosition());
				}
				LatLngBounds bounds = builder.build();
				int padding = 2; // offset from edges of the map in pixels
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

				maplive.animateCamera(cu);
				}
				
			} catch (JSONException e) {
				// A missing key or a non-object entry ends the loop here. Markers added from
				// earlier records stay, but the camera is not refitted.
				Log.e("map", "JSON return was empty");
				Messages.toast_long(this, "No active infections were found to show.");
			} catch (ParseException e) {
				// Reached when a time string does not match yyyy-MM-dd HH:mm:ss. As with the JSON
				// case, markers added before the failure stay on the map.
				Log.e("map", "Invalid JSON response: " + e.getMessage());
				Messages.toast_short(this, "Error loading your infections.");
			}
		}

	}

}
