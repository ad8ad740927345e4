/*
 * Stores and reads rows of TAB_SYNCHRO, where each row marks one transfer run against a template,
 * and wraps each row as a SynchroRecord. createTable builds the table. insertSync writes a row and
 * returns its record. findLatestSync selects the rows for one template and transfer type, newest
 * first. readSync turns the current row of that result into a record. The column positions used by
 * insertSync and readSync follow the column order declared in createTable.
 */
package com.milerio.inventory.storage;

import com.milerio.commons.registry.ConnectionRegistry;
import com.milerio.commons.registry.DataSession;
import com.milerio.commons.registry.Record;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.PendingRecord;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.model.TransferRecord.TransferType;

/**
 * A pending record whose identity is the TAB_SYNCHRO row position and whose version is the insert
 * time in milliseconds.
 */
public class SynchroRecord
extends PendingRecord {

  public SynchroRecord(Object aIdentity, long aVersion, ItemHolder<Template> aTemplate) {
    super(aIdentity, aVersion, aTemplate);
  }

  protected static void createTable(final ConnectionRegistry aRegistry) {
    StringBuffer zBuffer;

    zBuffer = new StringBuffer();
    zBuffer.append("CREATE TABLE TAB_SYNCHRO(");
    zBuffer.append("_id INTEGER   NOT NULL PRIMARY KEY AUTOINCREMENT");
    zBuffer.append(",ID_TEMPLATE INTEGER   NOT NULL");
    zBuffer.append(",INFO        TEXT          NULL");
    zBuffer.append(",IS_IMPORT   INTEGER   NOT NULL");
    zBuffer.append(",DATE_INSERT TIMESTAMP NOT NULL");
    zBuffer.append(")");
    aRegistry.removeSession(zBuffer.toString());
  }

  public static ItemHolder<TransferRecord> insertSync(final ConnectionRegistry aRegistry,
      ItemHolder<Template> aSource, String aInfo, TransferType aOption)
      throws Exception {
    long zTimeStamp;
    DataSession zSession;
    SynchroRecord zResult;

    zTimeStamp = System.currentTimeMillis();

    zSession = null;
    try {
      // The five placeholders follow the declared column order; the first is null so that the
      // autoincrement key is assigned.
      zSession = aRegistry.getEntry("INSERT INTO TAB_SYNCHRO VALUES(?,?,?,?,?)", 5);

      zSession.setValue(1, null);
      zSession.setValue(2, aSource.getRowId());
      zSession.setValue(3, aInfo); // INFO
      // The enum ordinal is stored, so reordering the TransferType constants would change the
      // meaning of existing rows; readSync maps the value back with fromIndex.
      zSession.setValue(4, Integer.valueOf(aOption.ordinal())); // Is Import
      zSession.setNumber(5, zTimeStamp); // Date

      // The same timestamp is written to DATE_INSERT and used as the record version, so a record
      // read back later carries the same version.
      zResult = new SynchroRecord(zSession.getPosition(), zTimeStamp, aSource);
      zResult.setName(aInfo);
      zResult.setType(aOption);
    }
    finally {
      // The commit runs on success and on failure, so the session is always released; any
      // exception from the setters still propagates.
      if (zSession != null) {
        zSession.commit();
      }
    }

    return zResult;
  }

  public static Record findLatestSync(final ConnectionRegistry aRegistry,
      ItemHolder<Template> aSource, TransferType aType) {
    DataSession zSession;
    Record zResult;

    zSession = null;
    try {
      // Sorting by _id descending puts the most recently inserted run for this template and type
      // first.
      zSession = aRegistry.getEntry("SELECT * FROM TAB_SYNCHRO WHERE ID_TEMPLATE=? AND IS_IMPORT=? ORDER BY _id DESC",
          2);

      // add the required parameter
      zSession.setValue(1, aSource.getRowId());
      zSession.setValue(2, Integer.valueOf(aType.ordinal()));
      zResult = zSession.getCurrentRecord();
    }
    catch (Throwable zError) {
      if (zSession != null) {
        zSession.commit();
      }
      throw zError;
    }

    if (zResult == null && zSession != null) {
      // there is no data; the session is released here, otherwise with the record
      zSession.commit();
    }

    return zResult;
  }

  public static ItemHolder<TransferRecord> readSync(Record aRecords,
      ItemHolder<Template> aSource)
      throws Exception {
    SynchroRecord zResult;

    // Reads column 1 as _id, 5 as DATE_INSERT, 3 as INFO and 4 as IS_IMPORT; ID_TEMPLATE is
    // skipped because the template comes from aSource.
    zResult = new SynchroRecord(aRecords.getLong(1),
        aRecords.getDate(5).getTime(),
        aSource);
    zResult.setName(aRecords.getString(3));
    zResult.setType(TransferType.fromIndex(aRecords.getLong(4)));

    return zResult;
  }
}
