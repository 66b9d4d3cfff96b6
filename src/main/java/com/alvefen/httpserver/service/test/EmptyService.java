/*
 * Serves /System/empty for GET, POST, PUT, DELETE and HEAD, logging each request value and
 * producing no body of its own. A value keyed x-nocontent clears the allowContent flag.
 * contentHandler later checks that flag and, when it is cleared, answers 204 and closes the
 * response. A value keyed x-exception makes value handling throw. The flag only takes effect if
 * that value is handled before contentHandler is called.
 */
package com.alvefen.httpserver.service.test;

import static com.alvefen.core.util.Level.INFO;
import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.DELETE;
import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.GET;
import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.HEAD;
import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.POST;
import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.PUT;
import static com.alvefen.support.io.http.HttpStatus.StandardHttpStatus.NO_CONTENT;

import com.alvefen.annotation.ClassType;
import com.alvefen.httpserver.service.HttpContentHandler;
import com.alvefen.httpserver.service.HttpServiceBase;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.support.HttpServiceType;
import com.alvefen.httpserver.value.HttpValue;

public final class EmptyService
    extends HttpServiceBase
    implements HttpValueReceiverSupport {

  @ClassType
  public static final HttpServiceType<EmptyService> type =
      HttpServiceType.builder(EmptyService.class)
      .factory(EmptyService::new)
      .add(
          "/System/empty",
          GET,
          POST,
          PUT,
          DELETE,
          HEAD
      ).register();

  private EmptyService(HttpServiceSpi spi) {
    super(spi);
  }

  /**
   * Starts true for each instance; only handleHttpValue sets it false, and nothing sets it back.
   */
  private boolean allowContent = true;

  @Override
  public void handleHttpValue(HttpValue httpValue) throws Exception {
    logger.log(ctx, INFO, "Received $[#1]", httpValue);
    if (httpValue.doesKeyMatch("x-nocontent"))
      allowContent = false;
    // Checked after the x-nocontent test, so a request carrying both keys has already cleared
    // allowContent when the exception is thrown.
    if (httpValue.doesKeyMatch("x-exception")) {
      logger.log(ctx, INFO, "Throwing exception");
      throw new Exception("I was asked to throw an exception");
    }
  }

  @Override
  public HttpContentHandler contentHandler(
      HttpServerResponse response,
      String contentType,
      Long contnetLength
  ) throws Exception {
    // Chunked encoding is switched off before the 204 status is set and the response is closed; in
    // both branches the method returns null.
    if (!allowContent)
      response
      .useChunkedEncoding(false)
      .setResponse(NO_CONTENT, "Absolutely no content!").close();
    return null;
  }

  @Override
  public void handleRequestComplete(HttpServerResponse response) throws Exception {
    response.useChunkedEncoding(true);
  }
}
