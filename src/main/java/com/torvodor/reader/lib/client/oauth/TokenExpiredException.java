package com.torvodor.reader.lib.client.oauth;

/**
 * The access token has expired and no refresh token is at hand.
 */
public class TokenExpiredException extends RuntimeException {

  public TokenExpiredException(String message) {
    super(message);
  }
}
