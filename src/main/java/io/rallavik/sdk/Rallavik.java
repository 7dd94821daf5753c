package io.rallavik.sdk;

import app.fingerprint.ApiClient;
import app.fingerprint.GpuProbe;
import app.fingerprint.MatchResult;
import app.fingerprint.MatchStorage;
import app.fingerprint.NoOpCallback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide singleton. requestData queues callbacks so one network request can serve many
 * callers.
 */
public class Rallavik {
  private static Rallavik instance;
  private final ApiClient apiClient;
  private final Activity activity;
  private final boolean clipboardEnabled;
  private final ArrayList<RallavikCallback> pendingCallbacks = new ArrayList<>();
  private boolean requesting = false;

  public static void init(Activity activity, String appKey, boolean clipboardEnabled) {
    // Repeat calls are ignored, even with a different key or activity.
    if (instance != null) return;
    instance = new Rallavik(activity, appKey, clipboardEnabled);
  }

  @Deprecated
  public static void getData(RallavikCallback callback) {
    if (instance == null) {
      callback.onError(new Exception("Rallavik Exception: Initialization required."));
      return;
    }
    instance.requestData(callback);
  }

  public static void getInstallData(RallavikCallback callback) {
    if (instance == null) {
      callback.onError(new Exception("Rallavik Exception: Initialization required."));
      return;
    }
    instance.requestData(callback);
  }

  /**
   * Does network work through ApiClient.request, which blocks this thread while it waits.
   */
  private Rallavik(Activity activity, String appKey, boolean clipboardEnabled) {
    MatchStorage.initPrefs(activity);

    this.apiClient = new ApiClient(activity, appKey);
    this.activity = activity;
    this.clipboardEnabled = clipboardEnabled;

    // No-op to request fingerprint data to warm up the Rallavik Match cache
    requestData(new NoOpCallback());

    // Send app_launch event to Rallavik
    try {
      // A null id is sent on launch because no referral is known yet.
      apiClient.sendEvent(null, "app_launch");
    } catch (Exception ignore) {}
  }

  /**
   * Synchronized on this instance, as is the probe callback's delivery on the GL thread, because
   * both touch pendingCallbacks and requesting.
   */
  private synchronized void requestData(RallavikCallback callback) {
    pendingCallbacks.add(callback);

    // Try to load cached data immediately and return
    MatchResult cachedResult = MatchResult.loadCached();
    // Any cached result is served, including an error fallback saved earlier, so no new request is
    // made once a result is cached.
    if (cachedResult != null) {
      for (RallavikCallback pendingCallback : pendingCallbacks) {
        pendingCallback.onData(cachedResult.data);
      }
      pendingCallbacks.clear();
      return;
    }

    // Prevent duplicate requests
    if (requesting) return;
    requesting = true;

    // Extract referral code
    String referralCode = null;
    String action = activity.getIntent().getAction();
    // A deep link's rallavikId takes priority over the clipboard.
    if (Intent.ACTION_VIEW.equals(action)) {
      Uri data = activity.getIntent().getData();
      if (data != null) {
        referralCode = data.getQueryParameter("rallavikId");
      }
    }
    if (referralCode == null && clipboardEnabled) {
      referralCode = DeviceInfo.getClipboardCode(activity); // Can be null
    }

    // Gather environment variables
    final String finalReferralCode = referralCode;
    final HashMap deviceInfo = DeviceInfo.getDeviceInfo();
    final HashMap screenInfo = DeviceInfo.getScreenInfo(activity);

    // Try to get GPU fingerprint and then make the network request
    GpuProbe.openProbe(activity, gpuInfo -> {
      HashMap<String, Object> form = new HashMap<>();
      form.put("gpu", gpuInfo);
      form.put("scr", screenInfo);
      form.put("dev", deviceInfo);

      // The request runs outside the lock, so callers arriving meanwhile are queued, not blocked.
      MatchResult result = null;
      Exception failure = null;
      try {
        result = apiClient.appInit(finalReferralCode, form);
      } catch (Exception exception) {
        failure = exception;
      }

      synchronized (Rallavik.this) {
        try {
          if (failure != null) throw failure;
          // Saves the result even when fromMap returned the error fallback, so a failed match is
          // then served from cache.
          result.saveCache();
          for (RallavikCallback pendingCallback : pendingCallbacks) {
            pendingCallback.onData(result.data);
          }
        } catch (Exception exception) {
          for (RallavikCallback pendingCallback : pendingCallbacks) {
            pendingCallback.onError(exception);
          }
        } finally {
          // Cleared on both success and failure so the next call starts clean.
          pendingCallbacks.clear();
          requesting = false;
        }
      }
    });
  }

  /**
   * Returns the deep link's query parameters, with rallavikId removed and sent as a wakeup event.
   * This does nothing unless the intent is an ACTION_VIEW that carries data.
   */
  public static void getOpenData(Intent intent, RallavikCallback callback) {
    if (instance == null) {
      callback.onError(new Exception("Rallavik Exception: Initialization required."));
      return;
    }

    // Check intent action
    String action = intent.getAction();
    // No callback is made in this case, so the caller never hears back.
    if (!Intent.ACTION_VIEW.equals(action)) return;

    // Check intent data
    Uri data = intent.getData();
    if (data == null) return;

    // Get custom deeplink params
    HashMap queryParams = new HashMap();
    String rallavikId = null;
    for (String queryParamName : data.getQueryParameterNames()) {
      if (queryParamName.equals("rallavikId")) {
        rallavikId = data.getQueryParameter(queryParamName);
      } else {
        // Repeated parameter names keep only the first value, because getQueryParameter returns
        // the first one.
        queryParams.put(queryParamName, data.getQueryParameter(queryParamName));
      }
    }

    // Try to send data to Rallavik
    try {
      instance.apiClient.sendEvent(rallavikId, "app_wakeup");
    } catch (Exception ignore) {}

    // Return data
    callback.onData(queryParams);
  }
}
