package com.alvefen.httpserver.service.test;

import static com.alvefen.core.util.Level.INFO;
import static com.alvefen.support.io.http.HttpStatus.StandardHttpStatus.OK;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.util.Pair;
import com.alvefen.core.util.TypedValuesCollection;
import com.alvefen.httpserver.HttpServerCatalog;
import com.alvefen.httpserver.HttpServerFactory;
import com.alvefen.httpserver.service.HttpContentReceiverSupport;
import com.alvefen.httpserver.service.HttpServiceBase;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.support.HttpServiceType;
import com.alvefen.httpserver.value.HttpClientCertsParameter;
import com.alvefen.httpserver.value.HttpCookieValue;
import com.alvefen.httpserver.value.HttpFormParameter;
import com.alvefen.httpserver.value.HttpHeaderValue;
import com.alvefen.httpserver.value.HttpPathParameter;
import com.alvefen.httpserver.value.HttpQueryStringParameter;
import com.alvefen.httpserver.value.HttpValue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class HelloWorldService
    extends HttpServiceBase
    implements
    HttpValueReceiverSupport,
    HttpContentReceiverSupport {

  @ClassType
  public static final HttpServiceType<HelloWorldService> type =
      HttpServiceType.builder(HelloWorldService.class)
      .factory(HelloWorldService::new)
      .register();

  private HelloWorldService(HttpServiceSpi serviceSpi) {
    super(serviceSpi);
  }

  private final ArrayList<ByteArray> content
      = new ArrayList<>();

  private final TypedValuesCollection<HttpValue> httpValues =
      new TypedValuesCollection<>();

  private @Nullable String localHost;

  private final StringJoiner path = new StringJoiner(".");

  @Override
  public void handleLeadingHeader(HttpHeaderValue.HttpLeadingHeader httpValue) throws Exception {
    if (httpValue.doesKeyMatch("Host"))
      localHost = httpValue.value();
    HttpValueReceiverSupport.super.handleLeadingHeader(httpValue);
  }

  @Override
  public void handleHttpValue(HttpValue httpValue) throws Exception {
    httpValues.deepAdd(httpValue);
  }

  @Override
  public void handleContent(ByteArray data) throws Exception {
    content.add(data.toImmutableByteArray());
  }

  /** Host header of the request if one was sent, otherwise the local socket host. */
  protected String getServerAddress() {
    @Nullable String host = localHost;
    if (host != null)
      return host;
    return serviceSpi.localAddress().getHostString();
  }

  @Override
  public void handleRequestComplete(HttpServerResponse httpResponse) throws Exception {
    logger.log(
        ctx,
        INFO,
        """
        Received $[method] $[protocol]://$[localAddr]$[path] from $[remoteAddr]""",
        Pair.of(new MultiPartName("method"), reqKey.httpMethod()),
        Pair.of(new MultiPartName("protocol"), serviceSpi.isHttps() ? "https" : "http"),
        Pair.of(new MultiPartName("localAddr"), getServerAddress()),
        Pair.of(new MultiPartName("path"), reqKey.uri()),
        Pair.of(new MultiPartName("remoteAddr"), serviceSpi.remoteAddress().getHostString())
    );
    httpResponse
        .setResponse(OK)
        .setRawHeader("X-Hello-World", "Hello from the Hello World Service")
        .useChunkedEncoding(true);


    try (
        var out = httpResponse.openWriter("application/json; charset=UTF-8");
        var writer = out.start(JsonWriter.format());
    ) {
      try (var w = writer.startObject("info")) {
        w.writeValue(new MultiPartName("method"), reqKey.httpMethod().toString());
        w.writeValue(new MultiPartName("uri"), reqKey.uri());
        w.writeValue(new MultiPartName("remote"), serviceSpi.remoteAddress().toString());
        w.writeValue("chunked", httpResponse.isChunked());
        w.writeValue("sync", httpResponse.isSync());
        w.writeObject("certChain", httpValues.tryGetFirstValue(HttpClientCertsParameter.type));
      }
      try (var w = writer.startObject("headers")) {
        for (var value : httpValues.getValuesOrEmptyList(HttpHeaderValue.type))
          w.writeObject(value.key(), value.value());
      }
      try (var w = writer.startObject("cookies")) {
        for (var value : httpValues.getValuesOrEmptyList(HttpCookieValue.type))
          w.writeObject(value.key(), value.value());
      }
      try (var w = writer.startObject("path")) {
        for (var value : httpValues.getValuesOrEmptyList(HttpPathParameter.type))
          w.writeObject(value.key(), value.value());
      }
      try (var w = writer.startObject("queryStringParameters")) {
        for (var value : httpValues.getValuesOrEmptyList(HttpQueryStringParameter.type))
          w.writeObject(value.key(), value.value());
      }
      try (var w = writer.startObject("formParameters")) {
        for (var value : httpValues.getValuesOrEmptyList(HttpFormParameter.type))
          w.writeObject(value.key(), value.value());
      }
      try (var w = writer.startArray("content")) {
        for (var content : this.content)
          w.writePrimitiveValue(content.asString(StandardCharsets.UTF_8));
      }
    }

    if (httpResponse.isChunked()) {
      httpResponse.setRawHeader("X-Service-Chunked", "true");
    }

  }

  public static void main(String... parms) {
    try (var ctx =
        SaSystem.getSystem().contextFactory()
        .setTypeSystem(HttpServerCatalog.model.typeSystem())
        .newActorContext()) {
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
        System.in.read();
      }
      System.out.println("Exit");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
