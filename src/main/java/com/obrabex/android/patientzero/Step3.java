/*
 * Final step of creating or editing a virus: on each resume it reads the pending type, wind and
 * humidity values and the current virus's stored values from the shared "hiddenprefs" preferences,
 * then fills the name field and wires the finish button. On click, a blank name shows an error.
 * Otherwise a stored virus id of 0 starts a newVirus task. A nonzero id either returns to VirusLab
 * when nothing differs or starts an updateVirus task with unchanged fields blanked. etName must be
 * looked up before getvirusproperties runs, because that method writes into it.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrabex.android.patientzero.api.newVirus;
import com.obrabex.android.patientzero.api.updateVirus;
import com.obrabex.android.patientzero.general.Messages;

public class Step3 extends Activity {

	//shared
	public static final String PREFS_NAME = "hiddenprefs";
	/**
	 * Holds the trimmed text of the name field at click time; it is set to "" before an update
	 * call when the name is unchanged.
	 */
	String newVirusName = "";
	
	//components
	EditText etName;
	ImageButton ibFinish;
	TextView tvVLseekstat;
	int tvVLseekstatsize, sbFineTuneValue, sbFineTuneSize, screenwidth, screenheight;
	SeekBar sbFineTune;
	float newpadding;
	View vSeekview;
	LinearLayout llSeekstat;
	
	//create virus variables
	int tempVirustype;
	String tempViruswind;
	String tempVirushumidity = null;
	
	//current virus variables
	String currentVirusname;
	int currentVirustype;
	String currentWind;
	String currentHumidity;
	/**
	 * 0 means no stored virus, which sends processviruscreation down the create path instead of
	 * the update path.
	 */
	int current_virus_id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.step3);
        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        
		Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/CARBGTHC.TTF"); 
        TextView tvTitle = (TextView) this.findViewById(R.id.tvVLcreatetitle);
        tvTitle.setTypeface(tf);
        
        // Looked up before getvirusproperties because that method sets this field's text.
        etName = (EditText) this.findViewById(R.id.etVLVirusname);

		// Runs on every resume, so values written to preferences by earlier steps are picked up
		// each time the screen returns.
		getvirusproperties();
        
        setupbuttons();
		
	}
	
	//get virus information passed to this screen
	private void getvirusproperties() {    
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
	    // The TEMPVIRUS keys hold the choices being made now; the VIRUS_ keys below hold the saved
	    // virus they are compared against.
	    tempVirustype = prefs.getInt("TEMPVIRUSTYPE", 0);
	    tempViruswind = prefs.getString("TEMPVIRUSWIND", "");
	    tempVirushumidity = prefs.getString("TEMPVIRUSHUMIDITY", "");
	    
	    //get current virus values to compare against the temp values
	    currentVirustype = prefs.getInt("VIRUS_TYPE_ID", 0);
		currentVirusname = prefs.getString("VIRUS_NAME", "");
		currentWind = prefs.getString("VIRUS_WIND_TYPE", "");
		currentHumidity = prefs.getString("VIRUS_HUMIDITY_TYPE", "");
		current_virus_id = prefs.getInt("VIRUS_ID", 0);
	    
	    Log.i("createvirus", "Virus values: name = " + currentVirusname + " type = " + tempVirustype + " wind = " + tempViruswind + " humidity = " + tempVirushumidity);
	    
	    // Because getString is given "" as its default, a missing key still yields a non-null
	    // value, so the field gets either the stored name or empty text.
	    if(currentVirusname != null) {
	    	etName.setText(currentVirusname);
	    }
	    
	}
	
	//set up the buttons
	private void setupbuttons() {
		ibFinish = (ImageButton) this.findViewById(R.id.ibVLCfinish);
		ibFinish.setOnClickListener(new View.OnClickListener() {        	
			@Override
			public void onClick(View v) {
				
				// Trimming here means a name made only of spaces becomes "" and triggers the error
				// popup instead of being sent.
				newVirusName = etName.getText().toString().trim();	
				Log.i("createvirus", "Name input: " + newVirusName);
				
	        	if(newVirusName.trim().length() == 0) {
	        		Messages.PopIt(Step3.this, "Error", "Please enter a name for your virus");
	        	} else {
	        		processviruscreation();
	        	}
	        							

			}
			
			private void processviruscreation() {
								
				//verify that updating or creating new from server
				Log.d("createvirus", "SEND VIRUS INFORMATION TO SERVER");
				// A nonzero id means an existing virus is being edited.
				if(current_virus_id != 0) {
					//check to see if anything has been changed, if not cancel
					if(currentVirusname.equals(newVirusName)&& currentWind.equals(tempViruswind) && currentHumidity.equals(tempVirushumidity) && currentVirustype == tempVirustype) {
						Messages.toast_long(Step3.this, "Nothing has changed");
						Intent virus_lab = new Intent(Step3.this, VirusLab.class);
						virus_lab.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(virus_lab);
					} else {
						//check to see if any of the values changed, if so add it to the update call, if not clear them
						if(currentVirustype == tempVirustype) {
							tempVirustype = 0;
						}
						if(currentVirusname.equals(newVirusName)) {
							newVirusName = "";
						}
						if(currentWind.equals(tempViruswind)) {
							tempViruswind = "";
						}
						if(currentHumidity.equals(tempVirushumidity)) {
							tempVirushumidity = "";
						}
						//anything changed
						updateVirus updateVirusTask = new updateVirus(Step3.this, current_virus_id ,tempVirustype, newVirusName, tempViruswind, tempVirushumidity);
				        updateVirusTask.execute();
					}
					
				} else {
					//new virus created
					SharedPreferences prefs = Step3.this.getSharedPreferences("hiddenprefs",  MODE_MULTI_PROCESS);	        	
	        		// The type is re-read with a default of 1 rather than the 0 used in
	        		// getvirusproperties, so a missing key yields type 1 for a new virus.
	        		tempVirustype = prefs.getInt("TEMPVIRUSTYPE", 1);
	        		        		
					newVirus newVirusTask = new newVirus(Step3.this, newVirusName, tempVirustype, tempViruswind, tempVirushumidity);  
	 		        newVirusTask.execute();

				}
				// This log runs after the blanking above, so on the update path it shows the
				// cleared values rather than the user's choices.
				Log.i("createvirus", "Variables for virus creation: name=" + newVirusName + " type=" + tempVirustype + " wind=" + tempViruswind + " humidity=" + tempVirushumidity); 

			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}
	
}
