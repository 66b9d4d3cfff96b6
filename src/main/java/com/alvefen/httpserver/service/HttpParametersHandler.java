package com.alvefen.httpserver.service;

import com.alvefen.httpserver.value.HttpFormParameter;
import com.alvefen.httpserver.value.HttpQueryStringParameter;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A handler for parameters provided in HTTP requests from clients.
 */
public interface HttpParametersHandler {

  /**
   * Called for a parameter extracted from the query string of the URL.
   */
  void handleQueryStringParameter(@NonNull HttpQueryStringParameter parameter) throws Exception;

  /**
   * Called for a parameter extracted from the form data in the body of a request.
   */
  void handleFormParameter(@NonNull HttpFormParameter parameter) throws Exception;

  /**
   * Called after all parameters have been delivered.
   */
  void handleParametersComplete() throws Exception;

  /**
   * A handler that ignores all parameters.
   */
  @NonNull
  HttpParametersHandler ignoreParameters = new HttpParametersHandler() {
        // Query string values are dropped.
        @Override
        public void handleQueryStringParameter(@NonNull HttpQueryStringParameter parameter)
            throws Exception {
        }

        // Form values from the body are dropped too, so a form post leaves no trace.
        @Override
        public void handleFormParameter(@NonNull HttpFormParameter parameter) throws Exception {
        }

        // Completion needs no action when nothing was collected.
        @Override
        public void handleParametersComplete() throws Exception {
        }
      };
}
