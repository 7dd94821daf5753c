/*
 * Drives ExampleActivity end to end under Robolectric. It starts a loopback AttributionServer and
 * points the SDK at it through rallavik.url. It can fill the clipboard, and can launch on a view
 * intent, from system properties. It then fires the GPU callback and prints every request the
 * server saw.
 */
package io.rallavik.example;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;

import io.rallavik.stubs.AttributionServer;
import io.rallavik.stubs.GpuStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs ExampleActivity as its host would: the attribution server stand-in, the clipboard text of
 * -Dclipboard, a launch on the deep link of -Dlink (else ACTION_MAIN), and the GPU stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
  @Test
  public void run() throws Exception {
    // Sends the activity's Log output to standard output, so it shows beside the request list.
    ShadowLog.stream = System.out;
    AttributionServer server = new AttributionServer();
    System.setProperty("rallavik.url", server.url());
    try {
      String clip = System.getProperty("clipboard");
      if (clip != null) {
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
            .setPrimaryClip(ClipData.newPlainText("", clip));
      }
      String link = System.getProperty("link");
      Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
          : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
      ExampleActivity activity =
          Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
      // The install-data request waits for this GPU callback, so appinit is expected only from
      // here on.
      GpuStandIn.report(activity);

      System.out.println("Requests at the attribution server stand-in:");
      for (AttributionServer.Request request : server.requests) {
        System.out.println("  " + request.path + " " + request.body);
      }
    } finally {
      // Runs even when the run throws, so the property never outlives the server it names.
      System.clearProperty("rallavik.url");
      server.stop();
    }
  }
}
