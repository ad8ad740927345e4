package com.milerio.inventory.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.activity.FullVersionClickListener;
import com.milerio.android.activity.SimpleDialogPreference;
import com.milerio.android.preference.DefaultedPreferences;
import com.milerio.android.terms.ActionBarHelper;
import com.milerio.android.terms.NetworkUtils;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.InventoryPreferences;
import com.milerio.inventory.android.BeepPlayer;
import com.milerio.inventory.android.fragment.MessageBoxDialog;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.stdio.android.preference.DeviceConfigPreference;
import com.milerio.stdio.android.preference.DeviceStore;
import com.milerio.stdio.android.preference.StdIoPreferenceHelper;
import com.milerio.stdio.android.preference.StdIoPreferences;
import com.milerio.stdio.connection.DataSourceType;
import com.milerio.stdio.device.DeviceSettings;
import com.milerio.zxing.client.android.BarcodeScanner;

import java.util.Set;

/**
 * Activity to edit the preferences of the Inventory application.
 */
public class PreferencesActivity extends CommonPreferences implements Preference.OnPreferenceChangeListener,
        SimpleDialogPreference.OnDialogClickListener {

    /**
     * Primary key of the default device configuration.
     */
    private static final String deviceConfigKey = StdIoPreferences.deviceKey(0);

    /**
     * Internal key for the {@link android.preference.ListPreference} to edit the {@link DataSourceType data source
     * type} of the default device configuration.
     */
    private static final String deviceTypeKey = deviceConfigKey + ".TYPE";

    /**
     * CheckBox controlling the "enabled" setting of the default device configuration.
     */
    private CheckBoxPreference bluetoothEnabledPref;

    /**
     * ListPreference controlling the {@link DataSourceType data source type} of the default device configuration.
     */
    private ListPreference deviceTypePref;

    /**
     * Preference controlling the device settings of the default device configuration.
     */
    private DeviceConfigPreference deviceConfigPref;

    /**
     * FormController to empty the inventory list.
     */
    private TemplateFormController inventoryHelper;

    /**
     * Default constructor.
     */
    public PreferencesActivity() {
        super(R.xml.preferences);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the device type read from the device store is already in
        // the shared preferences when the preference screen is built and its ListPreference loads
        // its value.
        exportPreferences();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceConfigPref != null) {
            // Refreshes the device summary, since the settings may have changed in the device
            // screen opened from here.
            deviceConfigPref.notifyChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inventoryHelper != null) {
            inventoryHelper.close();
            // Clearing the field makes getInventoryHelper build a new controller if it is needed
            // again.
            inventoryHelper = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Leave only if the device configuration is valid, otherwise ask the user
        if (openPasswordChange()) {
            // Leaving the screen is allowed at once when Bluetooth is off or the device
            // configuration is valid; otherwise the user chooses between configuring the device
            // and leaving anyway.
            super.onBackPressed();
        } else {
            DialogInterface.OnClickListener ol = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Entry point to configure the barcode scanner
                            clickPreference(deviceConfigPref);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // super is called directly here because calling onBackPressed on this
                            // class would run the validity check again and show the dialog a
                            // second time.
                            PreferencesActivity.super.onBackPressed();
                            break;
                    }
                }

            };
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.preferences_prompt_devicesettings_title);
            b.setMessage(R.string.preferences_prompt_devicesettings_message);
            b.setPositiveButton(R.string.preferences_prompt_devicesettings_btn_config, ol);
            b.setNegativeButton(R.string.preferences_prompt_devicesettings_btn_resume, ol);
            b.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ActionBarHelper.startActivityClearTop(this, ItemsListActivity.class);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void initExtraPreferences(Bundle savedInstanceState, PreferenceScreen ps) {
        ApplicationInventory application = (ApplicationInventory) getApplication();
        application.getInventory();

        // Dialog preferences
        SimpleDialogPreference pin = (SimpleDialogPreference) ps.findPreference("CLEAR_INVENTORY");
        pin.setListener(this);
        pin = (SimpleDialogPreference) ps.findPreference("RESET_TABLE");
        pin.setListener(this);

        Preference p = ps.findPreference("IN_APP_PURCHASE");
        if (application.hasBilling()) {
            p.setOnPreferenceClickListener(this);
        } else {
            // Hide the in-app purchase entry
            PreferenceCategory pc = (PreferenceCategory) ps.findPreference("GENERAL");
            // Without billing, the purchase entry is removed from the GENERAL category and has no
            // click listener.
            pc.removePreference(p);
        }

        // Audio feedback selection
        p = ps.findPreference("AUDIO_FEEDBACK");
        p.setOnPreferenceChangeListener(this);

        // Bluetooth config
        bluetoothEnabledPref = (CheckBoxPreference) ps.findPreference("BLUETOOTH_DEVICE_ENABLED");
        deviceTypePref = (ListPreference) ps.findPreference(PreferencesActivity.deviceTypeKey);
        if (deviceTypePref != null) {
            deviceTypePref.setOnPreferenceChangeListener(this);
            // The device type and the device settings are disabled while the
            // BLUETOOTH_DEVICE_ENABLED checkbox is unchecked.
            deviceTypePref.setDependency("BLUETOOTH_DEVICE_ENABLED");
        }
        deviceConfigPref = (DeviceConfigPreference) ps.findPreference(PreferencesActivity.deviceConfigKey);
        if (deviceConfigPref != null) {
            deviceConfigPref.setDependency("BLUETOOTH_DEVICE_ENABLED");
        }
        // The barcode scanner adds its own entries to this screen.
        BarcodeScanner bs = BarcodeScanner.createFor(this, true);
        bs.setupScreen(ps);

        // Enable the home button
        ActionBarHelper.enableHomeUp(this);

    }

    /**
     * Read configuration from internal store and copies it to the preferences.
     */
    protected void exportPreferences() {
        // Restore the first device from the internal store
        DeviceSettings settings = null;
        try {
            DeviceStore store = new DeviceStore(getApplicationContext());
            settings = store.getFirstDevice();
        } catch (Exception e) {
            // Any failure while reading the store is logged and skipped, which leaves the stored
            // device type as it was.
            log.warn("Missing device configuration!");
        }

        // Set properties on preference
        if (settings != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            DataSourceType type = settings.getDatasourceType();
            // The stored value is the list entry value for the type, so the ListPreference can
            // show it; onPreferenceChange turns it back into a DataSourceType with
            // parseDeviceType.
            editor.putString(deviceTypeKey, StdIoPreferenceHelper.toEntryValue(this, type));
            editor.commit();
        }
    }

    /**
     * Checks whether the configuration of the default device is valid, if the Bluetooth device is enabled.
     *
     * @return false if the Bluetooth device is enabled and its configuration is not valid, true otherwise
     */
    protected boolean openPasswordChange() {
        // Bluetooth is enabled only if the checkbox is checked
        if (bluetoothEnabledPref.isChecked()) {
            DeviceStore store = new DeviceStore(getApplicationContext());
            DeviceSettings ds = null;
            try {
                ds = store.getFirstDevice();
                // A null or unreadable first device ends up in the catch block, and the method
                // then returns true, so leaving the screen is allowed.
                return ds.isConfigurationValid();
            } catch (Exception e) {
                log.warn("Missing device configuration!");
            }
        }
        return true;
    }

    /**
     * Simulates the click of a preference to open a child preference.
     *
     * @param preference
     */
    protected void clickPreference(Preference preference) {
        PreferenceScreen ps = getPreferenceScreen();
        ListAdapter rootAdapter = ps.getRootAdapter();
        int i = 0;
        // Setting i to -1 ends the loop after the first match; if the preference is not in the
        // root list, nothing is clicked.
        while (i != -1 && i < rootAdapter.getCount()) {
            if (rootAdapter.getItem(i).equals(findPreference(preference.getKey()))) {
                // The view and id arguments are unused here, so null and 0 are passed; only the
                // position is needed to open the child screen.
                ps.onItemClick(null, null, i, 0);
                i = -1;
            } else {
                i++;
            }
        }
    }

    /**
     * <p>
     * Open the In App Purchase activity, or the full version's market link while billing is off
     * </p>
     *
     * @param context The current context.
     */
    protected static void openInAppPurchase(Activity context) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            new FullVersionClickListener(context).onClick(null, 0);
        } else {
            // Without a network connection the purchase screen is not opened, and a short message
            // is shown instead.
            Toast.makeText(context, R.string.commons_error_no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The controller is created the first time it is needed and closed in onDestroy.
     */
    private TemplateFormController getInventoryHelper() {
        if (inventoryHelper == null) {
            inventoryHelper = new TemplateFormController(this);
        }
        return inventoryHelper;
    }

    @Override
    public void onDialogClick(Preference p, int status) {
        String key = p.getKey();
        // Only the positive button acts; any other result of either dialog changes nothing.
        if (status == DialogInterface.BUTTON_POSITIVE && key.equals("CLEAR_INVENTORY")) {
            clearInventory();
        } else if (status == DialogInterface.BUTTON_POSITIVE && key.equals("RESET_TABLE")) {
            resetTable();
        }
    }

    /**
     * Resets the inventory table.
     */
    protected void resetTable() {
        getInventoryHelper().revertTemplate(this);
    }

    /**
     * Clears the inventory.
     */
    protected void clearInventory() {
        getInventoryHelper().clearTemplate();
    }

    @Override
    protected String getLicenseStatusMessage(int status, TApplication application) {
        // A negative license state counts as the limited state here; the message is filled in with
        // the item limit from keyPart2.
        if (application.hasBilling() == true && application.getLicenseState() < 0) {
            // License limit
            int nKeyLimitItems = ((ApplicationInventory) application).keyPart2();
            int iStringID = MessageBoxDialog.getItemLimitMessage(this);
            return getString(iStringID, nKeyLimitItems);
        }

        return super.getLicenseStatusMessage(status, application);
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////// Events /////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("AUDIO_FEEDBACK".equals(preference.getKey())) {
            try {
                BeepPlayer player = BeepPlayer.getInstance(this);
                // The AUDIO_FEEDBACK preference is expected to hand over a Set of strings; an
                // error here is logged and the new value is still accepted.
                player.setEnabledTypes((Set<String>) newValue);
            } catch (Throwable t) {
                String message = "Unexcepted error in audio feedback selection: " + newValue;
                TApplication.logException(message, t);
            }
        } else if (preference == deviceTypePref) {
            // Synchronize change with the internal device store
            if (!deviceTypePref.getValue().equals(newValue)) {
                DataSourceType type = StdIoPreferenceHelper.parseDeviceType((String) newValue);
                DeviceSettings ds = new DeviceSettings(type);
                DeviceStore store = new DeviceStore(getApplicationContext());
                // The stored device is replaced by one that carries only the new type.
                store.setSingleDevice(ds);
            }
        } else {
            super.onPreferenceChange(preference, newValue);
        }

        // Always returns true, so the new value is saved even if the audio feedback update threw
        // or the device store was not updated.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "IN_APP_PURCHASE":
                // Start In App purchase activity
                openInAppPurchase(PreferencesActivity.this);
                return true;

            case "CREATOR":
                // Default the Value to the actual value read from InventoryPreference
                InventoryPreferences pref = ((ApplicationInventory) super.getApplication()).getInventory();
                ((EditTextPreference) preference).getEditText().setText(pref.getCreator());
                return true;
            default:
                return super.onPreferenceClick(preference);
        }
    }
}
