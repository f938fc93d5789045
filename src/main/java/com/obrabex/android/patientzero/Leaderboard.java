/*
 * Requests the weekly leaderboard for the stored user and renders it as one titled section per
 * virus type, with a row per entry. onCreate starts a getGameStats task with the user id from
 * hiddenprefs. Results come back through the getGameStatsInterface callbacks, and only
 * handleLeaderboard does anything here. Every row has a Map button whose tag holds that entry's
 * ids and name as a JSON string. Clicking it copies them into the LEADER* preference keys and
 * opens MapsActivityLeader.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrabex.android.patientzero.api.getGameStats;
import com.obrabex.android.patientzero.api.interfaces.getGameStatsInterface;
import com.obrabex.android.patientzero.general.Messages;
import com.obrabex.android.patientzero.general.PZMath;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Leaderboard extends Activity implements getGameStatsInterface{
	public static final String PREFS_NAME = "hiddenprefs";
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    // Set the layout for this activity. 
	    setContentView(R.layout.leaderboard);  
	    
	    Button hideme = (Button) this.findViewById(R.id.bHideme);
	    // INVISIBLE hides the layout's button but keeps the space it takes.
	    hideme.setVisibility(View.INVISIBLE);


	    
		// Get Leaderboard data
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);		
		// 0 is sent as the user id when none has been stored.
		int userId = settings.getInt("USER_ID", 0);
		
		// Send Leaderboard Request
		getGameStats getgamestatstask = new getGameStats(Leaderboard.this,true,userId,"weekly_leaderboard");
		getgamestatstask.execute();	
	    
	}
	
	@Override
	public void handleActiveStats(int active_players, int total_infections){}
	@Override
	public void handleUserInfectionCount(int weekly_infections, int total_infections){}
	
	@Override
	public void handleLeaderboard(String type, JSONObject leaders) {

		Log.i("leaderboard","Parsing Leaderboard");
		
		LinearLayout llLeadercontent = (LinearLayout) this.findViewById(R.id.llLeadercontent);
		// Clearing first means a repeated callback replaces the list rather than appending to it.
		llLeadercontent.removeAllViews();
		int pad_10 = PZMath.dp_to_px(this, 10);
		int pad_5 = PZMath.dp_to_px(this, 5);

		try{
			// Each key of leaders is a virus type name whose value must be an array of entry
			// objects. Any missing field or wrong type throws JSONException. That ends the whole
			// loop, leaves the rows added so far on screen and shows a toast.
			Iterator<?> virus_keys = leaders.keys();
			
			while( virus_keys.hasNext() ) {
				String virus_type_name = (String)virus_keys.next();  
				Log.i("leaderboard","Stats for virus type: " + virus_type_name);
				
				TextView title = new TextView(this);
				title.setPadding(pad_5, 0, pad_5, pad_10);
				title.setGravity(Gravity.CENTER);
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
				title.setTextAppearance(this, android.R.style.TextAppearance_Medium);
				title.setText(virus_type_name);
				llLeadercontent.addView(title);
				
				JSONArray virus_leaders = leaders.getJSONArray(virus_type_name);
				for (int i = 0; i < virus_leaders.length(); i++)
				{
					JSONObject user_data = virus_leaders.getJSONObject(i);
					String virus_name = user_data.getString("virus_name");
					int user_id = user_data.getInt("user_id");
					int virus_id = user_data.getInt("virus_id");
					
					//CREATE view with user game stats and button for map
					
					final LinearLayout result_row = new LinearLayout(this);
					result_row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
					result_row.setPadding(0, 0, 0, pad_5);
					// The weights split the width after the map button: 16 of 20 for the count and
					// 4 for the name. A width of 0 lets the weights share out the free space.
					result_row.setWeightSum(20);

					//Map button
					Button map_button = new Button(this);
					map_button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
					map_button.setText("Map");
					
					//Weekly infections
					TextView total_count = new TextView(this);
					total_count.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 16.0f));
					// Only the first entry of each type, index 0, is coloured green.
					if(i == 0)
						total_count.setTextColor(Color.GREEN);
					total_count.setGravity(Gravity .CENTER);
					total_count.setPadding(0, 0, 0, pad_5);
					total_count.setTextAppearance(this, android.R.style.TextAppearance_Medium);
					total_count.setTypeface(Typeface.DEFAULT_BOLD);
					// weekly_infections is read with getString, so a numeric JSON value is shown
					// as its text form.
					total_count.setText(user_data.getString("weekly_infections"));
					
					//Virus name
					TextView virus_name_field = new TextView(this);
					virus_name_field.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 4.0f));
					if(i == 0)
						virus_name_field.setTextColor(Color.GREEN);
					virus_name_field.setGravity(Gravity.CENTER);
					virus_name_field.setPadding(0, 0, 0, pad_5);
					virus_name_field.setTextAppearance(this, android.R.style.TextAppearance_Medium);
					virus_name_field.setTypeface(Typeface.DEFAULT_BOLD);
					virus_name_field.setText(virus_name);
					

					// The entry's values are rebuilt into a small JSON object and stored as the
					// button's tag. The click handler reads them back from the tag, not from loop
					// variables.
					JSONObject leaderData = new JSONObject();
					try {
						leaderData.put("user_id",user_id);
						leaderData.put("virus_id",virus_id);
						leaderData.put("virus_name",virus_name);
					} catch (JSONException e) {
						Log.e("leaderboard","Failed creating json string for button");
					}
					
					//Button action listener
					map_button.setTag(leaderData.toString());
					map_button.setOnClickListener(new View.OnClickListener() {      
						@Override
						public void onClick(View v)
						{
							String virus_name = "";
							// If the tag cannot be parsed, these empty and zero defaults are still
							// saved and the map still opens.
							int user_id = 0, virus_id = 0;
							try{
								JSONObject jObject = new JSONObject((String) v.getTag());
								user_id = jObject.getInt("user_id");
								virus_id = jObject.getInt("virus_id");
								virus_name = jObject.getString("virus_name");
								Log.d("leaderboard","Clicked Button: " + virus_name + " user_id: " + user_id + " virus_id: " + virus_id);
							} catch (JSONException e) {
								Log.e("leaderboard","Button JSON return was empty or invalid: " + v.getTag());
							}

							//Save preferences
							SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
							SharedPreferences.Editor prefsEditor = settings.edit();
							prefsEditor.putString("LEADERVIRUSNAME",virus_name);
							prefsEditor.putInt("LEADERUSERID",user_id);
							prefsEditor.putInt("LEADERVIRUSID",virus_id);
							// commit() is synchronous, so the keys are written before the map
							// screen starts.
							prefsEditor.commit();
							
							//Go To Map
							Intent leadermap =	new Intent(Leaderboard.this,MapsActivityLeader.class);
							// CLEAR_TOP reuses a MapsActivityLeader already in the task, closing
							// screens above it, instead of stacking another copy.
							leadermap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(leadermap);
						}//end onClick
					});			

				    
					// In this order the button keeps its wrap width at the left and the two text
					// views split the rest by weight.
					result_row.addView(map_button);
					result_row.addView(total_count);
					result_row.addView(virus_name_field);	

					llLeadercontent.addView(result_row);
				}
			}
		}catch (JSONException e){
			Log.e("leaderboard","JSON return was empty");
			Messages.toast_long(Leaderboard.this, "No leaderboard info found.");
		}

	}




}
