/*
 * Runs the app end to end as a long-lived process rather than as a check: the test never returns,
 * so the JUnit run only ends when it is killed.
 */
package com.zalberia.droidoverwifi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches Main on a Robolectric phone, taps the toggle, starts the
 * service that Main asks for, prints the address and PIN and keeps serving until stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPhone {
  @Test
  public void serve() throws Exception {
    Phone.setUp();
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    // The click is what makes Main request the service, so startRequestedService must come after
    // it.
    main.findViewById(R.id.toggleButton1).performClick();
    Phone.startRequestedService();
    System.out.println("DroidOverWifi serving at " + ((TextView) main.findViewById(R.id.textView)).getText() + " "
        + ((TextView) main.findViewById(R.id.textLabelPin)).getText() + " " + ((TextView) main.findViewById(R.id.textView4)).getText());
    System.out.println("storage home: " + android.os.Environment.getExternalStorageDirectory());
    while (true) {
      // Drains the main looper every 200 ms so that broadcasts and posted work keep running while
      // the app serves.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(200);
    }
  }
}
