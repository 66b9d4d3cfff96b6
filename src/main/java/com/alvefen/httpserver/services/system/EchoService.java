/*
 * Echoes a request back as JSON: during the request the server feeds headers, cookies, path, query
 * and form values into handleHttpValue or handlePathParameter, and body chunks into handleContent,
 * and each is buffered in a field. processRequest then writes an "info" object followed by one
 * object for each value kind, filtered from the shared list, and a "content" array of the body
 * chunks. The buffers are per-instance, so each request needs its own EchoService created through
 * the type's factory.
 */
package com.alvefen.httpserver.services.system;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.httpserver.service.HttpContentReceiverSupport;
import com.alvefen.httpserver.service.HttpPathSupport;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.services.BaseSystemService;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.spi.HttpTextValueWriter;
import com.alvefen.httpserver.value.HttpCookieValue;
import com.alvefen.httpserver.value.HttpFormParameter;
import com.alvefen.httpserver.value.HttpHeaderValue;
import com.alvefen.httpserver.value.HttpPathParameter;
import com.alvefen.httpserver.value.HttpQueryStringParameter;
import com.alvefen.httpserver.value.HttpValue;
import com.alvefen.support.http.HttpMethod;
import com.alvefen.support.http.HttpStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;

@SuppressWarnings("nullness")
public final class EchoService
extends BaseSystemService
implements
HttpValueReceiverSupport,
HttpContentReceiverSupport,
HttpPathSupport
{

	/**
	 * The same five methods are accepted on the bare path, on a path with one echoParms segment,
	 * and on a path that also binds varParms.
	 */
	public static final @NonNull HttpServiceType<EchoService> type
	= new HttpServiceType<>(EchoService.class)
				.factory(EchoService::new)
				.add("/System/echo",HttpMethod.StandardHttpMethod.GET,HttpMethod.StandardHttpMethod.POST,
						HttpMethod.StandardHttpMethod.PUT,HttpMethod.StandardHttpMethod.DELETE,
						HttpMethod.StandardHttpMethod.HEAD)
				.add("/System/echo/$[echoParms]",HttpMethod.StandardHttpMethod.GET,HttpMethod.StandardHttpMethod.POST,
						HttpMethod.StandardHttpMethod.PUT,HttpMethod.StandardHttpMethod.DELETE,
						HttpMethod.StandardHttpMethod.HEAD)
				.add("/System/echo/$[echoParms]/$[varParms(*)]",HttpMethod.StandardHttpMethod.GET,
						HttpMethod.StandardHttpMethod.POST,HttpMethod.StandardHttpMethod.PUT,
						HttpMethod.StandardHttpMethod.DELETE,HttpMethod.StandardHttpMethod.HEAD)
	;

	/**
	 * Body chunks are kept in arrival order, one entry per handleContent call.
	 */
	private final @NonNull ArrayList<@NonNull ByteArray> content
	= new ArrayList<>();

	/**
	 * All received values of every kind share one list in arrival order; processRequest separates
	 * them again by runtime type.
	 */
	private final @NonNull Collection<@NonNull HttpValue> httpValues
	= new ArrayList<>();

	private final @NonNull StringJoiner path
	= new StringJoiner(".");

	private EchoService(@NonNull HttpServiceSpi serviceSpi) {
		super(serviceSpi);
	}

	/**
	 * Path parameters go into the same list as the other values and are told apart later by their
	 * class.
	 */
	@Override
	public void handlePathParameter(@NonNull HttpPathParameter httpValue)
			throws Exception {
		handleHttpValue(httpValue);
	}

	@Override
	public void handleHttpValue(@NonNull HttpValue httpValue) {
		httpValues.add(httpValue);
	}

	@Override
	public void handleContent(@NonNull ByteArray data)
			throws Exception {
		// Stores data.toStableForm() rather than the passed array itself.
		content.add(data.toStableForm());
	}


	/**
	 * Keeps the order of httpValues; for example, two headers and a cookie filtered by
	 * HttpHeaderValue give the two headers in the order they arrived, and a kind with no values
	 * gives an empty list, so its JSON object is written empty.
	 */
	private <T> @NonNull List<T> valuesWithType(@NonNull Class<T> type) {
		return httpValues.stream()
				.filter(type::isInstance)
				.map(type::cast)
				.toList()
				;

	}
	
	@Override
	public void processRequest(@NonNull HttpServerResponse httpResponse)
			throws Exception {
		// Status and chunked encoding are set before the JSON writer is opened.
		httpResponse
			.setResponse(HttpStatus.StandardHttpStatus.OK)
			.useChunkedEncoding(true)
			;
		try (HttpTextValueWriter writer = httpResponse.openJsonWriter()) {
			try (TextValueWriter w = writer.writeObject("info")) {
				w.writeKeyValue(ctx,new MultiPartName("method"),
						reqKey.httpMethod().toString());
				w.writeKeyValue(ctx,new MultiPartName("uri"),
						reqKey.uri());
				w.writeKeyValue(ctx,new MultiPartName("remote"),
						serviceSpi.remoteAddress().toString());
				// Reports the response's actual chunked and sync state, so with the setting above
				// chunked should read true.
				w.writeKeyValue(ctx,"chunked",httpResponse.isChunked());
				w.writeKeyValue(ctx,"sync",httpResponse.isSync());
			}
			try (TextValueWriter w = writer.writeObject("headers")) {
				// A repeated header key is written once per occurrence, in arrival order.
				for(HttpValue value:valuesWithType(HttpHeaderValue.class))
					w.writeKeyValue(ctx,value.key(),value.value());
			}
			try (TextValueWriter w = writer.writeObject("cookies")) {
				for(HttpValue value:valuesWithType(HttpCookieValue.class))
					w.writeKeyValue(ctx,value.key(),value.value());
			}
			try (TextValueWriter w = writer.writeObject("path")) {
				for(HttpValue value:valuesWithType(HttpPathParameter.class))
					w.writeKeyValue(ctx,value.key(),value.value());
			}
			try (TextValueWriter w = writer.writeObject("queryStringParameters")) {
				for(HttpValue value:valuesWithType(HttpQueryStringParameter.class))
					w.writeKeyValue(ctx,value.key(),value.value());
			}
			try (TextValueWriter w = writer.writeObject("formParameters")) {
				for(HttpValue value:valuesWithType(HttpFormParameter.class))
					w.writeKeyValue(ctx,value.key(),value.value());
			}
			// Each stored chunk is decoded as UTF-8 on its own and becomes a separate array
			// element, written with a null key; a body that arrived in two chunks yields two
			// strings.
			try (TextValueWriter w = writer.writeArray("content")) {
				for(ByteArray content:this.content)
					w.writeKeyValue(ctx,null,content.read(TextCodec.utf8));
			}
		}
		
	}
}
