/*
 * Tests init and open-data against a loopback AttributionServer. Init should send one app_launch
 * event carrying key, package, platform and SDK version. A view intent's query parameters come
 * back to the caller, while its rallavikId goes out in an app_wakeup event. Non-view intents cause
 * neither a callback nor a request, and calls before init fail without touching the network.
 */
package io.rallavik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The init and open-data jobs. */
@RunWith(RobolectricTestRunner.class)
public class RallavikTest extends StandInTest {
  @Test
  public void initSendsAppLaunch() throws Exception {
    Activity activity = startActivity(null);
    Rallavik.init(activity, "key-1", false);

    List<JSONObject> events = received("/api/event");
    assertEquals(1, events.size());
    JSONObject launch = events.get(0);
    assertEquals("app_launch", launch.getString("name"));
    assertEquals("key-1", launch.getString("app_key"));
    assertEquals(activity.getPackageName(), launch.getString("pkg"));
    assertEquals("android", launch.getString("pf"));
    // The expected version comes from the SDK's own version_name string resource.
    assertEquals(activity.getString(R.string.version_name), launch.getString("sdk_ver"));
  }

  @Test
  public void openDataReturnsLinkParametersAndSendsWakeup() throws Exception {
    Rallavik.init(startActivity(null), "key-1", false);
    Recorder recorder = new Recorder();
    Rallavik.getOpenData(
        new Intent(Intent.ACTION_VIEW, Uri.parse("scheme://host?rallavikId=abc&a=1&b=2")), recorder);

    // rallavikId is taken out of the returned parameters and sent in the wakeup event instead.
    assertEquals(List.of(Map.of("a", "1", "b", "2")), recorder.data);
    List<JSONObject> events = received("/api/event");
    JSONObject wakeup = events.get(events.size() - 1);
    assertEquals("app_wakeup", wakeup.getString("name"));
    assertEquals("abc", wakeup.getString("rallavikId"));
  }

  @Test
  public void openDataIgnoresIntentsThatAreNotViews() {
    Rallavik.init(startActivity(null), "key-1", false);
    // Counted after init, since init itself already posted app_launch.
    int before = this.server.requests.size();
    Recorder recorder = new Recorder();
    Rallavik.getOpenData(new Intent(Intent.ACTION_MAIN), recorder);

    assertTrue(recorder.data.isEmpty() && recorder.errors.isEmpty());
    assertEquals(before, this.server.requests.size());
  }

  @Test
  public void callsBeforeInitFail() {
    Recorder recorder = new Recorder();
    Rallavik.getInstallData(recorder);
    Rallavik.getOpenData(new Intent(Intent.ACTION_VIEW, Uri.parse("s://h?a=1")), recorder);

    // One error per call, each naming the missing initialization, and the server sees nothing.
    assertEquals(2, recorder.errors.size());
    for (Exception error : recorder.errors) {
      assertTrue(error.getMessage().contains("Initialization required"));
    }
    assertTrue(this.server.requests.isEmpty());
  }
}
