/*
 * Holds a match id and its data map, and converts them to and from a map with keys "uid" and
 * "data". The match is persisted as JSON through MatchStorage.
 */
package app.fingerprint;

import java.util.HashMap;

import io.rallavik.sdk.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class MatchResult {
  public final String rallavikId;
  public final HashMap data;

  public MatchResult(String rallavikId, HashMap data) {
    this.rallavikId = rallavikId;
    this.data = data;
  }

  /**
   * Returns null when nothing is cached or the JSON cannot be parsed; MatchStorage.initPrefs must
   * have run first, since prefs is read directly.
   */
  public static MatchResult loadCached() {
    String cache = MatchStorage.prefs.getString(MatchStorage.keyMatchCache, null);
    HashMap map = null;
    if (cache != null) {
      try {
        map = DeviceInfo.jsonToMap(new JSONObject(cache));
      } catch (JSONException ignore) {}
    }
    if (map == null) {
      return null;
    }
    try {
      return MatchResult.fromMap(map);
    } catch (Exception ignore) {
      return null;
    }
  }

  /**
   * Never throws: a missing uid or data, or a value of the wrong type, yields an empty id with
   * data {"error": message}, which loadCached then returns.
   */
  public static MatchResult fromMap(HashMap map) {
    try {
      String rallavikId = (String) map.get("uid");
      if (rallavikId == null) {
        throw new Exception("Rallavik Exception: No uid to build RallavikMatch.");
      }
      HashMap data = (HashMap) map.get("data");
      if (data == null) {
        throw new Exception("Rallavik Exception: No data to build RallavikMatch.");
      }
      return new MatchResult(rallavikId, data);
    } catch (Exception exception) {
      HashMap fallback = new HashMap();
      fallback.put("error", exception.getMessage());
      System.out.println(exception.getMessage());
      return new MatchResult("", fallback);
    }
  }

  /**
   * Writes the same key layout that fromMap reads, so a saved result loads back unchanged.
   */
  public void saveCache() {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("uid", this.rallavikId);
    map.put("data", this.data);
    MatchStorage.saveMatch(map);
  }
}
