package com.milerio.inventory.model;

/**
 * A static simple template format utility
 */
public class TemplateFormat {
	/**
	 * Format value accepting optional field unit
	 * 
	 * @param value  given value
	 * @param column given field descriptor, providing the unit options
	 * @return formatted value
	 */
	public static String formatWithField(String value, Template.Column column) {
		// The column options are encoded into the unit text appended after the number.
		String format = SelectOption.encode(column.getOptions(), true);
		return formatNumber(value, format);
	}

	/**
	 * To format number with decimal unit
	 * 
	 * @param source number rough format
	 * @param unit   optional unit to append
	 * @return formatted value
	 */
	public static String formatNumber(Object source, String unit) {
		// A null source gives null, not an empty string, even when a unit is given.
		if (source == null)
			return null;

		StringBuffer buffer = new StringBuffer();
		buffer.append(source); // From String, default decimal format

		// Format to 2 decimal
		int dpos = buffer.indexOf(".");
		// pos counts digits after the dot. Padding reaches at least two and longer fractions are
		// kept: "5" becomes "5.00", "1.5" becomes "1.50", "2.345" is unchanged, and with unit
		// "kg", "5" becomes "5.00 kg".
		int pos = dpos < 0 ? 0 : buffer.length() - dpos - 1;
		if (pos < 2) {
			if (dpos < 0)
				buffer.append('.');
			for (int i = pos; i < 2; i++)
				buffer.append('0');
		}

		// Follows unit after SPACE
		if (unit != null)
			buffer.append(" " + unit);

		return buffer.toString();
	}

	/**
	 * Describe a held template, iterating over columns
	 * 
	 * @param holder given template holder
	 * @return formatted description
	 */
	public static String describe(ItemSource.ItemHolder<Template> holder) {
		return describeTemplate(holder.get(), false);
	}

	/**
	 * Describe a template, iterating over columns
	 * 
	 * @param template given template
	 * @param skipKey  skip the template prefix
	 * @return formatted description
	 */
	public static String describeTemplate(Template template, boolean skipKey) {
		StringBuffer buffer = new StringBuffer();
		if (!skipKey)
			buffer.append("Template " + template + ": ");
		buffer.append(template.getName());
		for (int i = 0; i < template.getColumnCount(); i++) {
			Template.Column column = template.getColumn(i);
			// Output shape: name{col/source(TYPE)[ACCESS,R,ROLE],...}.
			buffer.append(i == 0 ? "{" : ",");
			buffer.append(column.getName());

			// Underlying title
			if (column instanceof DefaultTemplate.ExtendedColumn) {
				DefaultTemplate.ExtendedColumn extCol = (DefaultTemplate.ExtendedColumn) column;
				buffer.append("/" + extCol.getSourceName());
			}

			buffer.append("(");
			buffer.append(column.getType());
			buffer.append(")");

			// Description
			Template.ColumnRole role = column.getRole();
			buffer.append("[");
			buffer.append(column.getAccess() + ",");
			if (column.isRequired())
				buffer.append("R,");
			// The GENERIC role is left out to keep descriptions short.
			if (role != null && role != Template.ColumnRole.GENERIC)
				buffer.append(role);
			buffer.append("]");
		}

		return buffer.append("}").toString();
	}
}
