/*
 * Base class for SDK tests. Before each test it clears the SDK's static state and starts a fresh
 * AttributionServer named by rallavik.url; after it, it clears the property and stops the server.
 * Subclasses launch activities, read request bodies by path and collect callbacks with Recorder.
 */
package io.rallavik.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.fingerprint.MatchStorage;

import io.rallavik.stubs.AttributionServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Runs each test against a fresh attribution server stand-in, with the SDK's singletons reset. */
public abstract class StandInTest {
  protected AttributionServer server;

  @Before
  public void startServer() throws Exception {
    // Reflection resets the Rallavik singleton so every test starts uninitialised, as
    // callsBeforeInitFail needs.
    ReflectionHelpers.setStaticField(Rallavik.class, "instance", null);
    // Also clears MatchStorage's static prefs field, resetting its state between tests.
    ReflectionHelpers.setStaticField(MatchStorage.class, "prefs", null);
    this.server = new AttributionServer();
    System.setProperty("rallavik.url", this.server.url());
  }

  @After
  public void stopServer() {
    System.clearProperty("rallavik.url");
    this.server.stop();
  }

  protected static Activity startActivity(String link) {
    Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    return Robolectric.buildActivity(Activity.class, intent).setup().get();
  }

  /** Bodies of the requests the stand-in received on this path. */
  protected List<JSONObject> received(String path) {
    List<JSONObject> bodies = new ArrayList<>();
    // Iterating a synchronized list needs its lock held, because server threads may add requests
    // meanwhile.
    synchronized (this.server.requests) {
      for (AttributionServer.Request request : this.server.requests) {
        if (request.path.equals(path)) {
          bodies.add(request.body);
        }
      }
    }
    return bodies;
  }

  /** Keeps what the SDK called back with. */
  protected static class Recorder implements RallavikCallback {
    final List<HashMap<String, Object>> data = new ArrayList<>();
    final List<Exception> errors = new ArrayList<>();

    @Override
    public void onData(HashMap<String, Object> data) {
      this.data.add(data);
    }

    @Override
    public void onError(Exception exception) {
      this.errors.add(exception);
    }
  }
}
