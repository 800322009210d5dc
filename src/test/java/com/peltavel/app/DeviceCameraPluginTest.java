package com.peltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.camera.view.PreviewView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class DeviceCameraPluginTest extends AppHost {

  private static final String BACK_FHD = "DeviceCamera.initialize {\"quality\":\"fhd\",\"camera\":\"back\"}";

  /**
   * Fails with the whole reply as the message when the call was rejected, and returns its data,
   * which is null when the reply carries none.
   */
  private JSONObject data(final String line) throws Exception {
    final var reply = send(line);
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.optJSONObject("data");
  }

  /**
   * The grant must be queued first: a permission prompt with no queued answer makes AppHost fail
   * the test. Once granted, a later call raises no prompt and the queued answer goes unused.
   */
  private JSONObject initialized(final String line) throws Exception {
    send("grant");
    send("DeviceVideo.requestRecordingPermissions");
    return data(line);
  }

  /**
   * Null unless a PreviewView sits at index 0, so it is drawn behind the WebView that follows it.
   */
  private PreviewView preview() {
    final var parent = (ViewGroup) activity.getBridge().getWebView().getParent();
    return parent.getChildAt(0) instanceof PreviewView view ? view : null;
  }

  @Test
  public void initializeNeedsThePermissionsThenBindsThePreviewBehindTheWebView() throws Exception {
    // No answer is queued here, so this also shows that initialize rejects without prompting; a
    // prompt would fail the test in AppHost.
    final var denied = send(BACK_FHD);
    assertEquals("PERMISSION_DENIED", denied.getJSONObject("error").getString("code"));
    final var capabilities = initialized(BACK_FHD);
    assertEquals("{\"qualities\":[\"sd\",\"hd\",\"fhd\"],\"camera\":\"back\",\"quality\":\"fhd\",\"hasTorch\":true,"
      + "\"zoomRatio\":1,\"minZoomRatio\":1,\"maxZoomRatio\":8}", capabilities.toString());
    assertTrue(preview() != null);
  }

  @Test
  public void initializeFallsBackToHdOnTheBackCamera() throws Exception {
    // Neither "8k" nor "side" is accepted, and the reply falls back to the back camera at hd.
    final var capabilities = initialized("DeviceCamera.initialize {\"quality\":\"8k\",\"camera\":\"side\"}");
    assertEquals("back", capabilities.getString("camera"));
    assertEquals("hd", capabilities.getString("quality"));
  }

  @Test
  public void recordsPausesResumesAndStops() throws Exception {
    assertEquals("The camera is not initialized", error("DeviceCamera.startRecording"));
    initialized(BACK_FHD);
    // Builds pauseRecording, resumeRecording and stopRepeating's siblings: each of the three
    // rejects while nothing records.
    for (final var method : new String[] { "pause", "resume", "stop" }) {
      assertEquals("There is no active recording", error("DeviceCamera." + method + "Recording"));
    }
    data("DeviceCamera.startRecording");
    // Taken after the start reply, so seconds below covers the 1.9 s of waits plus call overhead,
    // bounding the reported duration from above.
    final var started = System.nanoTime();
    assertEquals("A recording is already active", error("DeviceCamera.startRecording"));
    assertEquals("Cannot reconfigure the camera while recording", error(BACK_FHD));
    assertEquals("Stop the active recording before destroying the camera", error("DeviceCamera.destroy"));
    send("wait 800");
    data("DeviceCamera.pauseRecording");
    send("wait 300");
    data("DeviceCamera.resumeRecording");
    send("wait 800");
    final var seconds = (System.nanoTime() - started) / 1e9;
    // Posted without waiting, so the next stop arrives while this one is still finishing.
    final var stop = post("DeviceCamera.stopRecording", "{}");
    assertEquals("The recording is already stopping", error("DeviceCamera.stopRecording"));
    final var video = reply(stop).getJSONObject("data");
    assertEquals("recorded-video.mp4", video.getString("name"));
    assertEquals(1920, video.getInt("width"));
    assertEquals(1080, video.getInt("height"));
    final var duration = video.getDouble("duration");
    // Recording ran over 0.8 s before the pause, so any duration at or below that, or beyond the
    // measured span, fails.
    assertTrue(duration + " s of " + seconds, duration > 0.8 && duration < seconds);
    assertEquals(4, video.getJSONArray("thumbnails").length());
    assertTrue(new File(activity.getCacheDir(), "device-videos/" + video.getString("sessionId") + "/video.mp4").isFile());
  }

  @Test
  public void closingTheActivityWhileRecordingDiscardsTheRecording() throws Exception {
    initialized("DeviceCamera.initialize {\"quality\":\"sd\",\"camera\":\"front\"}");
    data("DeviceCamera.startRecording");
    send("wait 500");
    final var videos = new File(activity.getCacheDir(), "device-videos");
    // A single session folder exists while recording, before the activity is torn down.
    assertEquals(1, videos.list().length);
    controller.pause().stop().destroy();
    // Polls in 100 ms steps for up to 10 000 ms until the folder is empty, then checks it.
    for (var waited = 0; waited < 10_000 && videos.list().length > 0; waited += 100) idle(100);
    assertEquals(0, videos.list().length);
  }

  @Test
  public void setZoomClampsToTheCameraRange() throws Exception {
    assertEquals("The camera is not initialized", error("DeviceCamera.setZoom {\"ratio\":2}"));
    initialized(BACK_FHD);
    // A ratio of 10 clamps down to the camera's 8, and 0.2 clamps up to its minimum of 1.
    assertEquals(8, data("DeviceCamera.setZoom {\"ratio\":10}").getDouble("ratio"), 0);
    assertEquals(1, data("DeviceCamera.setZoom {\"ratio\":0.2}").getDouble("ratio"), 0);
  }

  @Test
  public void focusAndTorchNeedACameraThatHasThem() throws Exception {
    assertEquals("The camera is not initialized", error("DeviceCamera.focus {\"x\":0.25,\"y\":0.75}"));
    // Before initialize, setTorch reports the missing torch rather than the missing camera.
    assertEquals("Torch is unavailable", error("DeviceCamera.setTorch {\"enabled\":true}"));
    initialized(BACK_FHD);
    // A point with y outside 0 to 1 is still accepted.
    data("DeviceCamera.focus {\"x\":0.25,\"y\":1.5}");
    data("DeviceCamera.setTorch {\"enabled\":true}");
    // Reinitializing on the front camera, which has no flash, needs no destroy first while nothing
    // records.
    initialized("DeviceCamera.initialize {\"camera\":\"front\"}");
    assertEquals("Torch is unavailable", error("DeviceCamera.setTorch {\"enabled\":true}"));
  }

  @Test
  public void destroyRemovesThePreviewAndInitializeBuildsANewOne() throws Exception {
    initialized(BACK_FHD);
    final var first = preview();
    data("DeviceCamera.destroy");
    assertNull(preview());
    assertFalse(first.isAttachedToWindow());
    initialized(BACK_FHD);
    // A new PreviewView instance, not the detached one brought back.
    assertNotSame(first, preview());
  }
}
