package com.milerio.inventory.storage;

import com.milerio.android.TApplication;
import com.milerio.commons.registry.ConnectionRegistry;
import com.milerio.commons.registry.DataSession;
import com.milerio.commons.registry.LazyEnumeration;
import com.milerio.commons.registry.Record;
import com.milerio.commons.datetime.ConversionException;
import com.milerio.commons.datetime.DiscardableEnumeration;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.Condition.ConditionEntry;
import com.milerio.inventory.model.ConditionBuilder;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.Template;

import java.util.Enumeration;

/**
 * Implements one-to-many table data source for item conditions.<br>
 * Conditions are stored in TAB_ITEMtemplateid_CONDITIONS tables.
 */
public class ConditionTable extends ConditionBuilder {

	//
	// Static helpers
	//

	/**
	 * Returns the datasource name of conditions for the specified template.
	 * 
	 * @param templateId see {@link TemplateRecord#getTemplateId()}
	 * @return the datasource name
	 */
	private static String tableName(long templateId) {
		// Each template has its own condition table, e.g. template 7 uses TAB_ITEM7_CONDITIONS.
		return "TAB_ITEM" + templateId + "_CONDITIONS";
	}

	//
	// Class definition
	//

	private TemplateRecord template;

	/**
	 * The name is null for conditions bound to an item and non-null for named conditions.
	 */
	private ConditionTable(String name, TemplateRecord template) {
		this.template = template;
		super.setName(name);
	}

	/**
	 * Replaces the terms of this condition with data read from the specified record.
	 * 
	 * @param record result record of conditions query
	 * @return the number of rows read
	 * @throws ConversionException if condition values are incompatible with it's
	 *         field type
	 */
	private int loadCondition(Record record) throws ConversionException {

		Condition.ConditionOperator conditionTypes[] = Condition.ConditionOperator.values();

		// Clears earlier terms first, because updateChecks reuses one instance for every item.
		super.clear();
		int rows = 0;
		while (record.hasNext()) {

			// read field and type
			int field = record.getLong(1).intValue();
			int type = record.getLong(2).intValue();

			// A negative field index is skipped but still counted in the returned row count.
			if (field >= 0) {
				// Types below the operator count are single-term rows; any larger value is read as
				// a packed pair, so this relies on the operator count staying under 100.
				if (type < conditionTypes.length) {
					// condition with one term
					Object value1 = conditionValueOf(record, 3, template, field);
					super.addTerm(field, conditionTypes[type], value1);
				} else {
					// condition with two terms: type = 100 * first operator + second operator
					Object value1 = conditionValueOf(record, 3, template, field);
					// Unpacks the pair encoding written by writeConditions, e.g. type 102 gives
					// first operator 1 and second operator 2, with VALUE1 and VALUE2 as their
					// operands.
					super.addTerm(field, conditionTypes[type / 100], value1);

					Object value2 = conditionValueOf(record, 4, template, field);
					super.addTerm(field, conditionTypes[type % 100], value2);
				}
			}
			// Every record read is counted, including skipped ones, so a non-zero result does not
			// guarantee the condition has terms.
			rows++;
		}
		return rows;
	}

	/**
	 * Parses the stored text with the type of the template column at this index, so the column
	 * order must match the order used when the values were written.
	 */
	private static Object conditionValueOf(Record record, int column, TemplateRecord template, int field)
			throws ConversionException {

		// read value
		String valueString = record.getString(column);
		// convert to correct type
		return template.getColumn(field).getType().convert(valueString);
	}

	protected static void createTable(ConnectionRegistry registry, TemplateRecord template) {
		createTableById(registry, template.getTemplateId());
	}

	protected static void createTableById(ConnectionRegistry registry, long templateId) {
		StringBuffer createCondition = new StringBuffer();
		createCondition.append("CREATE TABLE ").append(tableName(templateId))
				.append("(_id      INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT")
				.append(",NAME     TEXT        NULL").append(",ITEM_ID  INTEGER     NULL")
				.append(",FIELD_ID INTEGER NOT NULL").append(",TYPE     INTEGER NOT NULL")
				.append(",VALUE1   TEXT        NULL").append(",VALUE2   TEXT        NULL").append(")");
		registry.removeSession(createCondition.toString());
	}

