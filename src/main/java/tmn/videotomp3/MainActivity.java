/*
 * Converts a chosen video file to an MP3 by handing it to ConverterBackend on a worker thread, and
 * shows progress, remaining time and the result. One FrameLayout swaps between three inflated
 * views (home, settings and the conversion display), driven by one shared click listener. A file
 * comes from the file browser activity or from the launching intent. runencoding then builds an
 * output path in the saved directory that avoids existing files, and starts the thread. The
 * backend's progress callbacks travel as messages to MessageHandler, which updates the views on
 * the UI thread; the output directory and bitrate are kept in default shared preferences under
 * "savedirectory" and "kbits".
 */
package tmn.videotomp3;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Shared between the UI thread, which calls doAbort and isConvertingProgress, and the
     * conversion thread, which runs convert and reports progress through the update handler set in
     * onCreate.
     */
    private ConverterBackend conv = new ConverterBackend();

    /**
     * Carries one progress value in Message.obj; the handler treats it as a fraction from 0 to 1
     * and multiplies it by 100 for the bar and percent text.
     */
    private class ProgressMessage
    {
    	public float progress;
    }
    
    /**
     * Values used as Message.what codes; MessageHandler tells them apart, so each code must stay
     * distinct from the others and from PROGRESSMESSAGE.
     */
    protected static final int NOTIFICATIONUSER = 8;
    protected static final int CONVFINISH = 5;
    protected static final int DISPLAYDIMMINGON = 10;
    protected static final int DISPLAYDIMMINGOFF = 15;
    
    /**
     * Running sums of the per-sample remaining seconds and minutes, divided by 16 once enough
     * samples have been taken.
     */
    private long total_sec = 0;
    private long total_min = 0;
    /**
     * Time in milliseconds of the last unpaired progress message, or 0 when the next message
     * should start a new timing pair.
     */
    private long milli = 0;
    /**
     * Counts samples from 0 to 15; at 15 the sixteenth sample triggers a display and everything
     * resets.
     */
    private long times_avg = 0;
    /**
     * Progress value of the previous message, used to find how much progress was made since then.
     */
    private float t_progress = 0;
    private boolean init_str = false;
    /**
     * Six format strings loaded once, on the first averaged display; init_str records that they
     * are loaded.
     */
    private String[] timeformats = new String[6];
    private boolean set_color = false;
    /**
     * Smallest minute count shown so far; lmin_set records that it was seeded from the first
     * average.
     */
    private long lmin;
    private boolean lmin_set;
    
    /**
     * Created while the activity is constructed, so the Handler binds to the main looper and runs
     * handleMessage on the UI thread even when the conversion thread sends the message.
     */
    private Handler MessageHandler = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) 
		{
    		if(msg.what == PROGRESSMESSAGE)
    		{
    			ProgressMessage pm = (ProgressMessage)msg.obj;
    			TextView perc = (TextView)convdisplay.findViewById(R.id.percview);
    			ProgressBar pb = (ProgressBar)convdisplay.findViewById(R.id.progconv);
    			TextView textview = (TextView)convdisplay.findViewById(R.id.timeremaining);
    			
    			// Progress messages are taken in pairs: the first stores a timestamp, and the
    			// second measures the time since it and then resets milli to 0, so only every
    			// second message yields a sample.
    			if(milli == 0)
    			{
    				milli = System.currentTimeMillis();
    			}
    			else
    			{
    				long milli2 = System.currentTimeMillis();
    				// Example: 500 ms since the paired message gives time_sec = 2 per second; with
    				// diff_progress 0.01 and remaining 0.5, time_remaining = 0.5 / (2 * 0.01) = 25
    				// seconds.
    				float time_sec = (float)1000/(int)(milli2 - milli);
    				float diff_progress = pm.progress - t_progress;
    				float remaining = 1 - pm.progress;
    				float time_remaining = remaining/(time_sec * diff_progress);
    				int time = Math.round(time_remaining);
    				// 25 seconds splits into sec 25 and min 0; 130 seconds would give min 2 and
    				// sec 10, which are summed separately.
    				int sec = time % 60;
    				int min = time / 60;
    				total_sec += sec;
    				total_min += min;
    				
    				// The remaining time is averaged over 16 samples before it is shown
    				if (times_avg == 15)
    				{
    					// The strings are fetched on first use so that the array is filled before
    					// String.format reads it.
    					if(!init_str)
    					{
    						init_str = true;
    						timeformats[0] = getString(R.string.formatminssecs);
    						timeformats[1] = getString(R.string.formatminsecs);
    						timeformats[2] = getString(R.string.formatminssec);
    						timeformats[3] = getString(R.string.formatminsec);
    						timeformats[4] = getString(R.string.formatsecs);
    						timeformats[5] = getString(R.string.formatsec);
    					}	
    					
    					int num_str;
    					int tsec;
    					int tmin;
    					
    					// Integer averages of the 16 summed samples; seconds and minutes are
    					// averaged independently, not as one total.
    					tsec = (int)(total_sec/16);
        				tmin = (int)(total_min/16);

    					// A new value is shown only if its minutes do not exceed the lowest shown
    					// so far, so the displayed minutes never rise; with lmin still 0, only
    					// averages under one minute pass this test until the seeding branch below
    					// sets lmin.
    					if(tmin <= lmin)
    					{
        					lmin = tmin;
        					
        					// Index choice: under one minute, index 4 is used when tsec exceeds 1
        					// and 5 otherwise; with minutes, index 0 or 1 when tsec exceeds 1, and
        					// 2 or 3 otherwise, depending on whether tmin exceeds 1.
        					if(tmin == 0)
        					{
        						if(tsec > 1)
        						{
        							num_str = 4;
        						}
        						else
        						{
        							num_str = 5;
        						}

            					textview.setText(String.format(timeformats[num_str], tsec));

        					}
        					else
        					{
        						if(tmin > 1)
        						{
        							if(tsec > 1)
        							{
        								num_str = 0;
        							}
        							else
        							{
        								num_str = 2;
        							}
        						}
        						else
        						{
        							if(tsec > 1)
        							{
        								num_str = 1;
        							}
        							else
        							{
        								num_str = 3;
        							}
        						}

            					textview.setText(String.format(timeformats[num_str], tmin, tsec));

        					}
        				}
        				else if(!lmin_set && lmin == 0)
        				{
        					// Example: the first average comes out at 3 minutes, so lmin becomes 3
        					// and nothing is shown yet; a later average of 4 minutes is skipped,
        					// and one of 2 minutes is shown and lowers lmin to 2.
        					lmin = tmin;
        					lmin_set = true;
        				}
    					
    					// Starts a fresh window of 16 samples.
    					times_avg = 0;
    					total_sec = 0;
    					total_min = 0;
    				}
    				else
    				{
    					 times_avg++;
    				}
    				
    				// Clears the stored timestamp so the next message opens a new timing pair.
    				milli = 0;
    			}
    		
    			// Updated on every message, so each pair's diff_progress covers only the step
    			// between its two messages.
    			t_progress = pm.progress;
    			
    			int proc = (int)(pm.progress * 100);
    			
    			// At 50% the percent text turns dark; set_color ensures this happens once, and the
    			// convert button resets it to false and the text to white.
    			if(proc >= 50 && !set_color)
    			{
    				((TextView)convdisplay.findViewById(R.id.percview)).setTextColor(Color.rgb(20, 20, 20));
    				set_color = true;
    			}
    			
				// The bar and the text both use the truncated percent, so 0.999 shows as 99.
				pb.setProgress((int)(pm.progress * 100));
				perc.setText(String.format("%d%%", (int)(pm.progress * 100)));
    			
    			
    		}
    		else if(msg.what == CONVFINISH)
    		{
    			// Returns the frame to the home view and re-enables settings, which the convert
    			// button disabled.
    			setting_btn.setEnabled(true);
    			frame.removeAllViews();
    			frame.addView(home);    			
    		}
    		else if(msg.what == DISPLAYDIMMINGOFF)
    		{
    			// Keeps the screen on while the conversion thread runs; DISPLAYDIMMINGON clears
    			// the flag again at the end.
    			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		}
    		else if(msg.what == DISPLAYDIMMINGON)
    		{
    			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		}
    		
		};
    };
    
	/**
	 * Set when the directory picker is opened from settings; onActivityResult uses it to decide
	 * whether the picked directory becomes the saved output directory.
	 */
	private boolean is_settings;
	private String directory_select;
	private String file_select;
	private String file_conv;
	private String settings_file;
    /**
     * Request codes that let onActivityResult tell the directory picker from the file picker.
     */
    private final int REQUEST_CODE_PICK_DIR = 1;
    private final int REQUEST_CODE_PICK_FILE = 2;
    /**
     * The activity as a Context for Intents built inside the listener, where this would refer to
     * the listener.
     */
    final Activity activityForButton = this;
    private View convdisplay;
    private View home;
    private View settings;
    private FrameLayout frame;
    private ImageButton homebtn;
    private ImageButton setting_btn;
    private String last_file_dir;

    private static final int PROGRESSMESSAGE = 3;  
    
    private InterstitialAd mInterstitialAd;
    
    /**
     * One listener for every clickable view, dispatched by view id; any id not matched (the select
     * button and the file name field) opens the file browser.
     */
    OnClickListener clicklistener = new OnClickListener()
    {
		public void onClick(View v) {
			if(v.getId() == R.id.homebtn)
			{
				frame.removeAllViews();
				frame.addView(home);
				
				// Hides the home button again and re-enables settings, reversing the settings
				// branch below.
				homebtn.setVisibility(View.GONE);
				setting_btn.setEnabled(true);
			}
			else if(v.getId() == R.id.stnselectbtn)
			{
	            tracker.setScreenName("FileBrowserActivityDirectory");
	            tracker.send(new HitBuilders.ScreenViewBuilder().build());
				EditText txt = (EditText)settings.findViewById(R.id.outdir);
	    		// The action string and directoryPath extra tell FileBrowserActivity to pick a
	    		// directory, starting from the path currently in the output field.
	    		Intent browse = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION",
		                null, activityForButton, FileBrowserActivity.class);
	    		browse.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPath", txt.getText().toString());
	            startActivityForResult(browse, REQUEST_CODE_PICK_DIR );
	            
	            // Makes the directory result be stored as the output directory in
	            // onActivityResult.
	            is_settings = true;
			}
			else if(v.getId() == R.id.settingsbtn)
			{
	            tracker.setScreenName("SettingsActivity");
	            tracker.send(new HitBuilders.ScreenViewBuilder().build());
				frame.removeAllViews();
				frame.addView(settings);
				
				homebtn.setVisibility(View.VISIBLE);
				setting_btn.setEnabled(false);				
			}
			else if(v.getId() == R.id.abortbtn)
			{
		    	if(threadconv != null && threadconv.isAlive() )
		    	{
		    		// Asks the backend to stop, then waits 150 ms on the UI thread before dropping
		    		// the thread reference.
		    		conv.doAbort();
		    		try {
						Thread.sleep(150);
					} catch (InterruptedException e) {}
		    		threadconv = null;
		    	}
		    	// Sent even when no thread is running, so the abort button always returns to the
		    	// home view.
		    	MessageHandler.sendEmptyMessage(CONVFINISH);
			}
			else if(v.getId() == R.id.convbtn)
			{
				tracker.send(new HitBuilders.EventBuilder("Button", "Convert").build());
				// Shows the pressed state for 80 ms; the sleep blocks the UI thread for that time.
				v.setPressed(true);
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				v.setPressed(false);
				
				// A conversion needs a file from the picker or the launching intent; with none, a
				// toast is shown and nothing starts.
				if(file_conv == null || (file_conv.length() == 0))
				{
					Toast.makeText(MainActivity.this, "No file selected", Toast.LENGTH_LONG).show();
					return;
				}
				
				File file = new File(file_conv);
				
				// A path that no longer exists ends the click without any message.
				if(!file.exists())
				{
					return;
				}
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				
				int pos = file_conv.lastIndexOf('.');
				int pos2 = file_conv.lastIndexOf('/');
				
				String dir = prefs.getString("savedirectory", new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC).getPath());
				
				if(!( new File(dir)).exists())
				{
					dir = Environment.getExternalStorageDirectory().getPath();
				}
				
				if(!dir.endsWith("/"))
				{
					dir += "/";
				}
				
				String f_str = "";
				
				if (pos2 < pos && pos != -1 && pos2 != -1 && 
						pos < file_conv.length() && pos2+1 < file_conv.length() && 
						file_conv.substring(pos2+1, pos) != null && 
						file_conv.substring(pos2+1, pos).length() > 0)
				{
					f_str += dir + file_conv.substring(
							pos2+1, pos);
				}
				else
				{
					f_str += dir + 
					file_conv;
				}
		        
				// Swaps to the conversion view and resets its time text, bar, abort button and
				// percent text before starting, because the view object is reused for every run.
				frame.removeAllViews();
				frame.addView(convdisplay);
				
				((TextView)convdisplay.findViewById(R.id.timeremaining)).setText(R.string.unknown);
				((TextView)convdisplay.findViewById(R.id.timeremaining)).getBackground().setAlpha(160);
				((ProgressBar)convdisplay.findViewById(R.id.progconv)).setProgress(0);
				((Button)convdisplay.findViewById(R.id.abortbtn)).setEnabled(true);
				((TextView)convdisplay.findViewById(R.id.percview)).setText("0%");
				((TextView)convdisplay.findViewById(R.id.percview)).setTextColor(Color.WHITE);
				
				// Lets the 50% colour change in MessageHandler happen again for this run.
				set_color = false;
				
				runencoding();
				
				// Disabled during a run; CONVFINISH enables it again.
				setting_btn.setEnabled(false);

			}
			else
			{
	            tracker.setScreenName("FileBrowserActivity");
	            tracker.send(new HitBuilders.ScreenViewBuilder().build());
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				
				Intent browse = new Intent("ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION",
		                null, activityForButton, FileBrowserActivity.class);
	    		// Starts the file browser in the directory of the last picked file, or else in the
	    		// saved output directory, or else the external storage root.
	    		browse.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPath", 
	    				(last_file_dir == null) ? (prefs.getString("savedirectory", (Environment.getExternalStorageDirectory().getPath()))) : 
	    					last_file_dir);
	            startActivityForResult(browse, REQUEST_CODE_PICK_FILE );
				
			}
		};
    };
    
    
    /**
     * The running conversion thread; checked with isAlive before aborting in the abort button and
     * onDestroy.
     */
    private Thread threadconv;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

        // Creates or reuses the cached tracker used for every screen and event hit in this class.
        tracker = getTracker(TrackerName.GLOBAL_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
		
		AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
		
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Shows the interstitial as soon as it loads, but only while isAppOnForeground finds this
        // app's process in the foreground.
        mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                                if (mInterstitialAd.isLoaded() && isAppOnForeground(MainActivity.this)) {
                                        mInterstitialAd.show();
                                }
                        }
        });
        
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        
		// The three screens are inflated once and kept; later screen changes only remove and add
		// them in the frame.
		home = getLayoutInflater().inflate(R.layout.activity_home, null);
		settings = getLayoutInflater().inflate(R.layout.settings_layout, null);
		convdisplay = getLayoutInflater().inflate(R.layout.activity_convert, null);
		frame = (FrameLayout)findViewById(R.id.frame);
		
		frame.removeAllViews();
		frame.addView(home);
		
		homebtn = (ImageButton)findViewById(R.id.homebtn);
		homebtn.setVisibility(View.GONE);
		
		((TextView)convdisplay.findViewById(R.id.timeremaining_t)).getBackground().setAlpha(160);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		is_settings = false;
		file_conv = null;
		last_file_dir = null;
		// The saved directory, defaulting to the public Music folder on external storage, is also
		// copied into the settings output field.
		settings_file = prefs.getString("savedirectory", (new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC)).getPath());
		((EditText)settings.findViewById(R.id.outdir)).setText(prefs.getString("savedirectory", (new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC)).getPath()));
		
		Button btn = (Button)home.findViewById(R.id.selectbtn);
		btn.setOnClickListener(clicklistener);

		Button btn_layout = (Button)home.findViewById(R.id.convbtn);
		btn_layout.setOnClickListener(clicklistener);
		
		Button btn2 = (Button)settings.findViewById(R.id.stnselectbtn);
		btn2.setOnClickListener(clicklistener);
		homebtn.setOnClickListener(clicklistener);
		
		((EditText)home.findViewById(R.id.fileconvfield)).setKeyListener(null);
		((EditText)home.findViewById(R.id.fileconvfield)).setOnClickListener(clicklistener);
		
		Button btn3 = (Button)convdisplay.findViewById(R.id.abortbtn);
		btn3.setOnClickListener(clicklistener);
		
		setting_btn = (ImageButton)findViewById(R.id.settingsbtn);
		setting_btn.setOnClickListener(clicklistener);
		
		Spinner spin = (Spinner)settings.findViewById(R.id.spinner1);
		
		// Display labels for the bitrate spinner; Copy corresponds to the stored value "0".
		String[] items = new String[4];
		items[0] = "Copy";
		items[1] = "64 Kbit/s";
		items[2] = "128 Kbit/s";
		items[3] = "256 Kbit/s";
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, items); 
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Builds the prompt from the stored bitrate: "128" becomes "128 Kbit/s", and the default
		// "0" becomes "Copy".
		String kbityet = String.format("%s Kbit/s", prefs.getString("kbits", "0")); 
		
		if(kbityet.equals("0 Kbit/s"))
		{
			kbityet = "Copy";
		}
		
		// The prompt text is passed to NothingSelectedSpinnerAdapter together with the wrapped
		// item adapter and two layouts.
		spin.setAdapter(new NothingSelectedSpinnerAdapter(
                adapter,
                R.layout.nothingsetlayout,
                R.layout.nothingsetlayoutdropdown,
                kbityet,
                getApplicationContext()));	
		
		spin.setOnItemSelectedListener(new OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view,
	                int position, long id) {

	        	// Spinner positions are one higher than the item indices: position 1 stores "0"
	        	// (Copy), 2 stores "64", 3 stores "128" and 4 stores "256"; position 0 stores
	        	// nothing.
	        	if(position == 1)
	        	{
	        		prefs.edit().putString("kbits", "0").commit();
	        	}
	        	else if(position == 2)
	        	{
	        		prefs.edit().putString("kbits", "64").commit();
	        	}
	        	else if(position == 3)
	        	{
	        		prefs.edit().putString("kbits", "128").commit();
	        	}
	        	else if(position == 4)
	        	{
	        		prefs.edit().putString("kbits", "256").commit();
	        	}
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }

	    });
		
        // Forwards each backend progress value into a PROGRESSMESSAGE so the views are changed
        // only on the handler's thread.
        conv.setUpdateHandler(new ConverterBackend.updatehandle()
        {
	   		 public void progress(float progress)
	   		 {
	   			 Message m = Message.obtain(MessageHandler, PROGRESSMESSAGE);
	   			 ProgressMessage pm = new ProgressMessage();
	   			 pm.progress = progress;
	   			 m.obj = pm;
	   			 MessageHandler.sendMessage(m);
	   		 }
        });

		// When the activity is opened with a typed data Intent, the data path becomes the file to
		// convert and the convert click runs at once.
		Intent receivedIntent = getIntent();
		if (receivedIntent != null) 
		{
			String receivedType = receivedIntent.getType();

			if (receivedType != null && receivedType.length() > 0) 
			{
				String receivedText = receivedIntent.getData().getPath();
				Log.e("e", "Revied Text: " + receivedText);

				if (receivedText != null && receivedText.length() > 0) {
					file_select = receivedText;
					file_conv = file_select;
					int pos = file_select.lastIndexOf('/');
					
					if(pos != -1)
					{
						EditText txt = (EditText)findViewById(R.id.fileconvfield);
						txt.setText(file_select.substring(pos+1));
						last_file_dir = file_select.substring(0, pos);
					}
					// Calls the listener directly with the convert button, so the same checks and
					// view setup as a real click apply.
					clicklistener.onClick(findViewById(R.id.convbtn));
				}
			}
		}
        tracker.setScreenName("HomeActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

	}
	
	public void onStart()
	{
		super.onStart();
    }
	
    public void onStop() {
        super.onStop();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Scans the running processes and returns true only when one named like this package has
	 * IMPORTANCE_FOREGROUND; a null process list counts as not in the foreground.
	 */
	private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
                return false;
        }
        final String packageName = context.getPackageName();
        for (RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                        return true;
                }
        }
        return false;
	}
	  
	/**
	 * During a conversion, back opens a confirmation; Yes aborts the backend and finishes, Cancel
	 * just closes the dialog. With no conversion running, back finishes at once.
	 */
	public void onBackPressed() 
	{
	    if (conv.isConvertingProgress())
	    {
	        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
	        dialogbuilder.setTitle(R.string.quit);
	        dialogbuilder.setMessage(R.string.doyouwantquit);
	        
	        dialogbuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	
	            	conv.doAbort();
	            	
	                finish();
	            }
	        });
	        dialogbuilder.setNegativeButton(android.R.string.cancel, null);
	        AlertDialog dialog = dialogbuilder.create();
	        dialog.show();
	        
	    }
	    else
	    {
	    	finish();
	    }
	}
	
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// A cancelled picker returns another result code and changes nothing.
		if ( requestCode == REQUEST_CODE_PICK_DIR && resultCode==RESULT_OK) 
		{
            String newDir = data.getStringExtra(
                "ua.com.vassiliev.androidfilebrowser.directoryPathRet");

            // From settings, the picked directory replaces the output field and is committed to
            // preferences, so later runs write there.
            if(is_settings)
            {
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            	
            	settings_file = newDir;
            	EditText txt = (EditText)settings.findViewById(R.id.outdir);
            	txt.setText(settings_file);
            	
  				prefs.edit().putString("savedirectory", settings_file).commit();
            }
            else
            {
            	directory_select = newDir;
            }
		}
		
		// The picked path becomes the file to convert, its name is shown on the home screen, and
		// its directory is kept as the next browse start.
		if ( requestCode == REQUEST_CODE_PICK_FILE && resultCode==RESULT_OK) 
		{
            String newFile = data.getStringExtra(
                "ua.com.vassiliev.androidfilebrowser.filePathRet");		
            
            file_select = newFile;
            file_conv = file_select;
            int pos = file_select.lastIndexOf('/');
			if(pos != -1)
			{
				EditText txt = (EditText)findViewById(R.id.fileconvfield);
				txt.setText(file_select.substring(pos+1));
				last_file_dir = file_select.substring(0, pos);
			}            
		}
		
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    Tracker tracker;
    
    /**
     * Keys for the tracker cache; getTracker builds every key's tracker from the same
     * global_tracker configuration.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    
    /**
     * Lazily creates one Tracker per key and caches it in mTrackers; synchronized so two callers
     * cannot both create a tracker for the same key.
     */
    private synchronized Tracker getTracker(TrackerName trackerId) 
    {
        if (!mTrackers.containsKey(trackerId)) 
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
    
    /**
     * Stops a running conversion when the activity is destroyed, so the backend does not keep
     * working without it.
     */
    public void onDestroy()
    {
		super.onDestroy();
    	
    	if(threadconv != null && threadconv.isAlive() )
    	{
    		conv.doAbort();
    	}    	
    }

    public void onConfigurationChanged (Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	
    }	
    
    /**
     * Builds the output path, resets the time-estimate state and starts the conversion thread; it
     * reads file_conv, so callers must set it first, as the convert button does after its checks.
     */
    public void runencoding()
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		int pos = file_conv.lastIndexOf('.');
		int pos2 = file_conv.lastIndexOf('/');
		
		String dir = prefs.getString("savedirectory", 
				new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC).getPath());
		
		if(!((new File(dir)).exists()))
		{
			dir = Environment.getExternalStorageDirectory().getPath();
		}
		
		if(!dir.endsWith("/"))
		{
			dir += "/";
		}
		
		String f_str = "";
		
		// Example: file_conv "/sdcard/Movies/clip.mp4" with dir "/sdcard/Music/" gives
		// "/sdcard/Music/clip"; when there is no dot after the last slash, the whole file_conv is
		// appended to dir instead.
		if (
				pos2 < pos && pos != -1 && pos2 != -1 && 
				pos < file_conv.length() && pos2+1 < file_conv.length() && 
				file_conv.substring(pos2+1, pos) != null && 
				file_conv.substring(pos2+1, pos).length() > 0
			)
		{
			f_str += dir + file_conv.substring(
					pos2+1, pos);
		}
		else
		{
			f_str += dir + file_conv;
		}

		// Avoid overwriting an existing file by appending a number
		if((new File(f_str + ".mp3")).exists())
		{
			// Example: if clip.mp3 exists, clip1.mp3, clip2.mp3 and so on are tried up to
			// clip999.mp3; if none is free, the name stays unchanged.
			for(int i=1;i<1000;i++)
			{
				if(!(new File(f_str + Integer.toString(i) + ".mp3")).exists())
				{
					f_str += Integer.toString(i);
					break;
				}
			}
		}
        
		 // A final copy of the path, so the thread's Runnable and the code after start can use it.
		 final String target_str = f_str; 
		 
		// Clears the state MessageHandler keeps between progress messages, so a new run does not
		// average in samples from the previous one.
		total_sec = 0;
		total_min = 0;
		milli = 0;
		times_avg = 0;
		t_progress = 0;
		lmin = 0;
		lmin_set = false;
		
    	threadconv = new Thread(new Runnable() 
    	{
    	    public void run() {

    	    	// Keeps the screen on through the UI thread, since the window flag cannot be set
    	    	// from this thread.
    	    	MessageHandler.sendEmptyMessage(DISPLAYDIMMINGOFF);
    	    	
    	    	WakeLock wl = null;
    	    	
    	    	// Below HONEYCOMB_MR2 a screen wake lock is also held, and it is released right
    	    	// after convert returns.
    	    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
    	    	{
	    	    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	    	        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoToMp3WakeLock");
	    	        wl.acquire();
    	    	}
    	    	
    	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
    	    	
    	        // The bitrate comes from the "kbits" preference; "0", the default and the Copy
    	        // choice, is passed as 0.
    	        final int ret = conv.convert(file_conv, target_str + ".mp3",  Integer.parseInt(prefs.getString("kbits", "0")));
    	    	
    	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
    	    	{
    	    		wl.release();
    	    	}
    	        
    	    	// After an abort, the partly written MP3 is deleted.
    	    	if(conv.isAbortSet())
    	    	{
    	    		File file = new File(target_str + ".mp3"); 
    	    		
    	    		if(file.exists())
    	    		{
    	    			file.delete();
    	    		}
    	    	}
    	    	
    	    	Log.e("e", "ret code: " + Integer.toString(ret));

    	    	String message;

    	    	// Maps the backend's return code to a message: 0 is success, and -1 to -13 each
    	    	// select an error string; only -1 and 0 include a path.
    	    	switch (ret)
    	    	{
    	    		case -1:
    	    			message = String.format(getString(R.string.cantopenfile), file_conv);
    	    			break;
    	    		
    	    		case -2:
    	    			message = getString(R.string.cantreadstreaminfo);
    	    			break;
    	    			
    	    		case -3:
    	    			message = getString(R.string.erroropendecoder);
    	    			break;
    	    			
    	    		case -4:
    	    			message = getString(R.string.cantfindcodectofile);
    	    			break;
    	    			
    	    		case -5:
    	    			message = getString(R.string.cantopenencodercodec);
    	    			break;
    	    		
    	    		case -6:
    	    			message = getString(R.string.cantcreatestream);
    	    			break;
    	    			
    	    		case -7:
    	    			message = getString(R.string.cantopenoutfile);
    	    			break;
    	    			
    	    		case -8:
    	    			message = getString(R.string.cantfinddecoder);
    	    			break;
    	    			
    	    		case -9:
    	    			message = getString(R.string.cantfindaudiostream);
    	    			break;
    	    			
    	    		case -10:
    	    			message = getString(R.string.cantfindencoder);
    	    			break;
    	    			
    	    		case -11:
    	    			message = getString(R.string.cantcreatebuffer);
    	    			break;
    	    			
    	    		case -12:
    	    			message = getString(R.string.errorwriteframe);
    	    			break;
    	    			
    	    		case -13:
    	    			message = getString(R.string.errorencodeaudio);
    	    			break;
    	    			
    	    		case 0:
    	    			message = String.format(getString(R.string.convsuccess), target_str + ".mp3");
    	    			break;
    	    		
    	    		// Code -14 and any unlisted code return without a dialog, and let the screen
    	    		// dim again as the end of run() does.
    	    		case -14:
						MessageHandler.sendEmptyMessage(MainActivity.CONVFINISH);
						MessageHandler.sendEmptyMessage(MainActivity.DISPLAYDIMMINGON);
						return;
    	    		default:
						MessageHandler.sendEmptyMessage(MainActivity.CONVFINISH);
						MessageHandler.sendEmptyMessage(MainActivity.DISPLAYDIMMINGON);
						return;
    	    	}
    	    	
    	    	// The dialog is built on the UI thread, and CONVFINISH is sent only after it is
    	    	// shown, so the home view returns behind the result dialog.
    	    	runOnUiThread(new Runnable()
    	    	{
		    	    	public void run()
		    	    	{
			    	        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(MainActivity.this); 
			    	        dialogbuilder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        	           public void onClick(DialogInterface dialog, int id) {
			 				    		 
			        	               }
			        	           });
			    			 
					            AlertDialog dialogmessage = dialogbuilder.create();
					            dialogmessage.setCanceledOnTouchOutside(false);		    			 
					            dialogmessage.show();
					            
					            MessageHandler.sendEmptyMessage(MainActivity.CONVFINISH);
		    	    		};
    	    	});
    	        
    	        // Clears the keep-screen-on flag once a dialog has been queued; the -14 and
    	        // default branches do the same before returning.
    	        MessageHandler.sendEmptyMessage(MainActivity.DISPLAYDIMMINGON);
    	    }
    	});
    	
    	// The thread runs at the same time as the rest of this method, which shows the target path
    	// on the conversion view right away.
    	threadconv.start();
    	
    	TextView v = (TextView)convdisplay.findViewById(R.id.savetoview);
    	v.setText(String.format(getString(R.string.savetodummy), target_str + ".mp3"));
    	v.getBackground().setAlpha(160);
    }
}
