/*
 * Contract for spreadsheet operations addressed by spreadsheet ID, sheet name or A1-notation
 * range. findSpreadsheetId or createSpreadsheet supplies the ID that every other method takes, and
 * every failure surfaces as SheetsException.
 */
package com.milerio.gsheets;

import java.util.List;

public interface SheetsService {

	/**
	 * GoogleSheetsProvider returns an empty string when no spreadsheet has the name.
	 */
	public String findSpreadsheetId(final String spreadsheetName) throws SheetsException;

	public String createSpreadsheet(final String title, final String sheetName, final List<List<Object>> values)
			throws SheetsException;

	public List<String> listSheetTitles(final String spreadsheetId) throws SheetsException;

	public boolean hasSheet(final String spreadsheetId, final String sheetName) throws SheetsException;

	public int addSheet(final String spreadsheetId, final String sheetName) throws SheetsException;
	
	public List<List<Object>> readValues(final String spreadsheetId, final String range) throws SheetsException;

	public int appendRow(final String spreadsheetId, final String range, final List<Object> values)
			throws SheetsException;

	public int appendRows(final String spreadsheetId, final String range, final List<List<Object>> values)
			throws SheetsException;

	public int updateValues(final String spreadsheetId, final String range, final List<List<Object>> values)
			throws SheetsException;

	public String clearValues(final String spreadsheetId, final String range) throws SheetsException;

	public List<String> readHeaderRow(final String spreadsheetId, final String sheetName) throws SheetsException;
	
	/**
	 * startRowNumber counts from 1, as in the sheet's own row labels.
	 */
	public int deleteRowsBySheetName(final String spreadsheetId, final String sheetName, final int startRowNumber, final int numberOfRows) throws SheetsException;

}
