/*
 * Main screen that starts and stops the DoWService background server and shows the address a PC
 * browser should open. Two broadcast receivers are registered in onCreate and released in
 * onDestroy. One refreshes the address on Wi-Fi signal changes, and the other shows the PIN
 * carried by PASSWORD_ACTION broadcasts. The toggle calls onHttpStartStop, which needs a Wi-Fi
 * address from getAndroidIpAddress before starting the service, and onResume re-syncs the toggle
 * with the running services.
 */
package com.zalberia.droidoverwifi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

public class Main extends Activity {

	/**
	 * Refreshes the address text on each RSSI broadcast; kept in a field so onDestroy can
	 * unregister it.
	 */
	BroadcastReceiver wifiChangeEvent = null;
	/**
	 * Receives DoWService.PASSWORD_ACTION broadcasts and reads the PIN from the "password" extra.
	 */
	BroadcastReceiver pinChangeEvent = null;

 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_main);

		wifiChangeEvent = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	// Non-empty only when Wi-Fi has an address or the device is the emulator.
            	String androidIP = getAndroidIpAddress();
    			TextView ipText = getIpPortTextField();
    			
            	if("".equals(androidIP) && !SDK.equals(Build.MODEL)){
            		ipText.setText(PLEASE_CONNECT_TO_WIFI_NETWORK);
            	}else{
    				ToggleButton button = getActivateButton();
    				// The address is shown only while the toggle is on, so a stopped server leaves
    				// the field empty.
    				ipText.setText(button.isChecked()? Html.fromHtml(androidIP) : "");    				
            	}
            }
        };       
		
		pinChangeEvent = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                TextView pinLabel = findViewById(R.id.textLabelPin);
                TextView pinText = findViewById(R.id.textView4);
                String pin = intent.getStringExtra(PASSWORD);
                pinText.setText(pin);
				// A null or empty PIN also clears the "pin:" label, so no bare label sits beside
				// an empty value.
				if (pin == null || pin.length() == 0) {
					pinLabel.setText("");
				} else {
					pinLabel.setText(PIN);
				}
                
    			WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    			wifiMgr.getConnectionInfo();
            }
        }; 
        
        
        // RSSI broadcasts arrive as signal strength changes, giving regular chances to recheck the
        // address while the screen is open.
        try{
            registerReceiver(wifiChangeEvent, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        }catch(Exception e){
        	unregisterReceiver(wifiChangeEvent);
        	registerReceiver(wifiChangeEvent, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        }
        
        try{
        	registerReceiver(pinChangeEvent, new IntentFilter(DoWService.PASSWORD_ACTION));
        }catch(Exception e){
        	unregisterReceiver(pinChangeEvent);
        	registerReceiver(pinChangeEvent, new IntentFilter(DoWService.PASSWORD_ACTION));
        }
    }
 	
	@Override
	public void onDestroy() {
		unregisterReceiver(wifiChangeEvent);
		unregisterReceiver(pinChangeEvent);
		super.onDestroy();		
	}
	
	@Override
	public void onStart() {
		super.onStart();		
	}
	
	@Override
	public void onStop() {
		super.onStop();		
	}
	
	@Override
    public void onResume() {
        super.onResume();        
		// A started service can outlive this activity, so the toggle is reset from the real
		// service state each time the screen returns.
		getActivateButton().setChecked(isMyServiceRunning());
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service with no limit and matches by fully qualified class name, so
        // only this package's DoWService counts.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DoWService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Opens the paid edition's store page through a view intent; the store tag picks which of the
	 * three URLs is used.
	 */
	public void onTryPro(View v){
		// store this build is published in
		String buildFor = "GOOGLE";
		String url = PRO_URL_GOOGLE;
		
		if(buildFor.equals("GOOGLE")){
			url = PRO_URL_GOOGLE;
		}
		else if(buildFor.equals("OPERA")){
			url = PRO_URL_OPERA;
		}
		else if(buildFor.equals("SLIDEME")){
			url = PRO_URL_SLIDE_ME;
		}
		
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}
	
	// Opens the settings screen instead of showing a menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		startActivity(new Intent(this, SettingActivity.class));
		return false;
	}
	
	public void onSettingsButtonClick(View view) {
		startActivity(new Intent(this, SettingActivity.class));
	}
	
	/**
	 * The toggle has already flipped when this runs, so isChecked() is the requested state. Off
	 * stops the service and clears the address. On starts the service only when an address is
	 * available.
	 */
	public void onHttpStartStop(View view){
		ToggleButton button = (ToggleButton)view;
		TextView t = getIpPortTextField();
		
		if(!button.isChecked()){
			try{
				stopService(new Intent(this, DoWService.class));
			}
			finally{
			}			
		t.setText("");			
		}else{
			String androidIP = getAndroidIpAddress();
			
			// the emulator ("sdk") is let through without wifi
			if ("".equals(androidIP) && !SDK.equals(Build.MODEL)) {
				// Undoes the flip so the toggle doesn't show a server that was never started.
				button.setChecked(false);				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(ENABLE_WIFI_NOTICE)
				       .setTitle(PROBLEM);
				
				builder.setPositiveButton(SURE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				});
				
				builder.setNegativeButton(DONE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				});
				
				AlertDialog dialog = builder.create();
		        dialog.show();
			}else{					
				t.setText(Html.fromHtml(androidIP));			
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// The notice dialog defaults to on when the preference has never been saved.
				boolean enableNotification = prefs.getBoolean(SettingActivity.KEY_PREF_ENABLE_NOTIFICATION, true);
				
				if(enableNotification){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(String.format(DROID_OVER_WIFI_IS_ACTIVE_AND_RUNNING, androidIP))
					       .setTitle(RUNNING);
					
					builder.setPositiveButton(OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User clicked OK button
						}
					});
					
					AlertDialog dialog = builder.create();
			        dialog.show();
				}
				
				// dialog.show() does not wait for the user, so the service starts at once whether
				// or not a dialog is up.
				startService(new Intent(this, DoWService.class));
			}
		}		
	}
	
	private TextView getIpPortTextField(){
		return findViewById(R.id.textView);
	}

	private ToggleButton getActivateButton(){
		return findViewById(R.id.toggleButton1);
	}
	
	private String getAndroidIpAddress(){
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();

		String result = "";
				
		// An IP of 0 means no address; the emulator still gets a URL from whatever value it
		// reports.
		if(ip != 0 || SDK.equals(Build.MODEL)){			
			String ipAddress = String.format(IP_ADDRESS_FORMAT, (ip & 0xff),(ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));
			int portNumber = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(SettingActivity.KEY_PREF_PORT_NUMBER, HTTP_DEFAULT_PORT));
			result = String.format(HTTP, ipAddress, portNumber);
		}
		
		return result;
	}
	
	public static final String APP_TEXT = "<h1><strong><font size=\"16\" color=\"#A8A8AB\">Droid</font></strong><strong><small><font color=\"black\">Over</font></small></strong><strong><font size=\"16\" color=\"#A8A8AB\">Wifi</font></strong>";

	public static final String APP_TEXT_END = "</h1>";
	public static final String SDK = "sdk";
	public static final String ENABLE_WIFI_NOTICE = "Seems your device isn`t connected to WIFI network. Would you like to go to Wifi settings?";
	public static final String PROBLEM = "Problem";
	public static final String SURE = "Sure!";
	public static final String DONE = "Done";
	/**
	 * The first %s takes the dotted address and the second takes the int port.
	 */
	public static final String HTTP = "http://%s:%s";
	public static final String IP_ADDRESS_FORMAT = "%d.%d.%d.%d";
	public static final String HTTP_DEFAULT_PORT = "8080";
	public static final String DROID_OVER_WIFI_IS_ACTIVE_AND_RUNNING = "Droid Over Wifi is active and running in background. Now you can open your favorite browser from your PC and type in address bar:\n\n %s";
	public static final String RUNNING = "Running";
	public static final String OK = "OK";
	public static final String PLEASE_CONNECT_TO_WIFI_NETWORK = "Please connect to WiFi network!";
	public static final String PASSWORD = "password";
	public static final String PIN = "pin:";
	public static final String PRO_URL_OPERA = "https://play.google.com/store/apps/details?id=com.zalberia.droidoverwifipro";
	public static final String PRO_URL_GOOGLE = "https://play.google.com/store/apps/details?id=com.zalberia.droidoverwifipro";
	public static final String PRO_URL_SLIDE_ME = "http://slideme.org/application/droid-over-wifi-pro";
	
}
