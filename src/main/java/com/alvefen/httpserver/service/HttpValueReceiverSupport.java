/*
 * Funnels per-request values into one method: the leading header, parameter and trailing header
 * getters all return the service itself, and each per-item callback passes its certificate,
 * header, cookie or parameter to handleHttpValue. The three completion callbacks do nothing by
 * default, so a service that must know when a group ends has to override them. Path parameters and
 * request content are not routed here, since their getters keep the HttpService defaults of null.
 * Only handleHttpValue, handleRequest, handleException and handleClose remain to implement.
 */
package com.alvefen.httpserver.service;

import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.value.HttpClientCertsParameter;
import com.alvefen.httpserver.value.HttpCookieValue.HttpLeadingCookie;
import com.alvefen.httpserver.value.HttpCookieValue.HttpTrailingCookie;
import com.alvefen.httpserver.value.HttpFormParameter;
import com.alvefen.httpserver.value.HttpHeaderValue.HttpLeadingHeader;
import com.alvefen.httpserver.value.HttpHeaderValue.HttpTrailingHeader;
import com.alvefen.httpserver.value.HttpQueryStringParameter;
import com.alvefen.httpserver.value.HttpValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A convenient version of HttpService that delivers parameters, client certificates, cookies
 * and headers to a single handleHttpValue method.
 */
public interface HttpValueReceiverSupport extends HttpService,
    HttpParametersHandler,
    HttpLeadingHeaderHandler,
    HttpTrailingHeaderHandler {

  @Override
  default @Nullable HttpLeadingHeaderHandler headerHandler(@NonNull HttpServerResponse response)
      throws Exception {
    // Overrides the HttpService default, which returns the ignore-all handler, so leading headers,
    // cookies and client certificate changes reach this service.
    return this;
  }

  @Override
  default void handleClientCertificateChange(@NonNull HttpClientCertsParameter cert)
      throws Exception {
    handleHttpValue(cert);
  }

  @Override
  default void handleLeadingHeader(@NonNull HttpLeadingHeader header) throws Exception {
    handleHttpValue(header);
  }

  @Override
  default void handleLeadingCookie(@NonNull HttpLeadingCookie cookie) throws Exception {
    handleHttpValue(cookie);
  }

  @Override
  default void doneWithLeadingHeaders() throws Exception {
  }

  @Override
  default @Nullable HttpParametersHandler parametersHandler(@NonNull HttpServerResponse response)
      throws Exception {
    // Replaces the HttpService default of null so query string and form parameters are delivered
    // here.
    return this;
  }

  @Override
  default void handleQueryStringParameter(@NonNull HttpQueryStringParameter parameter)
      throws Exception {
    handleHttpValue(parameter);
  }

  @Override
  default void handleFormParameter(@NonNull HttpFormParameter parameter) throws Exception {
    handleHttpValue(parameter);
  }

  @Override
  default void handleParametersComplete() throws Exception {
  }

  @Override
  default @Nullable HttpTrailingHeaderHandler trailingHeaderHandler(
      @NonNull HttpServerResponse response)
      throws Exception {
    // Replaces the null default so trailing headers and cookies arrive too; because both kinds go
    // to the same method, handleHttpValue can tell them apart only by the value's runtime class,
    // such as HttpTrailingHeader.
    return this;
  }

  @Override
  default void handleTrailingHeader(@NonNull HttpTrailingHeader header) throws Exception {
    handleHttpValue(header);
  }

  @Override
  default void handleTrailingCookie(@NonNull HttpTrailingCookie cookie) throws Exception {
    handleHttpValue(cookie);
  }

  @Override
  default void doneWithTrailingHeaders() throws Exception {
  }

  /**
   * Receives every parameter, client certificate, header and cookie of the request.
   */
  void handleHttpValue(@NonNull HttpValue httpValue) throws Exception;


}