	public static int saveConditions(ConnectionRegistry registry, TemplateRecord template, String name,
			Condition condition) throws Exception {
		if (name == null)
			throw new Exception("Missing name");
		// Named conditions always replace earlier rows that carry the same name.
		return writeConditions(registry, template, name, null, condition, true);
	}

	public static int saveConditions(ConnectionRegistry registry, TemplateRecord template, Object itemId,
			Condition condition, boolean updateTable) {
		return writeConditions(registry, template, null, itemId, condition, updateTable);
	}

	private static int writeConditions(ConnectionRegistry registry, TemplateRecord template, String name,
			Object itemId, Condition condition, boolean updateTable) {

		final String condTable = tableName(template.getTemplateId());

		// A null condition writes nothing and deletes nothing, even when updateTable is set.
		if (condition == null)
			return 0;

		// insert conditions on database
		DataSession insertData = null;
		try {

			// first delete current values
			if (updateTable) {
				// build delete query and execute
				if (itemId != null) {
					// The item id is placed into the SQL text directly, not bound as a parameter.
					String deleteQuery = "DELETE FROM " + condTable + " WHERE ITEM_ID=" + itemId;
					registry.removeSession(deleteQuery);

				} else {
					DataSession deleteData = registry.getEntry("DELETE FROM " + condTable + " WHERE NAME=?", 1);
					try {
						deleteData.setValue(1, name);
						// Runs the prepared delete; the count it returns is not used.
						deleteData.getRowCount();
					} finally {
						deleteData.commit();
					}
				}
			}

			// number of written values
			int values = 0;

			// add new values
			for (int field = 0; field < template.getColumnCount(); field++) {

				Enumeration<ConditionEntry> terms = condition.entries(field);

				long fieldId = template.getColumn(field).getId();
				if (terms != null) {
					// -1 marks a field with no terms read; no row is inserted for it.
					int type = -1;
					// second term that cannot be packed because the first operator has ordinal 0
					ConditionEntry extraTerm = null;
					Object value1 = null;
					Object value2 = null;
					// one row has up to 2 values
					for (int index = 0; index < 2; index++) {
						if (terms.hasMoreElements()) {
							// 1st or 2nd condition
							ConditionEntry currentTerm = terms.nextElement();
							if (index == 0) {
								// 1st condition
								value1 = currentTerm.getOperand();
								type = currentTerm.getOperator().ordinal();
							} else if (type == 0) {
								// 2nd condition after an operator with ordinal 0 gets its own row
								extraTerm = currentTerm;
							} else {
								// 2nd condition
								value2 = currentTerm.getOperand();
								// Packs two operators into one TYPE value: first ordinal 1 and
								// second ordinal 2 store 102. Reading it back with division and
								// remainder by 100 only works while ordinals stay under 100.
								type = currentTerm.getOperator().ordinal() + 100 * type;
							}
							// Counts terms, not rows, so a field with two terms adds 2 to the
							// returned number.
							values++;
						}
					}

					if (type >= 0) {

						// The insert statement is prepared only once, on the first field that has
						// terms, and reused for later fields.
						if (insertData == null) {
							// build insert query
							StringBuffer insertQuery = new StringBuffer();
							insertQuery.append("INSERT INTO ").append(condTable).append(" VALUES")
									.append("(NULL,?,?,?,?,?,?)");

							insertData = registry.getEntry(insertQuery.toString(), 6);
						}

						// execute insert statement
						insertData.setValue(1, name);
						// Only one of name and itemId is non-null, so each row belongs either to a
						// name or to an item.
						insertData.setText(2, itemId);
						insertData.setText(3, Long.valueOf(fieldId));
						insertData.setText(4, Integer.valueOf(type));
						insertData.setValue(5, value1);
						insertData.setValue(6, value2);
						insertData.begin();
						if (extraTerm != null) {
							// insert the second term as a single-term row of the same field
							insertData.setValue(1, name);
							insertData.setText(2, itemId);
							insertData.setText(3, Long.valueOf(fieldId));
							insertData.setText(4, Integer.valueOf(extraTerm.getOperator().ordinal()));
							insertData.setValue(5, extraTerm.getOperand());
							insertData.setValue(6, null);
							insertData.begin();
						}
					}
				}
			}

			// return number of committed values
			return values;

		} catch (Exception e) {
			throw e;

		} finally {
			// close datasources
			if (insertData != null)
				insertData.commit();
		}

	}

