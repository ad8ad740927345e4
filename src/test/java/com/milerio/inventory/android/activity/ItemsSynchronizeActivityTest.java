/*
 * Drives the import/export wizard under Robolectric as a user would, by clicking its type, source
 * and Next controls. It then drains the main looper until the transfer thread's non-progress
 * result dialog shows, and the tests check that dialog's message. setUp seeds a store activity
 * with two items whose descriptions hold quotes, a semicolon and a comma, so CSV round trips must
 * quote and escape. The tests cover a CSV export followed by a replacing import, and a result
 * delivered after the activity is recreated. They also cover a Sheets export run twice against a
 * loopback server, the prompt shown when no account is chosen, and an import that runs past the
 * limit the application reports.
 */
package com.milerio.inventory.android.activity;

import static com.milerio.inventory.sync.SyncTestSupport.count;
import static com.milerio.inventory.sync.SyncTestSupport.delete;
import static com.milerio.inventory.sync.SyncTestSupport.description;
import static com.milerio.inventory.sync.SyncTestSupport.freshStore;
import static com.milerio.inventory.sync.SyncTestSupport.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.milerio.gsheets.GoogleSheetsProvider;
import com.milerio.gsheets.stub.LoopbackSheetsServer;
import com.milerio.inventory.R;
import com.milerio.inventory.android.fragment.MessageBoxDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.PrintWriter;

