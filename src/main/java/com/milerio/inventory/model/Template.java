package com.milerio.inventory.model;

import com.milerio.commons.datetime.ConversionException;
import com.milerio.commons.datetime.Converter;
import com.milerio.commons.datetime.IsoDateTime;

/**
 * Defines a column-based structure of an inventory: name and columns
 */
public interface Template {

	String getName();

	int getColumnCount();
	Column getColumn(int index);

	int indexOfRole(ColumnRole role);

	interface Column {
		String getName();
		ColumnType getType();
		String getTitle();
		boolean isRequired();
		ColumnAccess getAccess();
		ColumnRole getRole();
		ValueOption[] getOptions();
		String getHint();
		
		/**
		 * Returns a type-specific value to associate to initial columns of new rows
		 * @return Null, or a value compatible with the column {@link #getType()}
		 */
		Object getDefaultValue();
	}

	interface ValueOption {
		String getLabel();
		Object getValue();
	}

	enum ColumnRole {
		UID, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED, ORIGIN, KEY, TOTAL_QUANTITY, DESCRIPTION, NOTE, TAGS, CHECKS_STATE, GENERIC
	}

	enum ColumnAccess {
		EDITABLE,
		HIDDEN,
		READONLY
	}

	enum ColumnType {
		BOOLEAN, 
		TEXT,
		INTEGER,
		DECIMAL,
		QUANTITY,
		DATE,
		DATE_EXPIRATION,
		TIME, 
		TIMESTAMP,
		MULTIPLE_VALUE,
		IMAGE,
		IMAGEFILE,
		COLOR,
		PRICE;

		public boolean acceptsRole(ColumnRole role) {
			// Any real role rejects every type; only a null or GENERIC role is accepted, and then
			// only by the numeric types.
			if (role != null && role != ColumnRole.GENERIC)
				return false;
			
			switch (this) {
			case PRICE:
			case QUANTITY: 
			case DECIMAL:
			case INTEGER:	return true;
			default:		return false;
			}
		}

		/**
		 * Normalizes the supplied value using the {@link Converter} conversion matching this type.
		 * 
		 * @param value The raw value to convert
		 * @return A java value, compatible with this {@link ColumnType}
		 * @throws ConversionException
		 */
		public Object convert(Object value) throws ConversionException {
			switch (this) {
			case PRICE:
			case QUANTITY:
			case DECIMAL: 				return Converter.toDouble(value);
			case INTEGER: 				return Converter.toLong(value);
			case TIMESTAMP:
			case TIME:
			case DATE:
			case DATE_EXPIRATION: 		return Converter.toTimestamp(value);
			case BOOLEAN: 				return Converter.toBoolean(value);
			case TEXT: 					return Converter.toStringValue(value);
			case MULTIPLE_VALUE: 		return Converter.toStringValue(value);
			case IMAGE: 				return Converter.toBytes(value);
			case COLOR: 				return Converter.toStringValue(value);
			case IMAGEFILE: 			return Converter.toStringValue(value);
			// Only a constant added without a case here reaches this branch.
			default: 					throw new ConversionException("Unsupported type " + super.name(), value);
			}
		}

		public String format(Object value) {
			// A null value formats as null, never as the text "null".
			if (value == null) return null;
			
			try {
				switch (this) {
				case DATE:
				case DATE_EXPIRATION:
				case TIMESTAMP:	{
					return IsoDateTime.formatMillis(Converter.toTimestamp(value));
				}
				case TIME:	{
					long time = Converter.toTimestamp(value);
					synchronized (Converter.TIME_FORMAT) {
						return Converter.TIME_FORMAT.format(time);
					}
				}
				case IMAGE: 	{
					// The value is known to be non-null here, so this always returns the
					// placeholder text.
					return value != null ? "Not yet supported" : null;
				}
				case IMAGEFILE: {
					/* Remains a String on display */
					return Converter.toStringValue(value);
				}
				default:
					return Converter.toStringValue(value);
				}
				
			} catch (Throwable e) {
				// A failed conversion is only printed; the value's own toString is used instead.
				e.printStackTrace();
			}
			/* Fallback to something */
			return value.toString();
		}
	}
	
}
