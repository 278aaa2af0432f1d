package com.torvodor.reader.lib.client.oauth;

/**
 * The saved trusted-client token has expired and could not be refreshed: the user must sign in again.
 */
public class TrustedTokenExpiredException extends RuntimeException {

  public TrustedTokenExpiredException(String message) {
    super(message);
  }
}
