/*
 * Static helpers that gather the app version, a referral code from the clipboard, screen size and
 * build fields. It also converts org.json trees into HashMap and ArrayList values. jsonToMap and
 * jsonToList call each other to handle nesting, so nesting of any depth comes back as plain Java
 * collections. Every helper that reads system services needs a Context or Activity.
 */
package io.rallavik.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceInfo {
  public static String getVersionName(Context context) {
    // Taken from the version_name string resource.
    return context.getResources().getString(R.string.version_name);
  }

  public static String getVersionCode(Context context) {
    String packageName = context.getPackageName();
    try {
      // Any failure, such as the package not being found, is caught below and gives "unknown".
      int appVersion =
          context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
      return String.valueOf(appVersion);
    } catch (Exception e) {
      return "unknown";
    }
  }

  /**
   * Returns the clipboard text only when it starts with "rallavik", in any case, and then clears the
   * clipboard so the code is used once.
   */
  public static String getClipboardCode(Activity context) {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard.hasPrimaryClip() == false) return null;

    ClipData clipData = clipboard.getPrimaryClip();
    if (clipData == null) return null;

    // Only the last item is read, at index size - 1; earlier items are ignored.
    int size = clipData.getItemCount();
    if (size == 0) return null;

    // Items holding only a URI or an intent carry no text
    CharSequence text = clipData.getItemAt(size - 1).getText();
    if (text == null) return null;

    String content = text.toString();
    // The text must be at least 8 characters before substring(0, 8) can run.
    if (content.length() < 8) return null;
    if (content.substring(0, 8).equalsIgnoreCase("rallavik") == false) return null;

    // Replacing the clip with empty text stops the same code from being returned again.
    ClipData cleanData = ClipData.newPlainText("", "");
    clipboard.setPrimaryClip(cleanData);
    return content;
  }

  public static HashMap getScreenInfo(Activity context) {
    WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    int width = 0;
    int height = 0;

    // From API 30 on, the window bounds give width and height directly, including system bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowMetrics metrics = window.getCurrentWindowMetrics();
      width = metrics.getBounds().width();
      height = metrics.getBounds().height();
    } else {
      Display display = window.getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      // getMetrics gives the usable area and getRealMetrics the full display. Taking the larger
      // height, for example 2220 against 2340, gives 2340. Width comes from the usable metrics
      // only.
      int useableHeight = metrics.heightPixels;
      width = metrics.widthPixels;
      display.getRealMetrics(metrics);
      int realHeight = metrics.heightPixels;
      height = Math.max(useableHeight, realHeight);
    }

    // Pixels per density-independent pixel; for example, 2.75 means one dp is 2.75 px.
    float scale = context.getResources().getDisplayMetrics().density;

    HashMap map = new HashMap();
    map.put("width", width);
    map.put("height", height);
    map.put("scale", scale);
    return map;
  }

  /**
   * Each value is a Build constant, stored under a two-letter key.
   */
  public static HashMap getDeviceInfo() {
    HashMap map = new HashMap();
    map.put("bo", Build.BOARD);
    map.put("br", Build.BRAND);
    map.put("de", Build.DEVICE);
    map.put("di", Build.DISPLAY);
    map.put("ha", Build.HARDWARE);
    map.put("ho", Build.HOST);
    map.put("id", Build.ID);
    map.put("ma", Build.MANUFACTURER);
    map.put("mo", Build.MODEL);
    map.put("pr", Build.PRODUCT);
    map.put("ta", Build.TAGS);
    map.put("ty", Build.TYPE);
    map.put("us", Build.USER);
    return map;
  }

  /**
   * Keys keep the JSON object's iteration order only as far as HashMap does, which means none is
   * guaranteed.
   */
  public static HashMap jsonToMap(JSONObject json) throws JSONException {
    HashMap map = new HashMap<String, Object>();
    Iterator<String> keys = json.keys();

    while (keys.hasNext()) {
      String key = keys.next();
      // A JSON null comes back as JSONObject.NULL rather than Java null and is stored unchanged.
      Object value = json.get(key);
      if (value instanceof JSONArray) {
        value = jsonToList((JSONArray) value);
      } else if (value instanceof JSONObject) {
        value = jsonToMap((JSONObject) value);
      }
      map.put(key, value);
    }

    return map;
  }

  /**
   * Elements keep their array order; nested arrays and objects are converted recursively.
   */
  public static ArrayList jsonToList(JSONArray json) throws JSONException {
    ArrayList list = new ArrayList<>();
    for (int i = 0; i < json.length(); i++) {
      Object value = json.get(i);
      if (value instanceof JSONArray) {
        value = jsonToList((JSONArray) value);
      } else if (value instanceof JSONObject) {
        value = jsonToMap((JSONObject) value);
      }
      list.add(value);
    }
    return list;
  }
}
