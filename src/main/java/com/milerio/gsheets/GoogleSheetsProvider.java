/*
 * Implements SheetsService on top of the Google Sheets v4 and Drive client libraries,
 * authenticating every request with the access token given at construction. Each public method
 * builds a request model, sends it through a Sheets or Drive client that is created on first use
 * and then kept, and returns one field of the reply. Convenience methods such as appendRow,
 * hasSheet and readHeaderRow delegate to the lower-level calls instead of calling the API
 * themselves. API error replies are usually logged and rethrown as SheetsException with the HTTP
 * status message, while other I/O failures become SheetsException with their own message.
 */
package com.milerio.gsheets;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.AddSheetRequest;
import com.google.api.services.sheets.v4.model.AppendValuesResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.CellData;
import com.google.api.services.sheets.v4.model.ClearValuesRequest;
import com.google.api.services.sheets.v4.model.ClearValuesResponse;
import com.google.api.services.sheets.v4.model.DeleteDimensionRequest;
import com.google.api.services.sheets.v4.model.DimensionRange;
import com.google.api.services.sheets.v4.model.ExtendedValue;
import com.google.api.services.sheets.v4.model.GridData;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.RowData;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.api.services.sheets.v4.model.UpdateValuesResponse;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GoogleSheetsProvider implements SheetsService {

	/**
	 * Most methods log only API error replies, at SEVERE level, and rethrow plain I/O failures
	 * without a log entry.
	 */
	private static final Logger logger = Logger.getLogger("GSheetsServiceProvider");

	/**
	 * Setting (system property) naming the root URL of the Sheets and Drive services; unset, the
	 * clients keep Google's own root.
	 */
	public static final String ROOT_URL_PROPERTY = "com.milerio.gsheets.rootUrl";

	/**
	 * Stays null until the first call to getSheetsService, which then reuses it for the life of
	 * this object.
	 */
	private Sheets sheetsClient;

	private Drive driveClient;

	/**
	 * Read only when a client is built, so each client keeps using the token it was built with.
	 */
	private String accessToken;

	/**
	 * No network work happens here; clients are built on the first API call.
	 */
	public GoogleSheetsProvider(final String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public String createSpreadsheet(final String title, final String sheetName, final List<List<Object>> values)
			throws SheetsException {
		try {
			// The new spreadsheet gets exactly one sheet, named sheetName; when values is
			// non-null, that sheet is pre-filled as text cells starting at A1.
			Spreadsheet requestBody = new SpreadsheetBuilder().buildSpreadsheet(title, sheetName, values);
			Spreadsheet response = getSheetsService().spreadsheets().create(requestBody).execute();

			// The server assigns this ID, and every other method takes it.
			return response.getSpreadsheetId();

		} catch (GoogleJsonResponseException e) {
			logger.log(Level.SEVERE, e.toString());
			throw new SheetsException(e.getStatusMessage());
		} catch (IOException e) {
			throw new SheetsException(e.getMessage());
		}
	}

	@Override
	public String findSpreadsheetId(final String spreadsheetName) throws SheetsException {
		try {
			// Escape backslashes and quotes so the name cannot alter the Drive query
			String escapedName = spreadsheetName == null ? null
					: spreadsheetName.replace("\\", "\\\\").replace("'", "\\'");
			// Example: the name O'Brien becomes O\'Brien, giving the full query
			// mimeType='application/vnd.google-apps.spreadsheet' and name='O\'Brien' and
			// trashed=false; a null name puts the literal text null inside the quotes.
			String query = String.format("name='%s'", escapedName);
			// The user corpus is searched, and the query leaves out trashed files and anything
			// that is not a spreadsheet.
			FileList fileList = getDriveService().files().list()
					.setCorpora("user").setQ(
							String.format("%s and %s and trashed=false", "mimeType='application/vnd.google-apps.spreadsheet'", query))
					.execute();

			// When several spreadsheets share the name, the first one Drive returns is used,
			// because no ordering is requested.
			if (fileList != null && fileList.getFiles() != null && !fileList.getFiles().isEmpty()) {
				return fileList.getFiles().get(0).getId();
			}
		} catch (GoogleJsonResponseException e) {
			logger.log(Level.SEVERE, e.toString());
			throw new SheetsException(e.getStatusMessage());
		} catch (IOException e) {
			throw new SheetsException(e.getMessage());
		}

		// No match gives an empty string rather than null or an exception, so callers must test
		// for it before using the result as an ID.
		return "";
	}

	/**
	 * Returns the values of a specified range of cells.
	 */
	@Override
	public List<List<Object>> readValues(final String spreadsheetId, final String range)
			throws SheetsException {

		try {
			// The range uses A1 notation, for example Sheet1!A1:C10.
			ValueRange response = getSheetsService().spreadsheets().values().get(spreadsheetId, range).execute();
			// This may be null when the range holds no data, which is why readHeaderRow checks for
			// null.
			return response.getValues();
		} catch (GoogleJsonResponseException e) {
			logger.log(Level.SEVERE, e.toString());
			throw new SheetsException(e.getStatusMessage());
		} catch (IOException e) {
			throw new SheetsException(e.getMessage());
		}
	}

	/**
	 * Appends one or more rows to one or more consecutive contiguous rows.
	 * 
	 * @return the number of rows updated
	 */
	@Override
	public int appendRows(final String spreadsheetId, final String range, final List<List<Object>> values)
			throws SheetsException {

		try {
			// Each inner list is one row, with its cells from left to right.
			ValueRange body = new ValueRange().setValues(values);

			// RAW stores values exactly as given, so a string such as =1+1 is kept as text and not
			// evaluated.
			AppendValuesResponse result = getSheetsService().spreadsheets().values()
					.append(spreadsheetId, range, body)
					.setValueInputOption("RAW")
					.execute();

			// The count comes from the updates section of the reply, that is, the rows the server
			// actually wrote.
			return result.getUpdates().getUpdatedRows();

		} catch (GoogleJsonResponseException e) {
			logger.log(Level.SEVERE, e.toString());
			throw new SheetsException(e.getStatusMessage());
		} catch (IOException e) {
			throw new SheetsException(e.getMessage());
		}
	}

	/**
	 * Appends a row to the next empty row.
	 * 
	 * @return the number of rows updated
	 */
	@Override
	public int appendRow(final String spreadsheetId, final String range, final List<Object> values)
			throws SheetsException {

		// The single row is wrapped as a one-row table so that it shares the append path and its
		// error handling.
		List<List<Object>> rows = new ArrayList<List<Object>>();
		rows.add(values);
		return appendRows(spreadsheetId, range, rows);
	}

	/**
	 * Clears values from a spreadsheet. Only values are cleared -- all other
	 * properties of the cell (such as formatting, data validation, etc..) are
	 * kept.
	 * 
	 * @return the cleared range
	 */
	@Override
	public String clearValues(final String spreadsheetId, final String range)
			throws SheetsException {

		try {
			// The clear call needs only an empty body, because the range alone picks the cells.
			ClearValuesRequest requestBody = new ClearValuesRequest();

			ClearValuesResponse result = getSheetsService().spreadsheets().values()
					.clear(spreadsheetId, range, requestBody)
					.execute();

			return result.getClearedRange();

		} catch (GoogleJsonResponseException e) {
			logger.log(Level.SEVERE, e.toString());
			throw new SheetsException(e.getStatusMessage());
		} catch (IOException e) {
			throw new SheetsException(e.getMessage());
		}
	}

	/**
	 * Deletes row or rows.
	 * 
	 * @return the sheet ID
	 */
	public int deleteRows(final String spreadsheetId, final int sheetId, final int startRowNumber,
			final int numberOfRows) throws SheetsException {

		// Row numbers are 1-based, as in the sheet's own row labels, and values below 1 are
		// refused before any network call; this method is not declared in SheetsService.
		if (startRowNumber < 1) {
			throw new SheetsException("startRowNumber must be 1 or greater");
		}
		
		// The API uses 0-based, end-exclusive indexes: startRowNumber 3 with numberOfRows 2 gives
		// startIndex 2 and endIndex 4, which deletes sheet rows 3 and 4.
		int startIndex = startRowNumber-1;
		
		try {
			List<Request> requests = new ArrayList<Request>();

			// sheetId is the sheet's numeric grid ID, not its tab title; deleteRowsBySheetName
			// turns the title into this ID.
			requests.add(new Request().setDeleteDimension(new DeleteDimensionRequest()
					.setRange(new DimensionRange()
							.setSheetId(sheetId)
							.setDimension("ROWS")
							.setStartIndex(startIndex)
							.setEndIndex(startIndex + numberOfRows))));

			BatchUpdateSpreadsheetRequest body = new BatchUpdateSpreadsheetRequest().setRequests(requests);

			BatchUpdateSpreadsheetResponse response = getSheetsService().spreadsheets().
				batchUpdate(spreadsheetId, body).execute();

			// The method returns the sheetId argument, not data from the reply.
			return sheetId;

		} catch (GoogleJsonResponseException e) {

			logger.log(Level.SEVERE, e.toString());
			throw new SheetsException(e.getStatusMessage());

		} catch (IOException e) {
			throw new SheetsException(e.getMessage());
		}
	}

	/**
	 * Deletes row or rows.
	 * 
	 * @return the sheet ID
	 */
	@Override
	public int deleteRowsBySheetName(final String spreadsheetId, final String sheetName,
			final int startRowNumber, final int numberOfRows) throws SheetsException {

		// -1 is the not-found marker that is checked after the lookup.
		int sheetId = -1;

		try {

			// The whole spreadsheet's metadata is fetched to map the title to its numeric ID,
			// which costs one request before the delete.
			Spreadsheet response = getSheetsService().spreadsheets().get(spreadsheetId).execute();

			for (Sheet sheet : response.getSheets()) {
				// Titles must match exactly, including case, and the first matching sheet is
				// taken.
				if (sheet.getProperties().getTitle().equals(sheetName)) {
					sheetId = sheet.getProperties().getSheetId();
					break;
				}
			}

		} catch (IOException e) {
			// GoogleJsonResponseException is an IOException, so API error replies land here too
			// and, unlike in the other methods, are not logged.
			throw new SheetsException(e.getMessage());
		}

		if (sheetId == -1) {
			throw new SheetsException(String.format("Sheet with name %s not found", sheetName));
		}

		// Range checks and the delete itself happen in deleteRows.
		return deleteRows(spreadsheetId, sheetId, startRowNumber, numberOfRows);
	}
	
	/**
	 * Sets values in a range of cells in a sheet.
	 * 
	 * @return the number of rows updated
	 */
	@Override
	public int updateValues(final String spreadsheetId, final String range, final List<List<Object>> values)
			throws SheetsException {

		try {
			ValueRange body = new ValueRange().setValues(values);

			// Cells are overwritten from the top-left of the range, and RAW again stores the
			// values literally.
			UpdateValuesResponse result = getSheetsService().spreadsheets().values()
					.update(spreadsheetId, range, body)
					.setValueInputOption("RAW")
					.execute();

			// This is the number of rows the update touched, as reported by the server.
			return result.getUpdatedRows();

		} catch (GoogleJsonResponseException e) {
			logger.log(Level.SEVERE, e.toString());
			throw new SheetsException(e.getStatusMessage());
		} catch (IOException e) {
			throw new SheetsException(e.getMessage());
		}
	}
	
	@Override
	public List<String> readHeaderRow(final String spreadsheetId, final String sheetName) throws SheetsException {

		// sheetName must be non-null. An empty name reads row 1 with no sheet prefix, while a name
		// such as Data gives the range Data!1:1.
		String range = !sheetName.equals("") ? sheetName + "!1:1" : "1:1";

		List<List<Object>> rows = readValues(spreadsheetId, range);

		List<String> header = new ArrayList<String>();

		// An empty first row leaves the header list empty rather than null.
		if (rows != null && !rows.isEmpty()) {
			for (Object value : rows.get(0)) {
				// Each cell becomes its toString form, so numbers come back as text.
				header.add(value.toString());
			}
		}

		return header;
	}
	
	/**
	 * Gets a list of all sheet titles.
	 * 
	 * @return a list of all sheet titles
	 */
	@Override
	public List<String> listSheetTitles(final String spreadsheetId) throws SheetsException {
		try {

			// One request fetches the properties of every sheet, and the titles keep the order in
			// which the reply lists the sheets.
			Spreadsheet response = getSheetsService().spreadsheets().get(spreadsheetId).execute();

			List<String> titles = new ArrayList<String>();
			for (Sheet sheet : response.getSheets()) {
				titles.add(sheet.getProperties().getTitle());
			}
			return titles;

		} catch (GoogleJsonResponseException e) {
			logger.log(Level.SEVERE, e.toString());
			throw new SheetsException(e.getStatusMessage());
		} catch (IOException e) {
			throw new SheetsException(e.getMessage());
		}
	}
	
	/**
	 * Checks if a sheet name exists in a Google Sheets spreadsheet.
	 * @return true, if the sheet name exists in the Google Sheets spreadsheet
	 */
	@Override
	public boolean hasSheet(final String spreadsheetId, final String sheetName) throws SheetsException {
		// The match is exact and case-sensitive against every title and costs one metadata
		// request.
		return listSheetTitles(spreadsheetId).contains(sheetName);
	}
	
	/**
	 * Adds a new sheet with a given sheet name 
	 * into an existing Google Sheets spreadsheet.
	 * @return the new sheet ID
	 */
	@Override
	public int addSheet(final String spreadsheetId, final String sheetName) throws SheetsException {
		try {
			List<Request> requests = new ArrayList<Request>();

			// Only the title is set, so the server chooses the new sheet's ID, position and grid
			// size.
			requests.add(new Request().setAddSheet(new AddSheetRequest()
					.setProperties(new SheetProperties().setTitle(sheetName))));

			BatchUpdateSpreadsheetRequest body = new BatchUpdateSpreadsheetRequest().setRequests(requests);

			BatchUpdateSpreadsheetResponse response = getSheetsService().spreadsheets().
					batchUpdate(spreadsheetId, body).execute();

			// The reply list lines up with the request list, so index 0 is the reply to the only
			// AddSheet request and carries the assigned ID.
			return response.getReplies().get(0).getAddSheet().getProperties().getSheetId();

		} catch (GoogleJsonResponseException e) {

			logger.log(Level.SEVERE, e.toString());
			throw new SheetsException(e.getStatusMessage());

		} catch (IOException e) {
			throw new SheetsException(e.getMessage());
		}
	}

	/**
	 * Because the client is built lazily, a provider that only searches Drive never builds a
	 * Sheets client.
	 */
	private Sheets getSheetsService() {
		if (sheetsClient == null) {
			sheetsClient = createSheetsService();
		}
		return sheetsClient;
	}

	/**
	 * The credential holds only the access token, which is sent as a bearer token with each
	 * request.
	 */
	private Sheets createSheetsService() {
		NetHttpTransport transport = new NetHttpTransport();
		JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		GoogleCredential credential = new GoogleCredential().setAccessToken(accessToken);

		Sheets.Builder builder = new Sheets.Builder(transport, jsonFactory, credential);
		// The property is read when the client is built, so setting it later does not redirect a
		// client that already exists.
		if (System.getProperty(ROOT_URL_PROPERTY) != null)
			builder.setRootUrl(System.getProperty(ROOT_URL_PROPERTY));
		return builder.build();
	}

	/**
	 * This works like getSheetsService, and only findSpreadsheetId uses the Drive client.
	 */
	private Drive getDriveService() {
		if (driveClient == null) {
			driveClient = createDriveService();
		}
		return driveClient;
	}

	private Drive createDriveService() {
		NetHttpTransport transport = new NetHttpTransport();
		JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		GoogleCredential credential = new GoogleCredential().setAccessToken(accessToken);

		Drive.Builder builder = new Drive.Builder(transport, jsonFactory, credential);
		if (System.getProperty(ROOT_URL_PROPERTY) != null)
			builder.setRootUrl(System.getProperty(ROOT_URL_PROPERTY));
		return builder.build();
	}

	/**
	 * Non-static inner builders turn a title, a sheet name and a table of values into the
	 * Spreadsheet model that createSpreadsheet sends, with each level building the one below it:
	 * sheet, grid, row, cell.
	 */
	class SpreadsheetBuilder {

		Spreadsheet buildSpreadsheet(final String title, final String sheetName, final List<List<Object>> values) {

			Spreadsheet spreadsheet = new Spreadsheet();
			SheetBuilder sheetBuilder = new SheetBuilder();
			List<Sheet> sheets = new ArrayList<Sheet>();

			spreadsheet.setProperties(new SpreadsheetProperties().setTitle(title));

			sheets.add(sheetBuilder.buildSheet(sheetName, values));
			spreadsheet.setSheets(sheets);

			return spreadsheet;
		}

		private class SheetBuilder {

			Sheet buildSheet(final String sheetName, final List<List<Object>> values) {

				Sheet sheet = new Sheet();
				SheetProperties sheetProperties = new SheetProperties().setTitle(sheetName);
				GridBuilder gridBuilder = new GridBuilder();

				sheet.setProperties(sheetProperties);
				// With null values the sheet carries only its title and no cell data.
				if (values != null) {
					List<GridData> gridDataList = new ArrayList<GridData>();
					// Grid origin 0,0 puts the first value in cell A1.
					gridDataList.add(gridBuilder.buildGrid(values, 0, 0));
					sheet.setData(gridDataList);
				}

				return sheet;
			}
		}

		private class GridBuilder {

			GridData buildGrid(final List<List<Object>> values, final int firstRow, final int firstColumn) {

				GridData gridData = new GridData();
				List<RowData> rowDataList = new ArrayList<RowData>();
				RowBuilder rowBuilder = new RowBuilder();

				gridData.setStartRow(firstRow);
				gridData.setStartColumn(firstColumn);

				// Rows are copied in order, and they may differ in length.
				for (List<Object> row : values) {
					rowDataList.add(rowBuilder.buildRow(row));
				}

				gridData.setRowData(rowDataList);

				return gridData;
			}
		}

		private class RowBuilder {

			RowData buildRow(final List<Object> values) {

				RowData rowData = new RowData();
				List<CellData> cellDataList = new ArrayList<CellData>();

				CellBuilder cellBuilder = new CellBuilder();

				// Every cell must be non-null because toString is called on it; for example, 42
				// becomes the string 42.
				for (Object cellValue : values) {
					cellDataList.add(cellBuilder.buildCell(cellValue.toString()));
				}

				rowData.setValues(cellDataList);

				return rowData;
			}
		}

		private class CellBuilder {

			CellData buildCell(final String cellValue) {

				CellData cellData = new CellData();
				// The value is stored as a string, so text such as =SUM(A1:A2) or 42 stays text
				// and is not parsed as a formula or number.
				cellData.setUserEnteredValue(new ExtendedValue().setStringValue(cellValue));

				return cellData;
			}
		}
	}
}