/** The import/export wizard, driven page by page as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ItemsSynchronizeActivityTest {

    /**
     * TemporaryFolder gives each test its own directory, so exported files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Context the SyncTestSupport helpers use to read and write items; the wizard's transfers see
     * the same data, as the count and description checks after an import show.
     */
    private Activity store;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a new store holding just the two items saved next, which the later
        // "Inserted items: 2" checks depend on.
        store = freshStore();
        // Embedded double quotes, a semicolon and a value containing a line break must survive a
        // CSV round trip unchanged for the later exact-match assertion to pass.
        save(store, "A", "Apple \"red\"; sweet", 1d, "line1\nline2");
        // A null last value checks that an empty field is written and read back without shifting
        // columns.
        save(store, "B", "Pear, green", 2d, null);
    }

    /**
     * type and source are view ids of the wizard's radio choices; after clicking both and pressing
     * Next, the wizard stands on that source's settings page.
     */
    private ItemsSynchronizeActivity open(int type, int source) {
        ItemsSynchronizeActivity wizard = Robolectric.buildActivity(ItemsSynchronizeActivity.class).setup().get();
        wizard.findViewById(type).performClick();
        wizard.findViewById(source).performClick();
        next(wizard);
        return wizard;
    }

    /**
     * Idling after the click runs whatever the click posted, such as a page change or dialog,
     * before the caller inspects the screen.
     */
    private static void next(Activity wizard) {
        wizard.findViewById(R.id.synchronize_wizard_btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest dialog, the confirmation the wizard shows after
     * the last Next of an import or Sheets export.
     */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the transfer thread and returns the result dialog. */
    private static AlertDialog result() throws InterruptedException {
        // 600 rounds of 50 ms give the transfer thread about 30 seconds before the test fails with
        // "no result".
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded explicitly; only a
            // showing, non-progress alert counts as the result.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            // Sleeping lets the background transfer post its result, which the next idle() then
            // handles.
            Thread.sleep(50);
        }
        throw new AssertionError("no result");
    }

    /**
     * Reads the text from the platform's standard message view inside an AlertDialog.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void csvExportThenReplaceImportRestoresItems() throws Exception {
        // The "sub" folder does not exist yet, so file.exists() only holds if the export creates
        // missing parent folders.
        File file = new File(tmp.getRoot(), "sub/data.csv");
        ItemsSynchronizeActivity wizard = open(R.id.synchronize_type_export, R.id.synchronize_source_csv);
        ((EditText) wizard.findViewById(R.id.synchronize_csv_filename)).setText(file.getPath());
        next(wizard);
        String done = message(result());
        assertTrue(done, done.contains("Inserted items: 2"));
        assertTrue(file.exists());

        // A is changed, B deleted and C added, so the import has to overwrite, re-create and drop
        // rows to match the file.
        save(store, "A", "Changed", 1d, null);
        delete(store, "B");
        save(store, "C", "Plum", 3d, null);

        wizard = open(R.id.synchronize_type_import, R.id.synchronize_source_csv);
        ((EditText) wizard.findViewById(R.id.synchronize_csv_filename)).setText(file.getPath());
        next(wizard);
        ((CheckBox) wizard.findViewById(R.id.synchronize_options_override)).setChecked(true);
        next(wizard);
        answerYes();
        done = message(result());
        assertTrue(done, done.contains("Inserted items: 2"));
        assertEquals(2, count(store));
        // Exact descriptions show that quotes, semicolon and comma came back untouched.
        assertEquals("Apple \"red\"; sweet", description(store, "A"));
        assertEquals("Pear, green", description(store, "B"));
    }

    @Test
    public void resultReachesTheWizardRecreatedBeforeItArrives() throws Exception {
        File file = new File(tmp.getRoot(), "data.csv");
        // The controller is kept so the same wizard can be recreated while its export is in
        // flight.
        ActivityController<ItemsSynchronizeActivity> controller = Robolectric.buildActivity(ItemsSynchronizeActivity.class).setup();
        ItemsSynchronizeActivity wizard = controller.get();
        wizard.findViewById(R.id.synchronize_type_export).performClick();
        wizard.findViewById(R.id.synchronize_source_csv).performClick();
        next(wizard);
        ((EditText) wizard.findViewById(R.id.synchronize_csv_filename)).setText(file.getPath());
        // Next is clicked without idling, so the export starts but nothing it posts is handled
        // yet.
        wizard.findViewById(R.id.synchronize_wizard_btn_next).performClick();
        // Waits for a pending handler message with what 1, so the recreate lands after the
        // transfer thread has posted and before the main looper has handled the message.
        for (int i = 0; i < 600 && !wizard.handler.hasMessages(1); i++) {
            Thread.sleep(50);
        }
        controller.recreate(); // e.g. the device is turned as the export ends

        // The result dialog must be shown by the recreated instance, since the old one no longer
        // exists.
        AlertDialog done = result();
        assertTrue(message(done), message(done).contains("Inserted items: 2"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the result finishes the instance from controller.get(), not the stale wizard
        // reference.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void sheetsExportWithSignInUpdatesInPlaceAndKeepsUnmatchedRows() throws Exception {
        LoopbackSheetsServer sheets = new LoopbackSheetsServer();
        // The system property points GoogleSheetsProvider at the loopback server; the finally
        // block clears it so later tests do not inherit it.
        System.setProperty(GoogleSheetsProvider.ROOT_URL_PROPERTY, sheets.start());
        try {
            // A Google-type account is registered in the shadow AccountManager so the chooser's
            // answer can be resolved to a real account.
            shadowOf(AccountManager.get(store)).addAccount(new Account("user@example.com", "com.google"));
            // Run 0 writes both items into a new sheet; run 1, after A changes and B is deleted
            // locally, must update A in place.
            for (int run = 0; run < 2; run++) {
                ItemsSynchronizeActivity wizard = open(R.id.synchronize_type_export, R.id.synchronize_source_gdoc);
                wizard.findViewById(R.id.synchronize_gdoc_account).findViewById(
                        com.milerio.android.auth.AuthResources.ViewIds.edit_account_button).performClick();
                // The account button starts a chooser for a result, and the test answers it with
                // the account name as the chooser would.
                Intent chooser = shadowOf(wizard).getNextStartedActivityForResult().intent;
                shadowOf(wizard).receiveResult(chooser, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
                next(wizard);
                // The options page fills in asynchronously, so the loop polls up to 100 times 20
                // ms for the update checkbox to appear before pressing Next.
                for (int i = 0; i < 100 && !((CheckBox) wizard.findViewById(R.id.synchronize_options_update)).isShown(); i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                next(wizard); // default options: update and insert, no delete
                answerYes();
                String done = message(result());
                // Run 1 reports one update and no insert because only A still exists locally and
                // the default options do not delete.
                assertTrue(done, done.contains(run == 0 ? "Inserted items: 2" : "Updated items: 1"));
                if (run == 0) {
                    save(store, "A", "Changed", 1d, null);
                    delete(store, "B");
                }
            }
            LoopbackSheetsServer.Tab tab = sheets.findTab("Inventory", "Items");
            assertNotNull(tab);
            // Three rows: the first row, A now reading "Changed", and B, which stays because
            // delete was off.
            assertEquals(3, tab.rows.size());
            // empty cells keep their columns
            assertEquals(tab.rows.get(0).size(), tab.rows.get(1).size());
            assertEquals("Changed", tab.rows.get(1).get(1));
            assertEquals("B", tab.rows.get(2).get(0));
        } finally {
            // The server is stopped and the property cleared even when an assertion above fails.
            sheets.stop();
            System.clearProperty(GoogleSheetsProvider.ROOT_URL_PROPERTY);
        }
    }

    @Test
    public void sheetsPageWithoutAnAccountAsksForOne() {
        // With no account chosen, Next on the Sheets page only raises the message asking for the
        // missing fields.
        ItemsSynchronizeActivity wizard = open(R.id.synchronize_type_export, R.id.synchronize_source_gdoc);
        next(wizard);
        assertEquals(wizard.getString(R.string.synchronize_dlg_msg_gdoc_fields), message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void importPastTheDemoLimitShowsTheLimitDialog() throws Exception {
        // The file holds a header line and 101 items, more than the limit read back below, so the
        // import must stop partway.
        File file = tmp.newFile("many.csv");
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            out.println("\"Barcode / Item-ID\";\"Description\"");
            for (int i = 0; i < 101; i++) {
                out.println("\"K" + i + "\";\"Item " + i + "\"");
            }
        }
        ItemsSynchronizeActivity wizard = open(R.id.synchronize_type_import, R.id.synchronize_source_csv);
        ((EditText) wizard.findViewById(R.id.synchronize_csv_filename)).setText(file.getPath());
        next(wizard);
        ((CheckBox) wizard.findViewById(R.id.synchronize_options_override)).setChecked(true);
        next(wizard);
        answerYes();
        AlertDialog dialog = result();
        // The limit comes from the application's keyPart2; the message embeds it and the store
        // ends with exactly that many items, so the import keeps what fit rather than discarding
        // all.
        int limit = ((com.milerio.inventory.android.ApplicationInventory) wizard.getApplication()).keyPart2();
        assertEquals(wizard.getString(MessageBoxDialog.getItemLimitMessage(wizard), limit), message(dialog));
        // The result dialog offers an extra neutral button alongside the message.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        assertEquals(limit, count(store));
    }
}
