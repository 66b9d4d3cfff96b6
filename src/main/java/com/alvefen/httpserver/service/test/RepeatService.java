/*
 * Serves GET /Test/repeat by echoing, as plain text, a line for each request value and each
 * content chunk it receives, then Done! when the request completes. The constructor sets status OK
 * and opens the writer, so every handler writes into the same out stream, which
 * handleRequestComplete closes last.
 */
package com.alvefen.httpserver.service.test;

import static com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.GET;
import static com.alvefen.support.io.http.HttpStatus.StandardHttpStatus.OK;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.httpserver.service.HttpContentReceiverSupport;
import com.alvefen.httpserver.service.HttpServiceBase;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.support.HttpServiceType;
import com.alvefen.httpserver.value.HttpValue;

public final class RepeatService
    extends HttpServiceBase
    implements
    HttpValueReceiverSupport,
    HttpContentReceiverSupport {

  @ClassType
  public static final HttpServiceType<RepeatService> type =
      HttpServiceType.builder(RepeatService.class)
      .factory(RepeatService::new)
      .add("/Test/repeat", GET)
      .register();

  /**
   * Status and content type are fixed here, before any value or content handler can write.
   */
  private RepeatService(HttpServiceSpi serviceSpi) {
    super(serviceSpi);
    var response = serviceSpi.response();
    response.setResponse(OK, "Sending stream back");
    out = response.openWriter("text/plain");
  }

  private final FormattedText.FormattedTextWriter out;

  @Override
  public void handleHttpValue(HttpValue value) throws Exception {
    out.printfln("Received value $[#1]", value);
    // Flushed per line so each echo reaches the client as it is produced rather than at close.
    out.flush();
  }

  @Override
  public void handleContent(ByteArray data) throws Exception {
    out.printfln("Received $[#1] byte(s)", data.length());
    out.flush();
  }

  @Override
  public void handleRequestComplete(HttpServerResponse response) throws Exception {
    out.printfln("Done!");
    out.close();
  }

}
