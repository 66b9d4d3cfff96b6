/*
 * Builds an HttpService from an HttpServiceSpi; HttpServiceType implements it by delegating to its
 * registered factory.
 */
package com.alvefen.httpserver.service;

import com.alvefen.httpserver.spi.HttpServiceSpi;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A factory for creating HttpServices.
 */
@FunctionalInterface
public interface HttpServiceFactory {

  @NonNull HttpService createService(@NonNull HttpServiceSpi spi);

}
