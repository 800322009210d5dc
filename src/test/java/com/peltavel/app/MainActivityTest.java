package com.peltavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainActivityTest extends AppHost {

  @Test
  public void startsTheBridgeWithBothPluginsAndAnswersACall() throws Exception {
    assertEquals("Peltavel", activity.getString(R.string.app_name));
    assertNotNull(activity.getBridge().getPlugin("DeviceCamera"));
    assertNotNull(activity.getBridge().getPlugin("DeviceVideo"));
    final var reply = send("DeviceVideo.releaseVideo {\"sessionId\":\"nope\"}");
    assertFalse(reply.getBoolean("success"));
    assertEquals("Invalid video session", reply.getJSONObject("error").getString("message"));
  }
}
