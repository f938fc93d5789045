/*
 * Activity that lists the infections the user currently carries. On create it draws whatever
 * infection JSON is cached in the "statsprefs" preferences, with a "Loading updates..." row on
 * top, and then starts the getInfections task. When that task reports back through
 * handleInfections, the new JSON replaces the cached string under INFECTED_BY_JSON and the list is
 * redrawn without the loading row. That cached string is the only state the two paths share. Each
 * infection becomes a block showing image and name, type, the other user's name and the hours
 * left, and a button opens the Leaderboard screen.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrabex.android.patientzero.api.getInfections;
import com.obrabex.android.patientzero.api.interfaces.getInfectionsInterface;
import com.obrabex.android.patientzero.general.Messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements getInfectionsInterface so the getInfections task can hand its result back through
 * handleInfections.
 */
public class YourHealth extends Activity implements getInfectionsInterface{
	SharedPreferences preferences;
	public static final String PREFS_NAME = "hiddenprefs";
	/**
	 * Name of the preferences file holding the cached infection list; it is opened in onCreate,
	 * read by updateInfectedByDisplay and written by handleInfections.
	 */
	public static final String PREFS_STATS_NAME = "statsprefs";
	/**
	 * Assigned in onCreate before the first updateInfectedByDisplay call, which reads it straight
	 * away.
	 */
	SharedPreferences stats;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView further down, otherwise Android
        // throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SharedPreferences defaultprefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When the user has never set "fullscreenmode", it counts as true.
		Boolean fullscreen = defaultprefs.getBoolean("fullscreenmode", true);
		if (fullscreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.yourhealth);
        // Needs the layout already inflated, since it looks the button up with findViewById.
        setupbuttons();
        
        // MODE_MULTI_PROCESS makes Android re-check the file on open, so values written by another
        // process are seen.
        stats = getSharedPreferences(PREFS_STATS_NAME, Activity.MODE_MULTI_PROCESS);
        
        Log.d("yourhealth", "Getting infections");
        // Draws the cached result first, with the loading row, so the screen is not blank while
        // the task runs.
        this.updateInfectedByDisplay(true);
        
