/*
 * Second step of a virus-setup flow: two switches choose wind and humidity traits, each with a
 * matching description, and Continue saves the choices and opens Step3. Unchecked means airborn
 * and tropical, checked means direct and arid, and the same mapping is used when restoring,
 * describing and saving. Switch state is first restored from VIRUS_WIND_TYPE and
 * VIRUS_HUMIDITY_TYPE, while Continue writes the choices under TEMPVIRUSWIND and
 * TEMPVIRUSHUMIDITY.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

public class Step2 extends Activity {
	//COLLECT INTERFACE 2

	String tempVirushumidity;
	String tempViruswind;
	public static final String PREFS_NAME = "hiddenprefs";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        //Remove title and notification bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Set xml
		setContentView(R.layout.step2);

        //Configure font
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/CARBGTHC.TTF");
		TextView tvTitle = (TextView)findViewById(R.id.tvVLcreatetitle);
		tvTitle.setTypeface(tf);
		
		setupbuttons();
	}


	private void setupbuttons() {

        //Define elements
		ImageButton ibContinue = (ImageButton)findViewById(R.id.ibVLCcontinue2);
		final Switch sWind = (Switch)findViewById(R.id.switchWind);
		final Switch sHumidity = (Switch)findViewById(R.id.switchHumidity);

        //Button clicked
        ibContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Set definitions
                Switch sWind = (Switch)findViewById(R.id.switchWind);
                // These lookups return the same views as sWind and sHumidity above; the state is
                // read at click time, so the saved values match what is on screen when Continue is
                // pressed.
                Switch sHumidity = (Switch)findViewById(R.id.switchHumidity);

                //Process virus wind properties
                if(!sWind.isChecked()){
                    // Mapping example: wind switch off and humidity switch on saves airborn and
                    // arid.
                    tempViruswind="airborn";
                }
                else{
                    tempViruswind="direct";
                }

                //Process virus humidity properties
                if(!sHumidity.isChecked()){
                    tempVirushumidity="tropical";
                }
                else{
                    tempVirushumidity="arid";
                }


                //Save properties to temp cache
                SharedPreferences preferences = getSharedPreferences("hiddenprefs", MODE_MULTI_PROCESS);
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putString("TEMPVIRUSWIND", tempViruswind);
                prefsEditor.putString("TEMPVIRUSHUMIDITY", tempVirushumidity);
                // Saved synchronously before Step3 starts; this screen is not finished, so
                // pressing back returns here.
                prefsEditor.commit();

                //Proceed to next screen
                Intent myIntent = new Intent(Step2.this, Step3.class);
                Step2.this.startActivity(myIntent);
            }
        });

		// These listeners update the description text each time the user toggles a switch.
		sWind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                setWindDescription(isChecked);
            }
        });
		
		sHumidity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                setHumidityDescription(isChecked);
            }
        });
		
		//Restore values from preferences and set switches
		SharedPreferences preferences = getSharedPreferences("hiddenprefs", MODE_MULTI_PROCESS);

        //Set description and check/uncheck
        if(preferences.getString("VIRUS_WIND_TYPE","airborn").equals("airborn")){
            // Listeners are attached before restoring, and setChecked only notifies them when the
            // state actually changes; the explicit description call covers the case where the
            // switch already matches, such as setChecked(false) on an unchecked switch.
            sWind.setChecked(false);
            setWindDescription(false);
        }
        else{
            // Any stored value other than airborn turns the switch on and shows the Direct text.
            sWind.setChecked(true);
            setWindDescription(true);
        }
        if(preferences.getString("VIRUS_HUMIDITY_TYPE","tropical").equals("tropical")){
            sHumidity.setChecked(false);
            setHumidityDescription(false);
        }
        else{
            // Any stored value other than tropical selects arid.
            sHumidity.setChecked(true);
            setHumidityDescription(true);
        }
		
	}
	
	private void setWindDescription(boolean isChecked) {
		TextView windDesc = (TextView)findViewById(R.id.textWindDesc);
		if(!isChecked){
			// Html.fromHtml renders the b tags, so the trait name shows in bold ahead of its
			// effect.
			windDesc.setText(Html.fromHtml("<b>Airborn:</b> Higher wind conditions provide a bonus while a lack of wind adds a penalty"));
		}
		else{
			windDesc.setText(Html.fromHtml("<b>Direct:</b> Lower wind conditions provide a bonus while windy environments add a penalty"));
		}

	}
	
	private void setHumidityDescription(boolean isChecked) {
		TextView windDesc = (TextView)findViewById(R.id.textHumidityDesc);
		if(!isChecked){
			windDesc.setText(Html.fromHtml("<b>Tropical:</b> Higher humidity provides a bonus while lower humidity adds a penalty"));
		}
		else{
			windDesc.setText(Html.fromHtml("<b>Arid:</b> Lower humidity provides a bonus while higher humidity adds a penalty"));
		}

	}

	/**
	 * Only defers to the base class; no state is saved when the screen pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
