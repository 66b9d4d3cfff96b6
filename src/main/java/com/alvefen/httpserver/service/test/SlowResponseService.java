/*
 * Serves /Test/slow/response for five methods by holding back the reply for a configurable delay.
 * The first path parameter, when non-null, replaces serviceId. A delay value sets the wait in
 * whole seconds, 60 by default. On completion the response is made chunked with status OK and the
 * thread sleeps for the delay. Only then is a plain text writer opened to report whether the full
 * sleep succeeded.
 */
package com.alvefen.httpserver.service.test;

import static com.alvefen.core.util.CommonUtil.asNonNull;
import static com.alvefen.core.util.CommonUtil.trySleep;
import static com.alvefen.core.util.Level.INFO;
import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.DELETE;
import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.GET;
import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.HEAD;
import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.POST;
import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.PUT;
import static com.alvefen.support.io.http.HttpStatus.StandardHttpStatus.OK;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.util.TypedValuesCollection;
import com.alvefen.httpserver.service.HttpServiceBase;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.support.HttpServiceType;
import com.alvefen.httpserver.value.HttpPathParameter;
import com.alvefen.httpserver.value.HttpValue;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class SlowResponseService
    extends HttpServiceBase
    implements
    HttpValueReceiverSupport {

  @ClassType
  public static final HttpServiceType<SlowResponseService> type =
      HttpServiceType.builder(SlowResponseService.class)
      .factory(SlowResponseService::new)
      .add(
          "/Test/slow/response",
          GET,
          POST,
          PUT,
          DELETE,
          HEAD
      ).register();

  private SlowResponseService(HttpServiceSpi serviceSpi) {
    super(serviceSpi);
  }

  @SuppressWarnings("unused")
  private final ArrayList<ByteArray> content
      = new ArrayList<>();

  @SuppressWarnings("unused")
  private final TypedValuesCollection<HttpValue> httpValues =
      new TypedValuesCollection<>();


  private Duration delay = Duration.ofSeconds(60);

  @Override
  public void handleHttpValue(HttpValue httpValue) throws Exception {
    // Path parameters are tested first, so one keyed delay never reaches the delay branch.
    if (httpValue instanceof HttpPathParameter path) {
      // the first path parameter becomes the service id
      if (path.index() == 1) {
        @Nullable String value = path.value();
        // A null value leaves serviceId as it was.
        if (value != null)
          serviceId = value;
      }
    } else if (httpValue.doesKeyMatch("delay")) {
      @Nullable Object rawValue = httpValue.value();
      // The value's text is parsed with Integer.parseInt, so delay=5 gives five seconds and
      // delay=abc throws NumberFormatException out of this handler.
      if (rawValue != null)
        delay = Duration.ofSeconds(Integer.parseInt(asNonNull("delay", rawValue.toString())));
    }
  }

  @Override
  public void handleRequestComplete(HttpServerResponse httpResponse) throws IOException {
    httpResponse
        .useChunkedEncoding(true)
        .setResponse(OK);

    logger.log(
        ctx,
        INFO,
        "Sleeping for 60s"
    );

    // The boolean from trySleep chooses the wording below; the writer is opened only after this
    // returns, so the client receives no body text during the wait.
    boolean success = trySleep(delay);

    logger.log(
        ctx,
        INFO,
        "Sending response"
    );

    try (
        var out = httpResponse.openWriter("text/plain; charset=UTF-8");
    ) {
      if (success) {
        // With delay=5 and a full sleep, this writes Successfully slept for 5s.
        out.printfln(
            """
            Successfully slept for $[#1]s""",
            delay.getSeconds()
        );
      } else {
        out.printfln(
            """
            Tried to sleep for $[#1]s""",
            delay.getSeconds()
        );
      }
    }
  }
}
