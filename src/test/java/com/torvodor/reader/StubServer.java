package com.torvodor.reader;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stub server of stubs/server as a child process unless its API port already answers.
 * Robolectric loads test classes in a class loader of their own, so the port tells, not a field.
 */
public final class StubServer {

  private static final int API_PORT = 9190;
  private static final int ASSETS_PORT = 80;

  private StubServer() {
  }

  public static synchronized void ensureStarted() throws Exception {
    if (answers(API_PORT)) {
      return;
    }
    File log = new File("target/stub-server.log");
    final Process process = new ProcessBuilder(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-Djava.awt.headless=true",
        "-cp", System.getProperty("java.class.path"), "stubserver.StubServer")
        .redirectErrorStream(true).redirectOutput(log).start();
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        process.destroy();
      }
    });
    long deadline = System.currentTimeMillis() + 30000;
    while (!answers(API_PORT) || !answers(ASSETS_PORT)) {
      if (!process.isAlive() || System.currentTimeMillis() > deadline) {
        throw new IllegalStateException("stub server did not start, see " + log.getAbsolutePath());
      }
      Thread.sleep(100);
    }
  }

  private static boolean answers(int port) {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
