/*
 * Sends JSON POST requests to a match server, both to fetch a match result at startup and to
 * record named events. request runs doRequest on a new single-thread executor and blocks the
 * caller until it finishes, then rethrows any exception from the worker. doRequest adds
 * identifying fields to the caller's body: the app key, versions, package, platform and any cached
 * match id. It then posts the JSON and turns a 200 response into nested HashMap and ArrayList
 * values.
 */
package app.fingerprint;

import android.content.Context;

import io.rallavik.sdk.DeviceInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * All HTTP requests will be called on a separate thread and block until the request completes.
 */
public final class ApiClient {
  /**
   * Sent as app_key in every request body.
   */
  public final String appKey;
  public final String appVersion;
  public final String sdkVersion;
  public final String packageName;

  public ApiClient(Context context, String appKey) {
    this.appKey = appKey;
    // Version code of the host package as a decimal string, or "unknown" when the lookup fails;
    // sent as app_ver.
    this.appVersion = DeviceInfo.getVersionCode(context);
    // Read from the version_name string resource; sent as sdk_ver.
    this.sdkVersion = DeviceInfo.getVersionName(context);
    this.packageName = context.getPackageName();
  }

  // ================================================================================
  // /api/appinit
  // Get Rallavik match result
  // ================================================================================

  public MatchResult appInit(String rallavikId, HashMap info) throws Exception {
    // rallavikId may be null. The response goes through fromMap, which does not throw: without uid
    // or data it yields an empty id and a map holding only "error".
    HashMap<String, Object> body = new HashMap<String, Object>();
    body.put("rallavikId", rallavikId);
    body.put("info", info);

    return MatchResult.fromMap(request("/api/appinit", body));
  }

  // ================================================================================
  // /api/event
  // Rallavik event to record user's behavior
  // ================================================================================

  public void sendEvent(String rallavikId, String name) throws Exception {
    HashMap<String, Object> body = new HashMap<String, Object>();
    body.put("rallavikId", rallavikId);
    body.put("name", name);

    // The response map is discarded; a non-200 status or I/O failure still throws to the caller.
    request("/api/event", body);
  }

  // ================================================================================
  // Base Request
  // ================================================================================

  public HashMap request(String endpoint, HashMap body) throws Exception {
    // Shut down once the request is queued, so its thread ends when the request does.
    final ExecutorService service = Executors.newSingleThreadExecutor();
    // The count reaches zero in the finally block, so await returns whether doRequest succeeds or
    // throws.
    final CountDownLatch latch = new CountDownLatch(1);
    final AtomicReference<HashMap> successResult = new AtomicReference<>();
    final AtomicReference<Exception> failureResult = new AtomicReference<>();

    service.execute(() -> {
      try {
        HashMap response = doRequest(endpoint, body);
        successResult.set(response);
      } catch (Exception exception) {
        failureResult.set(exception);
      } finally {
        latch.countDown();
      }
    });
    service.shutdown();

    // Blocks the calling thread with no timeout until the worker finishes.
    latch.await();

    // The failure is checked first; when it is null, successResult holds the parsed response.
    if (failureResult.get() != null) {
      throw failureResult.get();
    }
    return successResult.get();
  }

  public HashMap doRequest(String endpoint, HashMap body)
      throws Exception {
    // The base URL comes from a system property, falling back to a built-in default; endpoint is
    // appended as is, so it must begin with "/".
    URL url = new URL(System.getProperty("rallavik.url", "https://www.rallavik.io") + endpoint);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept", "application/json");

    // The cache is read on every request, and the body map is changed in place, so the caller's
    // map also gains these keys.
    MatchResult cachedResult = MatchResult.loadCached();
    if (cachedResult != null) {
      body.put("uid", cachedResult.rallavikId);
    }
    body.put("app_key", this.appKey);
    body.put("app_ver", this.appVersion);
    body.put("sdk_ver", this.sdkVersion);
    body.put("pkg", this.packageName);
    body.put("pf", "android");

    // JSONObject converts nested maps such as "info" into nested JSON objects.
    byte[] buffer = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
    OutputStream outputStream = connection.getOutputStream();
    outputStream.write(buffer, 0, buffer.length);
    outputStream.close();

    // Reading the status sends the request; only 200 is parsed, so a 201 or 204 also ends in the
    // exception below.
    int responseCode = connection.getResponseCode();
    if (responseCode == HttpURLConnection.HTTP_OK) {
      InputStream inputStream = connection.getInputStream();
      BufferedReader bufferedReader =
          new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

      StringBuilder response = new StringBuilder();
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        // Joining the trimmed lines with no separator keeps the JSON valid, because a line break
        // can only fall between tokens.
        response.append(line.trim());
      }
      bufferedReader.close();

      return DeviceInfo.jsonToMap(new JSONObject(response.toString()));
    }

    // Reached only for a non-200 status.
    connection.disconnect();
    throw new Exception(String.format("Rallavik Exception: Request %s with response %d", endpoint,
        responseCode));
  }
}
