package com.torvodor.reader.lib.client.oauth;

/**
 * The token endpoint refused the request (HTTP 400), such as a wrong username or password.
 */
public class BadRequestException extends RuntimeException {

  public BadRequestException(String message) {
    super(message);
  }
}
