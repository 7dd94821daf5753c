/*
 * Tests the install-data path against a loopback AttributionServer, with GpuStandIn.report playing
 * the GL thread's surface callback. Callers that ask before the GPU reports are held until the
 * match arrives. Callers arriving mid-delivery or mid-request get the same single answer. A cached
 * match skips both the probe and the request, and failures reach every waiter. The referral code
 * comes from the launch link first, then the clipboard.
 */
package io.rallavik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.fingerprint.MatchResult;

import io.rallavik.stubs.GpuStandIn;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The install-data job: GPU probe, /api/appinit, the match cache and the referral code. */
@RunWith(RobolectricTestRunner.class)
public class InstallDataTest extends StandInTest {
  private Activity activity;
  private ClipboardManager clipboard;

  @Test
  public void waitingCallersGetTheMatchOnceTheGpuReports() throws Exception {
    Activity activity = startActivity("demo://open?rallavikId=abc");
    Rallavik.init(activity, "key-1", false);
    Recorder first = new Recorder();
    Recorder second = new Recorder();
    Rallavik.getInstallData(first);
    Rallavik.getData(second);
    // No appinit yet: the match request waits for the GPU strings, which only report supplies.
    assertTrue(received("/api/appinit").isEmpty());

    GpuStandIn.report(activity);

    // Both callbacks get the link's rallavikId, which the server's appinit handler copies back
    // into data.
    assertEquals(List.of(Map.of("rallavikId", "abc")), first.data);
    assertEquals(first.data, second.data);
    List<JSONObject> appInits = received("/api/appinit");
    assertEquals(1, appInits.size());
    JSONObject info = appInits.get(0).getJSONObject("info");
    JSONObject gpu = info.getJSONObject("gpu");
    assertEquals(GpuStandIn.RENDERER, gpu.getString("renderer"));
    assertEquals(GpuStandIn.VENDOR, gpu.getString("vendor"));
    assertEquals(GpuStandIn.VERSION, gpu.getString("version"));
    assertTrue(info.getJSONObject("scr").has("width"));
    assertTrue(info.getJSONObject("dev").has("mo"));
    // The probe view is expected to be gone from the content once it has reported.
    assertNull(GpuStandIn.findProbeView(activity));
  }