	private static DataSession conditionsQuery(ConnectionRegistry registry, TemplateRecord template, boolean byName) {
		// SELECT TMPL.COL_ORDER, COND.TYPE, COND.VALUE1, COND.VALUE2
		// FROM TAB_ITEMtemplateid_CONDITIONS COND, TAB_TEMPLATE_COLS TMPL
		// WHERE COND.{NAME|ITEM_ID}=?
		// AND TMPL.TEMPLATE_ID=templateId
		// AND COND.FIELD_ID=TMPL._id
		// ORDER BY FIELD_ID

		StringBuffer query = new StringBuffer();
		query.append("SELECT S.COL_ORDER,C.TYPE,C.VALUE1,C.VALUE2");
		query.append(" FROM " + tableName(template.getTemplateId()) + " C, TAB_TEMPLATE_COLS S");
		query.append(" WHERE ").append(byName ? "C.NAME=?" : "C.ITEM_ID=?");
		// The join turns the stored column id back into the column's position in the template,
		// which loadCondition uses as the field index.
		query.append(" AND S.TEMPLATE_ID=" + template.getTemplateId()).append(" AND C.FIELD_ID=S._id");
		// Rows come back grouped by field id, so the two terms of a pair stay together when
		// loadCondition reads them back.
		query.append(" ORDER BY FIELD_ID");
		return registry.getEntry(query.toString(), 1);
	}

	public static Condition loadConditions(ConnectionRegistry registry, TemplateRecord template, String name)
			throws ConversionException {
		return queryConditions(registry, template, name, null);
	}

	public static Condition loadConditions(ConnectionRegistry registry, TemplateRecord template, Object itemId)
			throws ConversionException {
		return queryConditions(registry, template, null, itemId);
	}

	private static Condition queryConditions(ConnectionRegistry registry, TemplateRecord template, String name,
			Object itemId) throws ConversionException {
		// execute to get conditions
		DataSession conditionsData = null;

		ConditionTable result = null;
		try {
			// create query
			conditionsData = name != null ? conditionsQuery(registry, template, true)
					: conditionsQuery(registry, template, false);

			// pass parameter
			if (name != null) {
				conditionsData.setValue(1, name);
			} else {
				conditionsData.setText(1, itemId);
			}

			// read records
			Record currentRecord = conditionsData.getCurrentRecord();
			// build condition with query result, none if no rows were found
			ConditionTable cond = new ConditionTable(name, template);
			// Returns null instead of an empty condition when no rows match, so callers must
			// handle null.
			if (cond.loadCondition(currentRecord) != 0) {
				result = cond;
			}
			// The record is closed only on success; on an exception only the session is committed
			// in finally.
			currentRecord.close();
			return result;

		} catch (Exception e) {
			throw e;

		} finally {
			// close datasources
			if (conditionsData != null)
				conditionsData.commit();
		}
	}

	public static void clearConditions(ConnectionRegistry registry, TemplateRecord template) {

		final String condTable = tableName(template.getTemplateId());

		// build delete query and execute
		registry.removeSession("DELETE FROM " + condTable);

		// reset checks state of all items
		registry.removeSession("UPDATE " + ItemRecord.itemsTableName(template) + " SET CHECKS_STATE=NULL");
	}

	public static void deleteConditionsExcept(ConnectionRegistry registry, TemplateRecord template,
			CharSequence filters) {
		// filters is placed into the SQL text as it is, so it must be a comma-separated list of
		// column ids; an empty list produces invalid SQL.
		registry.removeSession("DELETE FROM " + tableName(template.getTemplateId()) + " WHERE FIELD_ID NOT IN "
				+ "(" + filters + ")");
	}

	public static boolean clearFieldConditions(ConnectionRegistry registry, TemplateRecord template) {
		registry.removeSession("DELETE FROM " + tableName(template.getTemplateId()) + " WHERE FIELD_ID IS NOT NULL");
		return true;
	}

