/*
 * Writes two fixed rows through the CSV provider once for each separator (semicolon, comma, tab).
 * It checks the raw file text for quoting and escaping, then reads the same file back and compares
 * every field. On reading, the table name comes from the factory's third argument, because the
 * file keeps only the column names. An empty field comes back as null.
 */
package com.milerio.inventory.template.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milerio.commons.datetime.DiscardableEnumeration;
import com.milerio.inventory.model.DefaultTemplate;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.Template.ColumnAccess;
import com.milerio.inventory.model.Template.ColumnType;
import com.milerio.inventory.model.ValueAccessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** CSV writer to reader round trip through the provider the wizard builds. */
public class CsvProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The first row puts quotes and all three separators inside one field and a line break in
     * another; the second has an empty field and a backslash, so every run writes fields that need
     * quoting or escaping.
     */
    private static final String[][] ROWS = {
            { "K1", "say \"hi\"; a, b\ttab", "line1\nline2" },
            { "K2", "", "back\\slash" } };

    @Test
    public void roundTripWithEachSeparator() throws Exception {
        for (char separator : new char[] { ';', ',', '\t' }) {
            // The separator's char code goes into the name, e.g. data59.csv for ';', since newFile
            // refuses a name already used in this folder.
            File file = tmp.newFile("data" + (int) separator + ".csv");
            DefaultTemplate template = new DefaultTemplate().withName("Items");
            template.addColumn("KEY", "Key", ColumnType.TEXT, null, true, ColumnAccess.EDITABLE);
            template.addColumn("DESCR", "Description", ColumnType.TEXT, null, false, ColumnAccess.EDITABLE);
            template.addColumn("NOTE", "Note", ColumnType.TEXT, null, false, ColumnAccess.EDITABLE);

            // false opens the provider for writing; the reader further down uses true on the same
            // file.
            ItemSource writer = new CsvProviderFactory(file, separator, "Noname").create(false);
            ItemHolder<Template> table = writer.register(template, null);
            for (final String[] row : ROWS) {
                writer.addItem(table, new ValueAccessor() {
                    public Object getValue(int index) {
                        return row[index];
                    }
                }, null, null);
            }
            writer.flush();

            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // The header line is the quoted column names joined by the separator.
            assertTrue(text, text.startsWith("\"KEY\"" + separator + "\"DESCR\"" + separator + "\"NOTE\""));
            // Inner quotes are doubled and the separators and tab stay inside the quotes. The line
            // break is written as a backslash and n, so the record stays on one line.
            assertTrue(text, text.contains("\"say \"\"hi\"\"; a, b\ttab\"" + separator + "\"line1\\nline2\""));

            ItemSource reader = new CsvProviderFactory(file, separator, "Noname").create(true);
            DiscardableEnumeration<ItemHolder<Template>> tables = reader.listTables();
            ItemHolder<Template> read = tables.nextElement();
            // The name comes from the factory, not from the template's "Items".
            assertEquals("Noname", read.get().getName());
            // The column count is taken from the header: KEY, DESCR, NOTE.
            assertEquals(3, read.get().getColumnCount());
            DiscardableEnumeration<ItemHolder<ValueAccessor>> items = reader.listItems(read);
            for (String[] row : ROWS) {
                assertTrue(items.hasMoreElements());
                ValueAccessor item = items.nextElement().get();
                String[] values = new String[3];
                for (int i = 0; i < 3; i++) {
                    values[i] = (String) item.getValue(i);
                }
                // an empty field reads back as null
                assertArrayEquals(String.valueOf(separator), new String[] { row[0], row[1].isEmpty() ? null : row[1], row[2] }, values);
            }
            // No third row is read back.
            assertFalse(items.hasMoreElements());
        }
    }
}
