/*
 * Fakes the device state the app reads under Robolectric. setUp connects wifi at loopback, posts a
 * sticky battery broadcast, points external storage at a temp folder with matching StatFs sizes,
 * and creates the public folders. It must run before any app code that reads these.
 * startRequestedService then turns the start intent the app issued into a running DoWService.
 */
package com.zalberia.droidoverwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Plays the phone for the app under Robolectric: wifi, battery, the storage card with its public folders, and starting
 * the service that the app asked for, as Android would.
 */
final class Phone {
  static final String[] PUBLIC_FOLDERS = { Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
      Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOCUMENTS };

  static void setUp() throws Exception {
    connectWifi("127.0.0.1");
    Application app = RuntimeEnvironment.getApplication();
    // Being sticky, this intent is returned by a later registerReceiver for
    // ACTION_BATTERY_CHANGED, even with a null receiver; level 80 of scale 100 reads as 80
    // percent.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    Path sdcard = RuntimeEnvironment.getTempDirectory().create("sdcard");
    ShadowEnvironment.setExternalStorageDirectory(sdcard);
    // Public directories resolve under the same card root, so each folder made below lands inside
    // sdcard.
    ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
    File card = sdcard.toFile();
    // Sizes the card from the host disk holding the temp folder, counted in StatFs blocks: free
    // blocks are 0 and available blocks are the usable space.
    ShadowStatFs.registerStats(card, (int) (card.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), 0, (int) (card.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    for (String folder : PUBLIC_FOLDERS)
      Environment.getExternalStoragePublicDirectory(folder).mkdirs();
  }

  /**
   * Replaces the connection info the WifiManager reports, so a second call switches the address
   * the app sees; the SSID is always the same.
   */
  static void connectWifi(String ip) throws Exception {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByName(ip));
    shadowOf(info).setSSID("HomeWifi");
    WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    shadowOf(wifi).setConnectionInfo(info);
  }

  /** Starts the service of the app's last startService call, and lets its broadcasts arrive. */
  static ServiceController<DoWService> startRequestedService() {
    // Takes the earliest start intent not yet taken, so each call consumes one.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // Runs onCreate and then onStartCommand with flags 0 and startId 1, as a first start does on
    // Android.
    ServiceController<DoWService> service = Robolectric.buildService(DoWService.class, intent).create().startCommand(0, 1);
    // Runs the main-looper work queued so far, delivering the broadcasts the service sent while
    // starting.
    shadowOf(Looper.getMainLooper()).idle();
    return service;
  }
}
