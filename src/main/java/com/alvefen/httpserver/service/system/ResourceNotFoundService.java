/*
 * Sends a fixed HTML 404 page and discards the request's parameters and body. Its type registers a
 * factory but adds no path template, so this service is selected by some other means than route
 * matching. It logs the request before replying and logs the response after the page is written.
 */
package com.alvefen.httpserver.service.system;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.WebUtil;
import com.alvefen.httpserver.service.HttpContentHandler;
import com.alvefen.httpserver.service.HttpParametersHandler;
import com.alvefen.httpserver.service.HttpServiceBase;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.support.HttpServiceType;
import com.alvefen.support.io.http.HttpStatus;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class ResourceNotFoundService extends HttpServiceBase {
    private ResourceNotFoundService(HttpServiceSpi sspi) {
        super(sspi);
    }

    /**
     * Returning the shared ignore handlers lets the parameters and body be read past without being
     * stored, so the 404 page is the same whatever the request carried.
     */
    @Override
    public @Nullable HttpParametersHandler parametersHandler(
            HttpServerResponse response) throws Exception {
        return HttpParametersHandler.ignoreParameters;
    }

    @Override
    public @Nullable HttpContentHandler contentHandler(
            HttpServerResponse response,
            @Nullable String contentType,
            @Nullable Long contnetLength)
            throws Exception {
        return HttpContentHandler.ignoreContentHandler;
    }

    @Override
    public void handleRequestComplete(HttpServerResponse response) throws Exception {
        // reqKey is logged as it stands, even when it is null.
        logger.log(ctx, Level.INFO, "Not found $[#1]", this.reqKey);
        // Chunked encoding is turned off for this short, fixed page.
        response.setResponse(HttpStatus.StandardHttpStatus.NOT_FOUND);
        response.useChunkedEncoding(false);
        try (FormattedText.FormattedTextWriter out
                     =response.openWriter("text/html; charset=UTF-8")) {
            out.println("<html>");
            out.println("<head>");
            out.println("<title>Oops!</title>");
            out.println("</head>");
            out.println("<body>");
            out.println("<h3>404: Resource Not Found</h3>");
            out.println("<p>The requested resource could not be located.</p>");
            // reqKey may be null, and then the URI line is left out. Otherwise its text goes
            // through WebUtil.toHTML before it is inserted into the page markup.
            if (reqKey != null ) {
                out.println("<b>URI:</b> " + WebUtil.toHTML(reqKey.toString()) + "<br/>");
            }
            out.println("</body>");
            out.println("</html>");
        }
        logger.log(ctx, Level.INFO, "Sent $[#1]", response);
    }

    /**
     * Unlike the ping and echo services, no path is added before register().
     */
    @ClassType
    public static final HttpServiceType<ResourceNotFoundService> type
             = HttpServiceType.builder(ResourceNotFoundService.class)
            .factory(ResourceNotFoundService::new)
            .register()
    ;
}
