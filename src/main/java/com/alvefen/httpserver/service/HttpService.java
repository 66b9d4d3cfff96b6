package com.alvefen.httpserver.service;

import com.alvefen.httpserver.spi.HttpServerResponse;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * HttpService is the interface implemented by objects that handle Http requests.
 * Users will generally extend one of the "Support" interfaces.
 */
public interface HttpService  {

  /**
   * If you need a service specific HttpPathParameterHandler, implement that here.
   * The default returns null.
   */
  default @Nullable HttpPathParameterHandler pathHandler(@NonNull HttpServerResponse response)
      throws Exception {
    // Null means the service asked for no path handler.
    return null;
  }

  /**
   * If you need a service specific HttpLeadingHeaderHandler, implement that here.
   * The default ignores all leading headers.
   */
  default @Nullable HttpLeadingHeaderHandler headerHandler(@NonNull HttpServerResponse response)
      throws Exception {
    // Unlike the other handlers this default is non-null, a handler that discards every header.
    return HttpLeadingHeaderHandler.ignoreLeadingHeaders;
  }

  /**
   * If you need a service specific HttpParametersHandler, implement that here.
   * The default returns null.
   */
  default @Nullable HttpParametersHandler parametersHandler(@NonNull HttpServerResponse response)
      throws Exception {
    // Null means the service asked for no parameters handler.
    return null;
  }

  /**
   * If you need a service specific HttpTrailingHeaderHandler, implement that here.
   * The default returns null.
   */
  default @Nullable HttpTrailingHeaderHandler trailingHeaderHandler(
      @NonNull HttpServerResponse response)
      throws Exception {
    // Null means the service asked for no trailing header handler.
    return null;
  }

  /**
   * If you need to receive the request content, return an HttpContentHandler here.
   * The default returns null.
   */
  default @Nullable HttpContentHandler contentHandler(
      @NonNull HttpServerResponse response,
      @Nullable String contentType, @Nullable Long contentLength) throws Exception {
    // Null means the service asked for no content handler.
    return null;
  }

  /**
   * Called to serve the request, writing the result through the response.
   */
  void handleRequest(@NonNull HttpServerResponse response) throws Exception;

  // Called with an exception that occurred while serving the request.
  void handleException(@NonNull HttpServerResponse response, @NonNull Throwable exception)
      throws Exception;

  /**
   * Called when the service is closed; no response is passed.
   */
  void handleClose() throws Exception;
}
