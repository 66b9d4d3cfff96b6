/*
 * Wraps a client certificate chain as an HTTP value whose key is always
 * "X509ClientCertificateChain". The constructor keeps the given array as a list and builds a
 * separate list holding only the X.509 entries, each rebuilt from its encoded bytes by a fresh
 * X.509 CertificateFactory. Callers read that filtered list through certs(), and toString
 * summarises it by issuer names. attrKey gives one fixed attribute key, "certs", under this value
 * type.
 */
package com.alvefen.httpserver.value;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HttpClientCertsParameter implements HttpValue{

	public static final @NonNull HttpValueType<HttpClientCertsParameter> type = new HttpValueType<>(HttpValueType.HttpValueKey.clientCerts,HttpClientCertsParameter.class);

	@Override
	public @NonNull HttpValueType<? extends HttpClientCertsParameter> type() {return type;}
	
	/**
	 * Fixed-size list view over the constructor's array, including any non-X.509 entries.
	 */
	private final @NonNull List<@NonNull Certificate> allCerts;
	/**
	 * Unmodifiable view of the filtered list: only X.509 entries, in their original order, so it
	 * may be shorter than the input.
	 */
	private final @NonNull List<@NonNull X509Certificate> certs;

	@SuppressWarnings("value")
	public HttpClientCertsParameter(@NonNull Certificate[] certs) throws CertificateException, CertificateEncodingException {
		allCerts = Arrays.asList(certs);
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		ArrayList<X509Certificate> ourCerts = new ArrayList<>(certs.length);
		// The unmodifiable view is created before the loop fills ourCerts, but it wraps that same
		// list, so the adds below show through it; the list cannot be changed through certs().
		this.certs = Collections.unmodifiableList(ourCerts);
		for (Certificate cert : certs) {
			if (!(cert instanceof X509Certificate)) {continue;}
			// Each certificate is re-parsed from getEncoded(); a failure to encode or to parse
			// throws out of the constructor, so no half-built instance escapes.
			ourCerts.add((X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(cert.getEncoded())));
		}
	}
	
	@Override
	public String key() {
		return "X509ClientCertificateChain";
	}

	public @NonNull List<@NonNull X509Certificate> certs() {
		return certs;
	}
	
	@Override
	public @NonNull HttpClientCertsParameter value() {return this;}
	
	@Override
	@SideEffectFree
	@SuppressWarnings("value")
	public @NonNull String toString() {
		// Joins issuer names with "; " inside the type key name and brackets; for issuers CN=A and
		// CN=B the body reads "[CN=A; CN=B]", and an empty chain gives just the name followed by
		// "[]".
		return certs.stream().map(X509Certificate::getIssuerX500Principal).map(X500Principal::getName).collect(Collectors.joining("; ",type().typeKey().name() + "[", "]"));
	}

	public static HttpValueType.@NonNull HttpValueAttrKey attrKey() {
		return type.attrKey("certs");
	}

}
