/*
 * Decides whether the HTTP client resends a request after an IOException. It gives up once the
 * count reaches five, and on timeouts, unknown hosts, refused connections and SSL failures;
 * otherwise it retries only requests that carry no body.
 */
package com.misarel.gsp.android.base.net.http;

import ch.boye.httpclientandroidlib.HttpEntityEnclosingRequest;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.client.HttpRequestRetryHandler;
import ch.boye.httpclientandroidlib.protocol.ExecutionContext;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class RequestRetryHandler implements HttpRequestRetryHandler{

	@Override
	public boolean retryRequest(IOException exception, int executionCount,
			HttpContext context) {
        // The count is 1 after the first failure, so at most five executions happen in total.
        if (executionCount >= 5) {
            return false;
        }
        // Socket timeouts are InterruptedIOException subclasses, so a slow server is never
        // retried.
        if (exception instanceof InterruptedIOException) {
            return false;
        }
        if (exception instanceof UnknownHostException) {
            return false;
        }
        if (exception instanceof ConnectException) {
            return false;
        }
        if (exception instanceof SSLException) {
            return false;
        }
        HttpRequest request = (HttpRequest) context.getAttribute(
                ExecutionContext.HTTP_REQUEST);
        // Entity-enclosing requests such as POST are never retried, while a missing request
        // attribute is treated as idempotent and retried.
        boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
        if (idempotent) {
            return true;
        }
        return false;
	}

}
