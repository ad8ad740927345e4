/*
 * Runs a multi-page wizard that collects the settings for a synchronization and returns them to
 * the caller. The activity is itself the SyncSettings object: its getters read the current widget
 * state, and that state is wrapped in a ParcelableSyncSettings both for saving instance state and
 * for the OK result. Pages 0–4 are the type, CSV, XML, Google spreadsheet and options pages, and
 * the current page index selects which check validatePage runs. Next and Back go through navigate,
 * which may first request an auth token from the base class and resume in onToken. The wizard
 * finishes when Next is accepted on confirmPage.
 */
package com.milerio.inventory.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.milerio.android.auth.widget.FormEditAccount;
import com.milerio.android.google.auth.AbstractAuthActivity;
import com.milerio.android.google.auth.GoogleAccountAuth;
import com.milerio.android.terms.ActionBarHelper;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.sync.ParcelableSyncSettings;
import com.milerio.inventory.android.sync.SyncSettings;

import java.io.File;

public class SynchronizeWizard extends AbstractAuthActivity implements DialogInterface.OnClickListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SyncSettings {

	/**
	 * Computed once when the class loads; restoreState creates this directory if it is missing,
	 * and both default file paths live in it.
	 */
	public final static String inventoryDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Inventory";

	private ViewFlipper wizardFlipper = null;
	private TextView optionsDescr;

	private CheckBox overrideCheck;
	private TextView overrideTip;
	private CheckBox deleteCheck;
	private TextView deleteTip;
	private CheckBox insertCheck;
	private TextView insertTip;
	private CheckBox updateCheck;
	private TextView updateTip;

	protected String authToken;
	private EditText spreadsheetEdit;
	private EditText worksheetEdit;
	private FormEditAccount account;

	private EditText csvFileEdit;
	private Spinner csvFormatSpinner;
	private EditText xmlFileEdit;

	private Button nextButton;
	private Button backButton;

	/**
	 * confirmPage is the last page before finishing, set by updateOptionLabels: 4 for imports and
	 * Google exports, otherwise 1 or 2 for CSV or XML exports.
	 */
	private int currentPage, confirmPage;
	/**
	 * Also set only by updateOptionLabels, so it reflects the Import radio as of the last Next
	 * press on page 0 or the last restore.
	 */
	private boolean importMode;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(R.layout.synchronize_wizard);
		this.wizardFlipper = (ViewFlipper) findViewById(R.id.wizard_flipper);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// The inflation order fixes the page indices used throughout: 0 type, 1 CSV, 2 XML, 3
		// Google spreadsheet, 4 options, then the confirm layout.
		inflatePage(inflater, R.layout.synchronize_type);

		inflatePage(inflater, R.layout.synchronize_csv);
		inflatePage(inflater, R.layout.synchronize_xml);
		inflatePage(inflater, R.layout.synchronize_gdoc);
		inflatePage(inflater, R.layout.synchronize_options);
		inflatePage(inflater, R.layout.synchronize_confirm);

		((RadioButton) super.findViewById(R.id.synchronize_type_import)).setOnCheckedChangeListener(this);
		((RadioButton) super.findViewById(R.id.synchronize_type_export)).setOnCheckedChangeListener(this);

		optionsDescr = (TextView) super.findViewById(R.id.synchronize_options_descr);

		overrideTip = (TextView) super.findViewById(R.id.synchronize_options_override_tip);
		overrideCheck = (CheckBox) super.findViewById(R.id.synchronize_options_override);
		// Checking before the listener is attached means the three option boxes keep their default
		// enabled state until restoreState syncs them.
		overrideCheck.setChecked(true);
		overrideCheck.setOnCheckedChangeListener(this);

		deleteTip = (TextView) super.findViewById(R.id.synchronize_options_delete_tip);
		deleteCheck = (CheckBox) super.findViewById(R.id.synchronize_options_delete);

		insertTip = (TextView) super.findViewById(R.id.synchronize_options_insert_tip);
		insertCheck = (CheckBox) super.findViewById(R.id.synchronize_options_insert);

		updateTip = (TextView) super.findViewById(R.id.synchronize_options_update_tip);
		updateCheck = (CheckBox) super.findViewById(R.id.synchronize_options_update);

