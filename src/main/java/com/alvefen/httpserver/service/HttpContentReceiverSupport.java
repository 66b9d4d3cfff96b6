/*
 * Lets a service take the request body itself: contentHandler hands back the service, so each body
 * chunk reaches its own handleContent, while the failure and completion callbacks default to doing
 * nothing.
 */
package com.alvefen.httpserver.service;

import com.alvefen.httpserver.spi.HttpServerResponse;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Methods to simplify writing an HttpService to handle incoming HttpContent.
 */
public interface HttpContentReceiverSupport extends HttpService, HttpContentHandler {

  @Override
  default @Nullable HttpContentHandler contentHandler(@NonNull HttpServerResponse response,
      @Nullable String contentType, @Nullable Long contnetLength) throws Exception {
    // Returns this whatever the content type or length, so every request body is delivered here,
    // where the HttpService default returns null.
    return this;
  }

  @Override
  default void handleContentFailed(@NonNull Throwable exception) throws Exception {
  }

  @Override
  default void handleContentComplete() throws Exception {
  }
}
