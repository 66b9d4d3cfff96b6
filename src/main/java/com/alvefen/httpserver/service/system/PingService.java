/*
 * Answers GET /System/ping with the plain-text line Pong. handleHttpValue accepts only ordinary
 * headers. Any other value makes it throw a 400 Bad Request exception that carries the value's
 * type code, key and value. handleRequestComplete writes the reply.
 */
package com.alvefen.httpserver.service.system;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.util.Level;
import com.alvefen.httpserver.service.HttpServiceBase;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.support.HttpServiceType;
import com.alvefen.httpserver.value.HttpHeaderValue;
import com.alvefen.httpserver.value.HttpValue;
import com.alvefen.support.io.http.HttpMethod;
import com.alvefen.support.io.http.HttpStatus;

public final class PingService extends HttpServiceBase implements HttpValueReceiverSupport {

    private PingService(HttpServiceSpi serviceSpi) {
        super(serviceSpi);
    }

    @ClassType
    public static final HttpServiceType<PingService> type = HttpServiceType.builder(PingService.class)
            .factory(PingService::new)
            .add("/System/ping", HttpMethod.StandardHttpMethod.GET)
            .register();

    /**
     * For example, a header "Accept" lower-cases to "accept" and passes silently, while "X-Trace"
     * becomes "x-trace" and is rejected. Any value that is not a header is also rejected.
     */
    @Override
    public void handleHttpValue(HttpValue value) throws Exception {
        // Ordinary headers are ignored; "x-" headers and every other value are rejected.
        if (! (value instanceof HttpHeaderValue v && !v.key().toLowerCase().startsWith("x-"))) {
            throw serviceSpi.exceptionBuilder(HttpStatus.StandardHttpStatus.BAD_REQUEST,
                        "valueNotSupported",
                        "$[#type] parameters are not supported by this service")
                    .add("#type",value.type().code())
                    .add("#key", value.key())
                    .add("#value",value)
                    .toException();
        }
    }

    @Override
    public void handleRequestComplete(HttpServerResponse response) throws Exception {
        // No status is set here, so the response keeps whatever status it already has. The log
        // after the writer's block records the response once its body has been written.
        response.useChunkedEncoding(true);
        try (FormattedText.FormattedTextWriter out = response.openWriter("text/plain; charset=UTF-8")) {
            out.println("Pong");
        }
        logger.log(ctx, Level.INFO, "Wrote $[#1]",response);
    }

}
