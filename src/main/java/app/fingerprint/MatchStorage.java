/*
 * Holds one static SharedPreferences file and stores the cached match JSON in it under a single
 * key.
 */
package app.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class MatchStorage {
  public static final String keyMatchCache = "keyMatchCache";
  public static SharedPreferences prefs;

  public static void initPrefs(Context context) {
    // The first context wins; later calls leave prefs unchanged.
    if (MatchStorage.prefs == null) {
      MatchStorage.prefs = context.getSharedPreferences("general", Context.MODE_PRIVATE);
    }
  }

  public static void saveMatch(HashMap map) {
    JSONObject object = new JSONObject(map);
    // apply() writes to disk asynchronously, but later reads of prefs already see the new value.
    MatchStorage.prefs.edit().putString(MatchStorage.keyMatchCache, object.toString()).apply();
  }
}
