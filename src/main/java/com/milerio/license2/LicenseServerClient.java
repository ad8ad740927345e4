/*
 * Sends license requests to a server as HTTP GETs through HttpConnector and turns the body into a
 * SuccessResponse or ErrorResponse via ResponseParser, wrapping every failure in MoasException. It
 * also owns the ActivationRequest, built with a SHA-1 digest, that callers use to build request
 * parameters; close releases the connector.
 */
package com.milerio.license2;

import com.milerio.android.TApplication;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Connects to MOAS systems and exchanges request/response
 */
public class LicenseServerClient
{

	public static interface Response2 { };
	
	public static interface SuccessResponse extends Response2
	{
		String getLicenseKey();
		String getStatusMessage();
		String getCustomerName();
	}
	
	public static interface ErrorResponse extends Response2
	{
		String getMessage();
	}

	/**
	 * A non-200 status is thrown inside the try and so surfaces as "Communication error"; I/O
	 * failures become "Communication with server failed", and a 200 with no entity becomes
	 * "Missing response from server".
	 */
	Response2 execute(String url) throws MoasException
	{
		Response2 result = null;
		HttpGet request = null;
		try
		{
			request = new HttpGet(url);
			HttpResponse response = connector.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				throw new Exception("HTTP error " + response.getStatusLine().getStatusCode());
			}

			HttpEntity entity = response.getEntity();
			if (entity != null)
			{
				String contentType = entity.getContentType().getValue();
				InputStream inputStream = entity.getContent();
				result = ResponseParser.parseResponse(contentType, inputStream, parserFactory);
				// A parsed response is not aborted
				request = null;
			}
		}
		catch (IOException ioe)
		{
			throw new MoasException("Communication with server failed", ioe);
		}
		catch (Throwable t)
		{
			throw new MoasException("Communication error", t);
		}
		finally
		{
			// Aborts whenever no response was parsed, errors included, so the connection is not
			// left open.
			if (request != null)
			{
				request.abort();
			}
		}

		if (result == null)
		{
			throw new MoasException("Missing response from server");
		}

		return result;
	}

	/**
	 * @param baseUri the uri of the server.
	 * @param params request parameter bag
	 * @return response object
	 * @throws MoasException
	 */
	public Response2 sendRequest(String baseUri, ActivationRequest.RequestParams params) throws MoasException
	{
		// params is appended through its toString after a slash, e.g. base B gives B/ followed by
		// the params text.
		String fullUri = baseUri + '/' + params;
		return execute(fullUri);
	}

	private HttpConnector connector;
	private XmlPullParserFactory parserFactory;
	private ActivationRequest signer;

	/**
	 * Connector, parser factory and SHA-1 digest failures all become a single MoasException.
	 */
	public LicenseServerClient(TApplication application) throws MoasException
	{
		try
		{
			this.connector = new HttpConnector(application.getConnectionSettings());
			this.parserFactory = XmlPullParserFactory.newInstance();
			this.signer = new ActivationRequest(application, MessageDigest.getInstance("SHA1"));
		}
		catch (Throwable t)
		{
			throw new MoasException("System resources insufficient", t);
		}
	}

	public ActivationRequest getSigner()
	{
		return signer;
	}

	public void close()
	{
		if (connector != null)
		{
			connector.close();
			// Clearing the connector makes repeated close calls do nothing.
			connector = null;
		}
	}
}
