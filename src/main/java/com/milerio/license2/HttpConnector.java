package com.milerio.license2;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * HTTP connection to the license server with the application's connection settings. The request
 * goes through the platform's HttpURLConnection (Android's framework holds older copies of some
 * Apache connection classes, so the Apache client itself cannot run beside it).
 */
public class HttpConnector
{
	private RequestConfig settings;
	private HttpURLConnection connection;

	public HttpConnector(RequestConfig settings)
	{
		this.settings = settings;
	}

	public HttpResponse execute(HttpGet request) throws IOException
	{
		// Each call drops the previous connection, so a stream from an earlier response may no
		// longer be readable.
		close();
		connection = (HttpURLConnection) request.getURI().toURL().openConnection();
		// Both values are milliseconds; a negative one, as in RequestConfig's default, makes these
		// setters throw IllegalArgumentException.
		connection.setConnectTimeout(settings.getConnectTimeout());
		connection.setReadTimeout(settings.getSocketTimeout());
		// This sends the request, so the timeouts must already be set.
		int status = connection.getResponseCode();
		HttpResponse response = new BasicHttpResponse(
				new BasicStatusLine(HttpVersion.HTTP_1_1, status, connection.getResponseMessage()));
		BasicHttpEntity entity = new BasicHttpEntity();
		// Codes of 400 and above keep their body in the error stream, where getInputStream would
		// throw; getErrorStream can be null when there is no body.
		entity.setContent(status < 400 ? connection.getInputStream() : connection.getErrorStream());
		entity.setContentType(connection.getContentType());
		response.setEntity(entity);
		return response;
	}

	public void close()
	{
		if (connection != null)
		{
			connection.disconnect();
			connection = null;
		}
	}
}