	public static void deleteItemConditions(ConnectionRegistry registry, TemplateRecord template, Object rowId) {

		StringBuffer query = new StringBuffer();
		query.append("DELETE FROM ").append(tableName(template.getTemplateId()));

		DataSession data = null;
		try {
			// A null rowId removes the conditions of every item and every name in this template.
			if (rowId == null) {
				// delete all conditions from template
				registry.removeSession(query.toString());

			} else {
				// delete item conditions of the template
				query.append(" WHERE ITEM_ID=?");

				data = registry.getEntry(query.toString(), 1);
				data.setText(1, rowId);
				data.getRowCount();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (data != null) {
				data.commit();
			}
		}
	}

	public static int updateChecks(ConnectionRegistry registry, TemplateRecord template, Condition currentCondition)
			throws ConversionException {

		// load roles from template
		int itemRoleCol = template.asTemplate().indexOfRole(Template.ColumnRole.UID);
		int templateCols = template.getColumnCount();

		ConditionTable tempCondition = null;
		DataSession conditionsData = null;
		DataSession updateChecksData = null;
		Record itemsResult = null;
		try {
			// holder of the conditions of each item
			tempCondition = new ConditionTable(null, template);
			conditionsData = conditionsQuery(registry, template, false);

			// save checks status using a datasources
			StringBuffer builder = new StringBuffer();
			builder.append("UPDATE ").append(ItemRecord.itemsTableName(template)).append(" SET CHECKS_STATE=?")
					.append(" WHERE _id=?");
			updateChecksData = registry.getEntry(builder.toString(), 2);

			// return result of condition checking on items
			int failed = 0;

			// load all records
			itemsResult = ItemRecord.findAll(registry, template, null, null, null);
			// read records to check data
			while (itemsResult.hasNext()) {
				// read key
				Number uidPropValue = itemsResult.getLong(itemRoleCol + 1);
				// load saved conditions of item
				conditionsData.setText(1, uidPropValue);
				Record conditionsResult = conditionsData.getCurrentRecord();
				// read conditions from record
				tempCondition.loadCondition(conditionsResult);
				// close record
				conditionsResult.close();
				// check all values
				boolean passed = true;
				// Checking stops at the first failing field, but the item is still updated below.
				for (int field = 0; passed && field < templateCols; field++) {
					Boolean result = null;
					// The item's own terms win. The given conditions are tried only when the
					// item's terms for this field set no result.
					for (int index = 0; result == null && index < 2; index++) {

						// 1st pass checks the item's own conditions
						Enumeration<ConditionEntry> checks = null;
						if (index == 1) {
							// 2nd pass checks the given conditions if the item had none for the field
							checks = currentCondition.entries(field);

						} else if (tempCondition.size() > 0) {
							checks = tempCondition.entries(field);
						}

						while (checks != null && checks.hasMoreElements()) {
							ConditionEntry currentCheck = checks.nextElement();
							// Assumes the item query returns the template columns in template
							// order, starting at position 1.
							Object fieldValue = conditionValueOf(itemsResult, field + 1, template, field);
							// check conditions
							result = matchesTerm(currentCheck, fieldValue);
							// Every term of the field must hold; one false result fails the item.
							passed &= result;
						}
					}
				}

				if (passed) {
					// reset item checks state
					updateChecksData.setText(1, null);
				} else {
					// update item checks state to 1 (invalid/inconsistent)
					updateChecksData.setText(1, Integer.valueOf(1));
					// update result count
					failed++;
				}

				// commit changes
				updateChecksData.setText(2, uidPropValue);
				// Runs one UPDATE per item. CHECKS_STATE is NULL when the item passed and 1 when
				// it failed.
				updateChecksData.begin();
			}

			// return number of records that not match the conditions
			return failed;

		} catch (Exception e) {
			throw e;

		} finally {
			// close resources
			if (conditionsData != null)
				conditionsData.commit();

			if (updateChecksData != null)
				updateChecksData.commit();

			if (itemsResult != null)
				itemsResult.close();
		}

	}

	public static void insertMissingCommonConditions(ConnectionRegistry registry) {
		TemplateStore templates = new TemplateStore(registry);
		try {
			// task: find first available template updating its common conditions
			LazyEnumeration<ItemSource.ItemHolder<Template>> dbHolders = templates.listAll();
			TemplateRecord newTemplate;
			// Only the first template listed is handled; any others get no common conditions.
			if (dbHolders.hasMoreElements()) {
				newTemplate = (TemplateRecord) dbHolders.nextElement();
			} else {
				newTemplate = null;
			}
			dbHolders.discardRemaining();

			if (newTemplate != null) {
				// task: for the template, insert with "commons", empty filter for all
				// columns with restrictions
				// read existing filter definition, if there is any
				ConditionTable conditionBuilder = (ConditionTable) loadConditions(registry, newTemplate, "commons");

				if (conditionBuilder == null) {
					conditionBuilder = new ConditionTable(null, newTemplate);
				}

				// task: add min/max restrictions for empty column
				for (int i = 0; i < newTemplate.getColumnCount(); i++) {
					Template.Column column = newTemplate.getColumn(i);
					// Only columns whose type supports their role get a default range.
					if (column.getType().acceptsRole(column.getRole())) {
						Enumeration<ConditionEntry> terms = conditionBuilder != null ? conditionBuilder.entries(i)
								: null;
						// A field with existing terms keeps them; a field without any gets open
						// bounds with null operands.
						if (terms == null) {
							conditionBuilder.greaterOrEqual(i, null);
							conditionBuilder.lessOrEqual(i, null);
						}
					}
				}
				// save filter definition
				ConditionTable.saveConditions(registry, newTemplate, "commons", conditionBuilder);

			}
		} catch (Exception ex) {
			// log
			TApplication.logException("Error while inserting missing common conditions", ex);

		}
	}

	public static void insertMissingItemConditions(ConnectionRegistry registry) {
		TemplateStore templates = new TemplateStore(registry);
		try {
			// task: find first available template updating item conditions
			LazyEnumeration<ItemSource.ItemHolder<Template>> dbHolders = templates.listAll();
			ItemSource.ItemHolder<Template> newTemplate;
			if (dbHolders.hasMoreElements()) {
				newTemplate = dbHolders.nextElement();
			} else {
				newTemplate = null;
			}
			dbHolders.discardRemaining();

			if (newTemplate != null) {
				// read common conditions from template
				Condition commonConditions = loadConditions(registry, (TemplateRecord) newTemplate, "commons");

				DiscardableEnumeration itemHolders = templates.browse(newTemplate);
				while (itemHolders.hasMoreElements()) {
					// read current item holder
					ItemSource.ItemHolder currentHolder = (ItemSource.ItemHolder) itemHolders.nextElement();
					// read item condition from current holder
					Condition itemCondition = templates.conditionOf(newTemplate, currentHolder);

					for (int i = 0; i < ((TemplateRecord) newTemplate).getColumnCount(); i++) {
						Enumeration<ConditionEntry> commonTerms = commonConditions != null ? commonConditions
								.entries(i) : null;
						Enumeration<ConditionEntry> sessionTerms = itemCondition != null ? itemCondition.entries(i)
								: null;

						// Common terms are copied only into fields where the item has no terms of
						// its own.
						if (sessionTerms == null && commonTerms != null) {

							if (itemCondition == null) {
								itemCondition = new ConditionTable(null, (TemplateRecord) newTemplate);
							}
							// add all condition entries from common conditions to item condition
							while (commonTerms != null && commonTerms.hasMoreElements()) {
								ConditionEntry commonEntry = commonTerms.nextElement();
								((ConditionTable) itemCondition).addTerm(i, commonEntry.getOperator(), commonEntry
										.getOperand());
							}
						}
					}
					// Saves every item, even one with nothing copied; a null itemCondition writes
					// nothing.
					saveConditions(registry, (TemplateRecord) newTemplate, currentHolder.getRowId(), itemCondition,
							true);
				}
				itemHolders.discardRemaining();
			}
		} catch (Exception ex) {
			// log
			TApplication.logException("Error while inserting missing item conditions", ex);

		}
	}
}
