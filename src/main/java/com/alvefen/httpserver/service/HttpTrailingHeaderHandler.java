package com.alvefen.httpserver.service;

import com.alvefen.httpserver.value.HttpCookieValue.HttpTrailingCookie;
import com.alvefen.httpserver.value.HttpHeaderValue.HttpTrailingHeader;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A handler for trailing headers and cookies.
 */
public interface HttpTrailingHeaderHandler {

  /**
   * This is called for each trailing header on an inbound request.
   */
  void handleTrailingHeader(@NonNull HttpTrailingHeader header) throws Exception;

  /**
   * This is called for each complete trailing cookie on an inbound request.
   */
  void handleTrailingCookie(@NonNull HttpTrailingCookie cookie) throws Exception;

  /**
   * This is called at the end of the trailing cookies and headers that precede the end
   * of message.
   */
  void doneWithTrailingHeaders() throws Exception;

  /**
   * An HttpTrailingHeaderHandler that ignores all headers.
   */
  @NonNull
  HttpTrailingHeaderHandler ignoreTrailingHeaders = new HttpTrailingHeaderHandler() {
        // Trailing headers are dropped.
        @Override
        public void handleTrailingHeader(@NonNull HttpTrailingHeader header) throws Exception {
        }

        // Trailing cookies are dropped.
        @Override
        public void handleTrailingCookie(@NonNull HttpTrailingCookie cookie)
            throws Exception {
        }

        // Ending the trailer needs no action when nothing was collected.
        @Override
        public void doneWithTrailingHeaders() throws Exception {
        }
      };

}
