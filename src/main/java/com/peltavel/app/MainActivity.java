/*
 * Registers the camera and video plugins before super.onCreate, then enables edge-to-edge layout
 * for the activity.
 */
package com.peltavel.app;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(DeviceCameraPlugin.class);
    registerPlugin(DeviceVideoPlugin.class);
    super.onCreate(savedInstanceState);
    EdgeToEdge.enable(this);
  }
}
