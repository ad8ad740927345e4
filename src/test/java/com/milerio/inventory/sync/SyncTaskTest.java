/*
 * Runs the sync tasks against the app's database, seeded in setUp with item A (Apple, 1) and item
 * B (Pear, 2), and checks their result codes, their arguments and the data left behind. The run
 * helper picks one of four task classes from the transfer type and the fast flag, runs it on the
 * calling thread and closes its controller, so each call is one complete transfer. File transfers
 * use XML and CSV files in a temporary folder. Google Sheets transfers go to a loopback server
 * whose root URL is set as a system property, which tearDown clears again.
 */
package com.milerio.inventory.sync;

import static com.milerio.inventory.sync.SyncTestSupport.count;
import static com.milerio.inventory.sync.SyncTestSupport.delete;
import static com.milerio.inventory.sync.SyncTestSupport.description;
import static com.milerio.inventory.sync.SyncTestSupport.freshStore;
import static com.milerio.inventory.sync.SyncTestSupport.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.milerio.gsheets.GoogleSheetsProvider;
import com.milerio.gsheets.stub.LoopbackSheetsServer;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.inventory.android.storage.SynchroController;
import com.milerio.inventory.gdocs.GoogleDocsFactory;
import com.milerio.inventory.model.ItemSourceFactory;
import com.milerio.inventory.model.TransferRecord.TransferType;
import com.milerio.inventory.model.xml.XmlItemSourceFactory;
import com.milerio.inventory.template.csv.CsvProviderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sync tasks as the wizard builds them, on the app's own database. */
@RunWith(RobolectricTestRunner.class)
public class SyncTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returned by freshStore and passed to every helper, so each test works on the store set up
     * here.
     */
    private Activity activity;
    /**
     * Only the Sheets tests set it; tearDown checks it for null before stopping the server.
     */
    private LoopbackSheetsServer sheets;

    @Before
    public void setUp() throws Exception {
        activity = freshStore();
        save(activity, "A", "Apple", 1d, null);
        save(activity, "B", "Pear", 2d, null);
    }

    @After
    public void tearDown() throws Exception {
        if (sheets != null) {
            sheets.stop();
            // Clearing the property stops later tests from reaching the stopped loopback server
            // through GoogleSheetsProvider.
            System.clearProperty(GoogleSheetsProvider.ROOT_URL_PROPERTY);
        }
    }

    /**
     * Builds one task from the session template. An EXPORT gets FastExportTask when fast, else
     * ExportTask with the given name; any other type gets FastImportTask or ImportTask, both with
     * the template's field group. For example, run(IMPORT, true, xml, null, false) builds a
     * FastImportTask. Only the first setOptions flag comes from the caller; the other two are
     * always true here.
     */
    private SyncTask.Result run(TransferType type, boolean fast, ItemSourceFactory factory, String name, boolean delete) {
        SynchroController synchro = new SynchroController(activity, type);
        InventoryTemplate template = synchro.getSession();
        SyncTask task;
        if (type == TransferType.EXPORT) {
            task = fast ? new FastExportTask(synchro, template.getTemplate(), factory)
                    : new ExportTask(synchro, template.getTemplate(), factory, name);
        } else {
            task = fast ? new FastImportTask(synchro, template.getTemplate(), template.getFieldGroup(), factory, name)
                    : new ImportTask(synchro, template.getTemplate(), template.getFieldGroup(), factory, name, true);
        }
        task.setOptions(delete, true, true);
        // execute(null) returns the task's Result to this thread, so the controller is closed only
        // after the transfer is done.
        SyncTask.Result result = task.execute(null);
        synchro.close();
        return result;
    }

    @Test
    public void xmlExportThenMergeImportUpdatesAndInserts() throws Exception {
        XmlItemSourceFactory xml = new XmlItemSourceFactory(new File(tmp.getRoot(), "data.xml"));
        // Exports both items first, so the file still holds Apple for A and a row for B after the
        // store is changed below.
        assertEquals(0, run(TransferType.EXPORT, false, xml, null, false).getCode());
        save(activity, "A", "Changed", 1d, null);
        delete(activity, "B");

        SyncTask.Result result = run(TransferType.IMPORT, false, xml, null, false);
        assertEquals(result.toString(), 0, result.getCode());
        // Only the first three result arguments are compared; the import must then restore A's
        // description and B's row.
        assertArrayEquals(new Object[] { 0, 1, 1 }, Arrays.copyOf(result.getArgs(), 3));
        assertEquals("Apple", description(activity, "A"));
        assertEquals("Pear", description(activity, "B"));
    }

    @Test
    public void fileErrorsGiveTheirCodes() throws Exception {
        File csv = new File(tmp.getRoot(), "bad.csv");
        CsvProviderFactory factory = new CsvProviderFactory(csv, ';', "Noname");
        assertEquals(0, run(TransferType.EXPORT, false, factory, null, false).getCode());
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // data row 2 (item B) with a quantity that is no number
        Files.write(csv.toPath(), String.join("\n", lines.get(0), lines.get(1), lines.get(2).replace("\"2\"", "\"twelve\"")).getBytes(StandardCharsets.UTF_8));
        SyncTask.Result result = run(TransferType.IMPORT, false, factory, null, false);
        assertEquals(result.toString(), SyncTask.Result.ITEM_VALUE_ERROR, result.getCode());
        // The arguments are the column, the data row counted from 1 below the header, and the raw
        // text: Quantity, 2, twelve for item B.
        assertArrayEquals(new Object[] { "Quantity", 2, "twelve" }, result.getArgs());

        // a line with two fields more than the header
        Files.write(csv.toPath(), (lines.get(0) + "\n" + lines.get(0) + ";\"x\";\"y\"\n").getBytes(StandardCharsets.UTF_8));
        result = run(TransferType.IMPORT, false, factory, null, false);
        assertEquals(result.toString(), SyncTask.Result.PARSE_ERROR, result.getCode());
        assertEquals(2, result.getArgs()[1]);

        File xml = tmp.newFile("bad.xml");
        Files.write(xml.toPath(), "<stock/>".getBytes(StandardCharsets.UTF_8));
        // A FastImportTask reads a stock root element with no children; the error's first argument
        // names that node.
        result = run(TransferType.IMPORT, true, new XmlItemSourceFactory(xml), null, false);
        assertEquals(result.toString(), SyncTask.Result.XML_NODE_ERROR, result.getCode());
        assertEquals("stock", result.getArgs()[0]);
        // the replace import that could not read its file keeps the local items
        assertEquals(2, count(activity));

        // and so does one whose file has no key column, its header renamed
        Files.write(csv.toPath(), String.join("\n", lines.get(0).replaceFirst("^\"[^\"]*\"", "\"Code\""), lines.get(1), lines.get(2)).getBytes(StandardCharsets.UTF_8));
        // The regex renames only the first quoted header field, the key column, to Code; the fast
        // import fails with ITEM_FIELD_ERROR and both stored items stay.
        result = run(TransferType.IMPORT, true, factory, null, false);
        assertEquals(result.toString(), SyncTask.Result.ITEM_FIELD_ERROR, result.getCode());
        assertEquals(2, count(activity));
    }

    @Test
    public void boundsImportFromAFileWithItsColumnsInAnotherOrder() throws Exception {
        File csv = new File(tmp.getRoot(), "order.csv");
        // The file lists Quantity, the minimum and maximum columns and then Description, so
        // Description is last instead of following the key.
        Files.write(csv.toPath(), ("\"Barcode / Item-ID\";\"Quantity\";\"_MIN-Quantity\";\"_MAX-Quantity\";\"Description\"\n"
                + "\"A\";\"1\";\"6\";\"8\";\"Apple\"\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(0, run(TransferType.IMPORT, false, new CsvProviderFactory(csv, ';', "Noname"), null, false).getCode());
        File out = new File(tmp.getRoot(), "out.csv");
        assertEquals(0, run(TransferType.EXPORT, false, new CsvProviderFactory(out, ';', "Noname"), null, false).getCode());
        String exported = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8).get(1);
        // The re-exported row must carry 1, 6 and 8 together, so each imported value reached its
        // own column although the file's order differed.
        assertTrue(exported, exported.contains("\"1\";\"6\";\"8\""));
    }

    @Test
    public void cancelBeforeStartGivesCancelled() throws Exception {
        SynchroController synchro = new SynchroController(activity, TransferType.EXPORT);
        SyncTask task = new ExportTask(synchro, synchro.getSession().getTemplate(),
                new CsvProviderFactory(new File(tmp.getRoot(), "c.csv"), ';', "Noname"), null);
        // Cancelling before execute is enough for execute to return SYNC_CANCELLED.
        task.cancel();
        assertEquals(SyncTask.Result.SYNC_CANCELLED, task.execute(null).getCode());
        synchro.close();
    }

    @Test
    public void sheetsOverwriteExportRewritesTheTab() throws Exception {
        sheets = new LoopbackSheetsServer();
        // start() returns the server's root URL; the system property points GoogleSheetsProvider
        // at it until tearDown.
        System.setProperty(GoogleSheetsProvider.ROOT_URL_PROPERTY, sheets.start());
        String name = InventoryTemplate.getInstance(activity).getName();
        // the first overwrite export creates the spreadsheet with the rows; empty fields are blank cells
        assertEquals(0, run(TransferType.EXPORT, true, new GoogleDocsFactory("token", "Inventory"), null, false).getCode());
        List<List<Object>> rows = sheets.findTab("Inventory", name).rows;
        // Three rows: the header, then A and B.
        assertEquals(3, rows.size());
        // A's first six cells are key, description and quantity, then three blank cells for its
        // empty fields.
        assertEquals(Arrays.asList("A", "Apple", "1", "", "", ""), rows.get(1).subList(0, 6));

        delete(activity, "B");
        save(activity, "C", "Plum", 3d, null);
        SyncTask.Result result = run(TransferType.EXPORT, true, new GoogleDocsFactory("token", "Inventory"), null, false);
        assertEquals(result.toString(), 0, result.getCode());
        // the overwrite export rewrites the tab named after the local template
        LoopbackSheetsServer.Tab tab = sheets.findTab("Inventory", name);
        List<Object> keys = new ArrayList<Object>();
        for (List<Object> row : tab.rows) {
            keys.add(row.get(0));
        }
        // Collects column 0 of every row; after B is deleted and C added, the tab must hold only
        // the header key, A and C, so B's old row is not left behind.
        assertEquals(tab.rows.toString(), Arrays.asList(tab.rows.get(0).get(0), "A", "C"), keys);
    }

    @Test
    public void sheetsExportUpdatesATabWithoutTheMaxColumn() throws Exception {
        sheets = new LoopbackSheetsServer();
        System.setProperty(GoogleSheetsProvider.ROOT_URL_PROPERTY, sheets.start());
        String name = InventoryTemplate.getInstance(activity).getName();
        // A normal export into the tab named after the template creates that tab on the server.
        assertEquals(0, run(TransferType.EXPORT, false, new GoogleDocsFactory("token", "Inventory"), name, false).getCode());
        // the user drops the _MAX-Quantity column from the sheet, keeping the minimum
        LoopbackSheetsServer.Tab tab = sheets.findTab("Inventory", name);
        // Removing the _MAX-Quantity cell from every row, header included, changes the server's
        // tab in place, as a user deleting that column would.
        int max = tab.rows.get(0).indexOf("_MAX-Quantity");
        for (List<Object> row : tab.rows) {
            row.remove(max);
        }
        save(activity, "A", "Changed", 1d, "fresh");

        SyncTask.Result result = run(TransferType.EXPORT, false, new GoogleDocsFactory("token", "Inventory"), name, false);
        assertEquals(result.toString(), 0, result.getCode());
        List<Object> header = tab.rows.get(0);
        List<Object> a = tab.rows.get(1);
        // Row A must be exactly as wide as the shortened header, so the export wrote no cell for
        // the dropped column; Note is found by header name because the columns shifted.
        assertEquals(header.size(), a.size());
        assertEquals(Arrays.asList("A", "Changed", "1"), a.subList(0, 3));
        assertEquals("fresh", a.get(header.indexOf("Note")));
    }

    @Test
    public void missingSpreadsheetIsReported() throws Exception {
        sheets = new LoopbackSheetsServer();
        System.setProperty(GoogleSheetsProvider.ROOT_URL_PROPERTY, sheets.start());
        // The fresh loopback server has no spreadsheet named Nowhere; the error arguments are the
        // spreadsheet and tab names, and both local items remain.
        SyncTask.Result result = run(TransferType.IMPORT, false, new GoogleDocsFactory("token", "Nowhere"), "Items", false);
        assertEquals(SyncTask.Result.EXT_NO_SPREADSHEET, result.getCode());
        assertArrayEquals(new Object[] { "Nowhere", "Items" }, result.getArgs());
        assertEquals(2, count(activity));
    }

    @Test
    public void csvTimestampWrittenDayFirstImports() throws Exception {
        File csv = new File(tmp.getRoot(), "dayfirst.csv");
        CsvProviderFactory factory = new CsvProviderFactory(csv, ';', "Noname");
        assertEquals(0, run(TransferType.EXPORT, false, factory, null, false).getCode());
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // item A's creation time as a spreadsheet program saves it: dd/MM/yyyy HH:mm:ss
        String a = lines.get(1).replaceFirst("\"[0-9-]+T[^\"]+\"", "\"31/12/2025 10:30:00\"");
        Files.write(csv.toPath(), String.join("\n", lines.get(0), a, lines.get(2)).getBytes(StandardCharsets.UTF_8));
        // Deleting A makes the import insert it again from the edited line.
        delete(activity, "A");

        SyncTask.Result result = run(TransferType.IMPORT, false, factory, null, false);
        assertEquals(result.toString(), 0, result.getCode());
        assertEquals("Apple", description(activity, "A"));
        File out = new File(tmp.getRoot(), "out.csv");
        assertEquals(0, run(TransferType.EXPORT, false, new CsvProviderFactory(out, ';', "Noname"), null, false).getCode());
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The new export must write the timestamp year first with a T separator, so the day-first
        // text was read as a date.
        assertTrue(text, text.contains("\"2025-12-31T10:30:00"));
    }
}
