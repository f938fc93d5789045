/*
 * First step of virus creation: shows a gallery of three virus types, updates the description text
 * for the one in view and, on continue, stores that type and opens Step2. Each resume reads the
 * player's VIRUS_TYPE_ID to preselect the gallery, then clears the TEMPVIRUS* keys in hiddenprefs,
 * then wires the button and gallery. The tempVirustype field links the gallery listener, which
 * sets it, to the continue button, which saves it. ImageAdapter supplies one ImageView per
 * drawable, sized by screen density.
 */
package com.obrabex.android.patientzero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

//Creates a new virus
public class CreateVirus extends Activity {
	String tempVirusname = null;
	String tempViruswind,tempVirushumidity;
	/**
	 * tempVirustype holds 1 to 3 once the gallery reports a selection, and 0 before that.
	 */
	int tempVirustype, tempVirusexprad,tempVirusexplife = 0;
	/**
	 * Zero-based gallery index, derived in onResume from the stored 1-based virus type.
	 */
	int current_type = 1;
	public static final String PREFS_NAME = "hiddenprefs";
	
	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    // Set the layout for this activity. 
	    setContentView(R.layout.step1);       
	}//end onCreate
	
	@Override
	protected void onStart() {
	   super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    // Set the font for the title
	    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/CARBGTHC.TTF");
	    TextView tvTitle = (TextView)findViewById(R.id.tvVLcreatetitle);
	    tvTitle.setTypeface(tf);
	    
	    //Retrieve user virus type
	    SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
	    // The stored type is 1-based and the gallery index 0-based: a stored 3 selects position 2,
	    // measles, and with nothing stored the default 1 gives position 0.
	    current_type = settings.getInt("VIRUS_TYPE_ID",1) - 1;

	    // get your SharedPreferences.Editor instance
	    SharedPreferences.Editor prefsEditor = settings.edit();
	    //Reset user preferences
	    prefsEditor.putInt("TEMPVIRUSTYPE",0);
	    // Putting null for a key removes it, so later reads of these names get their defaults.
	    prefsEditor.putString("TEMPVIRUSWIND", null);
	    prefsEditor.putString("TEMPVIRUSHUMIDITY", null);
	    prefsEditor.putInt("TEMPVIRUSEXPRAD",0);
	    prefsEditor.putInt("TEMPVIRUSEXPLIFE",0);
	    prefsEditor.putString("TEMPVIRUSNAME", null);
	    // This reset runs on every resume before the listeners are wired, so each return to this
	    // screen starts with empty temporary values.
	    prefsEditor.commit();
	    
    	//Add buttons to views
    	setupbuttons(); 
	    
	    //Setup gallery and listeners
	    setupgallery();
	}

	
	private void setupgallery() {
		Log.d("createvirus","Setting up gallery view");
		Gallery gallery = (Gallery) findViewById(R.id.gVirustypes);
		// setSelection has to follow setAdapter, since the index refers to the adapter's items.
		gallery.setAdapter(new ImageAdapter(this));
		//Get the current user virus
		gallery.setSelection(current_type);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			//When selecting different virus types, update text view
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,	long id) 
			{
	    		TextView tvGalleryinfo = (TextView) findViewById(R.id.tvGalleryinfo);
	    		TextView tvGalleryinfotype = (TextView) findViewById(R.id.tvGalleryinfotype);
	    		// Positions 0, 1 and 2 map to type ids 1, 2 and 3, in the same order as mImageIds
	    		// in ImageAdapter.
	    		if(position == 0){
		    		tvGalleryinfotype.setText("COMMON COLD");
		    		tvGalleryinfo.setText("Infection Radius: 10 miles (16 km)\nLifespan in Host: 24 hours");
					tempVirustype = 1;
	    		}else if(position == 1){
		    		tvGalleryinfotype.setText("INFLUENZA");
		    		tvGalleryinfo.setText("Infection Radius: 5 miles (8 km)\nLifespan in Host: 48 hours");
					tempVirustype = 2;
	    		}else if(position == 2){
		    		tvGalleryinfotype.setText("MEASLES");
		    		tvGalleryinfo.setText("Infection Radius: 2 miles (3.2 km)\nLifespan in Host: 72 hours");
					tempVirustype = 3;
	    		}
				
			}//end onItemSelected

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
	}

	private void setupbuttons() 
	{
		// Launch the Step2 screen for virus creation
		ImageButton ibContinue = (ImageButton) findViewById(R.id.ibVLCcontinue1);
		ibContinue.setOnClickListener(new View.OnClickListener(){       
			@Override
			public void onClick(View v)
			{
	        	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_MULTI_PROCESS);
	        	SharedPreferences.Editor prefsEditor = settings.edit();
	    	    // The commit is synchronous, so TEMPVIRUSTYPE is written before Step2 is started
	    	    // below.
	    	    prefsEditor.putInt("TEMPVIRUSTYPE",tempVirustype);
	    	    prefsEditor.commit();
	    	    
				Log.i("createvirus","Virus type selected: " + tempVirustype);
	        	//Continue
	        	Intent myIntent = new Intent(CreateVirus.this, Step2.class);
				CreateVirus.this.startActivity(myIntent);  
			}//end onClick
		});
	}
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	@Override
	protected void onStop(){
	   super.onStop();
	}
	
	@Override
	protected void onDestroy(){
	   super.onDestroy();
	}


	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;
		
		
			
		/**
		 * Index i here is the gallery position that the selection listener maps to type i+1, so
		 * the order must match that listener.
		 */
		private Integer[] mImageIds = {
				R.drawable.coldimage,
				R.drawable.influenzaimage,
				R.drawable.measlesimage
		};
		
		
		public ImageAdapter(Context c) {
			mContext = c;
			// Reads the gallery item background from the VirusGallery styleable, using 0 when it
			// is unset; the array is recycled once the id is read.
			TypedArray attr = mContext.obtainStyledAttributes(R.styleable.VirusGallery);
			 mGalleryItemBackground = attr.getResourceId(R.styleable.VirusGallery_android_galleryItemBackground, 0);
			 attr.recycle();
		}
	
	
		@Override
		public int getCount() {
			return mImageIds.length;
		}
	
	
		@Override
		public Object getItem(int position) {
			return position;
		}
	
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ImageView imageView = new ImageView(mContext);
			imageView.setImageResource(mImageIds[position]);
			
			//Determine size of image
    		try{
				double density = getResources().getDisplayMetrics().density;
				// Square size in pixels by density: below 1 gives 150, 1 to 2 gives 300, above 2
				// up to 3 gives 500, above 3 gives 700. The "> 3" test must come before "> 2". For
				// example, 2.0 gives 300, 2.625 gives 500, 3.0 gives 500 and 3.5 gives 700.
				if (density < 1) {
					imageView.setLayoutParams(new Gallery.LayoutParams(150,150));
	            } else if (density > 3) {
	            	imageView.setLayoutParams(new Gallery.LayoutParams(700,700));
	            } else if (density > 2) {
	            	imageView.setLayoutParams(new Gallery.LayoutParams(500,500));
	            } else {
	            	imageView.setLayoutParams(new Gallery.LayoutParams(300,300));
	            }
    		}catch(Error e){
    			Log.e("createvirus","Error: " + e);
    			e.printStackTrace();
    			// Any Error while sizing falls back to the 300-pixel size used for mid densities.
    			imageView.setLayoutParams(new Gallery.LayoutParams(300,300));
    		}
    		
			// FIT_XY stretches each drawable to fill the square exactly, ignoring its aspect
			// ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);	
			imageView.setBackgroundResource(mGalleryItemBackground); 

			return imageView;
		}
	}

}//end CreateVirus
