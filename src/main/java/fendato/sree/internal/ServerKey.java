package fendato.sree.internal;

import fendato.util.ReportKey;

/**
 * ServerKey is the key that identifies the server.
 */
public class ServerKey extends ReportKey {
  /**
   * Create a server key object.
   */
  public ServerKey(String home) {
    // All key handling is inherited; the home path is passed on unchanged.
    super(home);
  }
}
