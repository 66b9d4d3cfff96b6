package com.alvefen.httpserver.service;

import com.alvefen.core.data.int8.ByteArray;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Handler for the content in an HttpMessage.
 */
public interface HttpContentHandler {

  /**
   * Called for an Http message body as chunks arrive from the client. The parameter ByteArray
   * is the received chunk.
   */
  void handleContent(@NonNull ByteArray chunk) throws Exception;

  /**
   * Called if an exception occurs when receiving the content.
   *
   * @param exception the thrown exception
   */
  void handleContentFailed(@NonNull Throwable exception) throws Exception;

  /**
   * Called at the successful end of a message body.
   */
  void handleContentComplete() throws Exception;

  /**
   * An HttpContentHandler that ignores all chunks.
   */
  @NonNull
  HttpContentHandler ignoreContent = new HttpContentHandler() {
        // Failures are swallowed here, so a body read with this handler ends quietly whether or
        // not it arrived whole.
        @Override
        public void handleContentFailed(@NonNull Throwable exception) throws Exception {
        }

        @Override
        public void handleContentComplete() throws Exception {
        }

        // Each chunk is dropped as it arrives, so nothing of the body is kept in memory.
        @Override
        public void handleContent(ByteArray chunk) throws Exception {
        }
      };

}
