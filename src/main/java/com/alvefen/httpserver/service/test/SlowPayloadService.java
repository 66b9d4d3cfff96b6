/*
 * Serves /Test/slow/payload for five methods by streaming numbered text blocks with a pause after
 * each. Request values with a non-null value are logged and collected, and the keys runs and sleep
 * override the block count and the pause length. When the request completes, the response is set
 * to OK, chunked, plain UTF-8 text. The blocks are then written and flushed one by one, followed
 * by Done and an X-Runs header. With the defaults of 30 blocks and 1000 ms, the body takes about
 * 30 seconds.
 */
package com.alvefen.httpserver.service.test;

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
import com.alvefen.core.type.Types;
import com.alvefen.core.util.TypedValuesCollection;
import com.alvefen.httpserver.service.HttpServiceBase;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.support.HttpServiceType;
import com.alvefen.httpserver.value.HttpValue;

import java.time.Duration;
import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class SlowPayloadService
    extends HttpServiceBase
    implements HttpValueReceiverSupport {

  @ClassType
  public static final HttpServiceType<SlowPayloadService> type =
      HttpServiceType.builder(SlowPayloadService.class)
      .factory(SlowPayloadService::new)
      .add(
          "/Test/slow/payload",
          GET,
          POST,
          PUT,
          DELETE,
          HEAD
      ).register();

  private SlowPayloadService(HttpServiceSpi serviceSpi) {
    super(serviceSpi);
  }

  @SuppressWarnings("unused")
  private final ArrayList<ByteArray> content
      = new ArrayList<>();

  private final TypedValuesCollection<HttpValue> httpValues =
      new TypedValuesCollection<>();


  private long sleepMs = 1000;

  /**
   * Number of blocks; a runs value replaces it through Types.int32, as a sleep value replaces
   * sleepMs through Types.int64.
   */
  private int runs = 30;

  @Override
  public void handleHttpValue(HttpValue value) {
    @Nullable Object rawValue = value.value();
    // Values without a payload are skipped entirely: they are not logged, not collected and never
    // used as runs or sleep.
    if (rawValue != null) {
      logger.log(ctx, INFO, "Received value $[#1]", value);
      if ("runs".equals(value.key()))
        runs = Types.int32.convert(ctx, rawValue);
      else if ("sleep".equals(value.key()))
        sleepMs = Types.int64.convert(ctx, rawValue);
      httpValues.add(value);
    }
  }

  @Override
  public void handleRequestComplete(HttpServerResponse httpResponse) {
    httpResponse
        .setResponse(OK)
        .useChunkedEncoding(true)
        .setRawHeader("Content-Type", "text/plain; charset=UTF-8");

    try (
        var out = httpResponse.openWriter();
    ) {
      // Blocks are numbered from 1 to runs inclusive, so runs=3 writes #1, #2 and #3, and a runs
      // of zero or less writes only Done.
      for (int idx = 1; idx <= runs; ++ idx) {
        logger.log(ctx, INFO, "Writing block $[#1]", idx);
        out.printfln(
            """
            -----------------------------Here is data set #$[#1]-------------------------------------------
            """,
            idx
        );
        out.flush();
        trySleep(Duration.ofMillis(sleepMs));
      }
      out.printfln("Done");
    }

    httpResponse.setRawHeader("X-Runs", Integer.toString(runs));
  }

}
