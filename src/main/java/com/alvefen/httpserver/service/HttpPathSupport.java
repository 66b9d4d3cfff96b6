/*
 * Makes a service its own path parameter handler: pathHandler returns the service, so each path
 * parameter reaches its handlePathParameter, and the completion callback defaults to nothing.
 */
package com.alvefen.httpserver.service;

import com.alvefen.httpserver.spi.HttpServerResponse;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Methods to simplify working with HTTP Path Parameters.
 */
public interface HttpPathSupport extends HttpService, HttpPathParameterHandler {

  @Override
  default @Nullable HttpPathParameterHandler pathHandler(@NonNull HttpServerResponse response)
      throws Exception {
    // Replaces the HttpService default of null.
    return this;
  }

  @Override
  default void handlePathParametersComplete() throws Exception {
  }

}
