/*
 * Checks that MainActivity starts the bridge with both plugins registered and that a call through
 * it gets a reply.
 */
package com.peltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainActivityTest extends AppHost {

  @Test
  public void startsTheBridgeWithBothPluginsAndAnswersACall() throws Exception {
    assertEquals("Peltavel", activity.getString(R.string.app_name));
    assertNotNull(activity.getBridge().getPlugin("DeviceCamera"));
    assertNotNull(activity.getBridge().getPlugin("DeviceVideo"));
    // Any unknown session id is rejected.
    assertEquals("Invalid video session", error("DeviceVideo.releaseVideo {\"sessionId\":\"nope\"}"));
  }
}
