/*
 * Round-trips a three-column template and two items through the XML item source. One source from
 * the factory writes the file, and a second source from the same factory reads back the template,
 * the values and a per-item quantity condition. A second test hand-writes XML whose item holds a
 * value tag outside the template's single field. It checks that the failure surfaces from
 * nextElement, not hasMoreElements, with the offending tag name in the cause.
 */
package com.milerio.inventory.model.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milerio.commons.datetime.DiscardableEnumeration;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.ConditionBuilder;
import com.milerio.inventory.model.DefaultTemplate;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.ItemSource.ItemHolder;
import com.milerio.inventory.model.RangeCondition;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.Template.ColumnAccess;
import com.milerio.inventory.model.Template.ColumnRole;
import com.milerio.inventory.model.Template.ColumnType;
import com.milerio.inventory.model.ValueAccessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

/** XML item source: write then read back, with a quantity range. */
public class XmlItemSourceTest {

    /**
     * Gives each test a fresh directory, so the fixed file names of the two tests never meet an
     * existing file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writeThenReadWithRange() throws Exception {
        File file = tmp.newFile("data.xml");
        DefaultTemplate template = new DefaultTemplate().withName("Items");
        // Column 0 is the key; index 1, used by the range condition and by getColumn(1) below, is
        // the QTY column.
        template.addColumn("KEY", "Key", ColumnType.TEXT, null, true, ColumnAccess.EDITABLE).registerRole(ColumnRole.KEY);
        template.addColumn("QTY", "Quantity", ColumnType.QUANTITY, null, false, ColumnAccess.EDITABLE).registerRole(ColumnRole.GENERIC);
        // NOTE is hidden, yet its value is still written and read back, as the second item's "n"
        // shows.
        template.addColumn("NOTE", "Note", ColumnType.TEXT, null, false, ColumnAccess.HIDDEN);

        XmlItemSourceFactory factory = new XmlItemSourceFactory(file);
        // create(false) gives the source that writes; the reading source further down comes from
        // create(true) on the same file.
        ItemSource writer = factory.create(false);
        ItemHolder<Template> table = writer.register(template, null);
        // The key holds characters XML must escape, and the condition bounds column 1 to 2 <= QTY
        // <= 10; the second item gets no condition.
        writer.addItem(table, row("A<&>", 5d, null), new ConditionBuilder().greaterOrEqual(1, 2d).lessOrEqual(1, 10d), null);
        writer.addItem(table, row("B", 1d, "n"), null, null);
        // Flushed before any reader is created, since the reader works from the file.
        writer.flush();

        ItemSource reader = factory.create(true);
        // Only one template was registered, so the first table listed is the one written.
        ItemHolder<Template> read = reader.listTables().nextElement();
        assertEquals("Items", read.get().getName());
        assertEquals(ColumnType.QUANTITY, read.get().getColumn(1).getType());
        assertEquals(ColumnRole.KEY, read.get().getColumn(0).getRole());
        assertEquals(ColumnAccess.HIDDEN, read.get().getColumn(2).getAccess());

        DiscardableEnumeration<ItemHolder<ValueAccessor>> items = reader.listItems(read);
        ItemHolder<ValueAccessor> first = items.nextElement();
        assertEquals("A<&>", first.get().getValue(0));
        assertEquals(5d, first.get().getValue(1));
        // The null NOTE of the first row reads back as null rather than as an empty string.
        assertNull(first.get().getValue(2));
        Condition condition = reader.conditionOf(read, first);
        // The condition's entries for column 1 rebuild the range, giving lower 2 and upper 10 as
        // written.
        RangeCondition range = new RangeCondition().fromEntries(condition.entries(1));
        assertEquals(2d, range.getLower());
        assertEquals(10d, range.getUpper());

        ItemHolder<ValueAccessor> second = items.nextElement();
        assertEquals("n", second.get().getValue(2));
        // An item added without a condition has no entries for column 1.
        assertNull(reader.conditionOf(read, second).entries(1));
        assertFalse(items.hasMoreElements());
    }

    @Test
    public void valueIndexOutOfRangeIsReported() throws Exception {
        File file = tmp.newFile("bad.xml");
        // The template declares only field index 0, so the item's value7 tag names an index
        // outside it.
        write(file, "<inventory><template><field idx=\"0\" name=\"KEY\" type=\"TEXT\"/></template>"
                + "<items><item><value7>x</value7></item></items></inventory>");
        ItemSource reader = new XmlItemSourceFactory(file).create(true);
        DiscardableEnumeration<ItemHolder<ValueAccessor>> items = reader.listItems(reader.listTables().nextElement());
        // The item is still announced; the bad index shows only when the item is read.
        assertTrue(items.hasMoreElements());
        try {
            items.nextElement();
            // Thrown inside the try but not a NoSuchElementException, so it escapes the catch and
            // fails the test.
            throw new AssertionError("value index out of range accepted");
        } catch (NoSuchElementException e) {
            // The cause is an XmlTagException that carries the name of the tag that failed.
            assertEquals("value7", ((XmlTagException) e.getCause()).getTagName());
        }
    }

    /**
     * Serves values by position; any index beyond the three values given makes the array access
     * throw.
     */
    private static ValueAccessor row(final Object... values) {
        return new ValueAccessor() {
            public Object getValue(int index) {
                return values[index];
            }
        };
    }

    private static void write(File file, String xml) throws Exception {
        // Writes UTF-8 bytes, and try-with-resources closes the stream before the reader opens the
        // file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }
}