		account = (FormEditAccount) super.findViewById(R.id.synchronize_gdoc_account);

		spreadsheetEdit = (EditText) super.findViewById(R.id.synchronize_gdoc_spreadsheet);
		worksheetEdit = (EditText) super.findViewById(R.id.synchronize_gdoc_worksheet);
		account.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickAccount();
			}
		});

		csvFileEdit = (EditText) super.findViewById(R.id.synchronize_csv_filename);
		csvFormatSpinner = (Spinner) super.findViewById(R.id.synchronize_csv_format);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.synchronize_csv_format_items,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		csvFormatSpinner.setAdapter(adapter);

		xmlFileEdit = (EditText) super.findViewById(R.id.synchronize_xml_filename);

		nextButton = (Button) findViewById(R.id.synchronize_wizard_btn_next);
		nextButton.setOnClickListener(new ButtonListener(false));
		backButton = (Button) findViewById(R.id.synchronize_wizard_btn_back);
		backButton.setOnClickListener(new ButtonListener(true));

		// Must run after every field above is bound, because restoreState writes into those
		// widgets and recomputes confirmPage.
		restoreState(savedState);
		showPage(currentPage);

		ActionBarHelper.enableHomeUp(this);

		// Prevent display turn off
		super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		this.restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("page", this.currentPage);
		savedInstanceState.putParcelable("synchronizeInfo", new ParcelableSyncSettings(this));
	}

	/**
	 * Fills the widgets from the saved bundle, or, on a fresh start, from the inventory's stored
	 * settings at page 0. The radio buttons are set first, because checking them fires
	 * onCheckedChanged, which resets the option boxes. The saved override, delete, insert and
	 * update values are then applied over that reset.
	 */
	private boolean restoreState(Bundle savedState) {

		ApplicationInventory app = (ApplicationInventory) super.getApplication();

		boolean restore = savedState != null;
		SyncSettings syncSettings = null;
		if (restore) {
			currentPage = savedState.getInt("page");
			syncSettings = (SyncSettings) savedState.getParcelable("synchronizeInfo");
		} else {
			currentPage = 0;
		}

		if (syncSettings == null) {
			// A bundle without the parcelable also falls back to the stored inventory settings.
			syncSettings = app.getInventory().getViewStyle();
		}

		((RadioButton) super.findViewById(syncSettings.getSyncType().isExport() ? R.id.synchronize_type_export
				: R.id.synchronize_type_import)).setChecked(true);

		int sourceId;
		switch (syncSettings.getSyncSource()) {
		case CSV:
			sourceId = R.id.synchronize_source_csv;
			break;
		case XML:
			sourceId = R.id.synchronize_source_xml;
			break;
		// Any source other than CSV or XML, including GDOC, selects the Google spreadsheet radio.
		default:
			sourceId = R.id.synchronize_source_gdoc;
			break;
		}
		((RadioButton) super.findViewById(sourceId)).setChecked(true);

		File inventoryDirectory = new File(inventoryDir);
		if (!inventoryDirectory.exists()) {
			inventoryDirectory.mkdirs();
		}

		// When the application serial is 'D', g4s is true and the spreadsheet and worksheet names
		// cannot be edited.
		boolean g4s = app.getSerial() == 'D';
		this.spreadsheetEdit.setEnabled(!g4s);
		this.worksheetEdit.setEnabled(!g4s);

		this.overrideCheck.setChecked(syncSettings.getSyncType().isFast());
		// setChecked fires the listener only when the state changes, so this explicit call makes
		// the three option boxes' enabled state agree with the override box in every case.
		onCheckedChanged(this.overrideCheck, this.overrideCheck.isChecked());
		this.deleteCheck.setChecked(syncSettings.isSyncDelete());
		this.insertCheck.setChecked(syncSettings.isSyncInsert());
		this.updateCheck.setChecked(syncSettings.isSyncUpdate());

		String user = syncSettings.getGDocUser();
		// With no stored user, the account email found on the device is used; if none is found,
		// the field keeps its current text.
		if (user == null || user.isEmpty()) {
			user = GoogleAccountAuth.findAccountEmail((Context) this);
		}
		if (user != null && !user.isEmpty()) {
			this.account.setText(user);
		}
		this.authToken = syncSettings.getGDocToken();

		setTextOrDefault(spreadsheetEdit, syncSettings.getGDocName(), R.string.synchronize_gdoc_spreadsheet_default);
		setTextOrDefault(worksheetEdit, syncSettings.getGDocWorksheet(), R.string.synchronize_gdoc_worksheet_default);

		setTextOrDefault(csvFileEdit, syncSettings.getCsvFile(), defaultFilePath(false));
		// The separator is mapped to the spinner position that getCsvSeparator maps back, so the
		// value survives a save and restore.
		csvFormatSpinner.setSelection(getCsvFormatIndex(syncSettings));

		setTextOrDefault(xmlFileEdit, syncSettings.getXmlFile(), defaultFilePath(true));

		updateOptionLabels();

		return restore;
	}

	/**
	 * The override box is the only option box with this listener, so the else branch runs for the
	 * Import and Export radios. Each radio change fires the listener twice, once for the unchecked
	 * radio and once for the checked one. Both resets set override off, delete off, insert on and
	 * update on, and setting override off re-enters here to enable the three other boxes.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (button == this.overrideCheck) {
			this.deleteCheck.setEnabled(!checked);
			this.insertCheck.setEnabled(!checked);
			this.updateCheck.setEnabled(!checked);

		} else {
			this.overrideCheck.setChecked(false);
			this.deleteCheck.setChecked(false);
			this.insertCheck.setChecked(true);
			this.updateCheck.setChecked(true);
		}
	}

	/**
	 * Add the new page to the bottom of the list.
	 * 
	 * @return the inflated view
	 */
	private View inflatePage(LayoutInflater inflater, int resource) {
		// Passing the flipper as parent with attach false keeps the layout's parameters, and
		// addView appends the page at the next index.
		View page = inflater.inflate(resource, this.wizardFlipper, false);
		this.wizardFlipper.addView(page);
		return page;
	}

	/**
	 * Show a child of the page view flipper and update the back/next button states.
	 * 
	 * @param number
	 *            the page number, first is 0
	 */
	private void showPage(int number) {

		// On confirmPage the Next button reads Import or Export, depending on the mode.
		this.backButton.setEnabled(number != 0);
		int nextTitle = R.string.synchronize_wizard_btn_next;
		if (number == confirmPage) {
			nextTitle = this.importMode ? R.string.synchronize_confirm_btn_import : R.string.synchronize_confirm_btn_export;
		}
		this.nextButton.setText(nextTitle);
		this.wizardFlipper.setDisplayedChild(number);
		this.currentPage = number;
	}

	/**
	 * Compute the next page index.
	 * 
	 * <ul>
	 * <li>0 Sync Type --> 1/2/3 Data source</li>
	 * <li>any other page --> the confirm page</li>
	 * </ul>
	 * 
	 * @return the page to go to
	 */
	private int computeNextPage() {
		// From page 0 the next page is the source index; for example, CSV gives 1. Every later
		// page goes to confirmPage, which for a CSV export is the current page itself, and
		// navigate treats that as finishing.
		if (this.currentPage == 0) {
			return getSelectedSource();
		} else {
			return this.confirmPage;
		}
	}

	/**
	 * Compute the previous page.
	 * 
	 * <ul>
	 * <li>4 Options --> 1/2/3 Data source</li>
	 * <li>any other page --> 0 Sync Type</li>
	 * </ul>
	 * 
	 * @return the page to go to
	 */
	private int computePreviousPage() {
		// Only the options page returns to its source page; every source page returns to the type
		// page.
		if (this.currentPage == 4) {
			return getSelectedSource();
		} else {
			return 0;
		}
	}

	/**
	 * Called when Next is pressed on page 0 and from restoreState; it decides importMode and
	 * confirmPage from the radios. For example, Export with XML gives importMode false and
	 * confirmPage 2, and the options page is skipped.
	 */
	private void updateOptionLabels() {
		if (((RadioButton) super.findViewById(R.id.synchronize_type_import)).isChecked()) {
			this.importMode = true;
			this.optionsDescr.setText(R.string.synchronize_options_descr_import);

			this.overrideCheck.setText(R.string.synchronize_options_override_import);
			this.overrideTip.setText(R.string.synchronize_options_override_import_tip);

			this.deleteCheck.setText(R.string.synchronize_options_delete_import);
			this.insertCheck.setText(R.string.synchronize_options_insert_import);
			this.updateCheck.setText(R.string.synchronize_options_update_import);

			this.deleteTip.setText(R.string.synchronize_options_delete_import_tip);
			this.insertTip.setText(R.string.synchronize_options_insert_import_tip);
			this.updateTip.setText(R.string.synchronize_options_update_import_tip);

			this.confirmPage = 4;
		} else {
			this.importMode = false;
			this.confirmPage = getSelectedSource();

			switch (this.confirmPage) {
			case 1: /* CSV */
			case 2: /* XML */
				// The options page is not shown for file exports; this enables the delete, insert
				// and update boxes, although the getters report true for all three for non-Google
				// sources.
				onCheckedChanged(this.overrideCheck, false);
				break;
			case 3: /* GDOC */
				this.optionsDescr.setText(R.string.synchronize_options_descr_export);

				this.overrideCheck.setText(R.string.synchronize_options_override_export);
				this.overrideTip.setText(R.string.synchronize_options_override_export_tip);

				this.deleteCheck.setText(R.string.synchronize_options_delete_export);
				this.insertCheck.setText(R.string.synchronize_options_insert_export);
				this.updateCheck.setText(R.string.synchronize_options_update_export);

				this.deleteTip.setText(R.string.synchronize_options_delete_export_tip);
				this.insertTip.setText(R.string.synchronize_options_insert_export_tip);
				this.updateTip.setText(R.string.synchronize_options_update_export_tip);

				this.confirmPage = 4;
				break;
			}
		}
	}

	/**
	 * Validate a page if the next button is pressed.
	 * 
	 * <ul>
	 * <li>Page 0: Update the option labels for the selected sync type.</li>
	 * <li>Page 1: Check file name editor for CSV page.</li>
	 * <li>Page 2: Check file name editor for XML page.</li>
	 * <li>Page 3: Check account, spreadsheet and worksheet name editors for GDOC sync.</li>
	 * <li>Page 4: Check selection for override option.</li>
	 * <li>Other pages: Nothing to check.</li>
	 * </ul>
	 * 
	 * @param page
	 *            number
	 * @return true if page is valid, otherwise false (show a error message box)
	 */
	private boolean validatePage(int page) {

		// A false return keeps the wizard on the page; dialog 5 can still advance it when the user
		// answers Yes.
		switch (page) {

		case 0: /* Synchronize type page */
			updateOptionLabels();
			return true;

		case 1: /* CSV page */
			return validateFile(this.csvFileEdit, false);

		case 2: /* XML page */
			return validateFile(this.xmlFileEdit, true);

		case 3: /* GDOC page */
			return validateGdocFields();

		case 4: /* Options page */
			// For CSV and XML sources isSyncDelete and isSyncUpdate always return true, so an
			// import from a file always asks for confirmation here. For a Google source, the
			// question appears when delete or update is ticked. Yes on that dialog calls
			// navigate(false) directly.
			if (this.isSyncDelete() || this.isSyncUpdate()) {
				int msgId = this.importMode ? R.string.synchronize_dlg_msg_override_local_data
						: R.string.synchronize_dlg_msg_override_external_data;
				showDialog(5, getString(msgId));
				return false;
			} else if (getSyncType().isFast() || this.isSyncDelete() || this.isSyncInsert() || this.isSyncUpdate()) {
				return true;
			} else {
				showDialog(4, getString(R.string.synchronize_dlg_msg_invalid_options));
				return false;
			}

		default:
			return true;

		}
	}

	/**
	 * The result is inventoryDir plus "/data.xml" or "/data.csv".
	 */
	private String defaultFilePath(boolean xml) {
		return inventoryDir + (xml ? "/data.xml" : "/data.csv");
	}

	/**
	 * An empty name is replaced by the default path and rejected, so the next press of Next checks
	 * that default. On export, an existing file asks before overwriting, and a missing parent
	 * directory is created. On import, the file must already exist.
	 */
	private boolean validateFile(EditText edit, boolean xml) {
		if (edit.getText().length() == 0) {
			edit.setText(defaultFilePath(xml));
			showDialog(4, getString(R.string.synchronize_dlg_msg_file_not_found, ""));
			return false;
		}
		File file = new File(edit.getText().toString());
		if (!this.importMode) {
			if (file.exists()) {
				// Answering Yes calls navigate(false) without rerunning this check, so the
				// existing file is accepted.
				showDialog(5, getString(R.string.synchronize_dlg_msg_file_exist, file.getAbsolutePath()));
				return false;
			} else {
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					if (!parent.mkdirs()) {
						showDialog(4, getString(R.string.synchronize_dlg_msg_subdirs_error, file.getParent()));
						return false;
					}
				}
			}
		} else {
			if (!file.exists()) {
				showDialog(4, getString(R.string.synchronize_dlg_msg_file_not_found, file.getAbsolutePath()));
				return false;
			}
		}
		return true;
	}

	private boolean validateGdocFields() {
		// All three values come from the editors as strings, so they are checked for emptiness
		// only.
		if (getGDocUser().isEmpty() || getGDocName().isEmpty() || getGDocWorksheet().isEmpty()) {
			showDialog(4, getString(R.string.synchronize_dlg_msg_gdoc_fields));
			return false;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// The Up button returns to the item list as a fresh top activity and gives the wizard
			// no result.
			ActionBarHelper.startActivityClearTop(this, ItemsListActivity.class);
			break;

		default:
			return false;
		}
		return true;
	}

	/**
	 * Id 5 builds a Yes/No dialog whose Yes goes to this activity's DialogInterface listener. Id 4
	 * builds an OK-only message. Any other id shows nothing and returns false.
	 */
	private boolean showDialog(int id, String message) {
		AlertDialog dialog;
		switch (id) {

		case 5:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.synchronize_dlg_title).setMessage(message).setPositiveButton(R.string.commons_button_yes, this)
					.setNeutralButton(R.string.commons_button_no, null).setCancelable(false).create();
			dialog.show();
			return true;

		case 4:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.synchronize_dlg_title)
					.setMessage(message).setNeutralButton(R.string.commons_button_ok, null).setCancelable(false).create();

			dialog.show();
			return true;

		default:
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		// Opens the address from the google_security_url string resource in a viewer activity.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.google_security_url)));
		startActivity(intent);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Used only as the Yes handler of dialog 5, where the user has confirmed the page, so
		// validation is skipped and the wizard advances.
		navigate(false);
	}

	private class ButtonListener implements View.OnClickListener {
		private boolean back;

		public ButtonListener(boolean back) {
			this.back = back;
		}

		@Override
		public void onClick(View view) {
			// Back never validates; Next moves on only when the current page passes validatePage.
			if (back || validatePage(currentPage)) {
				navigate(back);
			}
		}
	}

	/**
	 * The Google radio is checked first. The page numbers returned match the inflation order, and
	 * 0 means that no source radio is checked.
	 */
	private int getSelectedSource() {

		if (((RadioButton) super.findViewById(R.id.synchronize_source_gdoc)).isChecked()) {
			return 3;
		} else if (((RadioButton) super.findViewById(R.id.synchronize_source_csv)).isChecked()) {
			return 1;
		} else if (((RadioButton) super.findViewById(R.id.synchronize_source_xml)).isChecked()) {
			return 2;
		}
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware Back key cancels the wizard on page 0. On other pages it only flips to the
		// previous page, so unlike navigate it keeps the current auth token.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (this.currentPage == 0) {
				finishWizard(false);
			} else {
				showPage(computePreviousPage());
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void finishWizard(boolean ok) {
		// Only a successful finish carries the settings in the result; a cancel returns
		// RESULT_CANCELED with no data.
		Intent intent = ok ? new Intent() : null;
		if (null != intent) {
			intent.putExtra("synchronizeInfo", new ParcelableSyncSettings(this));
		}
		super.setResult(intent != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		super.finish();
	}

	private void setTextOrDefault(TextView view, String text, int defaultId) {
		setTextOrDefault(view, text, getString(defaultId));
	}

	private void setTextOrDefault(TextView view, String text, String defaultText) {
		view.setText(text == null || text.length() == 0 ? defaultText : text);
	}

	private int getCsvFormatIndex(SyncSettings syncSettings) {
		switch (syncSettings.getCsvSeparator()) {
		case ',':
			return 1;
		case '\t':
			return 2;
		default:
			return 0;
		}
	}

	@Override
	public SyncType getSyncType() {
		if (this.overrideCheck.isChecked()) {
			// The override box selects the FAST variant of the import or export type.
			return this.importMode ? SyncType.IMPORT_FAST : SyncType.EXPORT_FAST;
		} else {
			return this.importMode ? SyncType.IMPORT : SyncType.EXPORT;
		}
	}

	@Override
	public SyncSource getSyncSource() {
		switch (getSelectedSource()) {
		case 1: /* CSV */
			return SyncSource.CSV;
		case 2: /* XML */
			return SyncSource.XML;
		case 3: /* GDOC */
			return SyncSource.GDOC;
		default:
			// Returns null when no source radio is checked.
			return null;
		}
	}

	@Override
	public String getXmlFile() {
		return this.xmlFileEdit.getText().toString();
	}

	@Override
	public String getCsvFile() {
		return this.csvFileEdit.getText().toString();
	}

	@Override
	public char getCsvSeparator() {
		// Spinner positions 1 and 2 give a comma and a tab; position 0 or any other value gives a
		// semicolon.
		switch (this.csvFormatSpinner.getSelectedItemPosition()) {
		case 1:
			return ',';
		case 2:
			return '\t';
		default:
			return ';';
		}
	}

	@Override
	public String getGDocUser() {
		return this.account.getText().toString();
	}

	@Override
	public String getGDocToken() {
		// An empty token is reported as null, so navigate's null test covers both cases.
		return this.authToken == null || this.authToken.isEmpty() ? null : this.authToken;
	}

	@Override
	public String getGDocName() {
		return this.spreadsheetEdit.getText().toString();
	}

	@Override
	public String getGDocWorksheet() {
		return this.worksheetEdit.getText().toString();
	}

	@Override
	public boolean isSyncDelete() {
		// For CSV and XML sources this is always true, whatever the box shows; the same rule holds
		// for insert and update below.
		return !isGdocSource(getSelectedSource()) ? true : this.deleteCheck.isChecked();
	}

	@Override
	public boolean isSyncInsert() {
		return !isGdocSource(getSelectedSource()) ? true : this.insertCheck.isChecked();
	}

	@Override
	public boolean isSyncUpdate() {
		return !isGdocSource(getSelectedSource()) ? true : this.updateCheck.isChecked();
	}

	/**
	 * Leaving for the Google page with Back, or landing on it with Next, clears the token, so a
	 * new one is requested before the wizard passes that page. For a Google source, Next with no
	 * token requests one when heading to or sitting on confirmPage, and onToken calls this method
	 * again. With a token, Next on confirmPage finishes. For example, a Google import goes 0, 3,
	 * token request, 4, then finish once the dialog is confirmed.
	 */
	private void navigate(boolean back) {
		int nextPage = back ? computePreviousPage() : computeNextPage();
		if (getSelectedSource() == 3 && nextPage == 3) {
			// reset the token to request a new one
			this.authToken = null;
		}

		if (back) {
			showPage(nextPage);
		} else if (getSelectedSource() == 3 && getGDocToken() == null && (nextPage == confirmPage || currentPage == confirmPage)) {
			requestToken();
		} else if (this.currentPage == this.confirmPage) {
			finishWizard(true);
		} else {
			showPage(nextPage);
		}
	}

	@Override
	public String getAccountName() {
		return getGDocUser();
	}

	@Override
	public void setAccountName(String accountName) {
		// A token held for the previous account is dropped, so navigate asks for a new one for the
		// new account.
		this.authToken = null;
		this.account.setText(accountName);
	}

	@Override
	public void onError(String message) {
		super.onError(message);
		this.authToken = null;
		// With the token cleared, the next press of Next on the Google page or the options page
		// requests a token again.
		showDialog(4, message);
	}

	@Override
	public void onToken(String token) {
		super.onToken(token);
		// Repeats the pending Next step, which now has a token and continues to the options page
		// or finishes.
		this.authToken = token;
		navigate(false);
	}

	private boolean isGdocSource(int selectedSource) {
		return selectedSource == 3;
	}

	@Override
	public String getScope() {
		// The OAuth2 scope string used for the token request, covering Drive and Sheets access.
		return "oauth2:https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/spreadsheets";
	}
}
