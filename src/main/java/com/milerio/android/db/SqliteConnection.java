/*
 * Adapts an Android SQLiteDatabase to ConnectionRegistry. getEntry returns either a compiled
 * insert statement or a raw statement that collects parameters, and openSession runs a query and
 * wraps its cursor. indexOf and removeSession execute SQL directly. The inner classes are
 * non-static and use the enclosing database field and logSql, so they work only until flush clears
 * that field. open commits, and closeAll rolls back, a transaction begun elsewhere.
 */
package com.milerio.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.milerio.commons.datetime.ConversionException;
import com.milerio.commons.datetime.Converter;
import com.milerio.commons.registry.ConnectionRegistry;
import com.milerio.commons.registry.CountedRecord;
import com.milerio.commons.registry.DataSession;
import com.milerio.commons.registry.Record;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.util.Date;

import lombok.SneakyThrows;

/**
 * Wrapper for an open SQLiteDatabase. Implements the {@link ConnectionRegistry} interface.
 */
public class SqliteConnection implements ConnectionRegistry {

	private static Logger2 logger = LoggerFactory.getLogger("SQLiteConnection");

	private SQLiteDatabase database;

	public SqliteConnection(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public DataSession getEntry(String insertSql, int noOfParams) {
		// Only strings longer than six characters are tested, so a bare "INSERT" or SQL with
		// leading whitespace goes to RawStatement, while "insert into t values (?)" matches
		// case-insensitively.
		String verb = insertSql.length() > 6 ? insertSql.substring(0, 6) : null;
		if (verb != null && verb.equalsIgnoreCase("INSERT")) {
			return new CompiledStatement(insertSql, noOfParams);
		}
		else {
			return new RawStatement(insertSql, noOfParams);
		}
	}

	@Override
	public int indexOf(String statement) {
		logSql(statement, null);
		// The prefix test is case-sensitive. For "DELETE FROM items WHERE id = 3" the table is
		// "items" (index 12 up to " WHERE ") and the clause is "id = 3", and delete returns the
		// removed row count. Any other statement goes through execSQL and reports 0.
		if (statement.startsWith("DELETE FROM ")) {
			int whereAt = statement.indexOf(" WHERE ");
			if (whereAt > 0) {
				String tableName = statement.substring(12, whereAt);
				String whereStmt = statement.substring(whereAt + 7);
				return database.delete(tableName, whereStmt, null);
			}
		}
		database.execSQL(statement);
		return 0;
	}

	@Override
	public Record openSession(String query) {
		logSql(query, null);
		Cursor cursor = database.rawQuery(query, null);
		// The cursor stays open until the caller closes the returned record.
		return new SqliteCursor(cursor, query);
	}

	@Override
	public void removeSession(String dropStatement) {
		logSql(dropStatement, null);
		database.execSQL(dropStatement);
	}

	@Override
	public void open() {
		// Without an active transaction this does nothing; otherwise marking it successful before
		// ending it commits its changes.
		if (!database.inTransaction())
			return;
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	@Override
	public void closeAll() {
		// Ending without setTransactionSuccessful rolls the transaction back.
		if (database.inTransaction())
			database.endTransaction();
	}

	@Override
	public void flush() {
		// Only the reference is dropped; any later call that touches the database, including from
		// inner statement objects, fails.
		this.database = null;
	}

	public Cursor unwrapCursor(Record wrappedCursor) {
		// Only records created by SqliteCursor can be cast here; any other Record throws
		// ClassCastException.
		return ((SqliteCursor) wrappedCursor).cursor;
	}

	/**
	 * Returns whether anything was logged. Parameters follow " -- " and are separated by "|", so
	 * SQL with {5, "a"} logs "SQL -- 5|a".
	 */
	private boolean logSql(String sql, Object[] params) {
		if (!logger.isLoggable()) {
			return false;
		}
		StringBuilder buffer = new StringBuilder();
		buffer.append(sql);
		for (int i = 0; (params != null && i < params.length); i++) {
			buffer.append(i == 0 ? " -- " : "|");

			buffer.append(params[i]);
		}
		logger.info(buffer.toString());
		return true;
	}

	public class SqliteCursor implements CountedRecord {

		private Cursor cursor;

		public SqliteCursor(Cursor wrappedCursor, String sql) {
			this.cursor = wrappedCursor;
			logSql("Cursor created " + wrappedCursor + ": " + sql, null);
		}

		@Override
		public ConnectionRegistry getManager() {
			return SqliteConnection.this;
		}

		@Override
		public boolean hasNext() {
			// Each call moves the cursor one row forward, so it must be called once before reading
			// the first row.
			return this.cursor.moveToNext();
		}

		// column numbers are 1-based, cursor indices 0-based
		@Override
		public Number getNumber(int column) {
			if (this.cursor.isNull(column - 1)) {
				return null;
			}
			// Non-null values are always read as double, so a stored 7 returns 7.0.
			return this.cursor.getDouble(column - 1);
		}

		@Override
		public Number getLong(int column) {
			if (this.cursor.isNull(column - 1)) {
				return null;
			}
			return this.cursor.getLong(column - 1);
		}

		@Override
		public Boolean getBoolean(int column) {
			if (this.cursor.isNull(column - 1)) {
				return null;
			}
			// Only a stored 1 maps to TRUE; 0, 2 or -1 map to FALSE.
			return this.cursor.getShort(column - 1) != 1 ? Boolean.FALSE : Boolean.TRUE;
		}

		@Override
		public String getString(int column) {
			return this.cursor.getString(column - 1);
		}

		@Override
		public Date getDate(int column) {
			if (this.cursor.isNull(column - 1)) {
				return null;
			}
			long seconds = this.cursor.getLong(column - 1);
			return new Date(seconds);
		}

		@Override
		public byte[] getBytes(int column) {
			if (this.cursor.isNull(column - 1)) {
				return null;
			}
			return this.cursor.getBlob(column - 1);
		}

		@Override
		public int getCount() {
			return this.cursor.getCount();
		}

		@Override
		public void close() {
			if (this.cursor != null) {
				logSql("Cursor closed " + this.cursor, null);
				this.cursor.close();
				// Nulling the cursor makes a repeated close a no-op.
				this.cursor = null;
			}
		}
	}

	public class CompiledStatement implements DataSession {

		private String sql;
		private Object[] params;
		private SQLiteStatement statement;

		/**
		 * Compiles the statement; sql and params are kept for logSql() only if logging is enabled.
		 */
		public CompiledStatement(String insertSql, int noOfParams) {
			if (logger.isLoggable()) {
				this.sql = insertSql;
				this.params = new Object[noOfParams];
			}
			this.statement = database.compileStatement(insertSql);
		}

		/**
		 * Convert value for given column datatype
		 */
		@Override
		@SneakyThrows
		public void setCell(int column, int datatype, Object value) {
			// Columns are 1-based, matching SQLite bind indexes, hence column - 1 for the log
			// array.
			if (params != null) {
				// add params for logging
				this.params[column - 1] = value;
			}
			// Code 1 binds text, 2 a long, 3 a double, 4 to 6 a timestamp as a long, 7 a boolean
			// as 1 or 0, and 8 a blob. Null input binds SQL NULL, and any other code throws;
			// SneakyThrows lets that checked exception pass undeclared.
			switch (datatype) {
			case 2: {
				Long content = Converter.toLong(value);
				if (content == null) {
					statement.bindNull(column);
				}
				else {
					statement.bindLong(column, content);
				}
				break;
			}
			case 3: {
				Double content = Converter.toDouble(value);
				if (content == null) {
					statement.bindNull(column);
				}
				else {
					statement.bindDouble(column, content);
				}
				break;
			}
			case 1: {
				if (value == null) {
					statement.bindNull(column);
				}
				else {
					statement.bindString(column, value.toString());
				}
				break;
			}
			case 4:
			case 5:
			case 6: {
				Long content = Converter.toTimestamp(value);
				if (content == null) {
					statement.bindNull(column);
				}
				else {
					statement.bindLong(column, content);
				}
				break;
			}
			case 7: {
				Boolean flag = Converter.toBoolean(value);
				if (value == null) {
					statement.bindNull(column);
				}
				else {
					statement.bindLong(column, flag ? 1 : 0);
				}
				break;
			}
			case 8: {
				byte[] content = Converter.toBytes(value);
				if (value == null) {
					statement.bindNull(column);
				}
				else {
					statement.bindBlob(column, content);
				}
				break;
			}
			default:
				throw new Exception("Unsupported type " + datatype);
			}
		}

		/**
		 * The typed setters map to fixed codes: setField 7, setValue 1, setOptional 3, setText 2,
		 * setNumber 6.
		 */
		@Override
		public void setField(int column, Object value) {
			setCell(column, 7, value);
		}

		@Override
		public void setValue(int column, Object value) {
			setCell(column, 1, value);
		}

		@Override
		public void setOptional(int column, Object value) {
			setCell(column, 3, value);
		}

		@Override
		public void setText(int column, Object value) {
			setCell(column, 2, value);
		}

		@Override
		public void setNumber(int column, Object value) {
			setCell(column, 6, value);
		}

		@Override
		public void begin() {
			// Runs the insert at once and discards the returned row id.
			this.getPosition();
		}

		@Override
		@SneakyThrows
		public Record getCurrentRecord() {
			throw new Exception("No query statement");
		}

		@Override
		@SneakyThrows
		public int getRowCount() {
			throw new Exception("No delete/update statement");
		}

		@Override
		public long getPosition() {
			logSql(this.sql, this.params);
			return this.statement.executeInsert();
		}

		@Override
		public void commit() {
			// Releases the compiled statement, so the object cannot run again; a repeated commit
			// does nothing.
			if (this.statement != null) {
				this.statement.close();
				this.statement = null;
			}
		}
	}

	/**
	 * Holds the SQL and its values until getRowCount or getCurrentRecord sends them, so every
	 * setter must run first.
	 */
	public class RawStatement implements DataSession {

		private String sql;
		private Object[] params;

		public RawStatement(String insertSql, int noOfParams) {
			this.sql = insertSql;
			// With noOfParams below 1 there is no array, so the SQL runs without arguments and any
			// setter fails.
			this.params = (noOfParams < 1 ? null : new Object[noOfParams]);
		}

		@Override
		public void begin() {
			this.getRowCount();
		}

		@Override
		public int getRowCount() {
			if (this.params == null) {
				logSql(this.sql, null);
				database.execSQL(this.sql);
			}
			else {
				logSql(this.sql, this.params);
				database.execSQL(this.sql, this.params);
			}
			// execSQL gives no affected-row count, so this always returns 0.
			return 0;
		}

		@Override
		public Record getCurrentRecord() {
			Cursor cursor;
			if (this.params == null) {
				logSql(this.sql, null);
				cursor = database.rawQuery(this.sql, null);
			}
			else {
				logSql(this.sql, this.params);
				// rawQuery accepts only string arguments, so a Long 42 becomes "42", and null
				// stays null.
				String[] condition = new String[params.length];
				for (int i = 0; i < condition.length; i++) {
					condition[i] = this.params[i] == null ? null : this.params[i].toString();
				}
				cursor = database.rawQuery(this.sql, condition);
			}
			return new SqliteCursor(cursor, this.sql);
		}

		@Override
		public long getPosition() throws Exception {
			throw new Exception("No insert statement!");
		}

		@Override
		public void setCell(int column, int datatype, Object value) throws Exception {
			// Uses the same codes as CompiledStatement, but converts each value when it is stored,
			// e.g. code 5 stores Converter.toTimestamp(value).
			switch (datatype) {
			case 1:
				this.setValue(column, value);
				break;
			case 3:
				this.setOptional(column, value);
				break;
			case 2:
				this.setText(column, value);
				break;
			case 4:
			case 5:
			case 6:
				this.setNumber(column, value);
				break;
			case 7:
				this.setField(column, value);
				break;
			case 8:
				this.setBlob(column, value);
				break;
			default:
				throw new Exception("Unsupported type " + datatype);
			}
		}

		@Override
		public void setField(int column, Object value) {
			// Stores the value unconverted, unlike CompiledStatement's code 7.
			this.params[column - 1] = value;
		}

		public void setBlob(int column, Object value) {
			this.params[column - 1] = Converter.toBytes(value);
		}

		@Override
		public void setValue(int column, Object value) {
			this.params[column - 1] = value;
		}

		@Override
		public void setOptional(int column, Object value) throws ConversionException {
			this.params[column - 1] = Converter.toDouble(value);
		}

		@Override
		public void setText(int column, Object value) {
			this.params[column - 1] = Converter.toLong(value);
		}

		@Override
		public void setNumber(int column, Object value) {
			this.params[column - 1] = Converter.toTimestamp(value);
		}

		/**
		 * Nothing is held open, so nothing needs releasing.
		 */
		@Override
		public void commit() {
		}
	}
}
