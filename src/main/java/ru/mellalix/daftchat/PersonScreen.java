/*
 * Shows the user's profile screen. On creation it reads the device id from the launching intent,
 * loads saved settings from a serialized file and applies the saved design. Then, if the network
 * is up, it asks the API for the user's name and rank and fills them in. Failures appear in a
 * sticky message block that a timer hides after five seconds. The design buttons store the chosen
 * id, save the settings file and restyle the views, and the static fields set in onCreate are
 * shared with these handlers.
 */
package ru.mellalix.daftchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

public class PersonScreen extends Activity {
	
	/**
	 * Starts as a fixed string, but onCreate overwrites it with the intent extra, which is null
	 * when the launching intent lacks that extra.
	 */
	public static String deviceId = "ru.mellalix.daftchat:deviceId";
	
	/**
	 * Filled by preloadSaveData during onCreate; setLightDesign and setDarkDesign assume it is
	 * already non-null.
	 */
	public static StorageData storedSettings = null;
	/**
	 * Settings file under the app's files directory; loadData and saveData both read this field,
	 * so preloadSaveData must set it first.
	 */
	public static File sFile = null;
	
	// current design style
	public static int[] styles;
	
	public static NNDAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_screen);
		
		// receive param's from intent
		Intent intent = getIntent();
		deviceId = intent.getStringExtra(ChatScreen.deviceId);
		
		// show preLoader
		findViewById(R.id.preLoader).setVisibility(View.VISIBLE);
		
		// initialize saved data
		preloadSaveData();
		
		// set design
		initializeViewDesign(storedSettings.getDesignView());
		
		//create API wrapper
		api = new NNDAPI();
		
		// check network
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// The request runs only when online; otherwise the no-connection message is shown and the
		// name and rank views keep their layout text.
		if(api.isOnline(connectivityManager)) {
			try {
				// load data for user
				JSONObject params = new JSONObject();
				params.put("deviceId", deviceId);
				// An Error status picks a message by ErrorCode, any other status counts as
				// success, and an answer without a status gets the no-answer message.
				JSONObject answer = api.executeRequest("checkUser", params);
				
				
				if (answer.has("status")) {
					if ( answer.getString("status").equals("Error") ) {
						if ( answer.getString("ErrorCode").equals("101") ) {
							showStickyMessage( this.getResources().getString(R.string.error_102) );
						} else if ( answer.getString("ErrorCode").equals("102") ) {
							showStickyMessage( this.getResources().getString(R.string.error_102) );
						} else {
							showStickyMessage( answer.getString("ErrorDescription") );
						}
					} else {
						// success... set data
						// set user name
						TextView userName = (TextView)findViewById(R.id.userName);
						userName.setText( answer.getString("userName") );
						
						// set rank user
						TextView rankUser = (TextView)findViewById(R.id.rankUser);
						rankUser.setText( answer.getString("userRank") );
					}
				} else {
					showStickyMessage( this.getResources().getString(R.string.error_no_answer) );
				}
				
			} catch (Exception e) {
				// Any failure lands here, including a key missing from the answer, and the
				// exception message is shown as is.
				showStickyMessage( e.getMessage() );
				e.printStackTrace();
			}
		} else {
			// show error
			showStickyMessage( this.getResources().getString(R.string.error_no_connection) );
		}
		
		// hide preLoader
		findViewById(R.id.preLoader).setVisibility(View.GONE);
		
		// put google ads
		AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();	    
	    mAdView.loadAd(adRequest);
	    

	}
	
	public void backToChat(View view) {
		finish();
	}
	
	/**
	 * Order matters: the id is stored, then the whole settings object is written to file so the
	 * next launch reads it, and only then are the views restyled. The View argument is not read.
	 */
	public void setLightDesign(View v) {
		int designId = 0;
		storedSettings.setDesignView(designId);
		saveData(storedSettings);
		initializeViewDesign(designId);
	}

	/**
	 * Same steps as setLightDesign, with design id 1.
	 */
	public void setDarkDesign(View v) {
		int designId = 1;
		storedSettings.setDesignView(designId);
		saveData(storedSettings);
		initializeViewDesign(designId);
	}
	
	/**
	 * Установка внешнего вида экрана
	 * @param designId
	 */
	private void initializeViewDesign(int designId) {
		// The indices below are slots of the design row; for example, the dark design (id 1) has
		// light_black at slot 104, so the background turns light_black, while the light design
		// gives light_gray.
		designViewStorage dvs = new designViewStorage();
		dvs.initDesigns();
		
		styles = dvs.getStyles(designId);
		
		findViewById(R.id.BG).setBackgroundColor(getResources().getColor(styles[104]));		
		findViewById(R.id.backButton).setBackgroundResource(styles[24]);	
		findViewById(R.id.stickyMessage).setBackgroundResource(styles[7]);	
		findViewById(R.id.preLoader).setBackgroundColor(getResources().getColor(styles[108]));
		
		// userNameInfo
		TextView userNameInfo = (TextView)findViewById(R.id.userNameInfo);
		// Slot 21 styles all three label views, while slots 22 and 23 style the name and rank
		// values.
		userNameInfo.setTextAppearance(getApplicationContext(), styles[21]);
		    
		// userName
		TextView userName = (TextView)findViewById(R.id.userName);
		userName.setTextAppearance(getApplicationContext(), styles[22]);
		    
		// rankUserInfo
		TextView rankUserInfo = (TextView)findViewById(R.id.rankUserInfo);
		rankUserInfo.setTextAppearance(getApplicationContext(), styles[21]);
		    
		// rankUser
		TextView rankUser = (TextView)findViewById(R.id.rankUser);
		rankUser.setTextAppearance(getApplicationContext(), styles[23]);
		
		// view design label
		TextView designView = (TextView)findViewById(R.id.designView);
		designView.setTextAppearance(getApplicationContext(), styles[21]);
		    
		// set sticky message text color
		TextView stickyText = (TextView)findViewById(R.id.stickyText);
		stickyText.setTextColor(getResources().getColor(styles[106]));
	}
	
	private void preloadSaveData() {
		// try to open save file
		String sPath = getBaseContext().getFilesDir().getPath().toString()+"/settsStorage.dat";
		sFile = new File(sPath);
		
		storedSettings = (StorageData)loadData();
		
		// A null result means no file or a failed read, so a fresh object is used; the init call
		// that follows only allocates the array when it is missing, which keeps any loaded values.
		if (null == storedSettings) {
			storedSettings = new StorageData();
		}
		// create empty array
		storedSettings.init();
	}
	
	public Object loadData() {
		try {
			// Reads one serialized object from sFile and returns null on any exception, so callers
			// fall back to defaults.
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sFile));
			return ois.readObject();
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void saveData(StorageData sData) {
		try {
			// Overwrites the file with the full object each time; failures are printed and
			// otherwise ignored.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(sFile));
			oos.writeObject(sData);
			oos.flush();
			oos.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Hides the preloader first so the message is visible even while loading.
	 */
	private void showStickyMessage(String errorMessage) {
		// hide preLoader
		findViewById(R.id.preLoader).setVisibility(View.GONE);
		
		// set error message
		TextView stickyTextView = (TextView)findViewById(R.id.stickyText);
		stickyTextView.setText(errorMessage);
		
		// show error message
		findViewById(R.id.stickyMessage).setVisibility(View.VISIBLE);
		
		// hide message after X ms
		new CountDownTimer(5000, 1000) {
			// Each call starts its own five-second timer with an empty tick; the first timer to
			// finish hides the block, whichever message it is showing.
			@Override
			public void onTick(long millisUntilFinished) {
			}
	
			@Override
			public void onFinish() {
				// hide error block
				findViewById(R.id.stickyMessage).setVisibility(View.GONE);
			}
		 }.start();
	}

}
