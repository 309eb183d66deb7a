/*
 * Abstract base that adds no members; all behaviour comes from HttpClient.
 */
package app.iterators;

import base.HttpClient;

public abstract class AbstractIterable extends HttpClient{}
