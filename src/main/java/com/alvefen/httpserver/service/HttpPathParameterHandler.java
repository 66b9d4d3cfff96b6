package com.alvefen.httpserver.service;

import com.alvefen.httpserver.value.HttpPathParameter;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A handler for URL Path Parameters.
 */
public interface HttpPathParameterHandler {

  /**
   * Called for a parameter extracted from the URL path.
   */
  void handlePathParameter(@NonNull HttpPathParameter parameter) throws Exception;

  /**
   * Called after all path parameters have been delivered.
   */
  void handlePathParametersComplete() throws Exception;
}
