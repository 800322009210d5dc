package com.peltavel.app;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Starts the app and prints the bridge's reply to each line of the file named by -Dcalls. */
public class Start extends AppHost {

  @Test
  public void run() throws Exception {
    for (final var line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
      if (line.isBlank() || line.startsWith("#")) continue;
      final var reply = send(line.trim());
      if (reply != null) System.out.println(reply);
    }
  }
}