        // The result arrives later through handleInfections, which caches it and redraws.
        getInfections getInfectionsTask = new getInfections(this, false);
    	getInfectionsTask.execute();
	}
	
	/**
	 * Appends a row with a thin spacer and "Loading updates..." to the status container. It does
	 * not clear the container, so inside updateInfectedByDisplay it is called just after
	 * removeAllViews and ends up as the first row.
	 */
	private void AddInfectedByLoading() {
        LinearLayout carrierStatusContent = (LinearLayout) findViewById(R.id.carrierStatusContent);
        
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        // ARGB value: alpha 0x66 (102 of 255, about 40%) over black, giving a translucent dark
        // band.
        row.setBackgroundColor(0x66000000);
        row.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        LinearLayout spacingRow1 = new LinearLayout(this);
        spacingRow1.setOrientation(LinearLayout.HORIZONTAL);
        // Spacer height of 2 dp in pixels; the int cast truncates, so a density of 2.625 gives 5
        // px.
        spacingRow1.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (2 * getResources().getDisplayMetrics().density)));
        
        TextView text = new TextView(this);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        text.setText("Loading updates...");
        
        row.addView(spacingRow1);
        row.addView(text);
        
        carrierStatusContent.addView(row);
	}
	
	/**
	 * Rebuilds the container from the cached INFECTED_BY_JSON string; LoadingDisplay adds the
	 * loading row. With nothing cached it only appends that row, and only when LoadingDisplay is
	 * true. Any exception outside the inner JSONException handler ends in the empty outer catch;
	 * if it comes from parsing, before removeAllViews, the container keeps what it showed.
	 */
	public void updateInfectedByDisplay(boolean LoadingDisplay) {
        // Shows the stored result while a fresh one is being fetched
        String infectedByJSON = stats.getString("INFECTED_BY_JSON", null);
        if (infectedByJSON != null) {
        	try {
        	    JSONObject jObject = new JSONObject(infectedByJSON);
        	    JSONArray jInfections = jObject.getJSONArray("infections");
	            Log.i("yourhealth", "Parsing Infections");
	
	            // Get linear layout for in carrier status display
	            LinearLayout carrierStatusContent = (LinearLayout) findViewById(R.id.carrierStatusContent);
	            // Clearing first keeps the onCreate draw and the later callback draw from stacking
	            // duplicate rows.
	            carrierStatusContent.removeAllViews();
	            
	            if(LoadingDisplay)
	        		AddInfectedByLoading();
	            
	            // An empty "infections" array gives a single "You're in good health!" row instead
	            // of entry blocks.
	            if (jInfections.length() == 0) {
	                LinearLayout row = new LinearLayout(this);
	                row.setOrientation(LinearLayout.VERTICAL);
	                row.setBackgroundColor(0x66000000);
	                row.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                
	                LinearLayout spacingRow1 = new LinearLayout(this);
	                spacingRow1.setOrientation(LinearLayout.HORIZONTAL);
	                spacingRow1.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (2 * getResources().getDisplayMetrics().density)));
	        		
	                TextView text = new TextView(this);
	                text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                text.setGravity(Gravity.CENTER_HORIZONTAL);
	                text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	                text.setText("You're in good health!");
	                
	                row.addView(spacingRow1);
	                row.addView(text);
	                
	                carrierStatusContent.addView(row);
	            } else {
	            	// Get list of virus type names and images
	            	String[] virusTypes = getResources().getStringArray(R.array.virus_type_names);
	            	// Index i of this array is assumed to match index i of virus_type_names; the
	            	// TypedArray is released by recycle after the loop.
	            	TypedArray virusTypeImages = getResources().obtainTypedArray(R.array.virus_type_images);
	            	
	                try {
	                	// 3,600,000 ms; the L suffix makes the product a long.
	                	long hourInMS = 60L * 60 * 1000;
	                	
	                    // Iterate throuh the infection list
	                    for (int i = 0; i < jInfections.length(); i++) {
	                    	LinearLayout row;
	                    	LinearLayout spacingRow1;
	                    	LinearLayout spacingRow2;
	                    	
	                    	// Get current infection listing
	                        JSONObject infection = jInfections.getJSONObject(i);
	                        String virusName = infection.getString("virus_name");
	                        String name = infection.getString("username");
	                        String strain_id = infection.getString("strain_id");
	                        Long time = infection.getLong("time"); // time in seconds
	                        String virusTypeId = infection.getString("virus_type_id");
	                        // lifespan arrives as a string holding whole hours. A non-numeric
	                        // value throws NumberFormatException, which the JSONException handler
	                        // below does not catch, so the outer handler takes it and the later
	                        // entries are not drawn.
	                        int lifespan = Integer.parseInt(infection.getString("lifespan"));
	                        // The end time is time*1000 + lifespan hours; subtract now and divide
	                        // by an hour, then round. Example: infected 10 hours ago with lifespan
	                        // 24 gives (24h - 10h) / 1h = 14; with 90 minutes left, 1.5 rounds up
	                        // to 2.
	                        int timeRemainingHours = Math.round((float) (time*1000 + (lifespan * hourInMS) - System.currentTimeMillis()) / hourInMS);
	                        
	                        // Try to populate virus type and image
	                        String virusType = "";
	                        int virusTypeImage = 0;
	                        // A virus_type_id that is not a number, or is outside the names array,
	                        // throws here. The type then stays "" and the image id stays 0, and
	                        // the entry is still drawn.
	                        try {
	                            virusType = virusTypes[Integer.parseInt(virusTypeId)];
	                            virusTypeImage = virusTypeImages.getResourceId(Integer.parseInt(virusTypeId), -1);
	                        } catch (Exception e) {
	                            Log.w("yourhealth", "Could not determine virus type from virus_type_id: "+virusTypeId);
	                        }
	                        
	                        // ------------------------------------------------------------
	                        // ROW
	                        row = new LinearLayout(this);
	                        row.setOrientation(LinearLayout.VERTICAL);
	                        row.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                        
	                        // spacer
	                        spacingRow1 = new LinearLayout(this);
	                        spacingRow1.setOrientation(LinearLayout.HORIZONTAL);
	                        spacingRow1.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (2 * getResources().getDisplayMetrics().density)));

	                        // spacer
	                        spacingRow2 = new LinearLayout(this);
	                        spacingRow2.setOrientation(LinearLayout.HORIZONTAL);
	                        spacingRow2.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (2 * getResources().getDisplayMetrics().density)));
	                        
	                        // Virus Image & Name
	                        LinearLayout virusImageView = new LinearLayout(this);
	                        virusImageView.setOrientation(LinearLayout.HORIZONTAL);
	                        virusImageView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                        virusImageView.setBackgroundColor(0x66000000);
	                        ImageView virusImage = new ImageView(this);
	                        // The image is 30 dp wide; FIT_XY with adjustViewBounds lets the
	                        // wrapped height follow the drawable's proportions.
	                        virusImage.setLayoutParams(new LinearLayout.LayoutParams((int) (30 * getResources().getDisplayMetrics().density), LinearLayout.LayoutParams.WRAP_CONTENT));
	                        virusImage.setScaleType(ScaleType.FIT_XY);
	                        virusImage.setAdjustViewBounds(true);
	                        virusImage.setImageResource(virusTypeImage);
	                        TextView virusNameLabel = new TextView(this);
	                        virusNameLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                        virusNameLabel.setGravity(Gravity.CENTER);
	                        virusNameLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	                        virusNameLabel.setText(virusName);
	                        virusImageView.addView(virusImage);
	                        virusImageView.addView(virusNameLabel);
	                        
	                        // Virus Type
	                        LinearLayout virusTypeView = new LinearLayout(this);
	                        virusTypeView.setOrientation(LinearLayout.HORIZONTAL);
	                        virusTypeView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                        virusTypeView.setBackgroundColor(0x66000000);
	                        TextView virusTypeStaticLabel = new TextView(this);
	                        virusTypeStaticLabel.setTypeface(virusTypeStaticLabel.getTypeface(), Typeface.BOLD);
	                        virusTypeStaticLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	                        virusTypeStaticLabel.setGravity(Gravity.CENTER_VERTICAL);
	                        virusTypeStaticLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	                        virusTypeStaticLabel.setText("Type: ");
	                        TextView virusTypeLabel = new TextView(this);
	                        virusTypeLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                        virusTypeLabel.setGravity(Gravity.CENTER_VERTICAL);
	                        virusTypeLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	                        virusTypeLabel.setText(virusType);
	                        virusTypeView.addView(virusTypeStaticLabel);
	                        virusTypeView.addView(virusTypeLabel);
	                        
	                        // Username
	                        LinearLayout usernameView = new LinearLayout(this);
	                        usernameView.setOrientation(LinearLayout.HORIZONTAL);
	                        usernameView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                        usernameView.setBackgroundColor(0x66000000);
	                        TextView usernameStaticLabel = new TextView(this);
	                        usernameStaticLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	                        usernameStaticLabel.setGravity(Gravity.CENTER_VERTICAL);
	                        usernameStaticLabel.setTypeface(usernameStaticLabel.getTypeface(), Typeface.BOLD);
	                        usernameStaticLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	                        usernameStaticLabel.setText("PZ: ");
	                        TextView usernameLabel = new TextView(this);
	                        usernameLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                        usernameLabel.setGravity(Gravity.CENTER_VERTICAL);
	                        usernameLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	                        usernameLabel.setText(name);
	                        usernameView.addView(usernameStaticLabel);
	                        usernameView.addView(usernameLabel);
	                        
	                        // Time Remaining
	                        LinearLayout lifespanView = new LinearLayout(this);
	                        lifespanView.setOrientation(LinearLayout.HORIZONTAL);
	                        lifespanView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                        lifespanView.setBackgroundColor(0x66000000);
	      
	                        TextView lifespanStaticLabel = new TextView(this);
	                        lifespanStaticLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	                        lifespanStaticLabel.setGravity(Gravity.CENTER_VERTICAL);
	                        lifespanStaticLabel.setTypeface(lifespanStaticLabel.getTypeface(), Typeface.BOLD);
	                        lifespanStaticLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	                        lifespanStaticLabel.setText("Recovery in: ");
	                        
	                        TextView lifespanLabel = new TextView(this);
	                        lifespanLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	                        lifespanLabel.setGravity(Gravity.CENTER_VERTICAL);
	                        lifespanLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	                        
	                        // Clamps the shown value to 0..lifespan. A finished infection gives a
	                        // negative number and shows 0. If the device clock reads earlier than
	                        // the start time, for example 3 hours before a fresh 24-hour
	                        // infection, the formula gives 27 and 24 is shown.
	                        if (timeRemainingHours < 0) {
	                            timeRemainingHours = 0; // virus is already over
	                        } else if (timeRemainingHours > lifespan) {
	                            timeRemainingHours = lifespan; // Users system clock ahead of server
	                        }
	                        // The empty-string prefix turns the int into text; an int passed to
	                        // setText alone would be treated as a resource id.
	                        lifespanLabel.setText(""+timeRemainingHours+" hours");
	                        
	                        lifespanView.addView(lifespanStaticLabel);
	                        lifespanView.addView(lifespanLabel);
	                        
	                        // Add items to our virus row
	                        row.addView(spacingRow1);
	                        row.addView(virusImageView);
	                        row.addView(virusTypeView);
	                        row.addView(usernameView);
	                        row.addView(lifespanView);
	                        row.addView(spacingRow2);
	                        
	                        carrierStatusContent.addView(row);
	                    }
	                } catch (JSONException e) {
	                    Log.e("yourhealth", "JSON return was empty or invalid");
	                    Messages.toast_long(this, "No infection info found.");
	                }
	                
	                // Releases the TypedArray obtained above, as Android requires once its
	                // resource ids have been read.
	                virusTypeImages.recycle();
	            }
        	} catch (Exception ex) {
        	}
    	} else {
    		if(LoadingDisplay)
        		AddInfectedByLoading();
    	}
    }
	
	@Override
	public void handleInfections(JSONObject jResult) {
		if (jResult != null) {
			// Get a reference to our preferences
		    SharedPreferences.Editor prefsEditor = stats.edit();
		    
			// Convert to string
	        String jSONstring = jResult.toString();
	        if (jSONstring != null) {
	            // Store the JSON
	            prefsEditor.putString("INFECTED_BY_JSON", jSONstring);
	            // commit writes synchronously, and the redraw reads the value back from stats
	            // rather than using jResult directly, so the store must come first.
	            prefsEditor.commit();
   
        		// false omits the loading row, because this data is the fresh result.
        		updateInfectedByDisplay(false);
	        }
		}
	}
	/**
	 * Wires the ibLeaderboard button to start the Leaderboard activity; it must run after
	 * setContentView, or findViewById finds no button.
	 */
	private void setupbuttons()
	{
		ImageButton ibHealth = (ImageButton) findViewById(R.id.ibLeaderboard);
		ibHealth.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent myIntent = new Intent(YourHealth.this, Leaderboard.class);
            	YourHealth.this.startActivity(myIntent);
            }
		});
	}
	@Override
	protected void onStop() {
		super.onStop();	
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
