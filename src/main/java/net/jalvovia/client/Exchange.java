/*
 * Pairs a request with its response through two getters.
 */
package net.jalvovia.client;

public interface Exchange {
  Request getRequest();

  Response getResponse();
}
