package com.alvefen.httpserver.service;

import com.alvefen.httpserver.value.HttpClientCertsParameter;
import com.alvefen.httpserver.value.HttpCookieValue.HttpLeadingCookie;
import com.alvefen.httpserver.value.HttpHeaderValue.HttpLeadingHeader;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Handler for leading headers and cookies.
 */
public interface HttpLeadingHeaderHandler {

  /**
   * This is called for each header on an inbound request.
   */
  void handleLeadingHeader(@NonNull HttpLeadingHeader header) throws Exception;

  /**
   * This is called for each complete cookie on an inbound request.
   */
  void handleLeadingCookie(@NonNull HttpLeadingCookie cookie) throws Exception;

  /**
   * This is called when the client certificates of an inbound request change.
   */
  void handleClientCertificateChange(@NonNull HttpClientCertsParameter cert) throws Exception;

  /**
   * This is called at the end of the leading cookies and headers.
   */
  void doneWithLeadingHeaders() throws Exception;

  /**
   * A simple HttpLeadingHeaderHandler that ignores all headers.
   */
  @NonNull
  HttpLeadingHeaderHandler ignoreLeadingHeaders = new HttpLeadingHeaderHandler() {

        // Certificate changes are dropped along with everything else.
        @Override
        public void handleClientCertificateChange(@NonNull HttpClientCertsParameter cert)
            throws Exception {
        }

        // Headers are ignored.
        @Override
        public void handleLeadingHeader(@NonNull HttpLeadingHeader header) throws Exception {
        }

        // Cookies are ignored just like headers.
        @Override
        public void handleLeadingCookie(@NonNull HttpLeadingCookie cookie) throws Exception {
        }

        // Ending the leading headers needs no action when nothing was collected.
        @Override
        public void doneWithLeadingHeaders() throws Exception {
        }
      };

}
