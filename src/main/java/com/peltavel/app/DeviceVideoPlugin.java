/*
 * Requests camera and microphone permissions, imports a video the user picks into a per-session
 * cache directory, and inspects a local video file into a result with metadata and thumbnails.
 * pickVideo opens the system document picker, and pickVideoResult hands the chosen URI to a
 * single-thread executor that copies it to disk and calls inspectVideo. inspectVideo is static so
 * DeviceCameraPlugin can also report recorded files with it. Each session lives in
 * cache/device-videos/<uuid>; a failed import deletes its own directory, and releaseVideo deletes
 * one by its sessionId on the same executor.
 */
package com.peltavel.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
  name = "DeviceVideo",
  permissions = {
    @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
  }
)
public class DeviceVideoPlugin extends Plugin {

  // At most four thumbnails are taken, each scaled so its longer side is at most 640 pixels.
  private static final int THUMBNAIL_COUNT = 4;
  private static final int THUMBNAIL_MAX_DIMENSION = 640;

  // One thread, so imports and releases run one at a time in the order they were submitted.
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void requestRecordingPermissions(final PluginCall call) {
    // If both are already granted, the result is returned without showing a prompt.
    if (hasRecordingPermissions()) {
      resolveRecordingPermissions(call);
      return;
    }
    // The last argument names the @PermissionCallback method below and must match it.
    requestPermissionForAliases(new String[] { "camera", "microphone" }, call, "recordingPermissionsResult");
  }

  @PermissionCallback
  private void recordingPermissionsResult(final PluginCall call) {
    resolveRecordingPermissions(call);
  }

  private boolean hasRecordingPermissions() {
    return (
      getPermissionState("camera") == PermissionState.GRANTED &&
      getPermissionState("microphone") == PermissionState.GRANTED
    );
  }

  private void resolveRecordingPermissions(final PluginCall call) {
    final var result = new JSObject();
    result.put("granted", hasRecordingPermissions());
    // State names are lowercased, so GRANTED is reported as "granted".
    result.put("camera", getPermissionState("camera").toString().toLowerCase());
    result.put("microphone", getPermissionState("microphone").toString().toLowerCase());
    call.resolve(result);
  }

  @PluginMethod
  public void pickVideo(final PluginCall call) {
    // OPEN_DOCUMENT with the openable category returns a content URI whose contents can be read as
    // a stream.
    final var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("video/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivityForResult(call, intent, "pickVideoResult");
  }

  @ActivityCallback
  private void pickVideoResult(final PluginCall call, final ActivityResult activityResult) {
    // Without a saved call there is no one to report to.
    if (call == null) return;
    if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
      // A cancel gets its own code so the JS side can tell it apart from a failure.
      call.reject("pickVideo canceled", "PICKER_CANCELED");
      return;
    }
    if (
      activityResult.getResultCode() != Activity.RESULT_OK ||
      activityResult.getData() == null
    ) {
      call.reject("Unable to pick a video");
      return;
    }

    final Uri source = activityResult.getData().getData();
    if (source == null) {
      call.reject("The video picker returned no file");
      return;
    }
    // The copy can be large, so it runs on the executor and not on the callback's thread.
    executor.submit(() -> importVideo(call, source));
  }

  private void importVideo(final PluginCall call, final Uri source) {
    final var sessionId = UUID.randomUUID().toString();
    final var sessionDirectory = new File(videoRoot(), sessionId);
    try {
      if (!sessionDirectory.mkdirs()) {
        throw new IllegalStateException("Unable to create video directory");
      }
      final var name = displayName(source);
      final var mimeType = getContext().getContentResolver().getType(source);
      // The extension comes from the display name or else the MIME type; "clip.MOV" gives
      // video.mov.
      final var local = new File(sessionDirectory, "video" + extension(name, mimeType));
      copyToDisk(source, local);
      final var result = inspectVideo(sessionId, name, mimeType, local, sessionDirectory);
      call.resolve(result);
    } catch (Exception exception) {
      // Removes a partial copy and any thumbnails before rejecting.
      deleteRecursively(sessionDirectory);
      call.reject("Unable to import the selected video", exception);
    }
  }

