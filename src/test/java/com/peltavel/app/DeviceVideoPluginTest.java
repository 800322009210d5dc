package com.peltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;

public class DeviceVideoPluginTest extends AppHost {

  /** A 3 s, 800x448 H.264 MP4 at 5 fps, also the one that README's example picks. */
  static File sampleVideo() throws Exception {
    // Reused if a previous run left it, so it is encoded at most once per build directory.
    final var file = new File("target/sample.mp4");
    if (file.exists()) return file;
    final var encoder = SequenceEncoder.createSequenceEncoder(file, 5);
    // 15 frames at 5 fps give the 3 s duration checked below.
    for (var frame = 0; frame < 15; frame++) {
      final var picture = Picture.create(800, 448, ColorSpace.RGB);
      // Each frame steps its samples by 16, from -128 for frame 0 to 96 for frame 14, so no value
      // leaves the byte range.
      Arrays.fill(picture.getPlaneData(0), (byte) (frame * 16 - 128));
      encoder.encodeNativeFrame(picture);
    }
    encoder.finish();
    return file;
  }

  @Test
  public void requestRecordingPermissionsAsksAndReportsTheAnswer() throws Exception {
    send("grant");
    final var granted = send("DeviceVideo.requestRecordingPermissions").getJSONObject("data");
    // Both permissions granted by the one prompt answer.
    assertEquals("{\"granted\":true,\"camera\":\"granted\",\"microphone\":\"granted\"}", granted.toString());
    // Granted already: no prompt, which would have no answer here.
    assertTrue(send("DeviceVideo.requestRecordingPermissions").getJSONObject("data").getBoolean("granted"));
  }

  @Test
  public void requestRecordingPermissionsReportsADenial() throws Exception {
    send("deny");
    final var denied = send("DeviceVideo.requestRecordingPermissions").getJSONObject("data");
    assertFalse(denied.getBoolean("granted"));
    assertEquals("denied", denied.getString("camera"));
    assertEquals("denied", denied.getString("microphone"));
  }

  @Test
  public void pickVideoImportsTheFileAndReleaseVideoDeletesIt() throws Exception {
    // The upper-case extension is kept in the name but stored lower-case as video.mov.
    final var clip = new File(Files.createTempDirectory("picked").toFile(), "Clip.MOV");
    Files.copy(sampleVideo().toPath(), clip.toPath());
    send("pick " + clip + " video/quicktime");
    final var video = send("DeviceVideo.pickVideo").getJSONObject("data");
    assertEquals("Clip.MOV", video.getString("name"));
    assertEquals("video/quicktime", video.getString("mimeType"));
    // The size is the one the documents provider reports from the file's length.
    assertEquals(clip.length(), video.getLong("size"));
    assertEquals(3.0, video.getDouble("duration"), 0.01);
    assertEquals(800, video.getInt("width"));
    assertEquals(448, video.getInt("height"));
    assertEquals(4, video.getJSONArray("thumbnails").length());
    final var directory = new File(activity.getCacheDir(), "device-videos/" + video.getString("sessionId"));
    assertTrue(new File(directory, "video.mov").isFile());
    // The 800-pixel-wide frames are scaled to 640 for thumbnails.
    assertEquals(640, BitmapFactory.decodeFile(new File(directory, "thumbnail-3.jpg").getPath()).getWidth());

    // $sessionId is replaced with the sessionId from the pickVideo reply's data.
    assertTrue(send("DeviceVideo.releaseVideo {\"sessionId\":\"$sessionId\"}").getBoolean("success"));
    assertFalse(directory.exists());
  }

  @Test
  public void pickVideoFallsBackForNameAndMimeType() throws Exception {
    // The name ends in an empty extension, so the stored extension must come from the MIME type,
    // or video.mp4 when there is none.
    final var clip = new File(Files.createTempDirectory("picked").toFile(), "clip.");
    Files.copy(sampleVideo().toPath(), clip.toPath());
    send("pick " + clip + " video/webm");
    assertTrue(send("DeviceVideo.pickVideo").getJSONObject("data").getString("path").endsWith("/video.webm"));
    send("pick " + clip);
    final var video = send("DeviceVideo.pickVideo").getJSONObject("data");
    assertTrue(video.getString("path").endsWith("/video.mp4"));
    assertEquals("video/mp4", video.getString("mimeType"));
  }

  @Test
  public void pickVideoAndReleaseVideoReject() throws Exception {
    send("pick cancel");
    final var canceled = send("DeviceVideo.pickVideo");
    assertFalse(canceled.getBoolean("success"));
    assertEquals("pickVideo canceled", canceled.getJSONObject("error").getString("message"));
    assertEquals("PICKER_CANCELED", canceled.getJSONObject("error").getString("code"));
    // RESULT_OK with an Intent that carries no Uri.
    send("pick none");
    assertEquals("The video picker returned no file", error("DeviceVideo.pickVideo"));

    // A folder in the cache directory beside device-videos, which "../x" would reach if the
    // session id were used as a path.
    final var outside = new File(activity.getCacheDir(), "x");
    assertTrue(outside.mkdirs());
    assertEquals("Invalid video session", error("DeviceVideo.releaseVideo {\"sessionId\":\"../x\"}"));
    assertTrue(outside.exists());
  }
}
