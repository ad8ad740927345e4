/*
 * Exchanges requests and responses with an HTTP server through OkHttp. Each write sends one
 * request synchronously and queues the response, shaped by the settings into one byte block. Each
 * read takes one block from the queue. open creates the client and empties the queue, close
 * cancels the last call and discards queued responses, and read and write throw
 * NotConnectedException outside that span.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.OverflowPolicy;
import com.milerio.stdio.OverflowQueue;
import com.milerio.stdio.PlatformCharacteristics;
import com.milerio.stdio.StringSet;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.exception.NetworkException;
import com.milerio.stdio.exception.NotConnectedException;
import com.milerio.stdio.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClientConnection extends AbstractConnection
{
	public static final DataSourceType TYPE = DataSourceType.HTTP_CLIENT;

	private HttpClientSettings settings;
	/**
	 * Responses produced by write and waiting for read, one byte block per request.
	 */
	private OverflowQueue<byte[]> responses;

	private OkHttpClient client;
	/**
	 * Kept so that close can cancel the most recent request.
	 */
	private Call call;

	public HttpClientConnection(HttpClientSettings settings)
	{
		this.settings = settings;
		this.responses = new OverflowQueue<>(OverflowPolicy.GROW, 0);

		client = null;
		call = null;
	}

	public DataSourceType getType()
	{
		return TYPE;
	}

	public AdapterState getTransport()
	{
		return PlatformCharacteristics.getInstance().getServices().getNetworkService().getState();
	}

	public void open(int timeout)
	{
		client = new OkHttpClient.Builder().build();
		call = null;

		responses.clear();
	}

	public void close()
	{
		if (call != null) {
			call.cancel();
		}
		responses.clear();

		client = null;
		call = null;
	}

	public int read(byte[] buffer) throws NetworkException {

		if (client == null) {
			throw new NotConnectedException();
		}

		int nrOfBytes = 0;

		// Returns 0 without waiting when no response is queued. A queued empty response, which an
		// empty format produces, also returns 0, so the caller cannot tell the two apart.
		if (responses.size() > 0) {
			try {

				// The response is removed before its size is checked, so a buffer too small for it
				// raises NetworkException and that response is not returned by a later read.
				byte[] response = responses.take();
				nrOfBytes = response.length;
				if (nrOfBytes > buffer.length) {
					throw new IndexOutOfBoundsException("Read buffer too small.");
				}
				System.arraycopy(response, 0, buffer, 0, nrOfBytes);

			} catch (InterruptedException e) {
				throw new NetworkException(e);
			} catch (IndexOutOfBoundsException e) {
				throw new NetworkException(e);
			}
		}

		return nrOfBytes;
	}

	public void write(byte[] datagram, String options) throws NetworkException
	{
		if (client == null) {
			throw new NotConnectedException();
		}

		// The options string is parsed into key/value pairs; only "charset" for GET and "content"
		// for POST are consulted.
		Map<String, String> params = StringUtil.parseJsonToMap(options);

		switch (settings.getMethod()) {

			case GET:

				String charsetValue = params.get("charset");
				// A per-call "charset" option takes precedence over the configured charset; an
				// unknown or malformed name fails with INVALID_CHARSET.
				String charset = (charsetValue != null) ? charsetValue	: settings.getCharset();

				String data = "";
				Charset cs = null;
				try {
					cs = Charset.forName(charset);
				} catch (Exception e) {
					throw new NetworkException(NetworkException.NetworkStatus.INVALID_CHARSET);
				}

				switch (settings.getEncoding()) {
				case TEXT_RAW:
					data = new String(datagram, cs);
					break;
				case TEXT_UTF8URL:
					try {
						// The bytes are decoded with the chosen charset and then form-encoded as
						// UTF-8, so "a b&c" becomes "a+b%26c"; UTF-8 is a charset every Java
						// platform supports.
						String p = new String(datagram, cs);
						data = URLEncoder.encode(p, "utf-8");
					} catch (UnsupportedEncodingException e) {
					}
					break;
				case BINARY_URL:
					data = StringUtil.urlEncode(datagram);
					break;
				}

				sendGet(data);

				break;

			case POST:

				String contentTypeValue = params.get("content");
				String contentType = (contentTypeValue != null) ? contentTypeValue : settings.getContentType();
				// MediaType.parse returns null for a malformed value, which is reported as
				// INVALID_CONTENT_TYPE.
				MediaType mediaType = MediaType.parse(contentType);

				if (mediaType == null) {
					throw new NetworkException(NetworkException.NetworkStatus.INVALID_CONTENT_TYPE);
				}

				sendPost(datagram, mediaType);

				break;
		}
	}

	public void dispose()
	{
		closeQuietly();
	}

	public void sendGet(String requestData) throws NetworkException
	{
		try {

			// The encoded data is appended with no separator, so any path and '?' must already be
			// part of the host setting.
			String url = buildUrl() + requestData;

			Request request = new Request.Builder().url(url)
					.build();

			call = client.newCall(request);
			// execute blocks until the response arrives; try-with-resources closes the response
			// after its bytes are read.
			try (Response response = call.execute()) {
				byte[] data = readResponse(response);
				responses.insert(data);
			}

		} catch (IOException e) {
			throw NetworkException.fromIOException(e);

		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	public void sendPost(byte[] datagram, MediaType mediaType) throws NetworkException
	{
		try {

			String url = buildUrl();

			RequestBody body = RequestBody.create(mediaType, datagram);

			Request request = new Request.Builder()
					.url(url)
					.post(body)
					.build();

			call = client.newCall(request);
			try (Response response = call.execute()) {
				byte[] data = readResponse(response);
				responses.insert(data);
			}

		} catch (IOException e) {
			throw NetworkException.fromIOException(e);

		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}

	/**
	 * Built from the scheme and host only; the port setting is not part of this string.
	 */
	private String buildUrl() {

		return  (settings.getOptions().isSslEnabled() ? "https://" : "http://") +
				settings.getHost();
	}

	private byte[] readResponse(Response response) throws IOException {

		Charset ascii = Charset.forName("US-ASCII");
		StringSet set = settings.getFormat();
		boolean isProtocol      = set.contains("PROTOCOL");
		boolean isStatusCode    = set.contains("STATUS_CODE");
		boolean isStatusMessage = set.contains("STATUS_MESSAGE");
		boolean isHeaders       = set.contains("HEADERS");
		boolean isBody          = set.contains("BODY");

		StringBuilder headers = new StringBuilder();
		// A status line is emitted when any of protocol, code or message is selected, with the
		// chosen parts joined by spaces: all three give "http/1.1 200 OK\r\n", and the code alone
		// gives "200\r\n".
		if (isProtocol || isStatusCode || isStatusMessage) {
			List<String> meta = new ArrayList<String>();
			if (isProtocol) {
				meta.add(response.protocol().toString());
			}
			if (isStatusCode) {
				meta.add(String.valueOf(response.code()));
			}
			if (isStatusMessage) {
				meta.add(response.message());
			}
			headers.append(StringUtil.join(meta.toArray(new String[0]), " ")).append("\r\n");
		}
		if (isHeaders) {
			headers.append(response.headers());
		}
		// The CRLF that separates headers from body is added only when both are selected.
		if (isHeaders && isBody) {
			headers.append("\r\n");
		}

		// Header text is encoded as US-ASCII while the body keeps its raw bytes. For example,
		// format {STATUS_CODE, BODY} with body "hi" yields "200\r\nhi", 7 bytes, and an empty
		// format yields an empty array.
		byte[] firstBlock = headers.toString().getBytes(ascii);
		byte[] secondBlock = (isBody) ? response.body().bytes() : new byte[0];

		byte[] responseData = new byte[firstBlock.length + secondBlock.length];
		System.arraycopy(firstBlock, 0, responseData, 0, firstBlock.length);
		System.arraycopy(secondBlock, 0, responseData, firstBlock.length, secondBlock.length);

		return responseData;
	}
}
