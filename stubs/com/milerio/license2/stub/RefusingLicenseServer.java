/*
 * Stand-in for the MOAS licence server, which can't be had here: a small HTTP server on this
 * machine that answers every activation request (GET <server url>/toas-01.ashx?code=...) with the
 * server's error XML, so every activation code is refused. It listens at the URL of the string
 * commons_MOAS_server_url (a loopback address); tests and the start command start it.
 */
package com.milerio.license2.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RefusingLicenseServer {

	private HttpServer server;

	/**
	 * Starts the server at the given URL. If its port is taken, a server of the same kind is
	 * taken to answer there already and null is returned.
	 */
	public static RefusingLicenseServer start(String serverUrl) throws IOException {
		URI uri = URI.create(serverUrl);
		RefusingLicenseServer result = new RefusingLicenseServer();
		try {
			result.server = HttpServer.create(
					new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
		} catch (BindException e) {
			return null;
		}
		result.server.createContext(uri.getPath().isEmpty() ? "/" : uri.getPath(), result::refuse);
		result.server.start();
		return result;
	}

	public void stop() {
		server.stop(0);
	}

	private void refuse(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name()));
			}
		}
		String reason = !exchange.getRequestURI().getPath().endsWith("/toas-01.ashx")
				? "Unknown request " + exchange.getRequestURI().getPath()
				: params.get("code") == null ? "No activation code given"
				: "The activation code " + params.get("code") + " is not valid for product "
						+ params.get("products");
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MILERIO_ActivationResponse><Error>"
				+ "<Description>" + escape(reason) + "</Description></Error></MILERIO_ActivationResponse>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