  @Test
  public void callerArrivingWhileTheMatchIsDeliveredGetsItOnce() throws Exception {
    Activity activity = startActivity(null);
    Rallavik.init(activity, "key-1", false);
    CountDownLatch delivering = new CountDownLatch(1);
    CountDownLatch asked = new CountDownLatch(1);
    // Blocks inside the first delivery until the second caller has asked, bounded by one second.
    // The test can then check that a caller arriving mid-delivery is neither served twice nor
    // dropped.
    Recorder first = new Recorder() {
      @Override
      public void onData(HashMap<String, Object> data) {
        super.onData(data);
        delivering.countDown();
        try {
          asked.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {}
      }
    };
    Rallavik.getInstallData(first);
    // Runs the report on another thread because the first callback blocks it until asked is
    // counted down.
    Thread glThread = new Thread(() -> GpuStandIn.report(activity));
    glThread.start();
    delivering.await(5, TimeUnit.SECONDS);

    Recorder second = new Recorder();
    Rallavik.getInstallData(second);
    asked.countDown();
    glThread.join();

    assertEquals(1, first.data.size());
    assertEquals(first.data, second.data);
  }

  @Test
  public void callerArrivingDuringTheRequestIsQueuedForItsAnswer() throws Exception {
    Activity activity = startActivity(null);
    Rallavik.init(activity, "key-1", false);
    // A socket that accepts but never answers keeps the appinit request open; port 0 picks a free
    // port.
    try (ServerSocket silent = new ServerSocket(0)) {
      System.setProperty("rallavik.url", "http://127.0.0.1:" + silent.getLocalPort());
      Recorder first = new Recorder();
      Rallavik.getInstallData(first);
      Thread glThread = new Thread(() -> GpuStandIn.report(activity));
      glThread.start();
      // Returns once the SDK has connected, so the second caller below arrives while that request
      // is in flight.
      Socket appInit = silent.accept();

      Recorder second = new Recorder();
      Thread caller = new Thread(() -> Rallavik.getInstallData(second));
      caller.start();
      caller.join(1000);
      // Closing both ends makes the pending request fail, so the queued caller must receive the
      // same error as the first.
      silent.close();
      appInit.close();
      glThread.join();
      caller.join();

      assertEquals(1, first.errors.size());
      assertEquals(first.errors, second.errors);
    }
  }

  @Test
  public void cachedMatchIsServedAtOnceAndItsUidSentAfter() throws Exception {
    Activity activity = startActivity(null);
    Rallavik.init(activity, "key-1", false);
    GpuStandIn.report(activity);
    // The first report cached the match; its uid should ride along on later events.
    String uid = MatchResult.loadCached().rallavikId;

    Recorder recorder = new Recorder();
    Rallavik.getInstallData(recorder);
    // Served from the cache with no second appinit or probe view. The map is empty because neither
    // link nor clipboard gave a code.
    assertEquals(List.of(Map.of()), recorder.data);
    assertEquals(1, received("/api/appinit").size());
    assertNull(GpuStandIn.findProbeView(activity));

    Rallavik.getOpenData(new Intent(Intent.ACTION_VIEW, Uri.parse("s://h?a=1")), new Recorder());
    List<JSONObject> events = received("/api/event");
    assertEquals(uid, events.get(events.size() - 1).getString("uid"));
  }

  @Test
  public void failedMatchErrorsEveryWaitingCallerAndCachesNothing() {
    // No server context matches the /missing prefix, so appinit fails for every waiter.
    System.setProperty("rallavik.url", this.server.url() + "/missing");
    Activity activity = startActivity(null);
    Rallavik.init(activity, "key-1", false);
    Recorder first = new Recorder();
    Recorder second = new Recorder();
    Rallavik.getInstallData(first);
    Rallavik.getInstallData(second);

    GpuStandIn.report(activity);

    assertEquals(1, first.errors.size());
    assertEquals(1, second.errors.size());
    assertTrue(first.data.isEmpty() && second.data.isEmpty());
    assertNull(MatchResult.loadCached());
  }

  @Test
  public void clipboardCodeIsSentAndCleared() throws Exception {
    assertEquals("RALLAVIK-42", referralSent(null, "RALLAVIK-42"));
    assertEquals("", clipText());
  }

  @Test
  public void clipboardTextWithoutThePrefixIsNotSentAndStays() throws Exception {
    assertNull(referralSent(null, "promo-42"));
    assertEquals("promo-42", clipText());

    this.clipboard.setPrimaryClip(ClipData.newPlainText("code", "ralla"));
    // A truncated start of the code is rejected too, and the clipboard keeps it.
    assertNull(DeviceInfo.getClipboardCode(this.activity));
    assertEquals("ralla", clipText());
  }

  @Test
  public void deepLinkCodeWinsOverClipboard() throws Exception {
    // With both present, the link's rallavikId is sent, not the clipboard code.
    assertEquals("abc", referralSent("demo://open?rallavikId=abc", "rallavik-42"));
  }

  /** Installs with this link and clipboard text; returns the referral code sent to appinit. */
  private Object referralSent(String link, String clip) throws Exception {
    this.activity = startActivity(link);
    this.clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    this.clipboard.setPrimaryClip(ClipData.newPlainText("code", clip));
    Rallavik.init(this.activity, "key-1", true);
    GpuStandIn.report(this.activity);
    JSONObject appInit = received("/api/appinit").get(0);
    // isNull covers both an absent key and a JSON null, mapping each to null.
    return appInit.isNull("rallavikId") ? null : appInit.get("rallavikId");
  }

  private String clipText() {
    return this.clipboard.getPrimaryClip().getItemAt(0).getText().toString();
  }
}
