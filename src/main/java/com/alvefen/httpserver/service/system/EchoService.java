/*
 * Answers requests under /System/echo by sending back, as one JSON document, what the request
 * carried. While the request is read, handleHttpValue adds each value it is given to httpValues
 * and handleContent adds each body chunk to content; headerHandler only logs the request.
 * handleRequestComplete then reads both collections and writes an info block, client certificates
 * if any, one object per kind of value, and finally the body chunks as strings. The reply
 * therefore expects both collections to be filled before handleRequestComplete runs.
 */
package com.alvefen.httpserver.service.system;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.serialization.json.JsonSerializer;
import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.Pair;
import com.alvefen.core.util.TypedValuesCollection;
import com.alvefen.httpserver.service.HttpContentReceiverSupport;
import com.alvefen.httpserver.service.HttpLeadingHeaderHandler;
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
import com.alvefen.support.io.http.HttpMethod;
import com.alvefen.support.io.http.HttpStatus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class EchoService  extends HttpServiceBase
        implements HttpValueReceiverSupport, HttpContentReceiverSupport {

    private EchoService(HttpServiceSpi serviceSpi) {
        super(serviceSpi);
    }

    /**
     * Binds the service to three templates: the bare path, the path plus one segment captured as
     * echoParms, and echoParms followed by varParms(*). Each template accepts GET, POST, PUT,
     * DELETE and HEAD.
     */
    @ClassType
    public static final HttpServiceType<EchoService> type = HttpServiceType.builder(EchoService.class)
            .factory(EchoService::new)
            .add("/System/echo", HttpMethod.StandardHttpMethod.GET, HttpMethod.StandardHttpMethod.POST,
                    HttpMethod.StandardHttpMethod.PUT, HttpMethod.StandardHttpMethod.DELETE, HttpMethod.StandardHttpMethod.HEAD)
            .add("/System/echo/$[echoParms]", HttpMethod.StandardHttpMethod.GET, HttpMethod.StandardHttpMethod.POST,
                    HttpMethod.StandardHttpMethod.PUT, HttpMethod.StandardHttpMethod.DELETE, HttpMethod.StandardHttpMethod.HEAD)
            .add("/System/echo/$[echoParms]/$[varParms(*)]", HttpMethod.StandardHttpMethod.GET, HttpMethod.StandardHttpMethod.POST,
                    HttpMethod.StandardHttpMethod.PUT, HttpMethod.StandardHttpMethod.DELETE, HttpMethod.StandardHttpMethod.HEAD)
            .register();

    /**
     * Holds body chunks in arrival order; each one becomes one string element of the "content"
     * array.
     */
    private final ArrayList<ByteArray> content = new ArrayList<>();
    /**
     * Holds every received value grouped by type, so handleRequestComplete can fetch headers,
     * cookies, parameters and client certificates separately.
     */
    private final TypedValuesCollection<HttpValue> httpValues = new TypedValuesCollection<>();
    private final StringJoiner path = new StringJoiner(".");

    /**
     * Logs the method, matched URI template and client address, then returns the service itself as
     * the handler for the leading headers.
     */
    @Override
    public @Nullable HttpLeadingHeaderHandler headerHandler(HttpServerResponse response)
            throws Exception {
        logger.log(ctx, Level.INFO,"HttpRequest: $[method]:$[uri] from $[client]",
                Pair.of(new MultiPartName("client"),serviceSpi.remoteAddress().toString()),
                Pair.of(new MultiPartName("method"),reqKey.httpMethod()),
                Pair.of(new MultiPartName("uri"),reqKey.uriTemplate())
        );
        return this;
    }

    /**
     * Only collects the value; nothing is written to the response until the request completes.
     */
    @Override
    public void handleHttpValue(HttpValue httpValue) {
        httpValues.deepAdd(httpValue);
    }

    @Override
    public void handleContent(ByteArray data) throws Exception {
        // Each chunk is turned into an immutable ByteArray before it is stored, because it is read
        // again only after the whole body has arrived.
        content.add(data.toImmutableByteArray());
    }

    @Override
    public void handleRequestComplete(HttpServerResponse httpResponse) throws Exception {
        httpResponse
            .setResponse(HttpStatus.StandardHttpStatus.OK)
            .useChunkedEncoding(true)
            ;
        // The header follows isChunked() after chunking was requested, so it appears only when the
        // response really is chunked; the same flag is echoed as info.chunked.
        if (httpResponse.isChunked()) {
            httpResponse.setRawHeader("X-Service-Chunked", "true");
        }
        // Resources close in reverse order, so the JSON writer ends the document before the text
        // writer closes. Likewise, each nested startObject or startArray block closes its member
        // when its try ends.
        try (
            FormattedText.FormattedTextWriter out = httpResponse.openWriter("application/json; charset=UTF-8");
            JsonWriter writer = out.start(JsonWriter.format());
        ) {
            // info reports the actual request URI, while the log in headerHandler uses the matched
            // URI template.
            try (JsonWriter w = writer.startObject("info")) {
                w.writeValue(new MultiPartName("method"),reqKey.httpMethod().toString());
                w.writeValue(new MultiPartName("uri"),reqKey.uri());
                w.writeValue(new MultiPartName("remote"),serviceSpi.remoteAddress().toString());
                w.writeValue("chunked",httpResponse.isChunked());
                w.writeValue("sync",httpResponse.isSync());
            }

            // tryGetValues may return null as well as an empty list, so both cases are checked.
            // The clientCerts array is written only when at least one certificate parameter
            // exists.
            @Nullable List<HttpClientCertsParameter> certs
                    = httpValues.tryGetValues(HttpClientCertsParameter.type);

            if (! (certs == null || certs.isEmpty())) {
                try (JsonWriter clientCerts = writer.startArray("clientCerts")) {
                    // Each certificate parameter becomes its own certChain array, and every
                    // certificate in it is converted to JSON through the X.509 certificate type.
                    for (var certP : certs) {
                        try (JsonWriter chainOut = clientCerts.startArray("certChain")) {
                            certP.certs().stream()
                                .map(cert -> JsonSerializer.type.convert(ctx,
                                        CryptoTypes.x509Certificate, cert))
                                .forEach(json -> chainOut.writeObject("cert",json))
                            ;
                        }
                    }
                }
            }


            // This and the next four objects are written even when there is nothing to put in
            // them, so each key is present in every reply.
            try (JsonWriter w = writer.startObject("headers")) {
                for (HttpValue value : httpValues.getValuesOrEmptyList(HttpHeaderValue.type)) {
                    w.writeObject(value.key(),value.value());
                }
            }

            try (JsonWriter w = writer.startObject("cookies")) {
                for (HttpValue value : httpValues.getValuesOrEmptyList(HttpCookieValue.type)) {
                    w.writeObject(value.key(),value.value());
                }
            }

            try (JsonWriter w = writer.startObject("path")) {
                for (HttpValue value : httpValues.getValuesOrEmptyList(HttpPathParameter.type)) {
                    w.writeObject(value.key(),value.value());
                }
            }

            try (JsonWriter w = writer.startObject("queryStringParameters")) {
                for (HttpValue value : httpValues.getValuesOrEmptyList(HttpQueryStringParameter.type)) {
                    w.writeObject(value.key(),value.value());
                }
            }

            try (JsonWriter w = writer.startObject("formParameters")) {
                for (HttpValue value : httpValues.getValuesOrEmptyList(HttpFormParameter.type)) {
                    w.writeObject(value.key(),value.value());
                }
            }

            // Each chunk is decoded as UTF-8 on its own. A body received as chunks "ab" and "cd"
            // comes back as ["ab","cd"], and a multi-byte character split between two chunks is
            // decoded in two halves.
            try (JsonWriter w = writer.startArray("content")) {
                for (ByteArray content : this.content) {
                    w.writePrimitiveValue(content.asString(StandardCharsets.UTF_8));
                }
            }
        }
    }

}
