/*
 * Runs a live camera preview behind the app's WebView and records video into a per-session cache
 * directory. initialize checks permissions, attaches the preview view, gets the camera provider
 * and binds a preview plus a Recorder-backed VideoCapture, then resolves with the device's
 * capabilities. startRecording starts a Recording; stopRecording only stores its call, which
 * onVideoRecordEvent resolves when the Finalize event arrives, using
 * DeviceVideoPlugin.inspectVideo on a worker thread. setZoom, focus and setTorch act on the bound
 * camera, and destroy unbinds it and removes the preview, but only when no recording is active.
 */
package com.peltavel.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "DeviceCamera")
public class DeviceCameraPlugin extends Plugin {

  /**
   * Runs video inspection (metadata and thumbnails) off the main thread, one job at a time; shut
   * down in handleOnDestroy.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  private PreviewView previewView;
  private ProcessCameraProvider cameraProvider;
  private Camera camera;
  private VideoCapture<Recorder> videoCapture;
  /**
   * Volatile because it is set in startRecording and cleared from the recorder callback, which
   * runs on the main executor.
   */
  private volatile Recording activeRecording;
  /**
   * Holds the stopRecording call until the Finalize event arrives; while it is non-null, a stop is
   * in progress and further stop calls are rejected.
   */
  private PluginCall stopCall;

  private File recordingDirectory;
  private File recordingFile;
  private String recordingSessionId;
  /**
   * Defaults apply until initialize runs; after normalizeQuality this is always one of sd, hd, fhd
   * or uhd.
   */
  private String requestedQuality = "hd";
  private String requestedCamera = "back";

  @PluginMethod
  public void initialize(PluginCall call) {
    // Both camera and microphone must be granted to initialize, even though startRecording checks
    // the microphone again before enabling audio.
    if (!hasRecordingPermissions()) {
      call.reject("Camera and microphone permissions are required", "PERMISSION_DENIED");
      return;
    }
    // bindCamera calls unbindAll, which would detach the VideoCapture of the recording in
    // progress.
    if (activeRecording != null) {
      call.reject("Cannot reconfigure the camera while recording");
      return;
    }
    requestedQuality = normalizeQuality(call.getString("quality", "hd"));
    // Any value other than exactly "front", including "FRONT" or null, selects the back camera.
    requestedCamera = "front".equals(call.getString("camera", "back")) ? "front" : "back";

    // View changes must happen on the UI thread, and the provider listener also runs on the main
    // executor, so bindCamera runs there as well.
    getActivity().runOnUiThread(() -> {
      ensurePreviewView();
      final var providerFuture = ProcessCameraProvider.getInstance(getContext());
      providerFuture.addListener(
        () -> {
          try {
            cameraProvider = providerFuture.get();
            bindCamera(call);
          } catch (Exception exception) {
            call.reject("Unable to initialize the camera", exception);
          }
        },
        ContextCompat.getMainExecutor(getContext())
      );
    });
  }

