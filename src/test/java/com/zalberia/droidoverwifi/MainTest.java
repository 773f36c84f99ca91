/*
 * Drives the Main activity under Robolectric: setUp stores a free port in the port preference and
 * builds Main, then each test taps buttons or sends broadcasts and checks the views, the dialogs
 * and the activity and service intents that Main records. Tapping the toggle only requests
 * DoWService; Phone.startRequestedService is what runs it, so tests that need the server or its
 * PIN call it and keep the controller for tearDown. Broadcasts reach Main's receivers on the main
 * looper, which the tests idle before reading views.
 */
package com.zalberia.droidoverwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  private Context app;
  private int port;
  private ActivityController<Main> controller;
  private Main main;
  private ServiceController<DoWService> service;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Phone.setUp();
    // Port 0 picks a free port, closed at once so DoWService can bind it; both the address Main
    // shows and the port the service binds come from this preference.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingActivity.KEY_PREF_PORT_NUMBER, String.valueOf(port)).commit();
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
  }

  @After
  public void tearDown() {
    // Only tests that ran the service have a controller to destroy.
    if (service != null)
      service.destroy();
  }

  private String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  private void tapToggle() {
    main.findViewById(R.id.toggleButton1).performClick();
  }

  private Intent nextActivity() {
    return shadowOf(main).getNextStartedActivity();
  }

  @Test
  public void toggleStartsSharingShowsAddressAndRunningDialogAndPin() {
    // The tap only requests the service; running it below sends the PIN broadcast that fills the
    // PIN views with five digits.
    tapToggle();
    assertEquals("http://127.0.0.1:" + port, text(R.id.textView));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Running", shadowOf(dialog).getTitle().toString());
    service = Phone.startRequestedService();
    assertEquals(DoWService.class.getName(), service.getIntent().getComponent().getClassName());
    assertEquals("pin:", text(R.id.textLabelPin));
    assertTrue(text(R.id.textView4).matches("\\d{5}"));
  }

  @Test
  public void notificationSettingOffShowsNoDialog() {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingActivity.KEY_PREF_ENABLE_NOTIFICATION, false).commit();
    tapToggle();
    // With notifications off no dialog appears, but the service is still requested.
    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    assertNotNull(shadowOf(main).getNextStartedService());
  }

  @Test
  public void withoutWifiTheToggleSpringsBackAndOffersWifiSettings() throws Exception {
    Phone.connectWifi("0.0.0.0");
    tapToggle();
    assertFalse(((android.widget.ToggleButton) main.findViewById(R.id.toggleButton1)).isChecked());
    assertEquals(null, shadowOf(main).getNextStartedService());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Problem", shadowOf(dialog).getTitle().toString());
    assertEquals("Done", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper lets the button's handler run before the started activity is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
  }

  @Test
  public void secondTapStopsTheServer() throws Exception {
    tapToggle();
    service = Phone.startRequestedService();
    // Connecting proves the server is listening on the chosen port.
    new Socket("127.0.0.1", port).close();
    tapToggle();
    assertEquals("", text(R.id.textView));
    Intent stopped = shadowOf(main).getNextStoppedService();
    assertEquals(DoWService.class.getName(), stopped.getComponent().getClassName());
    // The recorded stop does not run onDestroy, so the test destroys the service itself and clears
    // the field so that tearDown does not destroy it twice.
    service.destroy();
    service = null;
    // Lets the empty-PIN broadcast from onDestroy reach Main.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("", text(R.id.textLabelPin));
    try {
      // A refused connection shows the server has released the port.
      new Socket("127.0.0.1", port).close();
      throw new AssertionError("server still listening");
    } catch (ConnectException expected) {
    }
  }

  @Test
  public void pinBroadcastShowsPinAndEmptyPinClearsLabel() {
    // This action string equals DoWService.PASSWORD_ACTION.
    app.sendBroadcast(new Intent("com.zalberia.droidoverwifipro.DoWService.Password").putExtra(Main.PASSWORD, "12345"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("pin:", text(R.id.textLabelPin));
    assertEquals("12345", text(R.id.textView4));
    app.sendBroadcast(new Intent("com.zalberia.droidoverwifipro.DoWService.Password").putExtra(Main.PASSWORD, ""));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("", text(R.id.textLabelPin));
    controller.pause().stop().destroy();
    // After destroy, neither the Wi-Fi receiver nor the PIN receiver is still registered.
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.RSSI_CHANGED_ACTION)));
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.zalberia.droidoverwifipro.DoWService.Password")));
  }

  @Test
  public void addressFollowsWifi() throws Exception {
    tapToggle();
    Phone.connectWifi("0.0.0.0");
    // An RSSI change makes Main read the address again, so the text follows the connection without
    // another tap.
    app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Main.PLEASE_CONNECT_TO_WIFI_NETWORK, text(R.id.textView));
    Phone.connectWifi("192.0.2.7");
    app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("http://192.0.2.7:" + port, text(R.id.textView));
  }

  @Test
  public void menuKeyAndSettingsButtonOpenSettingsWithTheKeysThatTheAppReads() {
    main.openOptionsMenu();
    assertEquals(SettingActivity.class.getName(), nextActivity().getComponent().getClassName());
    main.findViewById(R.id.button).performClick();
    Intent settings = nextActivity();
    assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
    // Building the settings activity from the intent shows that each key the app reads has a
    // preference on screen.
    PreferenceActivity activity = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
    for (String key : new String[] { SettingActivity.KEY_PREF_AUTO_PASSWORD, SettingActivity.KEY_PREF_PORT_NUMBER, SettingActivity.KEY_PREF_ENABLE_NOTIFICATION,
        SettingActivity.KEY_PREF_ENABLE_GOOGLE_PLAY_ICON, SettingActivity.KEY_PREF_COLLAPSE_BOOKMARKS, SettingActivity.KEY_PREF_COLLAPSE_STORAGE })
      assertNotNull(key, activity.findPreference(key));
    PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    // readAgain=true reapplies the XML defaults to the cleared preferences; the port default must
    // equal Main.HTTP_DEFAULT_PORT, the fallback that DoWService uses.
    PreferenceManager.setDefaultValues(app, R.xml.preferences, true);
    assertEquals(Main.HTTP_DEFAULT_PORT, PreferenceManager.getDefaultSharedPreferences(app).getString(SettingActivity.KEY_PREF_PORT_NUMBER, null));
  }

  @Test
  public void tryProOpensTheStorePage() {
    main.findViewById(R.id.buttonTryPro).performClick();
    Intent intent = nextActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse(Main.PRO_URL_GOOGLE), intent.getData());
  }

  @Test
  public void resumeShowsWhetherTheServiceRuns() {
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(app, DoWService.class);
    ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    // The shadow ActivityManager reports DoWService as running.
    shadowOf(manager).setServices(Collections.singletonList(running));
    // Resuming checks the running services, so the toggle comes back on.
    controller.pause().resume();
    assertTrue(((android.widget.ToggleButton) main.findViewById(R.id.toggleButton1)).isChecked());
  }
}
