package com.torvodor.reader.lib.client.oauth;

/**
 * An authentication failure at the token endpoint or on a secured call (HTTP 401).
 */
public class SecuredRestException extends RuntimeException {

  public SecuredRestException(String message) {
    super(message);
  }
}
