package com.peltavel.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-ins for the parts of the Android host that Robolectric does not play: the WebView's
 * JavaScript engine (it only keeps what the bridge sends to the page), the service worker
 * controller, and the documents provider behind the system file picker.
 */
public final class AndroidHost {

  private AndroidHost() {}

  /** A WebView that keeps each reply the bridge evaluates as window.Capacitor.fromNative(...). */
  @Implements(WebView.class)
  public static class PageWebView extends ShadowWebView {

    private static final String REPLY = "window.Capacitor.fromNative(";
    public static final List<String> replies = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      if (script.startsWith(REPLY)) replies.add(script.substring(REPLY.length(), script.length() - 1));
    }
  }

  /** Robolectric has no service worker controller; this one accepts the bridge's client. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {

    @Implementation
    public static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /**
   * A documents provider that serves the file a user picks: content://AUTHORITY?path=FILE&type=MIME
   * gives the file's name as its display name, the MIME type (none without type) and the bytes.
   */
  public static class Documents extends ContentProvider {

    public static final String AUTHORITY = "com.peltavel.stubs.documents";

    public static Uri uri(File file, String mimeType) {
      final var uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
        .appendQueryParameter("path", file.getAbsolutePath());
      return (mimeType == null ? uri : uri.appendQueryParameter("type", mimeType)).build();
    }

    private static File file(Uri uri) {
      return new File(uri.getQueryParameter("path"));
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      final var cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
      cursor.addRow(new Object[] { file(uri).getName(), file(uri).length() });
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return uri.getQueryParameter("type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      throw new UnsupportedOperationException();
    }
  }
}
