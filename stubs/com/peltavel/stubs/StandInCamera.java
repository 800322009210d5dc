package com.peltavel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.os.Handler;
import android.media.MediaFormat;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's cameras and encoders, which Robolectric does not have: a back camera
 * "0" with a flash and autofocus and a front camera "1" with neither, described as CameraX reads
 * them; a capture session that answers like a 30 fps camera and feeds a frame to each encoder input
 * surface that a request targets; H.264 and AAC encoders with a persistent input surface. The
 * frames are one grey picture that JCodec encodes, and the audio is the microphone's samples as
 * they come: what this proves is the app's use of CameraX, not the pictures.
 */
public final class StandInCamera {

  private StandInCamera() {}

  static final Size[] SIZES = { new Size(1920, 1080), new Size(1280, 720), new Size(720, 480) };

  public static void install(Context context) {
    final var packages = shadowOf(context.getPackageManager());
    for (final var feature : new String[] {
      PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA_FRONT,
    }) {
      packages.setSystemFeature(feature, true);
    }
    addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
      new MediaCodecInfo.CodecProfileLevel[] { level(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel51) });
    addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 0,
      new MediaCodecInfo.CodecProfileLevel[] { level(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0) });
    ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    final var cameras = shadowOf(context.getSystemService(CameraManager.class));
    cameras.addCamera("0", characteristics(true));
    cameras.addCamera("1", characteristics(false));
  }

  private static MediaCodecInfo.CodecProfileLevel level(final int profile, final int level) {
    final var profileLevel = new MediaCodecInfo.CodecProfileLevel();
    profileLevel.profile = profile;
    profileLevel.level = level;
    return profileLevel;
  }

  /** An encoder named by its MIME type, as CameraX finds it in the codec list. */
  private static void addEncoder(final String mimeType, final int colorFormat, final MediaCodecInfo.CodecProfileLevel[] levels) {
    final var format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mimeType);
    final var info = MediaCodecInfoBuilder.newBuilder().setName(mimeType).setIsEncoder(true)
      .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
        .setProfileLevels(levels).setColorFormats(colorFormat == 0 ? new int[0] : new int[] { colorFormat }).build())
      .build();
    ShadowMediaCodecList.addCodec(info);
    ShadowMediaCodec.addEncoder(mimeType, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 20, new Frames(info)));
  }

  private static CameraCharacteristics characteristics(final boolean back) {
    final var characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    final ShadowCameraCharacteristics shadow = shadowOf(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, back ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT);
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, back ? 90 : 270);
    shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN);
    shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
    shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
    shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, back ? new int[] { 0, 1, 2, 3 } : new int[] { 0, 1 });
    shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back ? new int[] { 0, 1, 3, 4 } : new int[] { 0 });
    shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
    shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
    final var configurations = new ArrayList<StreamConfiguration>();
    final var durations = new ArrayList<StreamConfigurationDuration>();
    // HAL formats: implementation defined, YUV_420_888 and BLOB (JPEG).
    for (final var format : new int[] { 0x22, 0x23, 0x21 }) {
      for (final var size : SIZES) {
        configurations.add(new StreamConfiguration(format, size.getWidth(), size.getHeight(), false));
        durations.add(new StreamConfigurationDuration(format, size.getWidth(), size.getHeight(), 33_333_333L));
      }
    }
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
      configurations.toArray(new StreamConfiguration[0]), durations.toArray(new StreamConfigurationDuration[0]),
      new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, false));
    return characteristics;
  }

  /** What an encoder makes of its input: the grey picture for each frame, the samples as they are. */
  static final class Frames implements ShadowMediaCodec.CodecConfig.Codec {

    private final MediaCodecInfo info;
    private final Map<String, Object> format = new HashMap<>();
    private byte[] frame;

    Frames(MediaCodecInfo info) {
      this.info = info;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onConfigured(MediaFormat configured, Surface surface, MediaCrypto crypto, int flags) {
      if (!configured.getString(MediaFormat.KEY_MIME).startsWith("video/")) return;
      format.clear();
      format.putAll((Map<String, Object>) ReflectionHelpers.callInstanceMethod(configured, "getMap"));
      final var picture = Picture.create(configured.getInteger(MediaFormat.KEY_WIDTH), configured.getInteger(MediaFormat.KEY_HEIGHT), ColorSpace.YUV420J);
      final var encoded = H264Encoder.createH264Encoder().encodeIDRFrame(picture, ByteBuffer.allocate(1 << 20));
      final var slices = new ByteArrayOutputStream();
      for (final var unit : H264Utils.splitFrame(encoded)) {
        final var bytes = new byte[unit.remaining() + 4];
        bytes[3] = 1;
        unit.get(bytes, 4, unit.remaining());
        switch (bytes[4] & 0x1f) {
          case 7 -> format.put("csd-0", ByteBuffer.wrap(bytes));
          case 8 -> format.put("csd-1", ByteBuffer.wrap(bytes));
          default -> slices.writeBytes(bytes);
        }
      }
      frame = slices.toByteArray();
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
      // Unlike a real H.264 or AAC encoder, output ignores the input's content: each non-empty
      // video input yields the same slices built in onConfigured, and audio bytes pass through
      // uncompressed.
      if (frame == null) out.put(in);
      else if (in.hasRemaining()) out.put(frame);
    }
  }

  /** A hardware encoder: its persistent input surface takes the camera's frames. */
  @Implements(MediaCodec.class)
  public static class Encoder extends ShadowMediaCodec {

    private static final Map<Surface, Encoder> inputs = new ConcurrentHashMap<>();
    @RealObject private MediaCodec codec;
    private boolean started;
    private boolean busy;
    private boolean ending;
    private long lastUs;

    @Implementation
    protected static Surface createPersistentInputSurface() throws Exception {
      return (Surface) ReflectionHelpers.callConstructor(Class.forName("android.media.MediaCodec$PersistentSurface"));
    }

    @Implementation
    protected MediaCodecInfo getOwnCodecInfo() {
      return ((Frames) ReflectionHelpers.getField(this, "fakeCodec")).info;
    }

    @Implementation
    protected void native_setInputSurface(Surface surface) {
      inputs.put(surface, this);
    }

    @Implementation
    @Override
    protected synchronized void native_start() {
      super.native_start();
      busy = ending = false;
      started = true;
      final Frames frames = ReflectionHelpers.getField(this, "fakeCodec");
      // The video format as the encoder gives it, with its SPS and PPS.
      if (frames.frame != null) ReflectionHelpers.callInstanceMethod(MediaCodec.class, codec, "postEventFromNative",
        ReflectionHelpers.ClassParameter.from(int.class, 1), ReflectionHelpers.ClassParameter.from(int.class, 4),
        ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(Object.class, new HashMap<>(frames.format)));
    }

    @Implementation
    protected synchronized void native_stop() {
      started = false;
    }

    @Implementation
    protected synchronized void signalEndOfInputStream() {
      ending = true;
      if (!busy) queue(lastUs, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    @Override
    protected synchronized void releaseOutputBuffer(int index, boolean render) {
      super.releaseOutputBuffer(index, render);
      busy = false;
      if (ending) queue(lastUs, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A frame reaches the surface; one that comes while the last is still out is dropped. */
    static void frame(Surface surface, long timeNs) {
      final var encoder = inputs.get(surface);
      if (encoder != null) encoder.offer(timeNs / 1000);
    }

    private synchronized void offer(long timeUs) {
      if (started && !busy && !ending) queue(timeUs, 1, MediaCodec.BUFFER_FLAG_KEY_FRAME);
    }

    private void queue(long timeUs, int size, int flags) {
      busy = true;
      lastUs = timeUs;
      if (flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) ending = started = false;
      native_queueInputBuffer(0, 0, size, timeUs, flags);
    }
  }

  /**
   * A capture session that answers like a 30 fps camera: each repeating request and capture is
   * started and completed with a result that echoes the request's crop (zoom), flash and 3A modes
   * (an AF trigger focuses), and each encoder surface it targets gets the frame.
   */
  @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
  public static class Session extends ShadowCameraCaptureSessionImpl {

    @RealObject private CameraCaptureSession session;
    private final Queue<Object[]> captures = new ConcurrentLinkedQueue<>();
    private volatile Object[] repeating;
    private volatile boolean closed;
    private Thread camera;
    private int sequence;
    private long frameNumber;
    private boolean focused;

    @Implementation
    @Override
    protected synchronized int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
      repeating = new Object[] { request, callback, handler, ++sequence };
      if (camera == null) {
        camera = new Thread(this::run, "stand-in camera");
        camera.setDaemon(true);
        camera.start();
      }
      return sequence;
    }

    @Implementation
    protected void stopRepeating() {
      // Unlike the framework's session, which throws IllegalStateException once closed, this
      // clears the request with no check.
      repeating = null;
    }

    @Implementation
    @Override
    protected synchronized int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
      captures.add(new Object[] { request, callback, handler, ++sequence });
      return sequence;
    }

    @Implementation
    protected void abortCaptures() {
      captures.clear();
    }

    @Implementation
    @Override
    protected void close() {
      closed = true;
      super.close();
    }

    private void run() {
      while (!closed) {
        try {
          Thread.sleep(33);
        } catch (InterruptedException interrupted) {
          return;
        }
        for (Object[] capture; (capture = captures.poll()) != null; ) answer(capture, true);
        final var current = repeating;
        if (current != null) answer(current, false);
      }
    }

    private synchronized void answer(Object[] capture, boolean single) {
      final var request = (CaptureRequest) capture[0];
      final var callback = (CaptureCallback) capture[1];
      final var timeNs = System.nanoTime();
      final var number = ++frameNumber;
      final var trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
      if (trigger != null && trigger != CaptureRequest.CONTROL_AF_TRIGGER_IDLE) {
        focused = trigger == CaptureRequest.CONTROL_AF_TRIGGER_START;
      }
      final var result = ShadowTotalCaptureResult.newTotalCaptureResult();
      ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
      ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", number);
      ReflectionHelpers.setField(CaptureResult.class, result, "mSequenceId", (int) capture[3]);
      final ShadowCaptureResult values = Shadow.extract(result);
      values.set(CaptureResult.SENSOR_TIMESTAMP, timeNs);
      values.set(CaptureResult.CONTROL_AF_STATE, focused ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_INACTIVE);
      values.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
      values.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
      final var flash = request.get(CaptureRequest.FLASH_MODE);
      values.set(CaptureResult.FLASH_STATE, flash != null && flash != CaptureRequest.FLASH_MODE_OFF ? CaptureResult.FLASH_STATE_FIRED : CaptureResult.FLASH_STATE_READY);
      echo(values, flash, CaptureResult.FLASH_MODE);
      echo(values, request.get(CaptureRequest.CONTROL_AE_MODE), CaptureResult.CONTROL_AE_MODE);
      echo(values, request.get(CaptureRequest.CONTROL_AF_MODE), CaptureResult.CONTROL_AF_MODE);
      echo(values, request.get(CaptureRequest.CONTROL_AWB_MODE), CaptureResult.CONTROL_AWB_MODE);
      echo(values, request.get(CaptureRequest.SCALER_CROP_REGION), CaptureResult.SCALER_CROP_REGION);
      for (final var target : (Collection<Surface>) ReflectionHelpers.callInstanceMethod(request, "getTargets")) {
        Encoder.frame(target, timeNs);
      }
      final Runnable delivery = () -> {
        callback.onCaptureStarted(session, request, timeNs, number);
        callback.onCaptureCompleted(session, request, result);
        if (single) callback.onCaptureSequenceCompleted(session, (int) capture[3], number);
      };
      final var handler = (Handler) capture[2];
      if (handler == null) delivery.run();
      else handler.post(delivery);
    }

    private static <T> void echo(ShadowCaptureResult values, T value, CaptureResult.Key<T> key) {
      if (value != null) values.set(key, value);
    }
  }
}
