/*
 * Receives the map of GL strings produced by the GPU probe.
 */
package app.fingerprint;

import java.util.HashMap;

public interface ProbeCallback {
  void onResult(HashMap result);
}