  private void ensurePreviewView() {
    // An existing preview is reused only while it is still attached; destroy detaches it and sets
    // the field to null, so the next initialize builds a new one.
    if (previewView != null && previewView.getParent() != null) return;
    previewView = new PreviewView(getContext());
    // COMPATIBLE mode renders the preview through a TextureView.
    previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
    final var params = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    );
    previewView.setLayoutParams(params);
    // Inserting at index 0 puts the preview below the WebView in drawing order.
    final var webViewParent = (ViewGroup) bridge.getWebView().getParent();
    // The parent turns black where no preview is drawn, and the WebView turns transparent so the
    // preview below shows through it, while staying on top for touches and drawing.
    webViewParent.setBackgroundColor(Color.BLACK);
    webViewParent.addView(previewView, 0, params);
    bridge.getWebView().setBackgroundColor(Color.TRANSPARENT);
    bridge.getWebView().bringToFront();
    webViewParent.requestLayout();
    webViewParent.invalidate();
  }

  private void bindCamera(final PluginCall call) {
    final var preview = new Preview.Builder().build();
    // The surface provider is set before binding so frames go straight into the preview view.
    preview.setSurfaceProvider(previewView.getSurfaceProvider());

    final var quality = qualityFromName(requestedQuality);
    // If the requested quality is not supported, the recorder falls back to the nearest lower one,
    // or to one above SD if nothing lower fits. For example, "uhd" on a camera that tops out at
    // FHD records FHD.
    final var qualitySelector = QualitySelector.from(
      quality,
      FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
    );
    final var recorder = new Recorder.Builder().setQualitySelector(qualitySelector).build();
    videoCapture = VideoCapture.withOutput(recorder);
    // Before the view is attached to a display, the recording uses rotation 0.
    videoCapture.setTargetRotation(
      previewView.getDisplay() == null ? Surface.ROTATION_0 : previewView.getDisplay().getRotation()
    );

    final var selector = "front".equals(requestedCamera)
      ? CameraSelector.DEFAULT_FRONT_CAMERA
      : CameraSelector.DEFAULT_BACK_CAMERA;
    // Unbinding first makes a second initialize, such as a switch from back to front camera,
    // replace the earlier use cases instead of adding to them.
    cameraProvider.unbindAll();
    camera = cameraProvider.bindToLifecycle(getActivity(), selector, preview, videoCapture);
    // capabilities reads the camera and videoCapture that were just assigned, so it must run after
    // the bind.
    call.resolve(capabilities());
  }

  @PluginMethod
  public void startRecording(PluginCall call) {
    if (videoCapture == null || camera == null) {
      call.reject("The camera is not initialized");
      return;
    }
    if (activeRecording != null) {
      call.reject("A recording is already active");
      return;
    }

    recordingSessionId = UUID.randomUUID().toString();
    // The path has the same cache/device-videos/<uuid> layout as DeviceVideoPlugin.videoRoot, so
    // releaseVideo can later delete it by this sessionId; a random UUID string is 36 lowercase hex
    // and dash characters, which passes its check.
    recordingDirectory = new File(new File(getContext().getCacheDir(), "device-videos"), recordingSessionId);
    if (!recordingDirectory.mkdirs()) {
      call.reject("Unable to create the recording directory");
      // Resets the paths set just above so no half-created session stays in the fields.
      clearRecordingState();
      return;
    }
    recordingFile = new File(recordingDirectory, "video.mp4");
    final var options = new FileOutputOptions.Builder(recordingFile).build();
    var pendingRecording = videoCapture.getOutput().prepareRecording(getContext(), options);
    // Audio is recorded only if the microphone is granted at this moment; otherwise the file is
    // video only.
    if (
      ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      pendingRecording = pendingRecording.withAudioEnabled();
    }
    // Recorder events are delivered on the main executor to onVideoRecordEvent. The call resolves
    // as soon as start returns, without waiting for the Start event.
    activeRecording = pendingRecording.start(
      ContextCompat.getMainExecutor(getContext()),
      this::onVideoRecordEvent
    );
    call.resolve();
  }

  @PluginMethod
  public void pauseRecording(PluginCall call) {
    if (activeRecording == null) {
      call.reject("There is no active recording");
      return;
    }
    activeRecording.pause();
    call.resolve();
  }

  @PluginMethod
  public void resumeRecording(PluginCall call) {
    if (activeRecording == null) {
      call.reject("There is no active recording");
      return;
    }
    activeRecording.resume();
    call.resolve();
  }

  @PluginMethod
  public void stopRecording(PluginCall call) {
    if (activeRecording == null) {
      call.reject("There is no active recording");
      return;
    }
    if (stopCall != null) {
      call.reject("The recording is already stopping");
      return;
    }
    stopCall = call;
    // Nothing is resolved here; the stored call is settled in onVideoRecordEvent when the
    // recording finalizes.
    activeRecording.stop();
  }

  private void onVideoRecordEvent(VideoRecordEvent event) {
    // Start, Status, Pause and Resume events are ignored; only finalization ends a session.
    if (!(event instanceof VideoRecordEvent.Finalize)) return;
    final var finalizeEvent = (VideoRecordEvent.Finalize) event;
    // State is copied to locals and cleared first, and activeRecording is released last, so a
    // recording that startRecording begins on the plugin thread meanwhile keeps its own state.
    final var pendingStop = stopCall;
    final var completedFile = recordingFile;
    final var completedDirectory = recordingDirectory;
    final var completedSessionId = recordingSessionId;
    clearRecordingState();
    stopCall = null;
    activeRecording = null;

    // On an error, the waiting stop call (if any) is rejected with the cause and the session
    // directory is removed.
    if (finalizeEvent.hasError()) {
      if (pendingStop != null) {
        pendingStop.reject("Unable to finish recording: " + finalizeEvent.getCause());
      }
      deleteRecursively(completedDirectory);
      return;
    }

    // A recording that finalizes with no stopRecording waiting, for example after handleOnDestroy
    // stops it, has no caller to receive it, so its files are removed.
    if (pendingStop == null) {
      deleteRecursively(completedDirectory);
      return;
    }

    // The report's name is "recorded-video.mp4" while the file on disk stays video.mp4. If
    // inspection fails, the directory is removed before rejecting.
    worker.submit(() -> {
      try {
        final var result = DeviceVideoPlugin.inspectVideo(
          completedSessionId,
          "recorded-video.mp4",
          "video/mp4",
          completedFile,
          completedDirectory
        );
        pendingStop.resolve(result);
      } catch (Exception exception) {
        deleteRecursively(completedDirectory);
        pendingStop.reject("Unable to inspect the recorded video", exception);
      }
    });
  }

  @PluginMethod
  public void setZoom(PluginCall call) {
    if (camera == null) {
      call.reject("The camera is not initialized");
      return;
    }
    // Ratios outside the camera's range are clamped, so asking for 10 with a range of 1 to 8
    // applies 8, and 8 is the ratio reported back.
    final var requestedRatio = call.getFloat("ratio", 1f);
    // The zoom LiveData can still hold no value before the camera has reported any state.
    final var state = camera.getCameraInfo().getZoomState().getValue();
    if (state == null) {
      call.reject("Zoom is unavailable");
      return;
    }
    final var ratio = Math.max(
      state.getMinZoomRatio(),
      Math.min(state.getMaxZoomRatio(), requestedRatio)
    );
    final var future = camera.getCameraControl().setZoomRatio(ratio);
    // Resolves only after the camera has applied the zoom, or rejects if the request fails.
    future.addListener(
      () -> {
        try {
          future.get();
          final var result = new JSObject();
          result.put("ratio", ratio);
          call.resolve(result);
        } catch (Exception exception) {
          call.reject("Unable to change zoom", exception);
        }
      },
      ContextCompat.getMainExecutor(getContext())
    );
  }

  @PluginMethod
  public void focus(PluginCall call) {
    // x and y are fractions of the preview, with the center as default, clamped to 0..1; for
    // example x = 1.4 becomes 1, the right edge.
    final var x = Math.max(0f, Math.min(1f, call.getFloat("x", 0.5f)));
    final var y = Math.max(0f, Math.min(1f, call.getFloat("y", 0.5f)));
    // Reading the view's size and metering factory is done on the UI thread.
    getActivity().runOnUiThread(() -> {
      try {
        if (camera == null || previewView == null) {
          call.reject("The camera is not initialized");
          return;
        }
        // Fractions become view pixels: x = 0.25 on a 1080-pixel-wide preview gives 270.
        final var point = previewView.getMeteringPointFactory().createPoint(
          previewView.getWidth() * x,
          previewView.getHeight() * y
        );
        // Focus and exposure are metered at the point, and after three seconds the camera goes
        // back to automatic metering.
        final var action = new FocusMeteringAction.Builder(
          point,
          FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE
        )
          .setAutoCancelDuration(3, TimeUnit.SECONDS)
          .build();
        camera.getCameraControl().startFocusAndMetering(action);
        // Resolves once the action is submitted, without waiting for focus to lock.
        call.resolve();
      } catch (Exception exception) {
        call.reject("Unable to focus the camera", exception);
      }
    });
  }

  @PluginMethod
  public void setTorch(PluginCall call) {
    // Rejects both before initialize and on cameras without a flash unit.
    if (camera == null || !camera.getCameraInfo().hasFlashUnit()) {
      call.reject("Torch is unavailable");
      return;
    }
    camera.getCameraControl().enableTorch(call.getBoolean("enabled", false));
    call.resolve();
  }

  @PluginMethod
  public void destroy(PluginCall call) {
    // The camera can't be torn down while a recording is running; stopRecording must finish first.
    if (activeRecording != null) {
      call.reject("Stop the active recording before destroying the camera");
      return;
    }
    getActivity().runOnUiThread(() -> {
      if (cameraProvider != null) cameraProvider.unbindAll();
      if (previewView != null && previewView.getParent() instanceof ViewGroup) {
        ((ViewGroup) previewView.getParent()).removeView(previewView);
      }
      // Cleared fields make startRecording, setZoom, focus and setTorch reject until initialize
      // runs again.
      previewView = null;
      camera = null;
      videoCapture = null;
      call.resolve();
    });
  }

  private JSObject capabilities() {
    final var result = new JSObject();
    final var qualities = new JSArray();
    // Qualities are listed from lowest to highest, limited to the four names the JS side uses.
    final var supported = QualitySelector.getSupportedQualities(camera.getCameraInfo());
    if (supported.contains(Quality.SD)) qualities.put("sd");
    if (supported.contains(Quality.HD)) qualities.put("hd");
    if (supported.contains(Quality.FHD)) qualities.put("fhd");
    if (supported.contains(Quality.UHD)) qualities.put("uhd");
    result.put("qualities", qualities);
    result.put("camera", requestedCamera);
    final var selected = videoCapture.getSelectedQuality();
    // Reports the quality the recorder actually chose, or the requested one if it hasn't chosen
    // yet.
    result.put("quality", selected == null ? requestedQuality : qualityName(selected));
    result.put("hasTorch", camera.getCameraInfo().hasFlashUnit());
    final var zoom = camera.getCameraInfo().getZoomState().getValue();
    // The zoom fields are left out when the camera has no zoom state yet.
    if (zoom != null) {
      result.put("zoomRatio", zoom.getZoomRatio());
      result.put("minZoomRatio", zoom.getMinZoomRatio());
      result.put("maxZoomRatio", zoom.getMaxZoomRatio());
    }
    return result;
  }

  private boolean hasRecordingPermissions() {
    return (
      ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED &&
      ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    );
  }

  private String normalizeQuality(final String quality) {
    // Anything else, including null, becomes "hd".
    return "sd".equals(quality) || "fhd".equals(quality) || "uhd".equals(quality)
      ? quality
      : "hd";
  }

  private Quality qualityFromName(final String quality) {
    if ("sd".equals(quality)) return Quality.SD;
    if ("fhd".equals(quality)) return Quality.FHD;
    if ("uhd".equals(quality)) return Quality.UHD;
    return Quality.HD;
  }

  private String qualityName(final Quality quality) {
    // Any quality other than SD, FHD or UHD is reported as "hd".
    if (Quality.SD.equals(quality)) return "sd";
    if (Quality.FHD.equals(quality)) return "fhd";
    if (Quality.UHD.equals(quality)) return "uhd";
    return "hd";
  }

  /**
   * Only the path and session fields are reset; stopCall and activeRecording are handled by the
   * callers.
   */
  private void clearRecordingState() {
    recordingDirectory = null;
    recordingFile = null;
    recordingSessionId = null;
  }

  /**
   * Children are deleted before their directory, because File.delete fails on a non-empty
   * directory; failures are ignored.
   */
  private void deleteRecursively(final File target) {
    if (target == null || !target.exists()) return;
    final var children = target.listFiles();
    if (children != null) {
      for (final var child : children) deleteRecursively(child);
    }
    target.delete();
  }

  @Override
  protected void handleOnDestroy() {
    // Stopping here leads to a Finalize event, which deletes the file unless a stopRecording call
    // was already waiting.
    if (activeRecording != null) activeRecording.stop();
    if (cameraProvider != null) cameraProvider.unbindAll();
    // shutdownNow interrupts an inspection in progress and drops queued ones.
    worker.shutdownNow();
    super.handleOnDestroy();
  }
}