  // Reads duration, width and height (0 when missing) and writes thumbnails into the session
  // directory, which the caller owns. Duration goes from milliseconds to seconds, so 12500 becomes
  // 12.5. Any exception is passed on to the caller, and the retriever is released in every case.
  static JSObject inspectVideo(
    final String sessionId,
    final String name,
    final String mimeType,
    final File local,
    final File sessionDirectory
  )
    throws Exception {
    final var retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(local.getAbsolutePath());
      final var duration = metadataLong(
        retriever,
        MediaMetadataRetriever.METADATA_KEY_DURATION
      );
      final var width =
        (int) metadataLong(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      final var height =
        (int) metadataLong(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      final var thumbnails = writeThumbnails(retriever, sessionDirectory, duration);

      final var result = new JSObject();
      result.put("sessionId", sessionId);
      result.put("path", Uri.fromFile(local).toString());
      result.put("name", name);
      // A MIME type the resolver couldn't find is reported as video/mp4.
      result.put("mimeType", mimeType == null ? "video/mp4" : mimeType);
      result.put("size", local.length());
      result.put("duration", duration / 1000.0);
      result.put("width", width);
      result.put("height", height);
      result.put("thumbnails", thumbnails);
      return result;
    } finally {
      retriever.release();
    }
  }

  private static JSArray writeThumbnails(
    final MediaMetadataRetriever retriever,
    final File sessionDirectory,
    final long durationMs
  )
    throws Exception {
    final var thumbnails = new JSArray();
    for (var index = 0; index < THUMBNAIL_COUNT; index++) {
      final var frame = readFrame(retriever, index, durationMs, THUMBNAIL_COUNT);
      // Unreadable frames are skipped, so the array can hold fewer than four entries and the file
      // numbers can have gaps, such as thumbnail-0 and thumbnail-2.
      if (frame == null) continue;
      final var scaled = scale(frame, THUMBNAIL_MAX_DIMENSION);
      // scale returns the same bitmap when it is already small enough, and that one must not be
      // recycled before it is written.
      if (scaled != frame) frame.recycle();
      final var thumbnail = new File(sessionDirectory, "thumbnail-" + index + ".jpg");
      try (FileOutputStream output = new FileOutputStream(thumbnail)) {
        if (!scaled.compress(Bitmap.CompressFormat.JPEG, 85, output)) {
          throw new IllegalStateException("Unable to encode video thumbnail");
        }
      } finally {
        scaled.recycle();
      }
      thumbnails.put(Uri.fromFile(thumbnail).toString());
    }
    return thumbnails;
  }

  private static Bitmap readFrame(
    final MediaMetadataRetriever retriever,
    final int index,
    final long durationMs,
    final int total
  ) {
    // Frames are spaced evenly: a 10000 ms video is 10,000,000 µs, so with four frames they are
    // taken at 0, 2.5, 5 and 7.5 s. If the duration is unknown (0), frames are taken at 0, 1, 2
    // and 3 s, each at the nearest sync frame.
    final var durationUs = Math.max(0L, durationMs * 1000L);
    final var timeUs = durationUs > 0 ? durationUs * index / total : index * 1_000_000L;
    return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
  }

  private static Bitmap scale(final Bitmap source, final int maxDimension) {
    final var width = source.getWidth();
    final var height = source.getHeight();
    final var largestDimension = Math.max(width, height);
    // The aspect ratio is kept: 1920x1080 gives a ratio of 640/1920, so the result is 640x360. The
    // floor of 1 keeps very thin frames at least one pixel wide.
    if (largestDimension <= maxDimension) return source;
    final var ratio = (float) maxDimension / largestDimension;
    final var scaledWidth = Math.max(1, Math.round(width * ratio));
    final var scaledHeight = Math.max(1, Math.round(height * ratio));
    return Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
  }

  private void copyToDisk(final Uri source, final File destination) throws Exception {
    final var resolver = getContext().getContentResolver();
    try (
      InputStream input = resolver.openInputStream(source);
      FileOutputStream output = new FileOutputStream(destination)
    ) {
      // The output file is already open at this point, so an empty file stays behind;
      // importVideo's cleanup removes it.
      if (input == null) throw new IllegalStateException("Unable to open selected video");
      // Copies in 1 MiB chunks until read returns -1 at the end of the stream.
      final var buffer = new byte[1024 * 1024];
      for (var read = input.read(buffer); read != -1; read = input.read(buffer)) {
        output.write(buffer, 0, read);
      }
    }
  }

  private String displayName(final Uri source) {
    try (Cursor cursor = getContext().getContentResolver().query(
      source,
      new String[] { OpenableColumns.DISPLAY_NAME },
      null,
      null,
      null
    )) {
      // Falls back to "video.mp4" when there is no cursor, no row or no such column.
      if (cursor != null && cursor.moveToFirst()) {
        final var index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (index >= 0) return cursor.getString(index);
      }
    }
    return "video.mp4";
  }

  private String extension(final String name, final String mimeType) {
    final var dot = name == null ? -1 : name.lastIndexOf('.');
    // A name ending in a dot, such as "movie.", or a suffix that isn't 1 to 8 lowercase letters or
    // digits after lowercasing, falls through to the MIME-based default.
    if (dot >= 0 && dot < name.length() - 1) {
      final var value = name.substring(dot).toLowerCase();
      if (value.matches("\\.[a-z0-9]{1,8}")) return value;
    }
    return "video/webm".equals(mimeType) ? ".webm" : ".mp4";
  }

  private static long metadataLong(final MediaMetadataRetriever retriever, final int key) {
    final var value = retriever.extractMetadata(key);
    // A missing or non-numeric value reads as 0.
    if (value == null) return 0;
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  private File videoRoot() {
    return new File(getContext().getCacheDir(), "device-videos");
  }

  @PluginMethod
  public void releaseVideo(final PluginCall call) {
    final var sessionId = call.getString("sessionId");
    // Accepts only 36 lowercase hex and dash characters, the form of UUID.toString, and with no
    // '/' or '.' allowed the value can only name a direct child of the video root.
    if (sessionId == null || !sessionId.matches("[a-f0-9-]{36}")) {
      call.reject("Invalid video session");
      return;
    }
    // Runs after any import already queued, and resolves even when the directory no longer exists.
    executor.submit(() -> {
      deleteRecursively(new File(videoRoot(), sessionId));
      call.resolve();
    });
  }

  private void deleteRecursively(final File target) {
    // Children are deleted before their directory, because File.delete fails on a non-empty
    // directory.
    if (target == null || !target.exists()) return;
    final var children = target.listFiles();
    if (children != null) {
      for (final var child : children) deleteRecursively(child);
    }
    target.delete();
  }

  @Override
  protected void handleOnDestroy() {
    // Interrupts the running task and drops queued imports and releases.
    executor.shutdownNow();
    super.handleOnDestroy();
  }
}
