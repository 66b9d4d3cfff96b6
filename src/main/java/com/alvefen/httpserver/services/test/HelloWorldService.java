/*
 * Accepts a request and answers with a JSON description of it. The receiver callbacks store every
 * request value, every content chunk and the Host header. processRequest then logs the request
 * line and writes sections for request info, headers, cookies, path, query string and form
 * parameters, and the body chunks as UTF-8 strings. main runs a server on port 9443 with a
 * self-signed certificate and 60 second timeouts, using this service for unmatched resources,
 * until standard input yields a byte or ends.
 */
package com.alvefen.httpserver.services.test;

import static com.alvefen.core.lang.Level.INFO;
import static com.alvefen.support.http.HttpStatus.StandardHttpStatus.OK;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.SaSystem;
import com.alvefen.httpserver.HttpServerFactory;
import com.alvefen.httpserver.service.HttpContentReceiverSupport;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.services.BaseSystemService;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.value.HttpClientCertsParameter;
import com.alvefen.httpserver.value.HttpCookieValue;
import com.alvefen.httpserver.value.HttpFormParameter;
import com.alvefen.httpserver.value.HttpHeaderValue;
import com.alvefen.httpserver.value.HttpPathParameter;
import com.alvefen.httpserver.value.HttpQueryStringParameter;
import com.alvefen.httpserver.value.HttpValue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class HelloWorldService
    extends BaseSystemService
    implements
    HttpValueReceiverSupport,
    HttpContentReceiverSupport {

  /**
   * Built with only a factory and no path binding; main installs it as the resource-not-found
   * handler.
   */
  public static final HttpServiceType<HelloWorldService> type =
      new HttpServiceType<>(HelloWorldService.class)
      .factory(HelloWorldService::new);

  private HelloWorldService(HttpServiceSpi serviceSpi) {
    super(serviceSpi);
  }

  /**
   * Body chunks in arrival order, each passed through toStableForm before it is kept for
   * processRequest.
   */
  private final ArrayList<ByteArray> content
      = new ArrayList<>();

  private final ArrayList<HttpValue> httpValues = new ArrayList<>();

  /**
   * Stays null unless a leading Host header arrives, in which case getServerAddress prefers it
   * over the socket's local host.
   */
  private @Nullable String localHost;

  private final StringJoiner path = new StringJoiner(".");

  @Override
  public void handleLeadingHeader(HttpHeaderValue.HttpLeadingHeader httpValue) throws Exception {
    if (httpValue.doesKeyMatch("Host"))
      localHost = httpValue.value();
    // The interface's default handling still runs after the Host value is captured.
    HttpValueReceiverSupport.super.handleLeadingHeader(httpValue);
  }

  @Override
  public void handleHttpValue(HttpValue httpValue) throws Exception {
    httpValues.add(httpValue);
  }

  @Override
  public void handleContent(ByteArray data) throws Exception {
    content.add(data.toStableForm());
  }

  /**
   * Keeps the stored values that are instances of type, in arrival order, as an unmodifiable list;
   * with two headers and one cookie stored, HttpHeaderValue.class yields just the two headers.
   */
  private <T> List<T> valuesWithType(Class<T> type) {
    return httpValues.stream().filter(type::isInstance).map(type::cast).toList();
  }

  /** Host header of the request if one was sent, otherwise the local socket host. */
  protected String getServerAddress() {
    @Nullable String host = localHost;
    if (host != null)
      return host;
    return serviceSpi.localAddress().getHostString();
  }

  @Override
  protected void processRequest(HttpServerResponse httpResponse) throws Exception {
    // The template's $[...] placeholders are filled from the keys added below, with the protocol
    // chosen by isHttps.
    logger.log(
        ctx,
        INFO,
        new MutableDetails<>()
        .add(LogEntry.messageKey, """
        Received $[method] $[protocol]://$[localAddr]$[path] from $[remoteAddr]""")
        .add("method", reqKey.httpMethod())
        .add("protocol", serviceSpi.isHttps() ? "https" : "http")
        .add("localAddr", getServerAddress())
        .add("path", reqKey.uri())
        .add("remoteAddr", serviceSpi.remoteAddress().getHostString())
    );
    httpResponse
        .setResponse(OK)
        .setRawHeader("X-Hello-World", "Hello from the Hello World Service")
        .useChunkedEncoding(true);


    // Each section writer closes before the next opens, so the sections appear in this fixed order
    // inside the top-level writer.
    try (var writer = httpResponse.openJsonWriter()) {
      try (var w = writer.writeObject("info")) {
        w.writeKeyValue(ctx, new MultiPartName("method"), reqKey.httpMethod().toString());
        w.writeKeyValue(ctx, new MultiPartName("uri"), reqKey.uri());
        w.writeKeyValue(ctx, new MultiPartName("remote"), serviceSpi.remoteAddress().toString());
        w.writeKeyValue(ctx, "chunked", httpResponse.isChunked());
        w.writeKeyValue(ctx, "sync", httpResponse.isSync());
        // Only the first client certificate value is written, or null when none was received.
        w.writeKeyValue(ctx, "certChain",
            valuesWithType(HttpClientCertsParameter.class).stream().findFirst().orElse(null));
      }
      try (var w = writer.writeObject("headers")) {
        // One write per stored value, so a header name sent twice is written twice.
        for (var value : valuesWithType(HttpHeaderValue.class))
          w.writeKeyValue(ctx, value.key(), value.value());
      }
      try (var w = writer.writeObject("cookies")) {
        for (var value : valuesWithType(HttpCookieValue.class))
          w.writeKeyValue(ctx, value.key(), value.value());
      }
      try (var w = writer.writeObject("path")) {
        for (var value : valuesWithType(HttpPathParameter.class))
          w.writeKeyValue(ctx, value.key(), value.value());
      }
      try (var w = writer.writeObject("queryStringParameters")) {
        for (var value : valuesWithType(HttpQueryStringParameter.class))
          w.writeKeyValue(ctx, value.key(), value.value());
      }
      try (var w = writer.writeObject("formParameters")) {
        for (var value : valuesWithType(HttpFormParameter.class))
          w.writeKeyValue(ctx, value.key(), value.value());
      }
      try (var w = writer.writeArray("content")) {
        // Each chunk is decoded separately and becomes its own array element rather than part of
        // one joined body.
        for (var content : this.content)
          w.writeValue(ctx, content.read(TextCodec.utf8));
      }
    }

    if (httpResponse.isChunked()) {
      httpResponse.setRawHeader("X-Service-Chunked", "true");
    }

  }

  public static void main(String... parms) {
    // The context and server are closed by try-with-resources; any exception along the way is
    // printed rather than rethrown.
    try (var ctx = SaSystem.system().newCommandLineContext()) {
      @SuppressWarnings("null")
      var factory =
          new HttpServerFactory(
              9443
          )
          .setReadTimeout(Duration.ofSeconds(60))
          .setWriteTimeout(Duration.ofSeconds(60))
          .setResourceNotFoundHandler(type)
          .useSelfSignedCert();
      try (var server = factory.newServer(ctx)) {
        System.out.println("Running " + server);
        // Blocks until a byte or end of input arrives on standard input, after which the server is
        // closed.
        System.in.read();
      }
      System.out.println("Exit");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
