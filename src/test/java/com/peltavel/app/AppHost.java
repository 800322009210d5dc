package com.peltavel.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.MessageHandler;
import com.peltavel.stubs.AndroidHost;
import com.peltavel.stubs.MediaDecoder;
import com.peltavel.stubs.StandInCamera;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, with Robolectric as Android: MainActivity is built and brings the bridge up, and
 * each call is posted through the WebView's androidBridge interface as the page posts it. A line is
 * a call, "Plugin.method {options}", where $key stands for that field of the last reply's data, or
 * says how the host answers what the next call asks: "grant" or "deny" the permission prompt,
 * "pick FILE [MIME]", "pick none" (no file) or "pick cancel" in the document picker; "wait MS"
 * lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AndroidHost.PageWebView.class, AndroidHost.ServiceWorkers.class, MediaDecoder.class,
  StandInCamera.Encoder.class, StandInCamera.Session.class })
public abstract class AppHost {

  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  private String permissionAnswer;
  private String[] pickAnswer;
  private JSONObject last = new JSONObject();
  private int callbackId;
  private final Set<TextureView> shown = new HashSet<>();

  @Before
  public void startApp() {
    final var webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    AndroidHost.PageWebView.replies.clear();
    Robolectric.setupContentProvider(AndroidHost.Documents.class, AndroidHost.Documents.AUTHORITY);
    StandInCamera.install(RuntimeEnvironment.getApplication());
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Carries out one line of a calls file; a call returns the bridge's reply. */
  protected JSONObject send(final String line) throws Exception {
    final var words = line.split(" ", 2);
    switch (words[0]) {
      case "grant", "deny" -> permissionAnswer = words[0];
      case "pick" -> pickAnswer = words[1].split(" ");
      case "wait" -> idle(Long.parseLong(words[1]));
      default -> {
        return call(words[0], words.length > 1 ? words[1] : "{}");
      }
    }
    return null;
  }

  /** Sends a call that the plugin must reject; returns the rejection's message. */
  protected String error(final String line) throws Exception {
    final var reply = send(line);
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  private JSONObject call(final String target, final String options) throws Exception {
    return reply(post(target, options));
  }

  /** Posts a call as the page does, "$key" taken from the last reply's data; returns its id. */
  protected String post(final String target, String options) throws Exception {
    for (final var keys = last.keys(); keys.hasNext();) {
      final var key = keys.next();
      options = options.replace("$" + key, String.valueOf(last.get(key)));
    }
    final var id = String.valueOf(++callbackId);
    final var message = new JSONObject()
      .put("type", "message")
      .put("callbackId", id)
      .put("pluginId", target.substring(0, target.indexOf('.')))
      .put("methodName", target.substring(target.indexOf('.') + 1))
      .put("options", new JSONObject(options));
    final var webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** Waits for the bridge's reply to the call with this id. */
  protected JSONObject reply(final String id) throws Exception {
    final var deadline = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < deadline) {
      idle(10);
      answerHost();
      for (final var text : AndroidHost.PageWebView.replies) {
        final var reply = new JSONObject(text);
        if (!id.equals(reply.getString("callbackId"))) continue;
        AndroidHost.PageWebView.replies.remove(text);
        last = reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
        return reply;
      }
    }
    throw new AssertionError("No reply to call " + id);
  }

  /** Lets the fake clock and the real threads move on together. */
  protected void idle(final long millis) throws InterruptedException {
    for (var left = millis; left > 0; left -= 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
  }

  /** The screen: each TextureView gets its SurfaceTexture, as a display gives it one. */
  private void show(final View view) {
    if (view instanceof TextureView texture && texture.getSurfaceTextureListener() != null && shown.add(texture)) {
      texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 2400);
    } else if (view instanceof ViewGroup group) {
      for (var index = 0; index < group.getChildCount(); index++) show(group.getChildAt(index));
    }
  }

  /** Answers a permission prompt or a document picker as the calls file said, as Android does. */
  private void answerHost() {
    show(activity.getWindow().getDecorView());
    final var shadow = shadowOf(activity);
    final var started = shadow.getNextStartedActivityForResult();
    if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
      if (permissionAnswer == null) throw new AssertionError("The calls file does not answer the permission prompt");
      final var permissions = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      final var grant = permissionAnswer.equals("grant");
      if (grant) shadowOf(activity.getApplication()).grantPermissions(permissions);
      final var results = new int[permissions.length];
      Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      permissionAnswer = null;
      activity.onRequestPermissionsResult(started.requestCode, permissions, results);
    } else if (started != null) {
      if (pickAnswer == null) throw new AssertionError("The calls file does not answer the document picker");
      if (pickAnswer[0].equals("cancel")) {
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
      } else if (pickAnswer[0].equals("none")) {
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
      } else {
        final var mimeType = pickAnswer.length > 1 ? pickAnswer[1] : null;
        final var data = new Intent().setData(AndroidHost.Documents.uri(new File(pickAnswer[0]), mimeType));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data);
      }
      pickAnswer = null;
    }
  }
}
