/*
 * A callback that ignores both data and errors.
 */
package app.fingerprint;

import io.rallavik.sdk.RallavikCallback;

import java.util.HashMap;

public final class NoOpCallback implements RallavikCallback {
  @Override
  public void onData(HashMap<String, Object> data) {}

  @Override
  public void onError(Exception e) {}
}
