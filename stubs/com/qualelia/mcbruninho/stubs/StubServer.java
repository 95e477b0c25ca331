/*
 * Stand-in for the servers the app's tracks name, which cannot be had here: one small HTTP server
 * on this machine's loopback address. It serves
 *   /audio/NAME.wav           a WAV file: one second of a tone whose pitch comes from NAME;
 *   /radio/STATION/stream     the station's audio (the same kind of tone);
 *   /radio/STATION/7.html     the station's status page, whose seventh field is the current song
 *                             it keeps for the station (setSong changes it);
 * and answers anything else with a 404 page. Its port is the setting stub.port (a system
 * property, 8765 unless set), the port that the URLs in src/main/res/values/arrays.xml use.
 */
package com.qualelia.mcbruninho.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One handler on the root context splits each request path and picks the reply from its parts.
 * Songs are kept per station in a concurrent map, since the server's own thread reads them while
 * setSong writes from the caller's thread. A station with no song set reports a default title
 * built from its name.
 */
public final class StubServer {
	public static final int PORT = Integer.getInteger("stub.port", 8765);

	private final HttpServer server;
	private final Map<String, String> songs = new ConcurrentHashMap<>();

	public StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	/** The base of this server's URLs, as the arrays name it. */
	public static String url(String path) {
		return "http://localhost:" + PORT + path;
	}

	/** Serves path with handler instead, as a test needs. */
	public void handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	public void setSong(String station, String song) {
		songs.put(station, song);
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		final String[] parts = exchange.getRequestURI().getPath().split("/");
		if ((parts.length == 3) && parts[1].equals("audio") && parts[2].endsWith(".wav")) {
			send(exchange, 200, "audio/wav", tone(parts[2]));
		} else if ((parts.length == 4) && parts[1].equals("radio") && parts[3].equals("stream")) {
			send(exchange, 200, "audio/wav", tone(parts[2]));
		} else if ((parts.length == 4) && parts[1].equals("radio") && parts[3].equals("7.html")) {
			final String song = songs.getOrDefault(parts[2], "Radio " + parts[2] + " - First Song");
			send(exchange, 200, "text/html", ("<html><body>1,1,1,100,1,128," + song + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/html", "<html><body><h1>Not found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A one-second 16-bit mono WAV at 8 kHz, pitched from 220 Hz to 880 Hz by name. */
	static byte[] tone(String name) throws IOException {
		final int rate = 8000;
		final double pitch = 220 + Math.floorMod(name.hashCode(), 661);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + rate * 2));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(rate));
		out.writeInt(Integer.reverseBytes(rate * 2));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(rate * 2));
		for (int i = 0; i < rate; i++)
			out.writeShort(Short.reverseBytes((short) (Math.sin(2 * Math.PI * pitch * i / rate) * 8000)));
		return bytes.toByteArray();
	}
}
