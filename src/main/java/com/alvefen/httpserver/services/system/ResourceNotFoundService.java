/*
 * Fallback service that answers any request with a 404 HTML page naming the request key. Its type
 * registers only a factory and no paths. Its handlers discard parameters and body, so
 * processRequest runs without reading anything from the request.
 */
package com.alvefen.httpserver.services.system;

import com.alvefen.core.lang.Level;
import com.alvefen.core.util.WebUtil;
import com.alvefen.httpserver.io.HttpTextWriter;
import com.alvefen.httpserver.service.HttpContentHandler;
import com.alvefen.httpserver.service.HttpParametersHandler;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.services.BaseSystemService;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.support.http.HttpStatus;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("nullness")
public final class ResourceNotFoundService
extends BaseSystemService {

	public static final @NonNull HttpServiceType<ResourceNotFoundService> type
		= new HttpServiceType<>(ResourceNotFoundService.class)
			.factory(ResourceNotFoundService::new);

	private ResourceNotFoundService(@NonNull HttpServiceSpi serviceSpi) {
		super(serviceSpi);
	}

	@Override
	public @Nullable HttpParametersHandler parametersHandler(
			@NonNull HttpServerResponse response)
					throws Exception {
		// Returns the shared ignoring handler, so no request parameter is passed to this service.
		return HttpParametersHandler.ignoreParameters;
	}

	@Override
	public @Nullable HttpContentHandler contentHandler(
			@NonNull HttpServerResponse response,
			@Nullable String contentType,
			@Nullable Long contnetLength)
					throws Exception {
		// Any body is discarded whatever its declared type or length, including when both are
		// null.
		return HttpContentHandler.ignoreContent;
	}

	@Override
	protected void processRequest(@NonNull HttpServerResponse response)
			throws Exception {
		logger.log(ctx,Level.INFO,"Not found $[#1]",reqKey);
		// Status and the non-chunked setting are applied before the writer is opened.
		response.setResponse(HttpStatus.StandardHttpStatus.NOT_FOUND);
		response.useChunkedEncoding(false);
		try (HttpTextWriter out = response.openWriter(HttpServerResponse.htmlMimeType,true)) {
		out.println("<html>");
		out.println("<head>");
		out.println("<title>Oops!</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<h3>404: Resource Not Found</h3>");
		out.println("<p>The requested resource could not be located.</p>");
		if (reqKey!=null)
			out.println("<b>URI:</b> "+WebUtil.htmlEncode(reqKey.toString())+"<br/>");
		out.println("</body>");
		out.println("</html>");
		}
	}
}
