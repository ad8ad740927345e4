/*
 * Settings for HTTP requests: the method, which response parts to return, how GET data is encoded
 * and in which charset, the POST content type, and SSL options, on top of host and port from
 * HostPortSettings. They persist as version 1 and are compared field by field.
 */
package com.milerio.stdio.connection;

import com.milerio.stdio.PreferenceStore;
import com.milerio.stdio.StringSet;
import com.milerio.stdio.exception.ProtocolException;
import com.milerio.stdio.util.StringUtil;

public class HttpClientSettings extends HostPortSettings
{
	public final static DataSourceType TYPE = HttpClientConnection.TYPE;

	/**
	 * The part names readResponse looks for in the format set; the default format selects all
	 * five.
	 */
	public final static String[] RESPONSE_PARTS = { "PROTOCOL", "STATUS_CODE", "STATUS_MESSAGE", "HEADERS", "BODY" };

	private final static RequestMethod DEFAULT_METHOD = RequestMethod.GET;
	private final static StringSet DEFAULT_FORMAT = new StringSet(RESPONSE_PARTS);
	private final static ResponseEncoding DEFAULT_ENCODING = ResponseEncoding.TEXT_UTF8URL;
	private final static SslSettings DEFAULT_OPTIONS = new SslSettings();

	public enum RequestMethod {
		GET,
		POST
	}

	public enum ResponseEncoding {
		TEXT_RAW,
		TEXT_UTF8URL,
		BINARY_URL;

		public boolean isTextual()
		{
			return (this != BINARY_URL);
		}
	}

	private RequestMethod method;
	private StringSet format;
	private ResponseEncoding encoding;
	private String charset;
	private String contentType;
	private SslSettings options;

	public HttpClientSettings()
	{
		setMethod(defaultMethod());
		setFormat(defaultFormat());
		setEncoding(defaultEncoding());
		setCharset(defaultCharset());
		setContentType(defaultContentType());
		setOptions(defaultOptions());
	}

	public HttpClientSettings(HttpClientSettings template)
	{
		// Host and port come straight from the template's fields, and the setters below rebuild
		// format and options as new objects.
		super(template.host, template.port);

		setMethod(template.method);
		setFormat(template.format);
		setEncoding(template.encoding);
		setCharset(template.charset);
		setContentType(template.contentType);
		setOptions(template.options);
	}

	@Override
	public DataSourceSettings copy()
	{
		return new HttpClientSettings(this);
	}

	@Override
	public boolean matches(DataSourceSettings settings)
	{
		boolean same = false;
		if (settings instanceof HttpClientSettings) {
			HttpClientSettings http = (HttpClientSettings) settings;
			// The superclass compares host and port; enums are compared by identity, strings
			// null-safely, and format and options through their own comparison methods.
			same =  super.matches(http) &&
					(method == http.method) &&
					format.hasSameValues(http.format) &&
					encoding == http.encoding &&
					StringUtil.equalsNullSafe(charset, http.charset) &&
					StringUtil.equalsNullSafe(contentType, http.contentType) &&
					options.sameAs(http.options);
		}
		return same;
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	protected RequestMethod defaultMethod()
	{
		return DEFAULT_METHOD;
	}

	public RequestMethod getMethod()
	{
		return method;
	}

	public void setMethod(RequestMethod method)
	{
		this.method = method;
	}

	protected StringSet defaultFormat()
	{
		return DEFAULT_FORMAT;
	}

	public StringSet getFormat()
	{
		return format;
	}

	public void setFormat(StringSet format)
	{
		// A new StringSet is stored rather than the argument, so loading into this.format in
		// readFields acts on that instance and not on the shared DEFAULT_FORMAT object.
		this.format = new StringSet(format);
	}

	protected ResponseEncoding defaultEncoding()
	{
		return DEFAULT_ENCODING;
	}

	public ResponseEncoding getEncoding()
	{
		return encoding;
	}

	public void setEncoding(ResponseEncoding encoding)
	{
		this.encoding = encoding;
	}

	protected String defaultCharset()
	{
		return "utf-8";
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		// Null becomes an empty string, which Charset.forName rejects at send time, giving
		// INVALID_CHARSET.
		this.charset = (charset != null) ? charset : "";
	}

	protected String defaultContentType()
	{
		return "text/plain; charset=utf-8";
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		// Null becomes an empty string, which MediaType.parse cannot parse, so a POST then fails
		// with INVALID_CONTENT_TYPE.
		this.contentType = (contentType != null) ? contentType : "";
	}

	protected SslSettings defaultOptions()
	{
		return DEFAULT_OPTIONS;
	}

	public SslSettings getOptions()
	{
		return options;
	}

	public void setOptions(SslSettings options)
	{
		this.options = new SslSettings(options);
	}

	@Override
	protected void readFields(PreferenceStore prefs, int version)
			throws ProtocolException
	{
		switch (version) {
			case 1:
				// Host and port are read first, through the superclass, using the same version.
				super.readFields(prefs, 1);

				String requestMethod = prefs.getString("REQUEST_METHOD",
						defaultMethod().toString());

				try {
					// The method is stored by enum name, so an unknown name such as "PUT" fails
					// with UNKNOWN_REQUEST_METHOD; fields read before the failure keep their new
					// values.
					this.method = RequestMethod.valueOf(requestMethod);

				} catch (IllegalArgumentException e) {
					throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_REQUEST_METHOD);
				}

				this.format.load(prefs, "RESPONSE_FORMAT", defaultFormat());

				String responseEncoding = prefs.getString("DATA_ENCODING",
						defaultEncoding().toString());

				try {
					this.encoding = ResponseEncoding.valueOf(responseEncoding);

				} catch (IllegalArgumentException e) {
					throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DATA_ENCODING);
				}

				// Assigned directly, so these values bypass the setters' null handling.
				this.charset = prefs.getString("DATA_CHARSET", defaultCharset());
				this.contentType = prefs.getString("CONTENT_TYPE", defaultContentType());

				// Loaded with the same false flag that writeFields passes to save.
				this.options.load(prefs, false, defaultOptions());
				break;
			default:
				throw new ProtocolException(ProtocolException.ProtocolError.UNKNOWN_DATASOURCE_VERSION);
		}
	}

	@Override
	protected void writeFields(PreferenceStore prefs, int version)
	{
		super.writeFields(prefs, version);
		// Enums are written by name, the form that readFields parses back with valueOf.
		prefs.putString("REQUEST_METHOD", this.method.toString());
		this.format.save(prefs, "RESPONSE_FORMAT");
		prefs.putString("DATA_ENCODING", this.encoding.toString());
		prefs.putString("DATA_CHARSET", this.charset);
		prefs.putString("CONTENT_TYPE", this.contentType);
		this.options.save(prefs, false);
	}

	@Override
	public int getVersion()
	{
		return 1;
	}

	protected String defaultHost()
	{
		// sendGet appends GET data straight after the host, so the path and trailing '?' here put
		// that data in the query string.
		return "httpbin.org/ip?";
	}

	protected int defaultPort()
	{
		return -1;
	}
}
