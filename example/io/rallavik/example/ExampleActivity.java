/*
 * Launch activity that starts the SDK with an app key, then asks it for install data and for the
 * open data of its launching intent, logging each answer or failure through a small labelled
 * callback.
 */
package io.rallavik.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.rallavik.sdk.Rallavik;
import io.rallavik.sdk.RallavikCallback;

import java.util.HashMap;

/** An app's launch activity as it would call the SDK. */
public class ExampleActivity extends Activity {
  private static final String TAG = "RallavikExample";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Init comes first: the tests expect data calls made before it to fail with an initialization
    // error.
    Rallavik.init(this, "example-app-key", true);
    Rallavik.getInstallData(new LogCallback("install data"));
    Rallavik.getOpenData(getIntent(), new LogCallback("open data"));
  }

  private static final class LogCallback implements RallavikCallback {
    private final String what;

    LogCallback(String what) {
      this.what = what;
    }

    @Override
    public void onData(HashMap<String, Object> data) {
      Log.i(TAG, this.what + ": " + data);
    }

    @Override
    public void onError(Exception exception) {
      Log.e(TAG, this.what + " failed: " + exception.getMessage());
    }
  }
}
