/*
 * Stand-in for Google's Sheets v4 and Drive v3 servers, which can't be had here: a small in-memory
 * HTTP server on loopback that serves the calls GoogleSheetsProvider makes (Drive file search by
 * name; spreadsheet create and get; values get, append, update and clear; batchUpdate with addSheet
 * and deleteDimension). Request bodies may be gzip-encoded, as the Google client sends them. The
 * JSON is read and written with the Sheets/Drive model classes of the served client jars. A request
 * without a Bearer token gets 401. Point the provider at it with the system property
 * GoogleSheetsProvider.ROOT_URL_PROPERTY set to getRootUrl().
 */
package com.milerio.gsheets.stub;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.sheets.v4.model.AddSheetResponse;
import com.google.api.services.sheets.v4.model.AppendValuesResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.ClearValuesResponse;
import com.google.api.services.sheets.v4.model.DimensionRange;
import com.google.api.services.sheets.v4.model.GridData;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Response;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.api.services.sheets.v4.model.UpdateValuesResponse;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LoopbackSheetsServer {

	/** One tab of a spreadsheet: its id, title and rows of cell texts (row 1 first). */
	public static class Tab {
		public final int sheetId;
		public final String title;
		public final List<List<Object>> rows = new ArrayList<List<Object>>();

		Tab(int sheetId, String title) {
			this.sheetId = sheetId;
			this.title = title;
		}
	}

	private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
	private static final Pattern ROWS = Pattern.compile("(\\d+):(\\d+)");

	private final Map<String, String> titles = new LinkedHashMap<String, String>();
	private final Map<String, List<Tab>> spreadsheets = new LinkedHashMap<String, List<Tab>>();
	private HttpServer server;
	private int nextId = 1;

	public synchronized String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return getRootUrl();
	}

	public void stop() {
		server.stop(0);
	}

	public String getRootUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	/** The tab of the spreadsheet with that title, or null. */
	public synchronized Tab findTab(String spreadsheetTitle, String tabTitle) {
		for (Map.Entry<String, String> e : titles.entrySet()) {
			if (e.getValue().equals(spreadsheetTitle)) {
				return tab(e.getKey(), tabTitle);
			}
		}
		return null;
	}

	private Tab tab(String id, String title) {
		for (Tab t : spreadsheets.get(id)) {
			if (t.title.equals(title)) {
				return t;
			}
		}
		return null;
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		try {
			String method = x.getRequestMethod();
			String path = URLDecoder.decode(x.getRequestURI().getRawPath().substring(1), "UTF-8");
			String auth = x.getRequestHeaders().getFirst("Authorization");
			// Any Bearer value with at least one character after the prefix is accepted here,
			// unlike Google's servers, which check the token and answer 401 for an invalid one.
			if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
				error(x, 401, "Request is missing required authentication credential.");
				return;
			}
			InputStream in = x.getRequestBody();
			if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			if (method.equals("GET") && path.equals("drive/v3/files")) {
				reply(x, findFiles(query(x, "q")));
			} else if (method.equals("POST") && path.equals("v4/spreadsheets")) {
				reply(x, create(JSON.fromInputStream(in, Spreadsheet.class)));
			} else if (!path.startsWith("v4/spreadsheets/")) {
				error(x, 404, "Not found");
			} else {
				String rest = path.substring("v4/spreadsheets/".length());
				if (method.equals("POST") && rest.endsWith(":batchUpdate")) {
					String id = rest.substring(0, rest.length() - ":batchUpdate".length());
					if (check(x, id)) {
						reply(x, batchUpdate(id, JSON.fromInputStream(in, BatchUpdateSpreadsheetRequest.class)));
					}
					return;
				}
				int slash = rest.indexOf('/');
				String id = slash < 0 ? rest : rest.substring(0, slash);
				if (!check(x, id)) {
					return;
				}
				if (slash < 0 && method.equals("GET")) {
					reply(x, describe(id));
					return;
				}
				String range = rest.substring(slash + "/values/".length());
				if (method.equals("GET")) {
					reply(x, read(id, range));
				} else if (method.equals("POST") && range.endsWith(":append")) {
					reply(x, append(id, range.substring(0, range.length() - 7), JSON.fromInputStream(in, ValueRange.class)));
				} else if (method.equals("POST") && range.endsWith(":clear")) {
					reply(x, clear(id, range.substring(0, range.length() - 6)));
				} else if (method.equals("PUT")) {
					reply(x, update(id, range, JSON.fromInputStream(in, ValueRange.class)));
				} else {
					error(x, 404, "Not found");
				}
			}
		} catch (IllegalArgumentException e) {
			error(x, 400, e.getMessage());
		} finally {
			x.close();
		}
	}

	private boolean check(HttpExchange x, String id) throws IOException {
		if (!spreadsheets.containsKey(id)) {
			error(x, 404, "Requested entity was not found.");
			return false;
		}
		return true;
	}

	private static String query(HttpExchange x, String name) throws IOException {
		String raw = x.getRequestURI().getRawQuery();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0 && part.substring(0, eq).equals(name)) {
				return URLDecoder.decode(part.substring(eq + 1), "UTF-8");
			}
		}
		return "";
	}

	private FileList findFiles(String q) {
		// The provider asks for: mimeType='...' and name='<escaped name>'
		Matcher m = Pattern.compile("name='((?:[^'\\\\]|\\\\.)*)'").matcher(q);
		// Only the name='…' clause is read. The mimeType and any other clauses are ignored here,
		// unlike Drive, which applies the whole query. A query with no name clause finds nothing.
		String name = m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
		List<File> files = new ArrayList<File>();
		for (Map.Entry<String, String> e : titles.entrySet()) {
			if (e.getValue().equals(name)) {
				files.add(new File().setId(e.getKey()).setName(name)
						.setMimeType("application/vnd.google-apps.spreadsheet"));
			}
		}
		return new FileList().setFiles(files);
	}

	private Spreadsheet create(Spreadsheet request) {
		// Ids here are s1, s2 and so on, counted per server, unlike the long generated ids that
		// Sheets gives.
		String id = "s" + nextId++;
		List<Tab> tabs = new ArrayList<Tab>();
		titles.put(id, request.getProperties().getTitle());
		spreadsheets.put(id, tabs);
		for (Sheet sheet : request.getSheets()) {
			Tab t = new Tab(tabs.size(), sheet.getProperties().getTitle());
			tabs.add(t);
			if (sheet.getData() != null) {
				for (GridData grid : sheet.getData()) {
					for (RowData rowData : grid.getRowData()) {
						List<Object> row = new ArrayList<Object>();
						for (CellData cell : rowData.getValues()) {
							// Only string cell values are kept. A number, boolean or formula cell
							// is stored as null here, whereas Sheets keeps those values.
							row.add(cell.getUserEnteredValue().getStringValue());
						}
						t.rows.add(row);
					}
				}
			}
		}
		return describe(id);
	}

	private Spreadsheet describe(String id) {
		List<Sheet> sheets = new ArrayList<Sheet>();
		for (Tab t : spreadsheets.get(id)) {
			sheets.add(new Sheet().setProperties(new SheetProperties().setSheetId(t.sheetId).setTitle(t.title)));
		}
		return new Spreadsheet().setSpreadsheetId(id)
				.setProperties(new SpreadsheetProperties().setTitle(titles.get(id))).setSheets(sheets);
	}

	/** Resolves "Tab", "Tab!2:3" or "2:3" (first tab) to the tab and its 0-based row bounds. */
	private Object[] resolve(String id, String range) {
		int bang = range.lastIndexOf('!');
		String rows = bang < 0 ? range : range.substring(bang + 1);
		Matcher m = ROWS.matcher(rows);
		boolean hasRows = m.matches();
		String title = bang >= 0 ? range.substring(0, bang) : hasRows ? null : range;
		Tab t = title == null ? spreadsheets.get(id).get(0) : tab(id, title);
		if (t == null || (bang >= 0 && !hasRows)) {
			throw new IllegalArgumentException("Unable to parse range: " + range);
		}
		int from = hasRows ? Integer.parseInt(m.group(1)) - 1 : 0;
		int to = hasRows ? Integer.parseInt(m.group(2)) : Integer.MAX_VALUE;
		return new Object[] { t, from, to };
	}

	private ValueRange read(String id, String range) {
		Object[] r = resolve(id, range);
		Tab t = (Tab) r[0];
		List<List<Object>> values = new ArrayList<List<Object>>();
		for (int i = (Integer) r[1]; i < Math.min((Integer) r[2], t.rows.size()); i++) {
			values.add(new ArrayList<Object>(t.rows.get(i)));
		}
		// Trailing empty rows are not returned, as the real service does.
		while (!values.isEmpty() && values.get(values.size() - 1).isEmpty()) {
			values.remove(values.size() - 1);
		}
		// The range is echoed as sent, such as "Tab" or "2:3". Sheets instead returns it in A1
		// form with the tab name, such as Tab!A1:C3.
		ValueRange v = new ValueRange().setRange(range).setMajorDimension("ROWS");
		return values.isEmpty() ? v : v.setValues(values);
	}

	private AppendValuesResponse append(String id, String range, ValueRange body) {
		Tab t = (Tab) resolve(id, range)[0];
		while (!t.rows.isEmpty() && t.rows.get(t.rows.size() - 1).isEmpty()) {
			t.rows.remove(t.rows.size() - 1);
		}
		for (List<Object> row : body.getValues()) {
			t.rows.add(new ArrayList<Object>(row));
		}
		// Only updatedRows is filled in here, whereas Sheets also reports the updated range,
		// columns and cells.
		return new AppendValuesResponse().setSpreadsheetId(id)
				.setUpdates(new UpdateValuesResponse().setUpdatedRows(body.getValues().size()));
	}

	private UpdateValuesResponse update(String id, String range, ValueRange body) {
		Object[] r = resolve(id, range);
		Tab t = (Tab) r[0];
		int row = (Integer) r[1];
		for (List<Object> values : body.getValues()) {
			while (t.rows.size() <= row) {
				t.rows.add(new ArrayList<Object>());
			}
			t.rows.set(row++, new ArrayList<Object>(values));
		}
		return new UpdateValuesResponse().setSpreadsheetId(id).setUpdatedRange(range)
				.setUpdatedRows(body.getValues().size());
	}

	private ClearValuesResponse clear(String id, String range) {
		Object[] r = resolve(id, range);
		Tab t = (Tab) r[0];
		for (int i = (Integer) r[1]; i < Math.min((Integer) r[2], t.rows.size()); i++) {
			t.rows.set(i, new ArrayList<Object>());
		}
		return new ClearValuesResponse().setSpreadsheetId(id).setClearedRange(range);
	}

	private BatchUpdateSpreadsheetResponse batchUpdate(String id, BatchUpdateSpreadsheetRequest body) {
		List<Tab> tabs = spreadsheets.get(id);
		List<Response> replies = new ArrayList<Response>();
		for (Request request : body.getRequests()) {
			if (request.getAddSheet() != null) {
				String title = request.getAddSheet().getProperties().getTitle();
				if (tab(id, title) != null) {
					throw new IllegalArgumentException("A sheet with the name \"" + title + "\" already exists.");
				}
				// A new tab takes one more than the largest sheet id, and any sheetId in the
				// request is ignored. Sheets uses a requested id and otherwise generates one.
				int sheetId = 0;
				for (Tab t : tabs) {
					sheetId = Math.max(sheetId, t.sheetId + 1);
				}
				Tab t = new Tab(sheetId, title);
				tabs.add(t);
				replies.add(new Response().setAddSheet(new AddSheetResponse()
						.setProperties(new SheetProperties().setSheetId(sheetId).setTitle(title))));
			} else if (request.getDeleteDimension() != null) {
				DimensionRange d = request.getDeleteDimension().getRange();
				Tab target = null;
				for (Tab t : tabs) {
					target = t.sheetId == d.getSheetId() ? t : target;
				}
				if (target == null || !"ROWS".equals(d.getDimension())) {
					throw new IllegalArgumentException("Invalid deleteDimension request");
				}
				for (int i = Math.min(d.getEndIndex(), target.rows.size()) - 1; i >= d.getStartIndex(); i--) {
					target.rows.remove(i);
				}
				replies.add(new Response());
			} else {
				throw new IllegalArgumentException("Unsupported request " + request);
			}
		}
		return new BatchUpdateSpreadsheetResponse().setSpreadsheetId(id).setReplies(replies);
	}

	private static void reply(HttpExchange x, GenericJson body) throws IOException {
		send(x, 200, JSON.toString(body));
	}

	private static void error(HttpExchange x, int code, String message) throws IOException {
		String status = code == 401 ? "UNAUTHENTICATED" : code == 404 ? "NOT_FOUND" : "INVALID_ARGUMENT";
		send(x, code, "{\"error\":{\"code\":" + code + ",\"message\":" + JSON.toString(message)
				+ ",\"status\":\"" + status + "\"}}");
	}

	private static void send(HttpExchange x, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(code, bytes.length);
		OutputStream out = x.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
