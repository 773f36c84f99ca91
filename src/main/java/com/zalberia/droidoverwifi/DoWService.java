/*
 * Android service that owns one DowServer for as long as it lives. onStartCommand reads the port,
 * PIN and icon settings, works out the Wi-Fi address and the storage folders, and hands them to
 * the server through its setters before starting it and broadcasting the PIN. onDestroy stops the
 * server, closes the database and broadcasts an empty PIN. The server calls back into getAppList
 * and uninstallApp through the reference passed to setDowService.
 */
package com.zalberia.droidoverwifi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;

/**
 * Runs DowServer while sharing is on: reads the settings, makes the PIN and broadcasts it to Main.
 */
public class DoWService extends Service {
  /**
   * Action of the PIN broadcasts; the extra under Main.PASSWORD holds the PIN, or an empty string
   * once sharing stops.
   */
  public static final String PASSWORD_ACTION = "com.zalberia.droidoverwifipro.DoWService.Password";

  private DowServer server;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A repeated start keeps the running server rather than binding the port a second time;
    // START_STICKY asks the system to recreate the service if it is killed.
    if (server != null)
      return START_STICKY;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The port setting is stored as a string; a non-numeric value makes Integer.valueOf throw
    // before anything starts.
    int port = Integer.valueOf(prefs.getString(SettingActivity.KEY_PREF_PORT_NUMBER, Main.HTTP_DEFAULT_PORT));
    boolean autoPass = prefs.getBoolean(SettingActivity.KEY_PREF_AUTO_PASSWORD, true);
    // nextInt(100000) gives 0 to 99999, and %05d pads the result to five digits, so 42 becomes
    // 00042; with the setting off the password is empty.
    String password = autoPass ? String.format("%05d", new Random().nextInt(100000)) : "";

    WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
    int ip = wifiInfo.getIpAddress();
    String ipAddress = String.format(Main.IP_ADDRESS_FORMAT, (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));

    // Must come before the server handles requests, since get() returns null until open has run.
    DbHelper.open(this);
    server = new DowServer(port);
    server.setDowService(this);
    server.setPortNumber(port);
    server.setGenerateAutoPass(autoPass);
    server.setPassword(password);
    server.setEnableGooglePlayIcon(prefs.getBoolean(SettingActivity.KEY_PREF_ENABLE_GOOGLE_PLAY_ICON, true));
    server.setIp(ipAddress);
    server.setFullAddress(String.format(Main.HTTP, ipAddress, port));
    server.setPhoneName(Build.MODEL);
    server.setWifiName(wifiInfo.getSSID());

    String external = Environment.getExternalStorageDirectory().getPath();
    server.setExternalStoragePath(external);
    server.setInternalStoragePath(Environment.getDataDirectory().getPath());
    server.setAlarmsPath(publicPath(Environment.DIRECTORY_ALARMS));
    server.setDCIMPath(publicPath(Environment.DIRECTORY_DCIM));
    server.setDownloadsPath(publicPath(Environment.DIRECTORY_DOWNLOADS));
    server.setMoviesPath(publicPath(Environment.DIRECTORY_MOVIES));
    server.setMusicPath(publicPath(Environment.DIRECTORY_MUSIC));
    server.setPicturesPath(publicPath(Environment.DIRECTORY_PICTURES));
    server.setRingtonesPath(publicPath(Environment.DIRECTORY_RINGTONES));
    server.setPodcastsPath(publicPath(Environment.DIRECTORY_PODCASTS));
    server.setNotificationsPath(publicPath(Environment.DIRECTORY_NOTIFICATIONS));
    server.setDocumentsPath(publicPath(Environment.DIRECTORY_DOCUMENTS));
    // Only primary external storage is listed, under the key sdcard, which comes back as the name
    // of the storage rows.
    HashMap<String, String> storagePaths = new HashMap<String, String>();
    storagePaths.put("sdcard", external);
    server.setStoragePaths(storagePaths);

    try {
      server.start();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Main reads the PIN from this extra to show it.
    sendBroadcast(new Intent(PASSWORD_ACTION).putExtra(Main.PASSWORD, password));
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    if (server != null) {
      server.stop();
      // Closed only when onStartCommand got far enough to open it, which a non-null server shows.
      DbHelper.get().close();
    }
    server = null;
    // The empty PIN tells Main to clear its PIN label.
    sendBroadcast(new Intent(PASSWORD_ACTION).putExtra(Main.PASSWORD, ""));
    super.onDestroy();
  }

  private static String publicPath(String type) {
    // Returns the shared folder of the given type, such as DIRECTORY_DCIM, whether or not it
    // exists yet.
    return Environment.getExternalStoragePublicDirectory(type).getPath();
  }

  /**
   * The installed apps; each app's icon is kept in imgCache under its package name.
   */
  public List<DoWApp> getAppList(Map<String, Bitmap> imgCache) {
    PackageManager pm = getPackageManager();
    DateFormat formatDate = DateFormat.getDateInstance();
    List<DoWApp> apps = new ArrayList<DoWApp>();
    for (ApplicationInfo info : pm.getInstalledApplications(0)) {
      DoWApp app = new DoWApp();
      File apk = new File(info.sourceDir);
      app.appname = String.valueOf(pm.getApplicationLabel(info));
      app.pname = info.packageName;
      app.uri = info.sourceDir;
      // byteCountToDisplaySize rounds down to whole units, so 2,500,000 bytes shows as 2 MB.
      app.size = FileUtils.byteCountToDisplaySize(apk.length());
      app.date = formatDate.format(apk.lastModified());
      Drawable icon = pm.getApplicationIcon(info);
      // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1, so
      // each side is held to at least 1 pixel.
      Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // Bounds cover the whole bitmap so the icon is scaled to fill it.
      icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      icon.draw(canvas);
      imgCache.put(info.packageName, bitmap);
      apps.add(app);
    }
    return apps;
  }

  /**
   * Asks the user to remove the app with the given package name.
   */
  public void uninstallApp(String packageName) {
    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
    // Starting an activity from a service context requires NEW_TASK; without it startActivity
    // throws.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }
}
