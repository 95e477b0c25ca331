/*
 * Each latch counts down from one, so an instance serves one held request. A test waits on
 * requested to know the transfer has started, and counts released down to let the transfer finish.
 */
package com.qualelia.mcbruninho;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An audio response that sends half its bytes, then holds until released. */
final class HeldResponse implements HttpHandler {
	final CountDownLatch requested = new CountDownLatch(1);
	final CountDownLatch released = new CountDownLatch(1);

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		// Declaring 20000 bytes makes the client expect more after the first half, so it keeps
		// reading instead of finishing.
		exchange.sendResponseHeaders(200, 20000);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(new byte[10000]);
			out.flush();
			// Counted only after the flush, so a waiting test knows the first half has really been
			// sent.
			requested.countDown();
			// Gives up after ten seconds and sends the rest anyway, so a test that never releases
			// cannot hang the server thread.
			released.await(10, TimeUnit.SECONDS);
			out.write(new byte[10000]);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
